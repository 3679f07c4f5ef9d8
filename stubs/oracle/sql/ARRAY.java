// Stand-in for oracle.sql.ARRAY: a SQL collection value (type name, element datums, its connection).
package oracle.sql;

import java.sql.Connection;

public class ARRAY extends Datum
{
  private final ArrayDescriptor descriptor;
  private final Datum[] elements;

  /** The elements are NUMBER, STRUCT or other datums, or null. */
  public ARRAY(ArrayDescriptor descriptor, Datum[] elements)
  {
    this.descriptor = descriptor;
    this.elements = elements;
  }

  public ArrayDescriptor getDescriptor() { return descriptor; }

  public String getSQLTypeName() { return descriptor.getName(); }

  public Datum[] getOracleArray() { return elements.clone(); }

  public Connection getJavaSqlConnection() { return descriptor.getConnection(); }
}
