// Stand-in for sqlj.runtime.ExecutionContext: prepares the member calls of the object types as the
// database stand-in's callable statements (oracle.jdbc.driver.ServerCallableStatement).
package sqlj.runtime;

import java.sql.SQLException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.driver.ServerCallableStatement;
import sqlj.runtime.ref.DefaultContext;

public class ExecutionContext
{
  private final OracleContext oracleContext = new OracleContext();

  public OracleContext getOracleContext() { return oracleContext; }

  public static OracleContext raiseNullExecCtx() throws SQLException
  {
    throw new SQLException("found null execution context");
  }

  public static class OracleContext
  {
    private ServerCallableStatement statement;

    /** Each call gets a new statement for the block; the key only names the call site. */
    public OracleCallableStatement prepareOracleCall(DefaultContext ctx, String key, String block) throws SQLException
    {
      statement = new ServerCallableStatement(ctx.getConnection(), block);
      return statement;
    }

    /**
     * Always true here because every call prepares a new statement, whereas SQLJ caches statements
     * by key and reports false on reuse.
     */
    public boolean isNew() { return true; }

    public int oracleExecuteUpdate() throws SQLException
    {
      statement.execute();
      return 0;
    }

    public void oracleClose() { statement = null; }
  }
}
