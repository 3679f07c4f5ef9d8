/*
 * Maps the MDSYS.SDO_EDGE_ARRAY collection to Java through a JPublisher MutableArray, and reads
 * and writes it whole, as a slice or by element. One static instance acts as the factory that the
 * JDBC driver calls to turn a fetched ARRAY into this class. Each element is itself a collection,
 * so it is converted through SdoNumberArray's factory. toDatum turns the value back into a
 * database ARRAY under the SQL type name.
 */
package oracle.spatial.type;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.jpub.runtime.MutableArray;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * Client-side holder for the MDSYS.SDO_EDGE_ARRAY collection: one SdoNumberArray of x,y ordinates
 * per edge; each element is converted through the SdoNumberArray factory.
 */
public class SdoEdgeArray implements ORAData, ORADataFactory
{
  /**
   * The SQL type name the value is sent under in toDatum.
   */
  public static final String _SQL_NAME = "MDSYS.SDO_EDGE_ARRAY";
  public static final int _SQL_TYPECODE = OracleTypes.ARRAY;

  /**
   * Holds the element data; create replaces it with one built from a fetched ARRAY.
   */
  MutableArray _array;

  /**
   * Shared stateless factory instance; create builds a new object for each datum instead of
   * filling this one.
   */
  private static final SdoEdgeArray _SdoEdgeArrayFactory = new SdoEdgeArray();

  public static ORADataFactory getORADataFactory()
  { return _SdoEdgeArrayFactory; }

  /* constructors */
  public SdoEdgeArray()
  {
    // A null element array gives an empty holder that can be filled later with setArray.
    this((SdoNumberArray[]) null);
  }

  public SdoEdgeArray(SdoNumberArray[] a)
  {
    // Elements are collections, so their type code is ARRAY.
    _array = new MutableArray(OracleTypes.ARRAY, a, SdoNumberArray.getORADataFactory());
  }

  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  {
    // Needs a live connection so the driver can look up the descriptor for _SQL_NAME.
    return _array.toDatum(c, _SQL_NAME);
  }

  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    // A SQL NULL collection maps to a Java null rather than to an empty holder.
    if (d == null) return null;
    SdoEdgeArray a = new SdoEdgeArray();
    // The fetched ARRAY is wrapped as it arrives; elements are converted through the
    // SdoNumberArray factory when read.
    a._array = new MutableArray(OracleTypes.ARRAY, (ARRAY) d, SdoNumberArray.getORADataFactory());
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
  public SdoNumberArray[] getArray() throws SQLException
  { return (SdoNumberArray[]) _array.getObjectArray(new SdoNumberArray[_array.length()]); }

  /**
   * sliceLength sizes the result array to the elements that exist from index, so count may run
   * past the end; for example, with 5 elements, index 3 and count 10, the array has 2 slots.
   */
  public SdoNumberArray[] getArray(long index, int count) throws SQLException
  { return (SdoNumberArray[]) _array.getObjectArray(index, new SdoNumberArray[_array.sliceLength(index, count)]); }

  public void setArray(SdoNumberArray[] a) throws SQLException
  { _array.setObjectArray(a); }

  public void setArray(SdoNumberArray[] a, long index) throws SQLException
  { _array.setObjectArray(a, index); }

  public SdoNumberArray getElement(long index) throws SQLException
  { return (SdoNumberArray) _array.getObjectElement(index); }

  public void setElement(SdoNumberArray a, long index) throws SQLException
  { _array.setObjectElement(a, index); }

  /**
   * Builds text such as MDSYS.SDO_EDGE_ARRAY(a,b) from each element's own toString; a failure to
   * read the elements returns the exception text instead of throwing.
   */
  public String toString()
  {
    try
    {
      // A null element prints as "null".
      String retval = _SQL_NAME + "(";
      SdoNumberArray[] a = getArray();
      for (int i = 0; i < a.length; i++)
      {
        retval += a[i];
        if ((i+1) < a.length) retval += ",";
      }
      retval += ")";

      return retval;
    }
    catch(SQLException ex) { return ex.toString(); }
  }

}
