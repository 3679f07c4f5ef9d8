// Stand-in for sqlj.runtime.ref.DefaultContext: a connection context for the object types' member calls.
package sqlj.runtime.ref;

import java.sql.Connection;
import java.sql.SQLException;

import sqlj.runtime.ExecutionContext;

public class DefaultContext
{
  private final Connection conn;
  private final ExecutionContext execCtx = new ExecutionContext();

  public DefaultContext(Connection conn) { this.conn = conn; }

  /** The context a type falls back on when it has neither a context nor a connection: none here. */
  public static DefaultContext getDefaultContext() { return null; }

  public Connection getConnection() { return conn; }

  public ExecutionContext getExecutionContext() { return execCtx; }

  public void close(boolean closeConnection) throws SQLException
  {
    if (closeConnection)
      conn.close();
  }
}
