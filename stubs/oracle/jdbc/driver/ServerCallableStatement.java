// Stand-in for the database server's side of the object types' member calls. It reads the PL/SQL
// block that SdoGeometry and SdoTopoGeometry prepare (":1 := :2 .GET_DIMS()" is a member call on the
// SELF object bound at :2; ":1 := SDO_TOPO_GEOMETRY(:2, ...)" a constructor), takes the bound values,
// computes the result from them and the database (JTS does the geometry work) and hands it back.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.topo.Point2DD;
import oracle.spatial.topo.TopoMap;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;
import org.locationtech.jts.operation.union.UnaryUnionOp;

/**
 * The setters only record bound values by index. execute chooses the work by matching the block
 * text, and bound reads each value back as a datum, converting ORAData on this connection. Each
 * answer is stored under its out index for the getters to return. Member calls on SDO_GEOMETRY go
 * to JGeometry, and GET_GEOMETRY rebuilds a feature through TopoMap from the relation rows. The
 * SDO_TOPO_GEOMETRY constructor inserts relation rows through SdoServer.
 */
public class ServerCallableStatement implements OracleCallableStatement
{
  private static final Pattern MEMBER_CALL = Pattern.compile(":1\\s*:=\\s*:2\\s*\\.\\s*(\\w+)\\s*\\(");
  private static final Pattern CONSTRUCTOR = Pattern.compile(":1\\s*:=\\s*(\\w+)\\s*\\(");
  private static final GeometryFactory FACTORY = new GeometryFactory();

  private final Connection conn;
  private final String block;
  private final Map<Integer, Object> binds = new HashMap<>();
  private final Map<Integer, Object> results = new HashMap<>();

  public ServerCallableStatement(Connection conn, String block) throws SQLException
  {
    if (conn == null)
      throw new SQLException("no connection to run the call on");
    this.conn = conn;
    this.block = block;
  }

  public void setNUMBER(int index, NUMBER x) { binds.put(index, x); }

  public void setCHAR(int index, CHAR x) { binds.put(index, x); }

  public void setCLOB(int index, CLOB x) { binds.put(index, x); }

  public void setBLOB(int index, BLOB x) { binds.put(index, x); }

  public void setORAData(int index, ORAData x) { binds.put(index, x); }

  /**
   * The SQL type and type name are ignored, so a null bind is stored simply as a null value.
   */
  public void setNull(int index, int sqlType, String sqlName) { binds.put(index, null); }

  /**
   * Registration does nothing here, because execute stores its results whatever was registered.
   * Oracle JDBC requires every out parameter to be registered before execute.
   */
  public void registerOutParameter(int index, int sqlType) { }

  public void registerOutParameter(int index, int sqlType, String sqlName) { }

  public NUMBER getNUMBER(int index) { return (NUMBER) results.get(index); }

  public BLOB getBLOB(int index) { return (BLOB) results.get(index); }

  public CLOB getCLOB(int index) { return (CLOB) results.get(index); }

  public ORAData getORAData(int index, ORADataFactory factory) throws SQLException
  {
    return factory.create((Datum) results.get(index), 0);
  }

  /** Runs the block with the values bound so far. */
  public void execute() throws SQLException
  {
    // Only a member call on the object bound at :2 and the SDO_TOPO_GEOMETRY constructor are
    // understood. Any other PL/SQL block throws, where a real callable statement would run it on
    // the server.
    Matcher m = MEMBER_CALL.matcher(block);
    if (m.find())
    {
      STRUCT self = (STRUCT) bound(2);
      if (self == null)
        throw new SQLException("member call " + m.group(1) + " on a NULL object");
      if (self.getSQLTypeName().equals("MDSYS.SDO_GEOMETRY"))
        geometryMember(m.group(1).toUpperCase(), self);
      else if (m.group(1).equalsIgnoreCase("GET_GEOMETRY"))
        results.put(1, topoGeometry(self));
      else
        throw new SQLException("no member function " + m.group(1) + " in " + self.getSQLTypeName());
      return;
    }
    m = CONSTRUCTOR.matcher(block);
    if (m.find() && m.group(1).equalsIgnoreCase("SDO_TOPO_GEOMETRY"))
    {
      results.put(1, topoGeometryConstructor());
      return;
    }
    throw new SQLException("the database stand-in cannot run this block: " + block);
  }

