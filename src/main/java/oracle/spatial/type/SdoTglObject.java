package oracle.spatial.type;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.jpub.runtime.MutableStruct;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
** This class represents MDSYS.SDO_TGL_OBJECT.
** This class defines a SQL structured type for use in the
** java.sql.Connection, PreparedStatement, and ResultSet interfaces.
*/
public class SdoTglObject implements ORAData, ORADataFactory
{
  /**
  ** The full name of the corresponding Oracle type.
  */
  public static final String _SQL_NAME = "MDSYS.SDO_TGL_OBJECT";

  /**
  ** The type code for the corresponding Oracle type.
  */
  public static final int _SQL_TYPECODE = OracleTypes.STRUCT;

  /**
  ** A mutable struct associated with the corresponding Oracle type.
  */
  protected MutableStruct _struct;

  /**
  ** Attribute type codes.
  */
  private static int[] _sqlType = 
  { 
    OracleTypes.NUMBER,
    OracleTypes.NUMBER
  };

  /**
  ** Factory instances for object attributes.
  */
  private static ORADataFactory[] _factory = new ORADataFactory[2];

  /**
  ** Stores an ORADataFactory instance to be used in instantiation
  */
  protected static final SdoTglObject _SdoTglObjectFactory = new SdoTglObject();

  /**
  ** Returns an ORADataFactory instance.
  */
  public static ORADataFactory
  getORADataFactory()
  { return _SdoTglObjectFactory; }

  /* constructor */

  /**
  ** Creates a struct with null attributes when init is true.
  */
  protected void
  _init_struct(boolean init)
  {
    // Two slots, matching the two NUMBER codes in _sqlType; both start as SQL NULL.
    if (init) _struct = new MutableStruct(new Object[2], _sqlType, _factory);
  }

  /**
  ** Constructs an instance with null attributes
  */
  public
  SdoTglObject()
  {
    _init_struct(true);
  }

  /**
  ** Constructs an instance from a Tgl id and a Tg id
  */
  public
  SdoTglObject(NUMBER tglId, NUMBER tgId) throws SQLException
  {
    // The struct is created first because the setters write straight into it.
    _init_struct(true);
    setTglId(tglId);
    setTgId(tgId);
  }

  /* ORAData interface */

  /**
  ** Converts the Java object to a datum
  */
  public Datum
  toDatum(Connection c) throws SQLException
  {
    return _struct.toDatum(c, _SQL_NAME);
  }

  /**
  ** Returns ORAData given a datum, or null if the datum is null.
  */
  public ORAData
  create(Datum d, int sqlType) throws SQLException
  { 
    // A null first argument asks the overload to allocate a new SdoTglObject.
    return create(null, d, sqlType);
  }

  /**
  ** Returns ORAData instance given datum,
  */
  protected ORAData
  create(SdoTglObject s, Datum d, int sqlType) throws SQLException
  {
    // A SQL NULL datum yields a Java null, not an object with null ids.
    if (d == null) return null;
    if (s == null) s = new SdoTglObject();
    // Positions 0 and 1 must stay aligned with the SQL attribute order used by getTglId and
    // getTgId.
    s._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return s;
  }

  /**
  ** accessor methods for extracting and setting each attribute
  ** of the struct
  */
  public NUMBER
  getTglId() throws SQLException
  { return (NUMBER)_struct.getOracleAttribute(0); }

  public void
  setTglId(NUMBER id) throws SQLException
  { _struct.setOracleAttribute(0, id); }

  public NUMBER
  getTgId() throws SQLException
  { return (NUMBER)_struct.getOracleAttribute(1); }

  public void
  setTgId(NUMBER tgId) throws SQLException
  { _struct.setOracleAttribute(1, tgId); }

  /**
  ** toString writes out the contents of the struct rather 
  ** than the name of the SQL type
  */
  public String
  toString()
  {
    try
    {
      StringBuffer result =
        new StringBuffer(SdoTglObject._SQL_NAME + '(');
      result.append(getTglId() == null ? "null" : getTglId().stringValue());
      result.append(',');
      result.append(getTgId() == null ? "null" : getTgId().stringValue());
      result.append(')');
      return result.toString();
    }

    catch (Exception e)
    {
      // Any exception is turned into the returned string so toString cannot fail.
      return e.toString();
    }
  }
}
