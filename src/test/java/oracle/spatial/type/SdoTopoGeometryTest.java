/*
 * Exercises SdoTopoGeometry on a committed triangle topology with four feature layers, one each of
 * point, line and polygon, plus a second polygon layer whose features are built from other
 * features. The layer ids are read from MDSYS.SDO_TOPO_LAYERS after each layer is added. The tests
 * check the value's attributes and printed form, a round trip through a Datum, every constructor
 * overload, and failures for unknown layers, tables and topologies. The wkt helper copies each
 * feature's connection context onto the geometry it produces before asking for WKT.
 */
package oracle.spatial.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleTypes;
import oracle.sql.CHAR;
import oracle.sql.NUMBER;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SdoTopoGeometry as a value, its constructors in the database, and getGeometry, on the triangle topology. */
class SdoTopoGeometryTest
{
  private static Connection conn;
  /** The layer ids of the POINT, LINE, POLYGON and parent POLYGON layers. */
  private static int points, lines, areas, regions;

  private static NUMBER n(double v) { return new NUMBER(v); }

  private static CHAR c(String s) { return new CHAR(s); }

  @BeforeAll
  static void features() throws Exception
  {
    // Builds and commits nodes 2 to 4 and edges 2 to 4 around face 2, then drops the map F so only
    // the stored topology data remains.
    TestDb.triangle("T_FEAT", "F");
    TopoMapWrapper.dropTopoMap("F");
    conn = TestDb.connect();
    String[][] layers = { { "T_FEAT_POINTS", "POINT" }, { "T_FEAT_LINES", "LINE" }, { "T_FEAT_AREAS", "POLYGON" }, { "T_FEAT_REGIONS", "POLYGON" } };
    try (Statement s = conn.createStatement())
    {
      for (String[] layer : layers)
      {
        s.execute("create table " + layer[0] + " (feature_name varchar2(200), feature sdo_topo_geometry)");
        // Each row binds the table name and the geometry type to the two placeholders; the
        // topology and column names are fixed in the SQL.
        TestDb.call(conn, "{call sdo_topo.add_topo_geometry_layer('T_FEAT', ?, 'FEATURE', ?)}", layer);
      }
    }
    points = layerId("T_FEAT_POINTS");
    lines = layerId("T_FEAT_LINES");
    areas = layerId("T_FEAT_AREAS");
    regions = layerId("T_FEAT_REGIONS");
  }

  /**
   * Reads the first matching row without checking it exists, so the table must have been
   * registered as a layer beforehand.
   */
  private static int layerId(String table) throws SQLException
  {
    try (Statement s = conn.createStatement();
         java.sql.ResultSet rs = s.executeQuery("select tg_layer_id from MDSYS.SDO_TOPO_LAYERS where table_name = '" + table + "'"))
    {
      rs.next();
      return rs.getInt(1);
    }
  }

  @AfterAll
  static void close() throws Exception { conn.close(); }

  /**
   * Takes the values as (id, type) pairs; an odd trailing value is dropped by the integer
   * division, so 5 values give 2 objects.
   */
  private static SdoTopoObjectArray objects(int... idTypePairs) throws SQLException
  {
    SdoTopoObject[] o = new SdoTopoObject[idTypePairs.length / 2];
    for (int i = 0; i < o.length; i++)
      o[i] = new SdoTopoObject(n(idTypePairs[2 * i]), n(idTypePairs[2 * i + 1]));
    return new SdoTopoObjectArray(o);
  }

  /**
   * getGeometry's result carries no context of its own, so the feature's context is copied onto it
   * before getWkt.
   */
  private static String wkt(SdoTopoGeometry feature) throws SQLException
  {
    SdoGeometry g = feature.getGeometry();
    g.setConnectionContext(feature.getConnectionContext());
    return g.getWkt().stringValue();
  }

  @Test
  void valueAttributesPrintRoundTripAndGeometry() throws Exception
  {
    SdoTopoGeometry self = new SdoTopoGeometry(conn);
    SdoTopoGeometry[] out = new SdoTopoGeometry[1];
    // Face 2 with topo type 3 makes a polygon feature in the POLYGON layer; the one-slot out array
    // gets the same object as self.
    SdoTopoGeometry area = self.sdoTopoGeometry(c("T_FEAT"), n(3), n(areas), objects(2, 3), out);
    assertSame(self, out[0]);
    assertEquals(3, area.getTgType().intValue());
    assertEquals(areas, area.getTgLayerId().intValue());
    // The printed order is tg_type, tg_id, layer id, topology id.
    assertEquals("MDSYS.SDO_TOPO_GEOMETRY(3," + area.getTgId().stringValue() + "," + areas + "," + area.getTopologyId().stringValue() + ")",
                 area.toString());
    // The value is sent to the database and read back through the factory; the text and the
    // geometry must survive unchanged.
    SdoTopoGeometry back = (SdoTopoGeometry) SdoTopoGeometry.getORADataFactory().create(area.toDatum(conn), OracleTypes.STRUCT);
    assertEquals(area.toString(), back.toString());
    assertEquals("POLYGON ((0 0, 10 0, 5 8, 0 0))", wkt(back));
    SdoGeometry g = area.getGeometry();
    assertEquals("MDSYS.SDO_GEOMETRY(2003,null,null,MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,1),MDSYS.SDO_ORDINATE_ARRAY(0,0,10,0,5,8,0,0))",
                 g.toString());
  }

