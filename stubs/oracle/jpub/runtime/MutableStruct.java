// Stand-in for oracle.jpub.runtime.MutableStruct: the attribute holder of the object types.
package oracle.jpub.runtime;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.sql.ARRAY;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class MutableStruct
{
  /** Each value is a Datum, an ORAData or null. */
  private final Object[] values;
  private final int[] sqlTypes;
  private final ORADataFactory[] factories;

  public MutableStruct(Object[] values, int[] sqlTypes, ORADataFactory[] factories)
  {
    this.values = values;
    this.sqlTypes = sqlTypes;
    this.factories = factories;
  }

  public MutableStruct(STRUCT s, int[] sqlTypes, ORADataFactory[] factories)
  {
    this(Arrays.copyOf(s.getOracleAttributes(), sqlTypes.length, Object[].class), sqlTypes, factories);
  }

  public Datum getOracleAttribute(int i) throws SQLException
  {
    Object v = values[i];
    return (v instanceof ORAData) ? ((ORAData) v).toDatum(null) : (Datum) v;
  }

  public void setOracleAttribute(int i, Datum d) { values[i] = d; }

  /** An attribute held as a STRUCT or ARRAY comes back as the object its factory makes. */
  public Object getAttribute(int i) throws SQLException
  {
    Object v = values[i];
    if ((v instanceof STRUCT || v instanceof ARRAY) && factories[i] != null)
      values[i] = v = factories[i].create((Datum) v, sqlTypes[i]);
    return v;
  }

  public void setAttribute(int i, Object o) { values[i] = o; }

  public STRUCT toDatum(Connection c, String sqlName) throws SQLException
  {
    Datum[] datums = new Datum[values.length];
    for (int i = 0; i < values.length; i++)
      datums[i] = (values[i] instanceof ORAData) ? ((ORAData) values[i]).toDatum(c) : (Datum) values[i];
    return new STRUCT(sqlName, datums, c);
  }
}
