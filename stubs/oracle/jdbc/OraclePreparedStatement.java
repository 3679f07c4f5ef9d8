// Stand-in for oracle.jdbc.OraclePreparedStatement: the binds the object types' member calls make.
package oracle.jdbc;

import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import oracle.sql.ORAData;

/**
 * Unlike the driver's interface, it extends no java.sql.PreparedStatement.
 */
public interface OraclePreparedStatement
{
  void setNUMBER(int index, NUMBER x) throws SQLException;

  void setCHAR(int index, CHAR x) throws SQLException;

  void setCLOB(int index, CLOB x) throws SQLException;

  void setBLOB(int index, BLOB x) throws SQLException;

  void setORAData(int index, ORAData x) throws SQLException;

  void setNull(int index, int sqlType, String sqlName) throws SQLException;
}
