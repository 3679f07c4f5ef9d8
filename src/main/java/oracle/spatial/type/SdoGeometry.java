/*
 * Wraps one database SDO_GEOMETRY object value as a Java object that the JDBC driver can convert
 * both ways. create turns a fetched STRUCT into an instance backed by a MutableStruct, and toDatum
 * turns the five held attributes back into a STRUCT for binding. The typed getters and setters
 * read and write those attributes by fixed position, 0 to 4, and the nested point and array
 * attributes are built through the factories in _factory. The other public methods each run a
 * one-line PL/SQL block that binds this object and calls a member function of the database type,
 * through a context that getConnectionContext creates on demand. The __tx and __onn fields are
 * state shared by all these calls, and release, setConnectionContext, setContextFrom and toDatum
 * may drop or replace them.
 */
package oracle.spatial.type;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.jpub.runtime.MutableStruct;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

import sqlj.runtime.ExecutionContext;
import sqlj.runtime.error.RuntimeRefErrors;
import sqlj.runtime.ref.DefaultContext;

/**
 * SdoGeometry represents the MDSYS.SDO_GEOMETRY object type.
 *
 * It contains the definitions, both internal and client-side,
 * for the members, most constructors and methods of
 * MDSYS.SDO_GEOMETRY.
 *
 */

public class SdoGeometry implements ORAData, ORADataFactory
{
  // Object name constant for this class
  public static final String _SQL_NAME = "MDSYS.SDO_GEOMETRY";

  // SQL type code constant for this class
  public static final int _SQL_TYPECODE = OracleTypes.STRUCT;


  // Connection context instance (if this is a top-level type)
  protected DefaultContext  __tx    = null;

  // Connection instance (if this is a nested type) 
  protected Connection	 __onn  = null;

  /**
   * Holds the five attribute values in database order: gtype, srid, point, element info,
   * ordinates. Every getter and setter reaches it by index, so each accessor's index must match
   * this order and the entries of _sqlType.
   */
  protected MutableStruct _struct;

  // Datum typecodes/factories for embedded attribute objects
  private static int [] _sqlType =
    {
      OracleTypes.NUMBER, OracleTypes.NUMBER, OracleTypes.STRUCT, OracleTypes.ARRAY, OracleTypes.ARRAY
    };
  /**
   * Runs parallel to _sqlType. Slots 0 and 1 stay null because the NUMBER attributes need no
   * factory, and slots 2 to 4 are filled by the static block below.
   */
  private static ORADataFactory [] _factory =
    new ORADataFactory [_sqlType.length];
  /**
   * Static initializers run in textual order, so these factories are set before the
   * _SdoGeometryFactory instance below builds its MutableStruct from them.
   */
  static
  {
    // Index 2 is the point attribute, which lets getSdoPoint cast what MutableStruct builds to
    // SdoPointType; indexes 3 and 4 serve the two array getters the same way.
    _factory [2] = SdoPointType.getORADataFactory();
    _factory [3] = SdoElemInfoArray.getORADataFactory();
    _factory [4] = SdoOrdinateArray.getORADataFactory();
  }

  /**
   * This is the shared instance returned by getORADataFactory. It is made with the no-argument
   * constructor, so it holds its own empty struct and the default context. create(Datum, int)
   * never changes it, because it passes null and works on a new object.
   */
  protected static final SdoGeometry _SdoGeometryFactory =
    new SdoGeometry();

  public static ORADataFactory getORADataFactory()
  { return _SdoGeometryFactory; }

  /* constructors */
  protected void _init_struct(boolean init)
  {
    // Builds an empty five-slot struct. With init false the caller would have to set _struct
    // itself before any accessor runs; the constructors here always pass true.
    if(init) _struct = new MutableStruct(new Object[5], _sqlType, _factory);
  }

