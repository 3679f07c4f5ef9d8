/*
 * Maps the database object type MDSYS.SDO_TOPO_GEOMETRY to a Java value that holds four NUMBER
 * attributes in a MutableStruct. The same class is its own ORADataFactory for the JDBC driver.
 * Each instance also carries a SQLJ DefaultContext, a Connection, or both. getConnectionContext
 * picks or builds a context on demand, and the SQL operation methods use it to run PL/SQL blocks
 * that call GET_GEOMETRY or the SDO_TOPO_GEOMETRY constructors on the server. Values leave through
 * toDatum, which records the connection used, and come back through create, which wraps a STRUCT
 * and takes its connection; release, called before either field is replaced, closes a context only
 * when a connection is also held.
 */
package oracle.spatial.type;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.jpub.runtime.MutableStruct;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

import sqlj.runtime.ref.DefaultContext;

/**
 * Implements both ORAData (this value to a Datum) and ORADataFactory (a Datum to a new value), so
 * one static instance can act as the factory passed to getORAData.
 */
public class SdoTopoGeometry implements ORAData, ORADataFactory 
{
  /**
   * Type name passed to MutableStruct.toDatum; it must match the server type or conversion fails.
   */
  public static final String _SQL_NAME = "MDSYS.SDO_TOPO_GEOMETRY";
  /**
   * Used as the SQL type when out parameters are registered and when a null receiver is bound.
   */
  public static final int _SQL_TYPECODE = OracleTypes.STRUCT;    

  /**
   * SQLJ context the SQL operation methods run on; it may be null until getConnectionContext fills
   * it.
   */
  protected DefaultContext __tx = null;
  /**
   * Connection this value was last converted on or read from; while it is set, release also closes
   * __tx.
   */
  protected Connection __onn = null;

  /**
   * Releases the current context and sets the default context for this instance.
   * @param ctx  The default context  
   */ 
  public void setConnectionContext(DefaultContext ctx) throws SQLException
  {
    // release clears __onn as well, so afterwards the instance holds only ctx; a context paired
    // with the old connection is closed first rather than dropped open.
    release();
    __tx = ctx;
  }
  /**
   * Gets the default context for this instance.
   * <p>If this instance does not have a default context, one is created from its connection,
   * or the default context of the thread is used when there is no connection.
   * @return The default context  
   */ 
  public DefaultContext getConnectionContext() throws SQLException
  {
    // Picks in order: an existing context, a new one wrapping __onn, or the thread's default
    // context. The choice is cached, so later calls return the same context until release or a
    // setter clears it.
    if (__tx == null)
    {
      __tx = (__onn == null) 
        ? DefaultContext.getDefaultContext()
        : new DefaultContext(__onn);
    }
    return __tx;
  }
  /**
   * Gets the Connection envolved in this instance.
   * @return Connection
   */
  public Connection getConnection() throws SQLException
  {
    // Prefers the stored connection, then the context's connection, and returns null when neither
    // is held.
    return (__onn == null) 
        ? ((__tx == null) ? null : __tx.getConnection())
        : __onn;
  }
  /**
   * Closes the context kept for this instance's connection and forgets both.
   */
  public void release() throws SQLException
  {
    // A context held without a connection, such as one passed to the DefaultContext constructor or
    // the thread default, is only forgotten here, not closed.
    if (__tx != null && __onn != null)
    {
      // The false argument asks SQLJ to close the context while keeping the underlying JDBC
      // connection open.
      __tx.close(false);
    }
    __onn = null;
    __tx = null;
  }

  /**
   * One SQL type per attribute in struct order: index 0 TgType, 1 TgId, 2 TgLayerId, 3 TopologyId,
   * matching the accessor indexes below.
   */
  private static int[]             _sqlType = { 
    OracleTypes.NUMERIC,
    OracleTypes.NUMERIC,
    OracleTypes.NUMERIC,
    OracleTypes.NUMERIC };
  /**
   * Its four entries are never assigned, so each is null.
   */
  private static ORADataFactory[] _factory = new ORADataFactory[4];
  /**
   * Shared instance returned by getORADataFactory; built with the no-arg constructor, so it holds
   * the thread default context. create(Datum, int) on it passes null and therefore always returns
   * a new instance, never this one.
   */
  protected static final SdoTopoGeometry _SdoTopoGeometryFactory = new SdoTopoGeometry();
    
  public static ORADataFactory getORADataFactory()
  { return _SdoTopoGeometryFactory; }

