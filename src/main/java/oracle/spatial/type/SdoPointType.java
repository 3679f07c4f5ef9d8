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
** This class represents MDSYS.SDO_POINT_TYPE.
** This class defines a SQL structured type for use in the
** java.sql.Connection, PreparedStatement, and ResultSet interfaces.
*/
public class SdoPointType implements ORAData, ORADataFactory
{
  /**
  ** The full name of the corresponding Oracle type.
  */
  public static final String _SQL_NAME = "MDSYS.SDO_POINT_TYPE";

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
    OracleTypes.NUMBER,
    OracleTypes.NUMBER
  };

  /**
  ** Factory instances for object attributes.
  */
  private static ORADataFactory[] _factory = new ORADataFactory[3];

  /**
  ** Stores an ORADataFactory instance to be used in instantiation
  */
  protected static final SdoPointType _SdoPointTypeFactory = new SdoPointType();

  /**
  ** Returns an ORADataFactory instance.
  */
  public static ORADataFactory
  getORADataFactory()
  { return _SdoPointTypeFactory; }

  /* constructor */

  /**
  ** Creates a struct with null attributes when init is true.
  */
  protected void
  _init_struct(boolean init)
  {
    // Three slots, one per attribute in _sqlType, all starting as SQL NULL; the factory slots stay
    // null because every attribute is a NUMBER.
    if (init) _struct = new MutableStruct(new Object[3], _sqlType, _factory);
  }

  /**
  ** Constructs an instance with null attributes
  */
  public
  SdoPointType()
  {
    _init_struct(true);
  }

  /**
  ** Constructs an instance from the
  ** x, y, z values for a 3D point respectively
  */
  public
  SdoPointType(NUMBER x, NUMBER y, NUMBER z) throws SQLException
  {
    // The struct must exist before the setters run, or they would write into a null field.
    _init_struct(true);
    setX(x);
    setY(y);
    setZ(z);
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
    // Passing null makes the overload build a fresh instance; subclasses can pass themselves to
    // reuse one.
    return create(null, d, sqlType);
  }

  /**
  ** Returns ORAData instance given datum,
  */
  protected ORAData
  create(SdoPointType s, Datum d, int sqlType) throws SQLException
  {
    if (d == null) return null;
    // The struct built by the constructor is thrown away at once and replaced by one wrapping the
    // given STRUCT.
    if (s == null) s = new SdoPointType();
    // Attribute order in _sqlType must match the SQL type, since getters read by position: 0 is X,
    // 1 is Y, 2 is Z.
    s._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    return s;
  }

  /**
  ** accessor methods for extracting and setting each attribute
  ** of the struct
  */
  public NUMBER
  getX() throws SQLException
  { return (NUMBER)_struct.getOracleAttribute(0); }

  public void
  setX(NUMBER x) throws SQLException
  { _struct.setOracleAttribute(0, x); }

  public NUMBER
  getY() throws SQLException
  { return (NUMBER)_struct.getOracleAttribute(1); }

  public void
  setY(NUMBER y) throws SQLException
  { _struct.setOracleAttribute(1, y); }

  public NUMBER
  getZ() throws SQLException
  { return (NUMBER)_struct.getOracleAttribute(2); }

  public void
  setZ(NUMBER z) throws SQLException
  { _struct.setOracleAttribute(2, z); }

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
        new StringBuffer(SdoPointType._SQL_NAME + '(');
      // Each getter is called twice, once for the null test and once for the value.
      result.append(getX() == null ? "null" : getX().stringValue());
      result.append(',');
      result.append(getY() == null ? "null" : getY().stringValue());
      result.append(',');
      result.append(getZ() == null ? "null" : getZ().stringValue());
      result.append(')');
      return result.toString();
    }

    catch (Exception e)
    {
      // Catches every Exception, not just SQLException, so printing a half-built point still
      // returns text.
      return e.toString();
    }
  }
}