  public SdoGeometry()
  {
    // Delegates to the Connection constructor for the empty struct, then replaces the null context
    // with the default one. As a result, a plain new SdoGeometry() can run the member-function
    // methods without further setup.
    this((Connection) null);
    __tx = DefaultContext.getDefaultContext();
  }

  public SdoGeometry(DefaultContext c)
  {
    _init_struct(true);
    // getConnectionContext returns the given context as is, until release, setConnectionContext or
    // toDatum with a different connection clears it.
    __tx = c;
  }

  public SdoGeometry(Connection c)
  { 
    _init_struct(true);
    // No context is kept here, so getConnectionContext later wraps c in a new DefaultContext; if c
    // is null it falls back to the default context instead.
    __onn = c;
  }

  /**
   * @param _sdoGtype NUMBER
   * @param _sdoSrid NUMBER
   * @param _sdoPoint SdoPointType
   * @param _sdoElemInfo SdoElemInfoArray
   * @param _sdoOrdinates SdoOrdinateArray
   */
  public SdoGeometry(NUMBER _sdoGtype, NUMBER _sdoSrid, SdoPointType _sdoPoint, SdoElemInfoArray _sdoElemInfo, SdoOrdinateArray _sdoOrdinates) throws SQLException
  {
    // Starts from an empty struct with no connection and no context, then fills all five
    // attributes in order; each setter just stores its argument at its fixed index.
    this((Connection) null);
    setSdoGtype(_sdoGtype);
    setSdoSrid(_sdoSrid);
    setSdoPoint(_sdoPoint);
    setSdoElemInfo(_sdoElemInfo);
    setSdoOrdinates(_sdoOrdinates);
  }

  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  {
    // Drops a held context when the target connection differs from the one on record. Example:
    // with __tx set and __onn null, toDatum(c) calls release, which closes nothing because __onn
    // is null and clears both fields. c then becomes the connection from which a later
    // getConnectionContext builds a new context.
    if (__tx != null && __onn != c) release();
    __onn = c;
    // Converts the held attribute values into a STRUCT of the named database type on connection c.
    return _struct.toDatum(c, _SQL_NAME);
  }

  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  { return create(null, d, sqlType); }

  /**
   * The context is copied first because setContextFrom releases this object's own context before
   * taking o's fields. Afterwards both objects hold the same context, connection and struct, so a
   * setter call on one is seen by the other.
   */
  public void setFrom(SdoGeometry o) throws SQLException
  { setContextFrom(o);  setValueFrom(o); }

  protected void setContextFrom(SdoGeometry o) throws SQLException
  {
    // Closes this object's own context, when it holds both a context and a connection, before the
    // references from o overwrite it.
    release();
    __tx = o.__tx;
    __onn  = o.__onn;
  }

  /**
   * Shares rather than copies, so both objects point to one MutableStruct.
   */
  protected void setValueFrom(SdoGeometry o)
  { _struct = o._struct; }

  /**
   * Central factory path. When o is null a fresh object is made; otherwise o is reused and its
   * struct replaced. sqlType is not consulted.
   */
  protected ORAData create(SdoGeometry o, Datum d, int sqlType)
    throws SQLException
  {
    // A null datum stands for SQL NULL. The reusable target, if any, gives up its context, and the
    // result is null rather than an empty geometry.
    if (d == null) {
      if (o != null) o.release();
      return null;
    }

    if (o == null) o = new SdoGeometry();

    // d must be a STRUCT, or the cast throws ClassCastException. The factories let MutableStruct
    // build the nested point and array wrappers when those attributes are read.
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    // Records the connection the value came from. A new object still keeps the default context set
    // by its constructor, and getConnectionContext returns that context first.
    o.__onn = (((STRUCT) d).getJavaSqlConnection());

    return o;
  }

  /**
   * get/set method for field "SDO_GTYPE"
   */
  public NUMBER getSdoGtype() throws SQLException
  { return (NUMBER) _struct.getOracleAttribute(0); }

