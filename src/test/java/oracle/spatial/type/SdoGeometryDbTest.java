/*
 * Runs SdoGeometry's member functions against a database connection opened once for the class and
 * closed after all tests. Those functions need a connection context, so each geometry built in
 * Java is first given one through onConnection, or is made by a database constructor on the
 * connection. The tests cover dimensions and type codes, WKT and WKB export, import from CLOB,
 * CHAR and BLOB, validity checks, the conversion rules for multi-part and unsupported forms, and
 * how the connection context is set, copied and released.
 */
package oracle.spatial.type;

import static oracle.spatial.type.TestDb.numbers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.io.WKBReader;

import sqlj.runtime.ref.DefaultContext;

/** SdoGeometry's member functions, run in the database stand-in. */
class SdoGeometryDbTest
{
  private static Connection conn;

  @BeforeAll
  static void connect() throws Exception { conn = TestDb.connect(); }

  @AfterAll
  static void close() throws Exception { conn.close(); }

  private static NUMBER n(double v) { return new NUMBER(v); }

  /**
   * Attaches a DefaultContext on the shared connection and returns the same object, so building
   * and attaching fit into one expression.
   */
  private static SdoGeometry onConnection(SdoGeometry g) throws SQLException
  {
    g.setConnectionContext(new DefaultContext(conn));
    return g;
  }

  private static SdoGeometry polygonWithHole() throws SQLException
  {
    // The outer ring has 5 points, so it takes ordinates 1 to 10 and the hole (etype 2003) starts
    // at ordinate 11.
    return onConnection(new SdoGeometry(n(2003), null, null, new SdoElemInfoArray(numbers(1, 1003, 1, 11, 2003, 1)),
      new SdoOrdinateArray(numbers(0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2))));
  }

  /** The geometry that the database reads from this WKT. */
  private static SdoGeometry fromWkt(String wkt) throws SQLException
  {
    // Calls the CHAR constructor on a geometry bound to the connection; the SRID is null and the
    // one-slot array receives the result.
    return new SdoGeometry(conn).sdoGeometry(new CHAR(wkt), null, new SdoGeometry[1]);
  }

  @Test
  void dimensionsOfPointLineAndPolygon() throws Exception
  {
    SdoGeometry[] shapes = { onConnection(TestDb.point(1, 2)), onConnection(TestDb.line(0, 0, 5, 5, 10, 0)), polygonWithHole() };
    for (int i = 0; i < shapes.length; i++)
    {
      assertEquals(2, shapes[i].getDims().intValue());
      assertEquals(2, shapes[i].stCoorddim().intValue());
      // getGtype gives the type without its dimension digit: 2001, 2002 and 2003 give 1, 2 and 3,
      // which match i + 1 for point, line and polygon.
      assertEquals(i + 1, shapes[i].getGtype().intValue());
      assertEquals(0, shapes[i].getLrsDim().intValue());
    }
    // A Z linestring reads in with three dimensions.
    assertEquals(3, fromWkt("LINESTRING Z (0 0 1, 1 1 2)").getDims().intValue());
  }

  @Test
  void exportsWktAndWkb() throws Exception
  {
    String wkt = "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))";
    assertEquals(wkt, polygonWithHole().getWkt().stringValue());
    BLOB wkb = polygonWithHole().getWkb();
    // The WKB bytes are parsed by JTS and compared as WKT, so they must describe the same polygon
    // with its hole.
    assertEquals(wkt, new WKBReader().read(wkb.getBytes(1, (int) wkb.length())).toText());
    // A gtype of 1, with no dimension digit, still exports as a point.
    assertEquals("POINT (1 2)", onConnection(new SdoGeometry(n(1), null, new SdoPointType(n(1), n(2), null), null, null)).getWkt().stringValue());
  }

  @Test
  void importsFromClobCharAndBlob() throws Exception
  {
    for (SdoGeometry g : new SdoGeometry[] { onConnection(TestDb.point(1, 2)), onConnection(TestDb.line(0, 0, 5, 5, 10, 0)), polygonWithHole() })
    {
      String text = g.getWkt().stringValue();
      BLOB bytes = g.getWkb();
      SdoGeometry[] out = new SdoGeometry[1];
      // Each constructor returns its result and also puts it in out[0]; the round trip through WKT
      // must give the same SDO text.
      assertEquals(g.toString(), g.sdoGeometry(new CLOB(text), null, out).toString());
      assertEquals(g.toString(), out[0].toString());
      assertEquals(g.toString(), g.sdoGeometry(new CHAR(text), null, out).toString());
      // SRID is the second field, so the first ",null," in the text is the SRID; importing WKB
      // with 4326 changes only that field.
      assertEquals(g.toString().replaceFirst(",null,", ",4326,"),
                   g.sdoGeometry(bytes, n(4326), out).toString());
    }
    // Truncated WKT is rejected with an SQLException.
    assertThrows(SQLException.class, () -> fromWkt("POLYGON ((0 0, 1 0"));
  }