  /**
   * With false, _struct is left as it is; every constructor here passes true.
   */
  protected void _init_struct(boolean init)
  {
    if (init)
    {
      // Starts with four null attributes, so getters return null until a setter or create fills
      // them.
      _struct = new MutableStruct(new Object[4], _sqlType, _factory);
    }
  }

  /**
   * Binds the thread default context at construction; create also uses this constructor before
   * adding the STRUCT's connection.
   */
  public SdoTopoGeometry() { _init_struct(true); __tx = DefaultContext.getDefaultContext(); }

  public SdoTopoGeometry(DefaultContext ctx) { _init_struct(true); __tx = ctx;}

  public SdoTopoGeometry(Connection conn) { _init_struct(true); __onn = conn;}

  /**
   * Sets no context or connection, so SQL operations on this value fall back to the thread default
   * context through getConnectionContext.
   */
  public SdoTopoGeometry(NUMBER tgType, NUMBER tgId, NUMBER tgLayerId, NUMBER topologyId) throws SQLException
  {
    this._init_struct(true);
    this.setTgType(tgType);
    this.setTgId(tgId);
    this.setTgLayerId(tgLayerId);
    this.setTopologyId(topologyId);
  }

  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException 
  {
    // When a context is held and c is a different connection, the old state is released: the
    // context is closed only if __onn was set, and it is dropped in either case. For example, a
    // value built with the no-arg constructor (__tx default, __onn null) passed to toDatum(c)
    // loses its default context, and later operations get a new context wrapping c.
    if (__tx != null && __onn != c)
    {
      this.release();
    }
    __onn = c;
    // The MutableStruct builds the database STRUCT under _SQL_NAME using connection c.
    return _struct.toDatum(c, _SQL_NAME);
  }

  /**
   * Passing null as the target makes the three-argument create allocate a new instance.
   */
  public ORAData create(Datum d, int sqlType) throws SQLException 
  { return create(null, d, sqlType); }
  /**
   * Context comes before value so that this instance's own paired context is released before o's
   * is taken. Both objects then share one MutableStruct reference, so a setter on either is seen
   * by the other.
   */
  public void setFrom(SdoTopoGeometry o) throws SQLException
  {
    this.setContextFrom(o);
    this.setValueFrom(o);
  }
  protected void setContextFrom(SdoTopoGeometry o) throws SQLException
  {
    // Closes this instance's paired context before adopting o's; afterwards both instances hold
    // the same __tx, and a release on either can close it for both.
    this.release();
    __tx = o.__tx;
    __onn = o.__onn;
  }
  protected void setValueFrom(SdoTopoGeometry o)
  {
    this._struct = o._struct;
  }
  protected ORAData create(SdoTopoGeometry o, Datum d, int sqlType) throws SQLException 
  {
    // A null Datum stands for SQL NULL: the optional target's context is released and null is
    // returned rather than an empty object.
    if (d == null) 
    {
      if (o != null) 
      {
        o.release();
      }
      return null;
    }
    if (o == null)
    { o = new SdoTopoGeometry(); }
    // The cast requires d to be a STRUCT; any other Datum type raises ClassCastException here.
    o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    // Records the STRUCT's connection, so the returned value holds both the default context from
    // the constructor and this connection.
    o.__onn = ((STRUCT) d).getJavaSqlConnection();
    return o;
  }

  /* accessor methods */
  public NUMBER getTgType() throws SQLException 
  { return (NUMBER) (_struct.getOracleAttribute(0)); }
  /**
   * Index 0 of the struct, as laid out in _sqlType; each setter and getter below uses the next
   * index in the same order.
   */
  public void setTgType(NUMBER tgType) throws SQLException 
  { _struct.setOracleAttribute(0, tgType); }
  public NUMBER getTgId() throws SQLException 
  { return (NUMBER) (_struct.getOracleAttribute(1)); }
  public void setTgId(NUMBER tgId) throws SQLException 
  { _struct.setOracleAttribute(1, tgId); }
  public NUMBER getTgLayerId() throws SQLException 
  { return (NUMBER) (_struct.getOracleAttribute(2)); }
  public void setTgLayerId(NUMBER tgLayerId) throws SQLException 
  { _struct.setOracleAttribute(2, tgLayerId); }
  public NUMBER getTopologyId() throws SQLException 
  { return (NUMBER) (_struct.getOracleAttribute(3)); }
  public void setTopologyId(NUMBER topologyId) throws SQLException 
  { _struct.setOracleAttribute(3, topologyId); }