  /**
   * get/set method for field "SDO_GTYPE"
   */
  public void setSdoGtype(NUMBER newval) throws SQLException
  { _struct.setOracleAttribute(0, newval); }

  /**
   * get/set method for field "SDO_SRID"
   */
  public NUMBER getSdoSrid() throws SQLException
  { return (NUMBER) _struct.getOracleAttribute(1); }

  /**
   * get/set method for field "SDO_SRID"
   */
  public void setSdoSrid(NUMBER newval) throws SQLException
  { _struct.setOracleAttribute(1, newval); }

  /**
   * get/set method for field "SDO_POINT"
   */
  public SdoPointType getSdoPoint() throws SQLException
  { return (SdoPointType) _struct.getAttribute(2); }

  /**
   * get/set method for field "SDO_POINT"
   */
  public void setSdoPoint(SdoPointType newval) throws SQLException
  { _struct.setAttribute(2, newval); }

  /**
   * get/set method for field "SDO_ELEM_INFO"
   */
  public SdoElemInfoArray getSdoElemInfo() throws SQLException
  { return (SdoElemInfoArray) _struct.getAttribute(3); }

  /**
   * get/set method for field "SDO_ELEM_INFO"
   */
  public void setSdoElemInfo(SdoElemInfoArray newval) throws SQLException
  { _struct.setAttribute(3, newval); }

  /**
   * get/set method for field "SDO_ORDINATES"
   */
  public SdoOrdinateArray getSdoOrdinates() throws SQLException
  { return (SdoOrdinateArray) _struct.getAttribute(4); }

  /**
   * get/set method for field "SDO_ORDINATES"
   */
  public void setSdoOrdinates(SdoOrdinateArray newval) throws SQLException
  { _struct.setAttribute(4, newval); }


