// Stand-in for oracle.jpub.runtime.MutableArray: the element holder of the collection types (0-based indexes).
package oracle.jpub.runtime;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * Holds the elements as given, as datums or ORAData objects, and converts them lazily.
 * getObjectElement replaces a datum with the factory's object in place. The datum getters and
 * toDatum turn ORAData back into datums on each call. Writes that run past the end grow the array,
 * and toDatum builds a new descriptor from the name it is given.
 */
public class MutableArray
{
  private final int sqlType;
  private final ORADataFactory factory;
  private ArrayDescriptor descriptor;
  /** Each element is a Datum, an ORAData or null; a null array counts as empty. */
  private Object[] elements;

  private MutableArray(int sqlType, Object[] elements, ORADataFactory factory, ArrayDescriptor descriptor)
  {
    this.sqlType = sqlType;
    this.factory = factory;
    this.descriptor = descriptor;
    this.elements = (elements == null) ? new Object[0] : Arrays.copyOf(elements, elements.length, Object[].class);
  }

  public MutableArray(int sqlType, Datum[] a, ORADataFactory factory) { this(sqlType, a, factory, null); }

  public MutableArray(int sqlType, ORAData[] a, ORADataFactory factory) { this(sqlType, a, factory, null); }

  public MutableArray(int sqlType, ARRAY a, ORADataFactory factory)
  {
    this(sqlType, a.getOracleArray(), factory, a.getDescriptor());
  }

  public int length() { return elements.length; }

  public int getBaseType() { return sqlType; }

  /** The type name of the elements, held as datums or objects, structs or collections; NUMBER for numbers. */
  public String getBaseTypeName() throws SQLException
  {
    for (int i = 0; i < elements.length; i++)
    {
      Datum d = getOracleElement(i);
      if (d instanceof STRUCT) return ((STRUCT) d).getSQLTypeName();
      if (d instanceof ARRAY) return ((ARRAY) d).getSQLTypeName();
    }
    return (sqlType == OracleTypes.NUMBER) ? "NUMBER" : null;
  }

  public ArrayDescriptor getDescriptor() { return descriptor; }

  /** What is left from index, at most count. */
  public int sliceLength(long index, int count)
  {
    return (int) Math.max(0, Math.min(count, elements.length - index));
  }

  public Datum[] getOracleArray() throws SQLException { return getOracleArray(0, elements.length); }

  public Datum[] getOracleArray(long index, int count) throws SQLException
  {
    Class<?> type = (sqlType == OracleTypes.NUMBER) ? NUMBER.class : Datum.class;
    Datum[] out = (Datum[]) Array.newInstance(type, sliceLength(index, count));
    for (int i = 0; i < out.length; i++)
      out[i] = getOracleElement(index + i);
    return out;
  }

  public Datum getOracleElement(long index) throws SQLException
  {
    Object e = elements[checked(index)];
    return (e instanceof ORAData) ? ((ORAData) e).toDatum(null) : (Datum) e;
  }

  public Object[] getObjectArray(Object[] target) throws SQLException { return getObjectArray(0, target); }

  public Object[] getObjectArray(long index, Object[] target) throws SQLException
  {
    for (int i = 0; i < target.length; i++)
      target[i] = getObjectElement(index + i);
    return target;
  }

  /** An element held as a datum comes back as the object the factory makes. */
  public Object getObjectElement(long index) throws SQLException
  {
    Object e = elements[checked(index)];
    if (e instanceof Datum && factory != null)
      elements[(int) index] = e = factory.create((Datum) e, sqlType);
    return e;
  }

  private int checked(long index) throws SQLException
  {
    if (index < 0 || index >= elements.length)
      throw new SQLException("invalid array index " + index);
    return (int) index;
  }

  public void setOracleArray(Datum[] a) { setObjectArray(a); }

  public void setOracleArray(Datum[] a, long index) { setElements(a, index); }

  public void setOracleElement(Datum d, long index) { setElements(new Object[] { d }, index); }

  public void setObjectArray(Object[] a) { elements = (a == null) ? new Object[0] : Arrays.copyOf(a, a.length, Object[].class); }

  public void setObjectArray(Object[] a, long index) { setElements(a, index); }

  public void setObjectElement(Object o, long index) { setElements(new Object[] { o }, index); }

  /** Writes from index on, growing the array where the values run past its end. */
  private void setElements(Object[] a, long index)
  {
    if (index + a.length > elements.length)
      elements = Arrays.copyOf(elements, (int) index + a.length);
    System.arraycopy(a, 0, elements, (int) index, a.length);
  }

  public ARRAY toDatum(Connection c, String sqlName) throws SQLException
  {
    Datum[] datums = new Datum[elements.length];
    for (int i = 0; i < datums.length; i++)
      datums[i] = (elements[i] instanceof ORAData) ? ((ORAData) elements[i]).toDatum(c) : (Datum) elements[i];
    return new ARRAY(new ArrayDescriptor(sqlName, sqlType, c), datums);
  }
}