  /** The value bound at index, as a datum. */
  private Object bound(int index) throws SQLException
  {
    Object v = binds.get(index);
    return (v instanceof ORAData) ? ((ORAData) v).toDatum(conn) : v;
  }

  private void geometryMember(String name, STRUCT self) throws SQLException
  {
    if (name.equals("SDO_GEOMETRY"))
    {
      results.put(1, readGeometry(bound(3), (NUMBER) bound(4)));
      results.put(2, self);
      return;
    }
    if (name.equals("ST_ISVALID"))
    {
      boolean valid;
      try
      {
        valid = JGeometry.toJTS(self).isValid();
      }
      catch (SQLException e)
      {
        valid = false;
      }
      results.put(1, new NUMBER(valid ? 1 : 0));
      return;
    }
    int gtype = JGeometry.gtype(self);
    int dims = JGeometry.dims(gtype);
    switch (name)
    {
      case "GET_DIMS":
      case "ST_COORDDIM":
        results.put(1, new NUMBER(dims));
        break;
      case "GET_GTYPE":
        results.put(1, new NUMBER(gtype % 100));
        break;
      case "GET_LRS_DIM":
        results.put(1, new NUMBER((gtype / 100) % 10));
        break;
      case "GET_WKT":
        results.put(1, new CLOB(new WKTWriter(dims).write(JGeometry.toJTS(self))));
        break;
      case "GET_WKB":
        results.put(1, new BLOB(new WKBWriter(dims).write(JGeometry.toJTS(self))));
        break;
      default:
        throw new SQLException("no member function " + name + " in MDSYS.SDO_GEOMETRY");
    }
  }

  /** SDO_GEOMETRY(text or bytes, srid): a geometry read from WKT or WKB. */
  private STRUCT readGeometry(Object text, NUMBER srid) throws SQLException
  {
    Geometry read;
    try
    {
      read = (text instanceof BLOB) ? new WKBReader().read(((BLOB) text).getBytes(1, (int) ((BLOB) text).length()))
        : new WKTReader().read((text instanceof CLOB) ? ((CLOB) text).stringValue() : ((CHAR) text).stringValue());
    }
    catch (ParseException | NullPointerException e)
    {
      throw new SQLException("cannot read the geometry: " + e.getMessage());
    }
    int dims = (read.isEmpty() || Double.isNaN(read.getCoordinate().getZ())) ? 2 : 3;
    return JGeometry.toSTRUCT(read, dims, (srid == null) ? null : srid.intValue(), conn);
  }

  /**
   * SDO_TOPO_GEOMETRY(tg_type, tg_id, tg_layer_id, topology_id) builds the value; the forms that name
   * a topology (with a tg_type and layer id, or with a feature table and column and a tg_type) create
   * a feature in that layer from the SDO_TOPO_OBJECT or SDO_TGL_OBJECT array, less those of the second.
   */
  private STRUCT topoGeometryConstructor() throws SQLException
  {
    List<Object> args = new ArrayList<>();
    for (int i = 2; binds.containsKey(i); i++)
      args.add(bound(i));
    if (!(args.get(0) instanceof CHAR))
      return new STRUCT("MDSYS.SDO_TOPO_GEOMETRY", args.toArray(new Datum[0]), conn);
    SdoServer.Topology t = SdoServer.topology(conn, ((CHAR) args.get(0)).stringValue());
    boolean byTable = args.get(1) instanceof CHAR;
    NUMBER tgType = (NUMBER) args.get(byTable ? 3 : 1);
    int layerId = byTable
      ? SdoServer.layerId(conn, t, null, ((CHAR) args.get(1)).stringValue(), ((CHAR) args.get(2)).stringValue())
      : SdoServer.layerId(conn, t, ((NUMBER) args.get(2)).intValue(), null, null);
    int first = byTable ? 4 : 3;
    List<List<Integer>> add = objects((ARRAY) args.get(first));
    if (args.size() > first + 1)
      add.removeAll(objects((ARRAY) args.get(first + 1)));
    int tgId = SdoServer.nextId(conn, t, "TG");
    for (List<Integer> o : add)
      SdoServer.update(conn, "INSERT INTO " + t.name + "_RELATION$ VALUES (?, ?, ?, ?)", layerId, tgId, o.get(0), o.get(1));
    return new STRUCT("MDSYS.SDO_TOPO_GEOMETRY",
                      new Datum[] { tgType, new NUMBER(tgId), new NUMBER(layerId), new NUMBER(t.id) }, conn);
  }