  public String toString()
  {
    // Any exception from the getters becomes the returned text instead of being thrown, so a
    // failed read shows up as the exception's message.
    try
    {
      // Each NUMBER getter is called twice, once for the null test and once for stringValue. The
      // object attributes rely on their own toString, and a null one appears as the text null
      // through string concatenation. Example: gtype 2001 with every other attribute null gives
      // "MDSYS.SDO_GEOMETRY(2001,null,null,null,null)".
      String retval= "MDSYS.SDO_GEOMETRY("
        + (getSdoGtype() == null ? "null" : getSdoGtype().stringValue()) + ","
        + (getSdoSrid() == null ? "null" : getSdoSrid().stringValue()) + ","
        + (getSdoPoint()) + ","
        + (getSdoElemInfo()) + ","
        + (getSdoOrdinates())
        + ")";

      return retval;
    }
    catch (Exception ex) { return ex.toString(); }
  }
/**
 * Get number of dimensions of the geometry
 *
 * @return NUMBER
 */
public NUMBER getDims() throws SQLException
  {
    // Each member-function method below follows these same steps. It gets or creates a connection
    // context and takes its Oracle execution context. It prepares the PL/SQL block under a key
    // string of its own, registers the output bind, binds this object as :2, executes, reads :1,
    // and closes in finally.
    DefaultContext __conn = getConnectionContext();
    // getConnectionContext returns null only when no Connection is held and no default context has
    // been installed; that case is reported here.
    if (__conn == null)
      RuntimeRefErrors.raise_NULL_CONN_CTX();

    // A context with no execution context is reported through raiseNullExecCtx; otherwise its
    // Oracle-specific part prepares, runs and closes the call below.
    ExecutionContext.OracleContext __oc = (__conn.getExecutionContext() == null
      ? ExecutionContext.raiseNullExecCtx()
      : __conn.getExecutionContext().getOracleContext());

    try
    {
      OracleCallableStatement __jt_st =
        __oc.prepareOracleCall (__conn, "0oracle.spatial.type.SdoGeometry"
        , 
        
        "BEGIN\n" +
        "       :1  :=  :2 .GET_DIMS();\n" +
        "      END;" 
        );

      // isNew tells whether the statement under this key was just prepared. Out-parameter
      // registration happens only then, so a reused statement must keep the registration it was
      // given the first time.
      if (__oc.isNew())
      {
        __jt_st.registerOutParameter (1, OracleTypes.NUMBER);
      }

      if (this == null)
        __jt_st.setNull (2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      else
        __jt_st.setORAData (2, this);

      // Runs the block with this object sent as :2. The result is read from :1 before the finally
      // block closes the statement context.
      __oc.oracleExecuteUpdate();

      return __jt_st.getNUMBER(1);
    }
    finally
    {
      // Because oracleClose sits in finally, it runs whether the call returns a value or throws.
      __oc.oracleClose();
    }
  }

/**
 * Get the geometry type
 *
 * @return NUMBER
 */
public NUMBER getGtype() throws SQLException
  {
    DefaultContext __conn = getConnectionContext();
    if (__conn == null)
      RuntimeRefErrors.raise_NULL_CONN_CTX();

    ExecutionContext.OracleContext __oc = (__conn.getExecutionContext() == null
      ? ExecutionContext.raiseNullExecCtx()
      : __conn.getExecutionContext().getOracleContext());

    try
    {
      OracleCallableStatement __jt_st =
        __oc.prepareOracleCall (__conn, "1oracle.spatial.type.SdoGeometry"
        , 
        
        "BEGIN\n" +
        "       :1  :=  :2 .GET_GTYPE();\n" +
        "      END;" 
        );

      if (__oc.isNew())
      {
        __jt_st.registerOutParameter (1, OracleTypes.NUMBER);
      }

      if (this == null)
        __jt_st.setNull (2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      else
        __jt_st.setORAData (2, this);

      __oc.oracleExecuteUpdate();

      // The returned type comes from the database function's result in :1, not from the locally
      // held SDO_GTYPE attribute that getSdoGtype reads.
      return __jt_st.getNUMBER(1);
    }
    finally
    {
      __oc.oracleClose();
    }
  }

/**
 * Get the dimension of the measure
 *
 * @return NUMBER
 */
public NUMBER getLrsDim() throws SQLException
  {
    DefaultContext __conn = getConnectionContext();
    if (__conn == null)
      RuntimeRefErrors.raise_NULL_CONN_CTX();

    ExecutionContext.OracleContext __oc = (__conn.getExecutionContext() == null
      ? ExecutionContext.raiseNullExecCtx()
      : __conn.getExecutionContext().getOracleContext());

    try
    {
      OracleCallableStatement __jt_st =
        __oc.prepareOracleCall (__conn, "2oracle.spatial.type.SdoGeometry"
        , 
        
        "BEGIN\n" +
        "       :1  :=  :2 .GET_LRS_DIM();\n" +
        "      END;" 
        );

      if (__oc.isNew())
      {
        // Same shape as getDims; only the function called and the key string differ.
        __jt_st.registerOutParameter (1, OracleTypes.NUMBER);
      }

      if (this == null)
        __jt_st.setNull (2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      else
        __jt_st.setORAData (2, this);

      __oc.oracleExecuteUpdate();

      return __jt_st.getNUMBER(1);
    }
    finally
    {
      __oc.oracleClose();
    }
  }

/**
 * Get geometry in a blob
 *
 * @return BLOB
 */
public BLOB getWkb() throws SQLException
  {
    DefaultContext __conn = getConnectionContext();
    if (__conn == null)
      RuntimeRefErrors.raise_NULL_CONN_CTX();

    ExecutionContext.OracleContext __oc = (__conn.getExecutionContext() == null
      ? ExecutionContext.raiseNullExecCtx()
      : __conn.getExecutionContext().getOracleContext());

    try
    {
      OracleCallableStatement __jt_st =
        __oc.prepareOracleCall (__conn, "3oracle.spatial.type.SdoGeometry"
        , 
        
        "BEGIN\n" +
        "       :1  :=  :2 .GET_WKB();\n" +
        "      END;" 
        );

      if (__oc.isNew())
      {
        // The result here is a BLOB, so the out bind is registered with that type instead of
        // NUMBER.
        __jt_st.registerOutParameter (1, OracleTypes.BLOB);
      }

      if (this == null)
        __jt_st.setNull (2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      else
        __jt_st.setORAData (2, this);

      __oc.oracleExecuteUpdate();

      // The BLOB is read from the statement before oracleClose runs in finally.
      return __jt_st.getBLOB(1);
    }
    finally
    {
      __oc.oracleClose();
    }
  }

/**
 * Get geometry in a clob
 *
 * @return CLOB
 */
public CLOB getWkt() throws SQLException
  {
    DefaultContext __conn = getConnectionContext();
    if (__conn == null)
      RuntimeRefErrors.raise_NULL_CONN_CTX();

    ExecutionContext.OracleContext __oc = (__conn.getExecutionContext() == null
      ? ExecutionContext.raiseNullExecCtx()
      : __conn.getExecutionContext().getOracleContext());

    try
    {
      OracleCallableStatement __jt_st =
        __oc.prepareOracleCall (__conn, "4oracle.spatial.type.SdoGeometry"
        , 
        
        "BEGIN\n" +
        "       :1  :=  :2 .GET_WKT();\n" +
        "      END;" 
        );

      if (__oc.isNew())
      {
        // Same as getWkb except that the function's result is registered and read as a CLOB.
        __jt_st.registerOutParameter (1, OracleTypes.CLOB);
      }

      if (this == null)
        __jt_st.setNull (2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      else
        __jt_st.setORAData (2, this);

      __oc.oracleExecuteUpdate();

      return __jt_st.getCLOB(1);
    }
    finally
    {
      __oc.oracleClose();
    }
  }

/**
 * Create sdo_geometry object from a CLOB
 *
 * @return SdoGeometry
 * @param p2 CLOB
 * @param p3 NUMBER
 */
public SdoGeometry sdoGeometry(CLOB p2, NUMBER p3, SdoGeometry[] out) throws SQLException
  {
    DefaultContext __conn = getConnectionContext();
    if (__conn == null)
      RuntimeRefErrors.raise_NULL_CONN_CTX();

    ExecutionContext.OracleContext __oc = (__conn.getExecutionContext() == null
      ? ExecutionContext.raiseNullExecCtx()
      : __conn.getExecutionContext().getOracleContext());

    SdoGeometry __result;
    SdoGeometry __outResult;
    try
    {
      // The block calls the SDO_GEOMETRY member on :2 with :3 and :4 as arguments and assigns the
      // function result to :1.
      OracleCallableStatement __jt_st =
        __oc.prepareOracleCall (__conn, "5oracle.spatial.type.SdoGeometry"
        , 
        
        "BEGIN\n" +
        "       :1  :=  :2 .SDO_GEOMETRY(\n" +
        "       :3 ,\n" +
        "       :4 );\n" +
        "      END;" 
        );

      if (__oc.isNew())
      {
        __jt_st.registerOutParameter (1, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
        // :2 is registered as an out bind and is also set as input below. The object as it stands
        // after the call is therefore read back separately from the function result.
        __jt_st.registerOutParameter (2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      }

      if (this == null)
        __jt_st.setNull (2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      else
        __jt_st.setORAData (2, this);

      // p2 and p3 fill :3 and :4 in that order.
      __jt_st.setCLOB(3, p2);

      __jt_st.setNUMBER(4, p3);

      __oc.oracleExecuteUpdate();

      __result = (SdoGeometry)
      __jt_st.getORAData(1, getORADataFactory());

      // Both values pass through getORADataFactory. Each is therefore a new SdoGeometry built by
      // create, or null for SQL NULL.
      __outResult = (SdoGeometry) __jt_st.getORAData(2, getORADataFactory());
    }
    finally
    {
      __oc.oracleClose();
    }
    // out is written only after a successful call, since an exception leaves through finally
    // before this line. out must be non-null with at least one slot, or this line throws.
    out[0] = __outResult;
    return __result;
  }

/**
 * Create sdo_geometry object from a CHAR
 *
 * @return SdoGeometry
 * @param p2 CHAR
 * @param p3 NUMBER
 */
public SdoGeometry sdoGeometry(CHAR p2, NUMBER p3, SdoGeometry[] out) throws SQLException
  {
    DefaultContext __conn = getConnectionContext();
    if (__conn == null)
      RuntimeRefErrors.raise_NULL_CONN_CTX();

    ExecutionContext.OracleContext __oc = (__conn.getExecutionContext() == null
      ? ExecutionContext.raiseNullExecCtx()
      : __conn.getExecutionContext().getOracleContext());

    SdoGeometry __result;
    SdoGeometry __outResult;
    try
    {
      // Same as the CLOB overload except that the text arrives as a CHAR. Its own key keeps this
      // overload's prepared statement apart from the others.
      OracleCallableStatement __jt_st =
        __oc.prepareOracleCall (__conn, "6oracle.spatial.type.SdoGeometry"
        , 
        
        "BEGIN\n" +
        "       :1  :=  :2 .SDO_GEOMETRY(\n" +
        "       :3 ,\n" +
        "       :4 );\n" +
        "      END;" 
        );

      if (__oc.isNew())
      {
        __jt_st.registerOutParameter (1, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
        __jt_st.registerOutParameter (2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      }

      if (this == null)
        __jt_st.setNull (2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      else
        __jt_st.setORAData (2, this);

      __jt_st.setCHAR(3, p2);

      __jt_st.setNUMBER(4, p3);

      __oc.oracleExecuteUpdate();

      __result = (SdoGeometry)
      __jt_st.getORAData(1, getORADataFactory());

      __outResult = (SdoGeometry) __jt_st.getORAData(2, getORADataFactory());
    }
    finally
    {
      __oc.oracleClose();
    }
    // As in the CLOB overload, the second geometry reaches the caller only through out[0].
    out[0] = __outResult;
    return __result;
  }

/**
 * Create sdo_geometry object from a BLOB
 *
 * @return SdoGeometry
 * @param p2 BLOB
 * @param p3 NUMBER
 */
public SdoGeometry sdoGeometry(BLOB p2, NUMBER p3, SdoGeometry[] out) throws SQLException
  {
    DefaultContext __conn = getConnectionContext();
    if (__conn == null)
      RuntimeRefErrors.raise_NULL_CONN_CTX();

    ExecutionContext.OracleContext __oc = (__conn.getExecutionContext() == null
      ? ExecutionContext.raiseNullExecCtx()
      : __conn.getExecutionContext().getOracleContext());

    SdoGeometry __result;
    SdoGeometry __outResult;
    try
    {
      // Same as the CLOB overload, with the input bound through setBLOB.
      OracleCallableStatement __jt_st =
        __oc.prepareOracleCall (__conn, "7oracle.spatial.type.SdoGeometry"
        , 
        
        "BEGIN\n" +
        "       :1  :=  :2 .SDO_GEOMETRY(\n" +
        "       :3 ,\n" +
        "       :4 );\n" +
        "      END;" 
        );

      if (__oc.isNew())
      {
        __jt_st.registerOutParameter (1, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
        __jt_st.registerOutParameter (2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      }

      if (this == null)
        __jt_st.setNull (2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      else
        __jt_st.setORAData (2, this);

      __jt_st.setBLOB(3, p2);

      __jt_st.setNUMBER(4, p3);

      __oc.oracleExecuteUpdate();

      __result = (SdoGeometry)
      __jt_st.getORAData(1, getORADataFactory());

      __outResult = (SdoGeometry) __jt_st.getORAData(2, getORADataFactory());
    }
    finally
    {
      __oc.oracleClose();
    }
    // out[0] receives :2 as read back after the call, and the function result from :1 is returned.
    out[0] = __outResult;
    return __result;
  }

/**
 * Get the coordinate dimension of the geometry
 *
 * @return NUMBER
 */
public NUMBER stCoorddim() throws SQLException
  {
    DefaultContext __conn = getConnectionContext();
    if (__conn == null)
      RuntimeRefErrors.raise_NULL_CONN_CTX();

    ExecutionContext.OracleContext __oc = (__conn.getExecutionContext() == null
      ? ExecutionContext.raiseNullExecCtx()
      : __conn.getExecutionContext().getOracleContext());

    try
    {
      // Same pattern as getDims, calling ST_COORDDIM under its own key.
      OracleCallableStatement __jt_st =
        __oc.prepareOracleCall (__conn, "8oracle.spatial.type.SdoGeometry"
        , 
        
        "BEGIN\n" +
        "       :1  :=  :2 .ST_COORDDIM();\n" +
        "      END;" 
        );

      if (__oc.isNew())
      {
        __jt_st.registerOutParameter (1, OracleTypes.NUMBER);
      }

      if (this == null)
        __jt_st.setNull (2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      else
        __jt_st.setORAData (2, this);

      __oc.oracleExecuteUpdate();

      return __jt_st.getNUMBER(1);
    }
    finally
    {
      __oc.oracleClose();
    }
  }

/**
 * Function determines if a geometry is 'valid'
 *
 * @return NUMBER
 */
public NUMBER stIsvalid() throws SQLException
  {
    DefaultContext __conn = getConnectionContext();
    if (__conn == null)
      RuntimeRefErrors.raise_NULL_CONN_CTX();

    ExecutionContext.OracleContext __oc = (__conn.getExecutionContext() == null
      ? ExecutionContext.raiseNullExecCtx()
      : __conn.getExecutionContext().getOracleContext());

    try
    {
      // Same pattern again; the NUMBER returned is whatever ST_ISVALID yields in the database.
      OracleCallableStatement __jt_st =
        __oc.prepareOracleCall (__conn, "9oracle.spatial.type.SdoGeometry"
        , 
        
        "BEGIN\n" +
        "       :1  :=  :2 .ST_ISVALID();\n" +
        "      END;" 
        );

      if (__oc.isNew())
      {
        __jt_st.registerOutParameter (1, OracleTypes.NUMBER);
      }

      if (this == null)
        __jt_st.setNull (2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      else
        __jt_st.setORAData (2, this);

      __oc.oracleExecuteUpdate();

      return __jt_st.getNUMBER(1);
    }
    finally
    {
      __oc.oracleClose();
    }
  }

  public void setConnectionContext(DefaultContext c) throws SQLException
  {
    // release also clears __onn. After this call, getConnection answers from the new context's
    // connection.
    release();
    __tx = c;
  }

  public DefaultContext getConnectionContext() throws SQLException
  {
    // Lazily fills __tx and keeps it. Example: after toDatum(c) has cleared the context, the first
    // call here builds new DefaultContext(c) and stores it, and later calls reuse that same
    // context.
    if (__tx == null)
      __tx = (__onn == null) ? DefaultContext.getDefaultContext()
        : new DefaultContext(__onn);

    return __tx;
  }

  public Connection getConnection() throws SQLException
  {
    // Prefers the held Connection and falls back to the context's connection. It returns null when
    // neither is set.
    return (__onn == null) ? (__tx == null) ? null 
                           : __tx.getConnection()
                           : __onn; 
  }

  public void release() throws SQLException
  {
    // Closes a context only when a connection is also held, and close(false) leaves the underlying
    // JDBC connection open; a context on its own is just dropped. Both fields are cleared in every
    // case.
    if (__tx != null && __onn != null)
      __tx.close(false);

    __onn = null;
    __tx  = null;
  }

}
