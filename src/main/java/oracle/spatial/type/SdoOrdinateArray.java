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

/**
** This class represents MDSYS.SDO_ORDINATE_ARRAY.
** This class defines a SQL structured type for use in the
** java.sql.Connection, PreparedStatement, and ResultSet interfaces.
*/
public class SdoOrdinateArray implements ORAData, ORADataFactory
{
  /**
  ** The full name of the corresponding Oracle type.
  */
  public static final String _SQL_NAME = "MDSYS.SDO_ORDINATE_ARRAY";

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
  private static final SdoOrdinateArray _SdoOrdinateArrayFactory =
		     new SdoOrdinateArray();

  /**
  ** Returns an ORADataFactory instance.
  */
  public static ORADataFactory
  getORADataFactory()
  { return _SdoOrdinateArrayFactory; }

  /* constructors */

  /**
  ** Constructs an instance with an array of null attributes
  */
  public
  SdoOrdinateArray()
  {
    // The cast picks the NUMBER[] constructor; a bare null would be ambiguous only if more
    // overloads existed, and here it yields an array with no elements set.
    this((NUMBER[]) null);
  }

  /**
  ** Constructs an instance using an array of attributes
  */
  public
  SdoOrdinateArray(NUMBER[] ordinate_array)
  {
    // The null factory is enough because elements are plain NUMBER datums, not ORAData objects
    // that need building.
    _array = new MutableArray(OracleTypes.NUMBER, ordinate_array, null);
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
    // A SQL NULL maps to a Java null rather than to an empty array.
    if (d == null) return null;
    SdoOrdinateArray a = new SdoOrdinateArray();
    // The throwaway array made by the no-arg constructor is replaced here, so the returned wrapper
    // shares the ARRAY read from the database.
    a._array = new MutableArray(OracleTypes.NUMBER, (ARRAY) d, null);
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

  public NUMBER[]
  getArray() throws SQLException
  { return (NUMBER[]) _array.getOracleArray(); }

  public NUMBER[]
  getArray(long index, int count) throws SQLException
  { return (NUMBER[]) _array.getOracleArray(index, count); }

  public void
  setArray(NUMBER[] a) throws SQLException
  { _array.setOracleArray(a); }

  public void
  setArray(NUMBER[] a, long index) throws SQLException
  { _array.setOracleArray(a, index); }

  public NUMBER
  getElement(long index) throws SQLException
  { return (NUMBER) _array.getOracleElement(index); }

  public void
  setElement(NUMBER a, long index) throws SQLException
  { _array.setOracleElement(a, index); }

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
      NUMBER[] toStr = getArray();
      for (int i=0; i < toStr.length; i++)
      {
        // Null elements print as "null" so one missing ordinate does not abort the whole string.
        result = result + ((toStr[i] == null) ? "null" : toStr[i].stringValue());
        if (i+1 < toStr.length)
          result = result + ',';
      }
      result += ')';
      return result;
    }

    catch (SQLException e)
    {
      // Any read failure becomes the string result, so toString never throws.
      return e.toString();
    }
  }
}