  public String toString() 
  {
    try 
    {
      // Each null attribute prints as the word null, so a value with TgType 1, TgId 5, TgLayerId 2
      // and no TopologyId gives MDSYS.SDO_TOPO_GEOMETRY(1,5,2,null). Each getter is read twice,
      // once for the null test and once for the text.
      return "MDSYS.SDO_TOPO_GEOMETRY(" + (this.getTgType()==null?"null":this.getTgType().stringValue()) + ","
                + (this.getTgId()==null?"null":this.getTgId().stringValue()) + ","
                + (this.getTgLayerId()==null?"null":this.getTgLayerId().stringValue()) + ","
                + (this.getTopologyId()==null?"null":this.getTopologyId().stringValue()) + ")";
    }
    catch(Exception e) 
    {
      // Failures while reading attributes return the exception's text instead of propagating, so
      // toString never throws.
      return e.toString();
    }
  }

  /* instance variable for the wrapped struct */
  protected MutableStruct _struct;


  /**
   * SQL operation get_geometry
   */
  public SdoGeometry getGeometry()
    throws SQLException
  {
    SdoTopoGeometry  ___jpub$receiver = this;
    // May create and cache a context on this instance as a side effect (see getConnectionContext).
    sqlj.runtime.ref.DefaultContext __jDefaultContext = getConnectionContext();
    if(__jDefaultContext ==  null)
      sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
    // Takes the Oracle execution context of the connection context; a missing execution context is
    // reported through raiseNullExecCtx.
    sqlj.runtime.ExecutionContext.OracleContext __jExContext = (__jDefaultContext.getExecutionContext() ==  null) ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __jDefaultContext.getExecutionContext().getOracleContext(); 
    try
    {
      // Prepares the call under a key string distinct to this method. Bind 1 receives the returned
      // geometry and bind 2 carries this object as the PL/SQL receiver of GET_GEOMETRY.
      oracle.jdbc.OracleCallableStatement __jStmt = __jExContext.prepareOracleCall(__jDefaultContext,  "0oracle.spatial.type.SdoTopoGeometry", "BEGIN\n       :1  :=  :2 .GET_GEOMETRY();\n      END;");
      // The out parameter is registered only when the statement is newly prepared; a reused
      // statement keeps its earlier registration.
      if(__jExContext.isNew())
        __jStmt.registerOutParameter(1, _SQL_TYPECODE, "MDSYS.SDO_GEOMETRY");
      if(___jpub$receiver == null)
      {
        __jStmt.setNull(2, _SQL_TYPECODE, "MDSYS.SDO_TOPO_GEOMETRY");
      } else
      {
        // The driver converts the receiver through toDatum with the statement's connection, so
        // binding updates __onn and can drop a context held for another connection.
        __jStmt.setORAData(2, ___jpub$receiver);
      }
      // Runs the PL/SQL block; a server error surfaces as SQLException and skips to the finally
      // block.
      __jExContext.oracleExecuteUpdate();

      // Get return value
      SdoGeometry __jResult = (SdoGeometry)__jStmt.getORAData(1, SdoGeometry.getORADataFactory());
      // The returned geometry is built by SdoGeometry's own factory; it is null when the server
      // returns SQL NULL.
      return __jResult;
    } finally
    {
       // Runs on success and on failure, after the result has already been read from the
       // statement.
       __jExContext.oracleClose();
    }
  }
  /**
   * SQL operation sdo_topo_geometry
   */
  public SdoTopoGeometry sdoTopoGeometry(NUMBER  tgType, NUMBER  tgId, NUMBER  tgLayerId, NUMBER  topologyId, SdoTopoGeometry[]   tgTopoGeometry)
    throws SQLException
  {
    // The receiver is not bound; the SQL constructor builds a new object from the four arguments,
    // and this instance is only copied into the holder array afterwards.
    SdoTopoGeometry  ___jpub$receiver = this;
    sqlj.runtime.ref.DefaultContext __jDefaultContext = getConnectionContext();
    if(__jDefaultContext ==  null)
      sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext __jExContext = (__jDefaultContext.getExecutionContext() ==  null) ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __jDefaultContext.getExecutionContext().getOracleContext(); 
    SdoTopoGeometry __jResult;
    try
    {
      // Bind 1 is the returned object and binds 2 to 5 are TgType, TgId, TgLayerId and TopologyId
      // in that order.
      oracle.jdbc.OracleCallableStatement __jStmt = __jExContext.prepareOracleCall(__jDefaultContext,  "1oracle.spatial.type.SdoTopoGeometry", "BEGIN\n       :1  := SDO_TOPO_GEOMETRY(\n       :2 ,\n       :3 ,\n       :4 ,\n       :5 );\n      END;");
      if(__jExContext.isNew())
        __jStmt.registerOutParameter(1, _SQL_TYPECODE, "MDSYS.SDO_TOPO_GEOMETRY");
      __jStmt.setNUMBER(2,  tgType);
      __jStmt.setNUMBER(3,  tgId);
      __jStmt.setNUMBER(4,  tgLayerId);
      __jStmt.setNUMBER(5,  topologyId);
      // Executes the constructor call; on failure the holder array below is left untouched because
      // the exception leaves the method first.
      __jExContext.oracleExecuteUpdate();

      // Get return value
      __jResult = (SdoTopoGeometry)__jStmt.getORAData(1, SdoTopoGeometry.getORADataFactory());
    } finally
    {
       // Closes the Oracle context before the holder is updated, so the statement is not held
       // during that step.
       __jExContext.oracleClose();
    }

    // Update values of arguments
    tgTopoGeometry[0] = ___jpub$receiver;
    // Returns the server-built value; tgTopoGeometry must be non-null with at least one slot, or
    // storing the unchanged receiver into slot 0 throws after the call has already run.
    return __jResult;
  }
  /**
   * SQL operation sdo_topo_geometry
   */
  public SdoTopoGeometry sdoTopoGeometry(CHAR  metadata, NUMBER  tgId, NUMBER  tgLayerId, SdoTopoObjectArray  topoObjectArray, SdoTopoGeometry[]   tgTopoGeometry)
    throws SQLException
  {
    // Same flow as the NUMBER-only constructor call, but binds metadata text, two numbers and one
    // topology object array.
    SdoTopoGeometry  ___jpub$receiver = this;
    sqlj.runtime.ref.DefaultContext __jDefaultContext = getConnectionContext();
    if(__jDefaultContext ==  null)
      sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext __jExContext = (__jDefaultContext.getExecutionContext() ==  null) ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __jDefaultContext.getExecutionContext().getOracleContext(); 
    SdoTopoGeometry __jResult;
    try
    {
      // Bind 1 is the result; binds 2 to 5 are metadata, tgId, tgLayerId and the array.
      oracle.jdbc.OracleCallableStatement __jStmt = __jExContext.prepareOracleCall(__jDefaultContext,  "2oracle.spatial.type.SdoTopoGeometry", "BEGIN\n       :1  := SDO_TOPO_GEOMETRY(\n       :2 ,\n       :3 ,\n       :4 ,\n       :5 );\n      END;");
      if(__jExContext.isNew())
        __jStmt.registerOutParameter(1, _SQL_TYPECODE, "MDSYS.SDO_TOPO_GEOMETRY");
      __jStmt.setCHAR(2,  metadata);
      __jStmt.setNUMBER(3,  tgId);
      __jStmt.setNUMBER(4,  tgLayerId);
      // A null array is bound as a typed SQL NULL of MDSYS.SDO_TOPO_OBJECT_ARRAY so the driver
      // still knows the parameter's type.
      if(topoObjectArray == null)
      {
        __jStmt.setNull(5, OracleTypes.ARRAY, "MDSYS.SDO_TOPO_OBJECT_ARRAY");
      } else
      {
        __jStmt.setORAData(5, topoObjectArray);
      }
      __jExContext.oracleExecuteUpdate();

      // Get return value
      __jResult = (SdoTopoGeometry)__jStmt.getORAData(1, SdoTopoGeometry.getORADataFactory());
    } finally
    {
       __jExContext.oracleClose();
    }

    // Update values of arguments
    tgTopoGeometry[0] = ___jpub$receiver;
    // Slot 0 of the holder receives this unchanged instance; the new value is only the return
    // value.
    return __jResult;
  }
  /**
   * SQL operation sdo_topo_geometry
   */
  public SdoTopoGeometry sdoTopoGeometry(CHAR  metadata, NUMBER  tgId, NUMBER  tgLayerId, SdoTopoObjectArray  topoObjectArray, SdoTopoObjectArray  topoObjectArray2, SdoTopoGeometry[]   tgTopoGeometry)
    throws SQLException
  {
    // Like the previous form, with a second topology object array bound at position 6.
    SdoTopoGeometry  ___jpub$receiver = this;
    sqlj.runtime.ref.DefaultContext __jDefaultContext = getConnectionContext();
    if(__jDefaultContext ==  null)
      sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext __jExContext = (__jDefaultContext.getExecutionContext() ==  null) ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __jDefaultContext.getExecutionContext().getOracleContext(); 
    SdoTopoGeometry __jResult;
    try
    {
      // Six binds: result, metadata, tgId, tgLayerId and two arrays.
      oracle.jdbc.OracleCallableStatement __jStmt = __jExContext.prepareOracleCall(__jDefaultContext,  "3oracle.spatial.type.SdoTopoGeometry", "BEGIN\n       :1  := SDO_TOPO_GEOMETRY(\n       :2 ,\n       :3 ,\n       :4 ,\n       :5 ,\n       :6 );\n      END;");
      if(__jExContext.isNew())
        __jStmt.registerOutParameter(1, _SQL_TYPECODE, "MDSYS.SDO_TOPO_GEOMETRY");
      __jStmt.setCHAR(2,  metadata);
      __jStmt.setNUMBER(3,  tgId);
      __jStmt.setNUMBER(4,  tgLayerId);
      if(topoObjectArray == null)
      {
        __jStmt.setNull(5, OracleTypes.ARRAY, "MDSYS.SDO_TOPO_OBJECT_ARRAY");
      } else
      {
        __jStmt.setORAData(5, topoObjectArray);
      }
      // Each array is checked separately, so one may be null while the other is bound as data.
      if(topoObjectArray2 == null)
      {
        __jStmt.setNull(6, OracleTypes.ARRAY, "MDSYS.SDO_TOPO_OBJECT_ARRAY");
      } else
      {
        __jStmt.setORAData(6, topoObjectArray2);
      }
      __jExContext.oracleExecuteUpdate();

      // Get return value
      __jResult = (SdoTopoGeometry)__jStmt.getORAData(1, SdoTopoGeometry.getORADataFactory());
    } finally
    {
       __jExContext.oracleClose();
    }

    // Update values of arguments
    tgTopoGeometry[0] = ___jpub$receiver;
    // Same holder rule: tgTopoGeometry needs at least one slot, which receives the unchanged
    // receiver.
    return __jResult;
  }
  /**
   * SQL operation sdo_topo_geometry
   */
  public SdoTopoGeometry sdoTopoGeometry(CHAR  metadata, CHAR  minimumBoundingSquare, CHAR  srid, NUMBER  tgLayerId, SdoTopoObjectArray  topoObjectArray, SdoTopoGeometry[]   tgTopoGeometry)
    throws SQLException
  {
    // Binds three CHAR values and a layer number in place of the metadata and two ids, followed by
    // one topology object array.
    SdoTopoGeometry  ___jpub$receiver = this;
    sqlj.runtime.ref.DefaultContext __jDefaultContext = getConnectionContext();
    if(__jDefaultContext ==  null)
      sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext __jExContext = (__jDefaultContext.getExecutionContext() ==  null) ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __jDefaultContext.getExecutionContext().getOracleContext(); 
    SdoTopoGeometry __jResult;
    try
    {
      // Binds 2 to 4 are the three CHAR arguments in parameter order, 5 is tgLayerId and 6 is the
      // array.
      oracle.jdbc.OracleCallableStatement __jStmt = __jExContext.prepareOracleCall(__jDefaultContext,  "4oracle.spatial.type.SdoTopoGeometry", "BEGIN\n       :1  := SDO_TOPO_GEOMETRY(\n       :2 ,\n       :3 ,\n       :4 ,\n       :5 ,\n       :6 );\n      END;");
      if(__jExContext.isNew())
        __jStmt.registerOutParameter(1, _SQL_TYPECODE, "MDSYS.SDO_TOPO_GEOMETRY");
      __jStmt.setCHAR(2,  metadata);
      __jStmt.setCHAR(3,  minimumBoundingSquare);
      __jStmt.setCHAR(4,  srid);
      __jStmt.setNUMBER(5,  tgLayerId);
      if(topoObjectArray == null)
      {
        __jStmt.setNull(6, OracleTypes.ARRAY, "MDSYS.SDO_TOPO_OBJECT_ARRAY");
      } else
      {
        __jStmt.setORAData(6, topoObjectArray);
      }
      __jExContext.oracleExecuteUpdate();

      // Get return value
      __jResult = (SdoTopoGeometry)__jStmt.getORAData(1, SdoTopoGeometry.getORADataFactory());
    } finally
    {
       __jExContext.oracleClose();
    }

    // Update values of arguments
    tgTopoGeometry[0] = ___jpub$receiver;
    // Returns the server-built value after slot 0 of the holder receives the receiver.
    return __jResult;
  }
  /**
   * SQL operation sdo_topo_geometry
   */
  public SdoTopoGeometry sdoTopoGeometry(CHAR  metadata, CHAR  minimumBoundingSquare, CHAR  srid, NUMBER  tgLayerId, SdoTopoObjectArray  topoObjectArray, SdoTopoObjectArray  topoObjectArray2, SdoTopoGeometry[]   tgTopoGeometry)
    throws SQLException
  {
    // Seven binds: the CHAR and layer arguments of the previous form plus two topology object
    // arrays at positions 6 and 7.
    SdoTopoGeometry  ___jpub$receiver = this;
    sqlj.runtime.ref.DefaultContext __jDefaultContext = getConnectionContext();
    if(__jDefaultContext ==  null)
      sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext __jExContext = (__jDefaultContext.getExecutionContext() ==  null) ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __jDefaultContext.getExecutionContext().getOracleContext(); 
    SdoTopoGeometry __jResult;
    try
    {
      oracle.jdbc.OracleCallableStatement __jStmt = __jExContext.prepareOracleCall(__jDefaultContext,  "5oracle.spatial.type.SdoTopoGeometry", "BEGIN\n       :1  := SDO_TOPO_GEOMETRY(\n       :2 ,\n       :3 ,\n       :4 ,\n       :5 ,\n       :6 ,\n       :7 );\n      END;");
      if(__jExContext.isNew())
        __jStmt.registerOutParameter(1, _SQL_TYPECODE, "MDSYS.SDO_TOPO_GEOMETRY");
      __jStmt.setCHAR(2,  metadata);
      __jStmt.setCHAR(3,  minimumBoundingSquare);
      __jStmt.setCHAR(4,  srid);
      __jStmt.setNUMBER(5,  tgLayerId);
      if(topoObjectArray == null)
      {
        __jStmt.setNull(6, OracleTypes.ARRAY, "MDSYS.SDO_TOPO_OBJECT_ARRAY");
      } else
      {
        __jStmt.setORAData(6, topoObjectArray);
      }
      if(topoObjectArray2 == null)
      {
        // Position 7 takes its own typed null when the second array is absent.
        __jStmt.setNull(7, OracleTypes.ARRAY, "MDSYS.SDO_TOPO_OBJECT_ARRAY");
      } else
      {
        __jStmt.setORAData(7, topoObjectArray2);
      }
      __jExContext.oracleExecuteUpdate();

      // Get return value
      __jResult = (SdoTopoGeometry)__jStmt.getORAData(1, SdoTopoGeometry.getORADataFactory());
    } finally
    {
       __jExContext.oracleClose();
    }

    // Update values of arguments
    tgTopoGeometry[0] = ___jpub$receiver;
    // Same holder contract as the other constructor calls.
    return __jResult;
  }
  /**
   * SQL operation sdo_topo_geometry
   */
  public SdoTopoGeometry sdoTopoGeometry(CHAR  metadata, NUMBER  tgId, NUMBER  tgLayerId, SdoTglObjectArray  tglObjectArray, SdoTopoGeometry[]   tgTopoGeometry)
    throws SQLException
  {
    // Same shape as the metadata and ids form, but the array binds as MDSYS.SDO_TGL_OBJECT_ARRAY
    // instead of the topology object array type.
    SdoTopoGeometry  ___jpub$receiver = this;
    sqlj.runtime.ref.DefaultContext __jDefaultContext = getConnectionContext();
    if(__jDefaultContext ==  null)
      sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext __jExContext = (__jDefaultContext.getExecutionContext() ==  null) ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __jDefaultContext.getExecutionContext().getOracleContext(); 
    SdoTopoGeometry __jResult;
    try
    {
      oracle.jdbc.OracleCallableStatement __jStmt = __jExContext.prepareOracleCall(__jDefaultContext,  "6oracle.spatial.type.SdoTopoGeometry", "BEGIN\n       :1  := SDO_TOPO_GEOMETRY(\n       :2 ,\n       :3 ,\n       :4 ,\n       :5 );\n      END;");
      if(__jExContext.isNew())
        __jStmt.registerOutParameter(1, _SQL_TYPECODE, "MDSYS.SDO_TOPO_GEOMETRY");
      __jStmt.setCHAR(2,  metadata);
      __jStmt.setNUMBER(3,  tgId);
      __jStmt.setNUMBER(4,  tgLayerId);
      if(tglObjectArray == null)
      {
        // The null is typed with the TGL array type, matching the non-null branch.
        __jStmt.setNull(5, OracleTypes.ARRAY, "MDSYS.SDO_TGL_OBJECT_ARRAY");
      } else
      {
        __jStmt.setORAData(5, tglObjectArray);
      }
      __jExContext.oracleExecuteUpdate();

      // Get return value
      __jResult = (SdoTopoGeometry)__jStmt.getORAData(1, SdoTopoGeometry.getORADataFactory());
    } finally
    {
       __jExContext.oracleClose();
    }

    // Update values of arguments
    tgTopoGeometry[0] = ___jpub$receiver;
    // Returns the new value; slot 0 of the holder receives the unchanged receiver.
    return __jResult;
  }
  /**
   * SQL operation sdo_topo_geometry
   */
  public SdoTopoGeometry sdoTopoGeometry(CHAR  metadata, CHAR  minimumBoundingSquare, CHAR  srid, NUMBER  tgLayerId, SdoTglObjectArray  tglObjectArray, SdoTopoGeometry[]   tgTopoGeometry)
    throws SQLException
  {
    // CHAR and layer arguments followed by one TGL object array at position 6.
    SdoTopoGeometry  ___jpub$receiver = this;
    sqlj.runtime.ref.DefaultContext __jDefaultContext = getConnectionContext();
    if(__jDefaultContext ==  null)
      sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext __jExContext = (__jDefaultContext.getExecutionContext() ==  null) ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __jDefaultContext.getExecutionContext().getOracleContext(); 
    SdoTopoGeometry __jResult;
    try
    {
      oracle.jdbc.OracleCallableStatement __jStmt = __jExContext.prepareOracleCall(__jDefaultContext,  "7oracle.spatial.type.SdoTopoGeometry", "BEGIN\n       :1  := SDO_TOPO_GEOMETRY(\n       :2 ,\n       :3 ,\n       :4 ,\n       :5 ,\n       :6 );\n      END;");
      if(__jExContext.isNew())
        __jStmt.registerOutParameter(1, _SQL_TYPECODE, "MDSYS.SDO_TOPO_GEOMETRY");
      __jStmt.setCHAR(2,  metadata);
      __jStmt.setCHAR(3,  minimumBoundingSquare);
      __jStmt.setCHAR(4,  srid);
      __jStmt.setNUMBER(5,  tgLayerId);
      if(tglObjectArray == null)
      {
        __jStmt.setNull(6, OracleTypes.ARRAY, "MDSYS.SDO_TGL_OBJECT_ARRAY");
      } else
      {
        __jStmt.setORAData(6, tglObjectArray);
      }
      __jExContext.oracleExecuteUpdate();

      // Get return value
      __jResult = (SdoTopoGeometry)__jStmt.getORAData(1, SdoTopoGeometry.getORADataFactory());
    } finally
    {
       __jExContext.oracleClose();
    }

    // Update values of arguments
    tgTopoGeometry[0] = ___jpub$receiver;
    // Holder array must be non-null with at least one slot.
    return __jResult;
  }
  /**
   * SQL operation sdo_topo_geometry
   */
  public SdoTopoGeometry sdoTopoGeometry(CHAR  metadata, NUMBER  tgId, NUMBER  tgLayerId, SdoTglObjectArray  tglObjectArray, SdoTglObjectArray  tglObjectArray2, SdoTopoGeometry[]   tgTopoGeometry)
    throws SQLException
  {
    // Metadata and two ids, then two TGL object arrays at positions 5 and 6, each nulled
    // independently.
    SdoTopoGeometry  ___jpub$receiver = this;
    sqlj.runtime.ref.DefaultContext __jDefaultContext = getConnectionContext();
    if(__jDefaultContext ==  null)
      sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext __jExContext = (__jDefaultContext.getExecutionContext() ==  null) ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __jDefaultContext.getExecutionContext().getOracleContext(); 
    SdoTopoGeometry __jResult;
    try
    {
      oracle.jdbc.OracleCallableStatement __jStmt = __jExContext.prepareOracleCall(__jDefaultContext,  "8oracle.spatial.type.SdoTopoGeometry", "BEGIN\n       :1  := SDO_TOPO_GEOMETRY(\n       :2 ,\n       :3 ,\n       :4 ,\n       :5 ,\n       :6 );\n      END;");
      if(__jExContext.isNew())
        __jStmt.registerOutParameter(1, _SQL_TYPECODE, "MDSYS.SDO_TOPO_GEOMETRY");
      __jStmt.setCHAR(2,  metadata);
      __jStmt.setNUMBER(3,  tgId);
      __jStmt.setNUMBER(4,  tgLayerId);
      if(tglObjectArray == null)
      {
        __jStmt.setNull(5, OracleTypes.ARRAY, "MDSYS.SDO_TGL_OBJECT_ARRAY");
      } else
      {
        __jStmt.setORAData(5, tglObjectArray);
      }
      if(tglObjectArray2 == null)
      {
        __jStmt.setNull(6, OracleTypes.ARRAY, "MDSYS.SDO_TGL_OBJECT_ARRAY");
      } else
      {
        __jStmt.setORAData(6, tglObjectArray2);
      }
      __jExContext.oracleExecuteUpdate();

      // Get return value
      __jResult = (SdoTopoGeometry)__jStmt.getORAData(1, SdoTopoGeometry.getORADataFactory());
    } finally
    {
       __jExContext.oracleClose();
    }

    // Update values of arguments
    tgTopoGeometry[0] = ___jpub$receiver;
    // Returns the server-built value after storing the receiver in the holder.
    return __jResult;
  }
  /**
   * SQL operation sdo_topo_geometry
   */
  public SdoTopoGeometry sdoTopoGeometry(CHAR  metadata, CHAR  minimumBoundingSquare, CHAR  srid, NUMBER  tgLayerId, SdoTglObjectArray  tglObjectArray, SdoTglObjectArray  tglObjectArray2, SdoTopoGeometry[]   tgTopoGeometry)
    throws SQLException
  {
    // Seven binds: three CHAR values, tgLayerId and two TGL object arrays at positions 6 and 7.
    SdoTopoGeometry  ___jpub$receiver = this;
    sqlj.runtime.ref.DefaultContext __jDefaultContext = getConnectionContext();
    if(__jDefaultContext ==  null)
      sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
    sqlj.runtime.ExecutionContext.OracleContext __jExContext = (__jDefaultContext.getExecutionContext() ==  null) ? sqlj.runtime.ExecutionContext.raiseNullExecCtx() : __jDefaultContext.getExecutionContext().getOracleContext(); 
    SdoTopoGeometry __jResult;
    try
    {
      // Each method passes its own key string to prepareOracleCall, so statements with the same
      // PL/SQL text but different bind types are prepared separately.
      oracle.jdbc.OracleCallableStatement __jStmt = __jExContext.prepareOracleCall(__jDefaultContext,  "9oracle.spatial.type.SdoTopoGeometry", "BEGIN\n       :1  := SDO_TOPO_GEOMETRY(\n       :2 ,\n       :3 ,\n       :4 ,\n       :5 ,\n       :6 ,\n       :7 );\n      END;");
      if(__jExContext.isNew())
        __jStmt.registerOutParameter(1, _SQL_TYPECODE, "MDSYS.SDO_TOPO_GEOMETRY");
      __jStmt.setCHAR(2,  metadata);
      __jStmt.setCHAR(3,  minimumBoundingSquare);
      __jStmt.setCHAR(4,  srid);
      __jStmt.setNUMBER(5,  tgLayerId);
      if(tglObjectArray == null)
      {
        __jStmt.setNull(6, OracleTypes.ARRAY, "MDSYS.SDO_TGL_OBJECT_ARRAY");
      } else
      {
        __jStmt.setORAData(6, tglObjectArray);
      }
      if(tglObjectArray2 == null)
      {
        __jStmt.setNull(7, OracleTypes.ARRAY, "MDSYS.SDO_TGL_OBJECT_ARRAY");
      } else
      {
        __jStmt.setORAData(7, tglObjectArray2);
      }
      __jExContext.oracleExecuteUpdate();

      // Get return value
      __jResult = (SdoTopoGeometry)__jStmt.getORAData(1, SdoTopoGeometry.getORADataFactory());
    } finally
    {
       __jExContext.oracleClose();
    }

    // Update values of arguments
    tgTopoGeometry[0] = ___jpub$receiver;
    // As in every constructor call, the holder's slot 0 gets this instance and the new value is
    // returned.
    return __jResult;
  }
}
