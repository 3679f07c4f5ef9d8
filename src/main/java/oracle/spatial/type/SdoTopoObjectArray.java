/*
 * Maps the collection MDSYS.SDO_TOPO_OBJECT_ARRAY to Java, keeping its elements in a MutableArray.
 * The array uses the STRUCT typecode and builds each element with the SdoTopoObject factory. A
 * shared instance acts as the factory: create wraps a fetched ARRAY, and toDatum converts back
 * under the collection's SQL name. The other methods pass through to the MutableArray, which takes
 * long indexes.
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

public class SdoTopoObjectArray implements ORAData, ORADataFactory

{
 public final static String _SQL_NAME = "MDSYS.SDO_TOPO_OBJECT_ARRAY";
 public final static int _SQL_TYPECODE = OracleTypes.ARRAY;

 /**
  * Package-private so create can swap it on a freshly built instance.
  */
 MutableArray _array;

 private static final SdoTopoObjectArray _SdoTopoObjectArrayFactory = new SdoTopoObjectArray();
  
 public static ORADataFactory getORADataFactory()
 { return _SdoTopoObjectArrayFactory; }
 /* constructor */
 public SdoTopoObjectArray()
 {
  // Passes a null element array on, so both constructors set up _array the same way.
  this((SdoTopoObject[])null);
 }
 public SdoTopoObjectArray(SdoTopoObject[] a)
 {
  _array = new MutableArray(SdoTopoObject._SQL_TYPECODE, a, SdoTopoObject.getORADataFactory());
 }
 /* ORAData interface */
 public Datum toDatum(Connection c) throws SQLException
 {
  return _array.toDatum(c, _SQL_NAME);
 }
 /* ORADataFactory interface */
 public ORAData create(Datum d, int sqlType) throws SQLException
 {
  if (d == null) return null;
  // A default instance is built first, and its _array is then replaced by one over d. Throws
  // ClassCastException if d is not an ARRAY.
  SdoTopoObjectArray a = new SdoTopoObjectArray();
  a._array = new MutableArray(SdoTopoObject._SQL_TYPECODE, (ARRAY) d, SdoTopoObject.getORADataFactory());
  return a;
 }
 public int length() throws SQLException
 { 
  return _array.length();
 }
 public int getBaseType() throws SQLException 
 {
  return _array.getBaseType();
 }
 public String getBaseTypeName() throws SQLException 
 {
  return _array.getBaseTypeName();
 }
 public ArrayDescriptor getDescriptor() throws SQLException 
 {
  return _array.getDescriptor();
 }
 /* array accessor methods */
 public SdoTopoObject[] getArray() throws SQLException
 { 
  // The result array is sized from length(), so getObjectArray has exactly one slot per element.
  return (SdoTopoObject[]) _array.getObjectArray(new SdoTopoObject[_array.length()]);
 }
 public SdoTopoObject[] getArray(long index, int count) throws SQLException
 { 
  // The result is sized by sliceLength(index, count) for the window that starts at index.
  return (SdoTopoObject[]) _array.getObjectArray(index, 
      new SdoTopoObject[_array.sliceLength(index, count)]);
 }
 public void setArray(SdoTopoObject[] a) throws SQLException
 { 
  _array.setObjectArray(a);
 }
 public void setArray(SdoTopoObject[] a, long index) throws SQLException
 { 
  _array.setObjectArray(a, index);
 }
 public SdoTopoObject getElement(long index) throws SQLException
 { 
  return (SdoTopoObject) _array.getObjectElement(index);
 }
 public void setElement(SdoTopoObject a, long index) throws SQLException
 { 
  _array.setObjectElement(a, index);
 }

 public String toString()
 {
  try {
  String s = _SQL_NAME + "(";
  SdoTopoObject[] a = getArray();
  for (int i = 0; i < a.length; i++)
  {
    // Each element prints through SdoTopoObject.toString, and a null element appends "null". Two
    // elements give
    // MDSYS.SDO_TOPO_OBJECT_ARRAY(MDSYS.SDO_TOPO_OBJECT(1,2),MDSYS.SDO_TOPO_OBJECT(3,4)).
    s += a[i];
   // Adds a comma between elements only, never after the last one.
   if ((i + 1) < a.length) 
    s += ",";
  }
  s += ")";
  return s;
  }
  catch (SQLException e)
  {
   // A failure while reading the elements returns the exception text instead of throwing.
   return e.toString();
  }
 }
}