  /**
   * The relation rows (topo_id, topo_type) of an SDO_TOPO_OBJECT array; an SDO_TGL_OBJECT (child
   * layer id, child tg_id) becomes (tg_id, -layer id).
   */
  private static List<List<Integer>> objects(ARRAY a) throws SQLException
  {
    List<List<Integer>> out = new ArrayList<>();
    if (a == null)
      return out;
    for (Datum d : a.getOracleArray())
    {
      Datum[] o = ((STRUCT) d).getOracleAttributes();
      out.add(((STRUCT) d).getSQLTypeName().equals("MDSYS.SDO_TGL_OBJECT")
        ? List.of(((NUMBER) o[1]).intValue(), -((NUMBER) o[0]).intValue())
        : List.of(((NUMBER) o[0]).intValue(), ((NUMBER) o[1]).intValue()));
    }
    return out;
  }

  /** GET_GEOMETRY: the feature's geometry from the topology's nodes, edges and faces, or its child features. */
  private STRUCT topoGeometry(STRUCT self) throws SQLException
  {
    Datum[] a = self.getOracleAttributes();
    SdoServer.Topology t = SdoServer.topology(conn, ((NUMBER) a[3]).intValue());
    try
    {
      TopoMap map = new TopoMap(conn, t.name, 0, 0, 0);
      map.loadTopology(false, false);
      Geometry g = featureGeometry(map, t, ((NUMBER) a[2]).intValue(), ((NUMBER) a[1]).intValue());
      return JGeometry.toSTRUCT(g, 2, (t.srid == 0) ? null : t.srid, conn);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new SQLException(e.getMessage(), e);
    }
  }

  private Geometry featureGeometry(TopoMap map, SdoServer.Topology t, int layerId, int tgId) throws Exception
  {
    List<Geometry> parts = new ArrayList<>();
    for (Object[] r : SdoServer.query(conn, "SELECT TOPO_ID, TOPO_TYPE FROM " + t.name + "_RELATION$ WHERE TG_LAYER_ID = ? AND TG_ID = ? ORDER BY TOPO_TYPE, TOPO_ID",
                                      layerId, tgId))
    {
      int id = (Integer) r[0], type = (Integer) r[1];
      if (type < 0)
      {
        Geometry child = featureGeometry(map, t, -type, id);
        for (int i = 0; i < child.getNumGeometries(); i++)
          parts.add(child.getGeometryN(i));
      }
      else if (type == 1)
        parts.add(FACTORY.createPoint(coordinate(map.getNode(id).getCoord())));
      else if (type == 2)
      {
        Point2DD[] p = map.getEdge(id).getCoords();
        Coordinate[] cs = new Coordinate[p.length];
        for (int i = 0; i < p.length; i++)
          cs[i] = coordinate(p[i]);
        parts.add(FACTORY.createLineString(cs));
      }
      else
        parts.add(map.getFace(id).getGeometry());
    }
    if (parts.isEmpty())
      throw new SQLException("feature " + tgId + " of layer " + layerId + " has no topology objects");
    if (parts.size() == 1)
      return parts.get(0);
    if (parts.stream().allMatch(p -> p instanceof Polygon))
      return UnaryUnionOp.union(parts);
    if (parts.stream().allMatch(p -> p instanceof LineString))
      return FACTORY.createMultiLineString(parts.toArray(new LineString[0]));
    if (parts.stream().allMatch(p -> p instanceof Point))
      return FACTORY.createMultiPoint(parts.toArray(new Point[0]));
    return FACTORY.buildGeometry(parts);
  }

  private static Coordinate coordinate(Point2DD p)
  {
    return new Coordinate(p.x, p.y);
  }
}
