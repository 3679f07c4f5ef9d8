// Stand-in for oracle.jdbc.driver.OracleConnection: the H2 connection itself, with the savepoint calls the wrapper makes.
package oracle.jdbc.driver;

import java.sql.SQLException;

import org.h2.jdbc.JdbcConnection;

public class OracleConnection extends JdbcConnection
{
  /** The connection H2 opened: closing it closes the session both share. */
  private final JdbcConnection h2;

  public OracleConnection(JdbcConnection h2)
  {
    super(h2);
    this.h2 = h2;
  }

  public void close() throws SQLException
  {
    h2.close();
  }

  public OracleSavepoint oracleSetSavepoint() throws SQLException
  {
    return new OracleSavepoint(setSavepoint());
  }

  public void oracleRollback(OracleSavepoint savepoint) throws SQLException
  {
    rollback(savepoint.savepoint);
  }
}