  @Test
  void validity() throws Exception
  {
    assertEquals(1, polygonWithHole().stIsvalid().intValue());
    // The four corners are joined in an order that makes the ring cross itself, so the polygon is
    // invalid.
    SdoGeometry bowTie = onConnection(new SdoGeometry(n(2003), null, null, new SdoElemInfoArray(numbers(1, 1003, 1)),
      new SdoOrdinateArray(numbers(0, 0, 4, 4, 4, 0, 0, 4, 0, 0))));
    assertEquals(0, bowTie.stIsvalid().intValue());
    // The outer ring has 4 points (ordinates 1 to 8), so the hole starts at 9; it lies outside the
    // outer ring, so the polygon is invalid.
    SdoGeometry holeOutside = onConnection(new SdoGeometry(n(2003), null, null, new SdoElemInfoArray(numbers(1, 1003, 1, 9, 2003, 1)),
      new SdoOrdinateArray(numbers(0, 0, 1, 0, 1, 1, 0, 0, 5, 5, 5, 6, 6, 6, 5, 5))));
    assertEquals(0, holeOutside.stIsvalid().intValue());
    SdoGeometry onePoint = onConnection(new SdoGeometry(n(2002), null, null, new SdoElemInfoArray(numbers(1, 2, 1)),
      new SdoOrdinateArray(numbers(5, 5))));
    assertEquals(0, onePoint.stIsvalid().intValue());
    // An invalid one-point line also cannot be exported as WKB.
    assertThrows(SQLException.class, () -> onePoint.getWkb());
  }

  @Test
  void conversionRulesForMultiFormsRingsAndElementInfo() throws Exception
  {
    SdoGeometry multi = fromWkt("MULTIPOLYGON (((0 0, 0 4, 4 4, 4 0, 0 0)), ((10 10, 12 10, 12 12, 10 10)))");
    // Each exterior ring is stored counter-clockwise: the first input ring (0 0, 0 4, 4 4, 4 0)
    // comes back reversed, while the second is already counter-clockwise and is kept. The second
    // ring starts at ordinate 11 because the first ring takes 10 ordinates.
    assertEquals("MDSYS.SDO_GEOMETRY(2007,null,null,MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,1,11,1003,1),"
      + "MDSYS.SDO_ORDINATE_ARRAY(0,0,4,0,4,4,0,4,0,0,10,10,12,10,12,12,10,10))", multi.toString());
    assertEquals(7, multi.getGtype().intValue());
    for (String wkt : new String[] { "MULTILINESTRING ((0 0, 1 1), (2 2, 3 3, 4 2))", "MULTIPOINT ((1 1), (2 3))",
                                     "GEOMETRYCOLLECTION (POINT (1 1), LINESTRING (0 0, 2 2))" })
      assertEquals(wkt, fromWkt(wkt).getWkt().stringValue());
    // A multilinestring has gtype 6, just as the multipolygon above has 7.
    assertEquals(6, fromWkt("MULTILINESTRING ((0 0, 1 1), (2 2, 3 3))").getGtype().intValue());
    // An element offset of 0 is not a valid start position, so export fails.
    SdoGeometry gapless = onConnection(new SdoGeometry(n(2002), null, null, new SdoElemInfoArray(numbers(0, 2, 1)),
      new SdoOrdinateArray(numbers(0, 0, 1, 1))));
    assertThrows(SQLException.class, () -> gapless.getWkt());
    // Interpretation 2 marks circular arcs, which WKT export refuses here.
    SdoGeometry arc = onConnection(new SdoGeometry(n(2002), null, null, new SdoElemInfoArray(numbers(1, 2, 2)),
      new SdoOrdinateArray(numbers(0, 0, 1, 1, 2, 0))));
    assertThrows(SQLException.class, () -> arc.getWkt());
  }

  @Test
  void contextRules() throws Exception
  {
    SQLException noContext = assertThrows(SQLException.class, () -> TestDb.point(1, 2).getDims());
    // A geometry without a context fails with exactly this message; getConnection then returns
    // null.
    assertEquals("found null connection context", noContext.getMessage());
    assertNull(TestDb.point(1, 2).getConnection());

    SdoGeometry g = new SdoGeometry(conn);
    g.setSdoGtype(n(2001));
    g.setSdoPoint(new SdoPointType(n(3), n(4), null));
    assertEquals(2, g.getDims().intValue());
    SdoGeometry h = new SdoGeometry((Connection) null);
    // setFrom carries the connection over to h, which was built without one.
    h.setFrom(g);
    assertSame(conn, h.getConnection());
    g.setSdoSrid(n(8307));
    // The test expects the SRID set on g after setFrom to show up in h as well.
    assertEquals(g.toString(), h.toString());
    // release clears h's connection without closing the shared connection, and g keeps working.
    h.release();
    assertNull(h.getConnection());
    assertFalse(conn.isClosed());
    assertEquals(1, g.getGtype().intValue());
  }
}
