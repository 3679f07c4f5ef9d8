// Stand-in for oracle.sql.STRUCT: a SQL object value (type name, attribute datums, its connection).
package oracle.sql;

import java.sql.Connection;

public class STRUCT extends Datum
{
  private final String sqlName;
  private final Datum[] attributes;
  private final Connection conn;

  public STRUCT(String sqlName, Datum[] attributes, Connection conn)
  {
    this.sqlName = sqlName;
    this.attributes = attributes;
    this.conn = conn;
  }

  public String getSQLTypeName() { return sqlName; }

  public Datum[] getOracleAttributes() { return attributes.clone(); }

  public Connection getJavaSqlConnection() { return conn; }
}
