// Stand-in for oracle.sql.ArrayDescriptor: a collection type's name and element type code.
package oracle.sql;

import java.sql.Connection;

public class ArrayDescriptor
{
  private final String name;
  private final int baseType;
  private final Connection conn;

  /**
   * Takes the type code directly, while Oracle's descriptor queries the connection.
   */
  public ArrayDescriptor(String name, int baseType, Connection conn)
  {
    this.name = name;
    this.baseType = baseType;
    this.conn = conn;
  }

  public String getName() { return name; }

  public int getBaseType() { return baseType; }

  public Connection getConnection() { return conn; }
}
