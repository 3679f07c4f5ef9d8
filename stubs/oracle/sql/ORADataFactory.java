// Stand-in for oracle.sql.ORADataFactory: makes the Java object of a SQL value.
package oracle.sql;

import java.sql.SQLException;

public interface ORADataFactory
{
  ORAData create(Datum d, int sqlType) throws SQLException;
}
