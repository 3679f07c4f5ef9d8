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
** This class represents MDSYS.SDO_TGL_OBJECT_ARRAY.
** This class defines a SQL structured type for use in the
** java.sql.Connection, PreparedStatement, and ResultSet interfaces.
*/
public class SdoTglObjectArray implements ORAData, ORADataFactory
{
  /**
  ** The full name of the corresponding Oracle type.
  */
  public static final String _SQL_NAME = "MDSYS.SDO_TGL_OBJECT_ARRAY";

  /**
  ** The type code for the corresponding Oracle type.
  */
  public static final int _SQL_TYPECODE = OracleTypes.ARRAY;

  /**
  ** A mutable array associated with the corresponding Oracle type.
  */
  MutableArray _array;

  /**
  ** Stores an ORADataFactory instance to be used in instantiation
  */
  private static final SdoTglObjectArray _SdoTglObjectArrayFactory =
		     new SdoTglObjectArray();

  /**
  ** Returns an ORADataFactory instance.
  */
  public static ORADataFactory
  getORADataFactory()
  { return _SdoTglObjectArrayFactory; }

  /* constructors */

  /**
  ** Constructs an instance with an array of null attributes
  */
  public
  SdoTglObjectArray()
  {
    this((SdoTglObject[]) null);
  }

  /**
  ** Constructs an instance using an array of attributes
  */
  public
  SdoTglObjectArray(SdoTglObject[] a)
  {
    // Elements are structs, so the SdoTglObject factory is needed to turn each STRUCT into an
    // SdoTglObject.
    _array = new MutableArray(SdoTglObject._SQL_TYPECODE, a, SdoTglObject.getORADataFactory());
  }

  /* ORAData interface */

  /**
  ** Converts the instance to a datum representation
  */
  public Datum
  toDatum(Connection c) throws SQLException
  {
    return _array.toDatum(c, _SQL_NAME);
  }

  /* ORADataFactory interface */

  /**
  ** Returns a new instance given a datum
  */
  public ORAData
  create(Datum d, int sqlType) throws SQLException
  {
    if (d == null) return null;
    SdoTglObjectArray a = new SdoTglObjectArray();
    // Uses the same element type code and factory as the constructor so read and built arrays
    // behave alike.
    a._array = new MutableArray(SdoTglObject._SQL_TYPECODE, (ARRAY) d, SdoTglObject.getORADataFactory());
    return a;
  }

  /* accessor methods */
  public int
  length() throws SQLException
  { return _array.length(); }

  public int
  getBaseType() throws SQLException
  { return _array.getBaseType(); }

  public String
  getBaseTypeName() throws SQLException
  { return _array.getBaseTypeName(); }

  public ArrayDescriptor
  getDescriptor() throws SQLException
  { return _array.getDescriptor(); }

  public SdoTglObject[]
  getArray() throws SQLException
  { return (SdoTglObject[]) _array.getObjectArray(new SdoTglObject[_array.length()]); }

  public SdoTglObject[]
  getArray(long index, int count) throws SQLException
  { return (SdoTglObject[]) _array.getObjectArray(index, new SdoTglObject[_array.sliceLength(index, count)]); }

  public void
  setArray(SdoTglObject[] a) throws SQLException
  { _array.setObjectArray(a); }

  public void
  setArray(SdoTglObject[] a, long index) throws SQLException
  { _array.setObjectArray(a, index); }

  public SdoTglObject
  getElement(long index) throws SQLException
  { return (SdoTglObject) _array.getObjectElement(index); }

  public void
  setElement(SdoTglObject a, long index) throws SQLException
  { _array.setObjectElement(a, index); }

  /**
  ** toString writes out the contents of the array rather than the
  ** name of the SQL type
  */
  public String
  toString()
  {
    try 
    {
      String result = _SQL_NAME + '(';
      SdoTglObject[] toStr = getArray();
      for (int i=0; i < toStr.length; i++)
      {
        // Each element is printed through SdoTglObject.toString, and a null element appears as
        // "null" through string concatenation.
        result += toStr[i];
        if (i+1 < toStr.length)
          result += ',';
      }
      result += ')';
      return result;
    }

    catch (SQLException e)
    {
      // A read failure is reported as the returned text rather than thrown.
      return e.toString();
    }
  }
}
