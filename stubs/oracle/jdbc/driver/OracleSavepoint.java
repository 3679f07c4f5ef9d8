// Stand-in for oracle.jdbc.driver.OracleSavepoint: a savepoint of the stand-in connection.
package oracle.jdbc.driver;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Forwards both savepoint getters to the wrapped savepoint.
 */
public class OracleSavepoint implements Savepoint
{
  final Savepoint savepoint;

  OracleSavepoint(Savepoint savepoint) { this.savepoint = savepoint; }

  public int getSavepointId() throws SQLException { return savepoint.getSavepointId(); }

  public String getSavepointName() throws SQLException { return savepoint.getSavepointName(); }
}
