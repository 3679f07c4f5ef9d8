// Stand-in for oracle.jdbc.OracleCallableStatement: the out parameters of the object types' member calls.
package oracle.jdbc;

import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * Unlike the driver's interface, it extends no java.sql.CallableStatement.
 */
public interface OracleCallableStatement extends OraclePreparedStatement
{
  void registerOutParameter(int index, int sqlType) throws SQLException;

  void registerOutParameter(int index, int sqlType, String sqlName) throws SQLException;

  NUMBER getNUMBER(int index) throws SQLException;

  BLOB getBLOB(int index) throws SQLException;

  CLOB getCLOB(int index) throws SQLException;

  ORAData getORAData(int index, ORADataFactory factory) throws SQLException;
}
