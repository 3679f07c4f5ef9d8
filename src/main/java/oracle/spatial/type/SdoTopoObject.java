/*
 * Maps the database object type MDSYS.SDO_TOPO_OBJECT to a Java object whose two NUMBER attributes
 * live in a MutableStruct. One shared instance acts as the factory: its create method wraps a
 * fetched STRUCT in a new instance, and toDatum turns the struct back into a datum for binding.
 * The accessors read and write struct slots 0 and 1.
 */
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

public class SdoTopoObject implements ORAData, ORADataFactory

{
 public final static String _SQL_NAME = "MDSYS.SDO_TOPO_OBJECT";
 /**
  * SdoTopoObjectArray uses the same value as its element type.
  */
 public final static int _SQL_TYPECODE = OracleTypes.STRUCT;

 protected MutableStruct _struct;

 /**
  * Both attributes are NUMERIC, in the SQL attribute order: topo id, then topo type.
  */
 private static int[] _sqlType =  { OracleTypes.NUMERIC, OracleTypes.NUMERIC };
 /**
  * Neither attribute is an object type, so both entries are left null.
  */
 private static ORADataFactory[] _factory = new ORADataFactory[2];
 /**
  * Shared instance returned by getORADataFactory, which SdoTopoObjectArray also uses to build its
  * elements.
  */
 protected static final SdoTopoObject _SdoTopoObjectFactory = new SdoTopoObject();
  
 public static ORADataFactory getORADataFactory()
 { return _SdoTopoObjectFactory; }
 /* constructors */
 protected void _init_struct(boolean init)
 { if (init) _struct = new MutableStruct(new Object[2], _sqlType, _factory); }
 public SdoTopoObject()
 {
  _init_struct(true);
 }
 public SdoTopoObject(NUMBER topoId, NUMBER topoType) throws SQLException
 { 
  _init_struct(true);
   setTopoId(topoId);
		setTopoType(topoType); 
 }
 /* ORAData interface */
 public Datum toDatum(Connection c) throws SQLException
 {
  return _struct.toDatum(c, _SQL_NAME);
 }
 /* ORADataFactory interface */
 public ORAData create(Datum d, int sqlType) throws SQLException 
 { return create(null, d, sqlType); }
 /**
  * A null Datum gives null, not an empty object. A non-null o is reused, and its earlier struct is
  * replaced.
  */
 protected ORAData create(SdoTopoObject o, Datum d, int sqlType) throws SQLException
 { 
  if (d == null) return null;
  if (o == null) o = new SdoTopoObject();
  // Throws ClassCastException if d is not a STRUCT.
  o._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
  return o; 
 }
 /* accessor  methods */
 public NUMBER getTopoId() throws SQLException 
 { return (NUMBER) _struct.getOracleAttribute(0); }
 public void setTopoId(NUMBER topoId) throws SQLException 
 { _struct.setOracleAttribute(0, topoId); }
 public NUMBER getTopoType() throws SQLException 
 { return (NUMBER) _struct.getOracleAttribute(1); }
 public void setTopoType(NUMBER topoType) throws SQLException 
 { _struct.setOracleAttribute(1, topoType); }
 public String toString()
 {
  try
  {
  // A null attribute prints as "null", so id 5 and type 2 give MDSYS.SDO_TOPO_OBJECT(5,2).
  return _SQL_NAME + "("+
		((getTopoId()== null ? "null":getTopoId().stringValue()) +","+(getTopoType()== null ? "null":getTopoType().stringValue())
	   )
	   +")";
  }
  catch (Exception e)
  {
   // A failure while reading an attribute returns the exception text instead of throwing.
   return e.toString();
  }
 }
}
