/*
 * Wraps a database SDO_NUMBER_ARRAY collection of NUMBER values for the JDBC driver. create builds
 * an instance around a fetched ARRAY, toDatum converts the held values back into an ARRAY of that
 * named type, and every accessor works through one MutableArray. Unlike SdoGeometry, it keeps no
 * connection or context.
 */
package oracle.spatial.type;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.jpub.runtime.MutableArray;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

public class SdoNumberArray implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "MDSYS.SDO_NUMBER_ARRAY";
  public static final int _SQL_TYPECODE = OracleTypes.ARRAY;

  /**
   * This is the only state, and every accessor delegates to it.
   */
  MutableArray _array;

  private static final SdoNumberArray _SdoNumberArrayFactory =
    new SdoNumberArray();

  public static ORADataFactory getORADataFactory()
  { return _SdoNumberArrayFactory; }

  /* constructors */
  public SdoNumberArray()
  {
    // Starts with a null element array rather than an empty one.
    this((NUMBER[]) null);
  }

  public SdoNumberArray(NUMBER[] a)
  {
    _array = new MutableArray(OracleTypes.NUMBER, a, null);
  }

  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  {
    return _array.toDatum(c, _SQL_NAME);
  }

  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    // SQL NULL yields a null result. sqlType is ignored, and d must be an ARRAY or the cast
    // throws. A new object is built on each call, so the shared factory instance is never changed.
    if (d == null) return null;
    SdoNumberArray a = new SdoNumberArray();
    a._array = new MutableArray(OracleTypes.NUMBER, (ARRAY) d, null);
    return a;
  }

  public int length() throws SQLException
  { return _array.length(); }

  public int getBaseType() throws SQLException
  { return _array.getBaseType(); }

  public String getBaseTypeName() throws SQLException
  { return _array.getBaseTypeName(); }

  public ArrayDescriptor getDescriptor() throws SQLException
  { return _array.getDescriptor(); }

  /* array accessor methods */
  public NUMBER[] getArray() throws SQLException
  { return (NUMBER[]) _array.getOracleArray(); }

  public NUMBER[] getArray(long index, int count) throws SQLException
  { return (NUMBER[]) _array.getOracleArray(index, count); }

  public void setArray(NUMBER[] a) throws SQLException
  { _array.setOracleArray(a); }

  public void setArray(NUMBER[] a, long index) throws SQLException
  { _array.setOracleArray(a, index); }

  public NUMBER getElement(long index) throws SQLException
  { return (NUMBER) _array.getOracleElement(index); }

  public void setElement(NUMBER a, long index) throws SQLException
  { _array.setOracleElement(a, index); }

  public String toString()
  {
    try
    {
      // Example: elements 1, 2.5 and null give "MDSYS.SDO_NUMBER_ARRAY(1,2.5,null)". A comma goes
      // only between elements, and a SQLException from getArray is returned as text.
      String retval = _SQL_NAME + "(";
      NUMBER[] a = getArray();
      for (int i = 0; i < a.length; i++)
      {
        retval += (a[i]==null? "null" : a[i].stringValue()); 
        if ((i+1) < a.length) retval += ","; 
      }
      retval += ")";

      return retval;
    }
    catch(SQLException ex) { return ex.toString(); }
  }

}