  @Test
  void everyConstructorOverload() throws Exception
  {
    SdoTopoGeometry self = new SdoTopoGeometry(conn);
    SdoTopoGeometry[] out = new SdoTopoGeometry[1];
    int topology = self.sdoTopoGeometry(c("T_FEAT"), n(1), n(points), objects(2, 1), out).getTopologyId().intValue();
    // The four-number overload just sets tg_type 1, tg_id 7, layer 2 and the topology id, with no
    // lookup.
    assertEquals("MDSYS.SDO_TOPO_GEOMETRY(1,7,2," + topology + ")", self.sdoTopoGeometry(n(1), n(7), n(2), n(topology), out).toString());

    SdoTopoGeometry point = self.sdoTopoGeometry(c("T_FEAT"), n(1), n(points), objects(3, 1), out);
    // The second array lists objects to remove: edges 2, 3 and 4 minus edge 4 leave edges 2 and 3,
    // which form a two-part line.
    SdoTopoGeometry line = self.sdoTopoGeometry(c("T_FEAT"), n(2), n(lines), objects(2, 2, 3, 2, 4, 2), objects(4, 2), out);
    // Lower-case table and column names are accepted and resolve to the T_FEAT_LINES layer.
    SdoTopoGeometry lineByTable = self.sdoTopoGeometry(c("T_FEAT"), c("t_feat_lines"), c("feature"), n(2), objects(4, 2), out);
    // Faces 2 and 3 minus face 3 leave only face 2, the triangle.
    SdoTopoGeometry areaByTable = self.sdoTopoGeometry(c("T_FEAT"), c("T_FEAT_AREAS"), c("FEATURE"), n(3), objects(2, 3, 3, 3), objects(3, 3), out);
    assertEquals("POINT (10 0)", wkt(point));
    assertEquals("MULTILINESTRING ((0 0, 10 0), (10 0, 5 8))", wkt(line));
    assertEquals("LINESTRING (5 8, 0 0)", wkt(lineByTable));
    assertEquals("POLYGON ((0 0, 10 0, 5 8, 0 0))", wkt(areaByTable));
    assertEquals(lines, lineByTable.getTgLayerId().intValue());
    // Each construction gets its own tg_id, even in the same layer.
    assertNotEquals(line.getTgId().intValue(), lineByTable.getTgId().intValue());

    // Child features are named by (layer id, tg_id); the first is the area feature, the second the
    // edge-4 line.
    SdoTglObjectArray children = new SdoTglObjectArray(new SdoTglObject[] {
      new SdoTglObject(areaByTable.getTgLayerId(), areaByTable.getTgId()), new SdoTglObject(n(lines), lineByTable.getTgId()) });
    SdoTglObjectArray lessLine = new SdoTglObjectArray(new SdoTglObject[] { new SdoTglObject(n(lines), lineByTable.getTgId()) });
    String triangle = "POLYGON ((0 0, 10 0, 5 8, 0 0))";
    SdoTglObjectArray area = new SdoTglObjectArray(new SdoTglObject[] { children.getElement(0) });
    assertEquals(triangle, wkt(self.sdoTopoGeometry(c("T_FEAT"), n(3), n(regions), area, out)));
    assertEquals(triangle, wkt(self.sdoTopoGeometry(c("T_FEAT"), c("T_FEAT_REGIONS"), c("FEATURE"), n(3), area, out)));
    // Taking the line child away from both children leaves just the area, so the result is the
    // triangle again.
    assertEquals(triangle, wkt(self.sdoTopoGeometry(c("T_FEAT"), n(3), n(regions), children, lessLine, out)));
    // tg_type 4 with both children and an empty removal list gives a collection holding the
    // triangle and the edge from (5, 8) to (0, 0).
    SdoTopoGeometry mixed = self.sdoTopoGeometry(c("T_FEAT"), c("T_FEAT_REGIONS"), c("FEATURE"), n(4), children,
                                                 new SdoTglObjectArray(new SdoTglObject[0]), out);
    String both = wkt(mixed);
    assertTrue(both.startsWith("GEOMETRYCOLLECTION (") && both.contains(triangle) && both.contains("LINESTRING (5 8, 0 0)"), both);
    assertSame(self, out[0]);
  }

  @Test
  void missingLayerTableOrTopologyFails() throws Exception
  {
    SdoTopoGeometry self = new SdoTopoGeometry(conn);
    SdoTopoGeometry[] out = new SdoTopoGeometry[1];
    assertThrows(SQLException.class, () -> self.sdoTopoGeometry(c("T_FEAT"), n(1), n(999), objects(2, 1), out));
    assertThrows(SQLException.class, () -> self.sdoTopoGeometry(c("T_FEAT"), c("NO_TABLE"), c("FEATURE"), n(1), objects(2, 1), out));
    assertThrows(SQLException.class, () -> self.sdoTopoGeometry(c("NO_TOPO"), n(1), n(points), objects(2, 1), out));
    // This overload does no lookup, so the bad ids fail only later, when getGeometry runs.
    assertThrows(SQLException.class, () -> self.sdoTopoGeometry(n(1), n(99), n(points), n(999), out).getGeometry());
    // A value built without a connection cannot produce its geometry.
    assertThrows(SQLException.class, () -> new SdoTopoGeometry(n(1), n(1), n(1), n(1)).getGeometry());
  }
}
