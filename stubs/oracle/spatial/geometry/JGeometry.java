// Stand-in for oracle.spatial.geometry.JGeometry: the geometry of an SDO_GEOMETRY datum, held as a JTS
// geometry. It also does the SDO_GEOMETRY <-> JTS conversion that the database stand-in uses: gtype
// DLTT (D dimensions, L measure dimension, TT type), points in SDO_POINT, and element-info triplets
// (offset, etype, interpretation 1) for points, line strings, polygons with rings, and their multi forms.
package oracle.spatial.geometry;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Converts in both directions. toJTS splits the element-info triplets into ranges of the ordinate
 * array, builds points, lines and shell-with-holes polygons from them, and then wraps the parts by
 * the gtype's type digits. toSTRUCT goes back through addElements, writing one triplet per point,
 * line or ring, or the SDO_POINT for a lone point. A JGeometry made by load holds only the
 * converted geometry and its gtype.
 */
public class JGeometry
{
  private static final GeometryFactory FACTORY = new GeometryFactory();

  private final Geometry geometry;
  private final int gtype;

  private JGeometry(Geometry geometry, int gtype)
  {
    this.geometry = geometry;
    this.gtype = gtype;
  }

  public static JGeometry load(STRUCT st) throws SQLException
  {
    return new JGeometry(toJTS(st), gtype(st));
  }

  /** The geometry, as JTS holds it. */
  public Geometry getJTSGeometry() { return geometry; }

  /** SDO_GTYPE of the datum. */
  public int getGType() { return gtype; }

  public static int gtype(STRUCT st) throws SQLException
  {
    Datum g = st.getOracleAttributes()[0];
    if (g == null)
      throw new SQLException("SDO_GTYPE is null");
    return ((NUMBER) g).intValue();
  }

  /** D of the gtype; a gtype without it (1, 2, 3 ...) is two-dimensional. */
  public static int dims(int gtype) { return (gtype >= 1000) ? gtype / 1000 : 2; }

  public static Geometry toJTS(STRUCT st) throws SQLException
  {
    Datum[] a = st.getOracleAttributes();
    int gtype = gtype(st);
    // The L digit is ignored, so in gtype 3302 the third ordinate is read as a Z value.
    // SDO_GEOMETRY treats that ordinate as a measure.
    int dims = dims(gtype);
    int type = gtype % 100;
    Integer srid = (a[1] == null) ? null : ((NUMBER) a[1]).intValue();
    Geometry g;
    if (a[3] == null || a[4] == null)
    {
      if (a[2] == null || type != 1)
        throw new SQLException("geometry is not well formed: no SDO_POINT and no element info");
      Datum[] p = ((STRUCT) a[2]).getOracleAttributes();
      g = FACTORY.createPoint((p[2] == null || dims < 3)
        ? new Coordinate(number(p[0]), number(p[1]))
        : new Coordinate(number(p[0]), number(p[1]), number(p[2])));
    }
    else
      try
      {
        g = fromElements(type, dims, numbers(a[3]), numbers(a[4]));
      }
      catch (IllegalArgumentException e)
      {
        throw new SQLException("geometry is not well formed: " + e.getMessage());
      }
    if (srid != null)
      g.setSRID(srid);
    return g;
  }

  private static Geometry fromElements(int type, int dims, double[] info, double[] ords) throws SQLException
  {
    if (info.length == 0 || info.length % 3 != 0 || ords.length % dims != 0)
      throw new SQLException("geometry is not well formed: element info or ordinate count");
    List<Geometry> parts = new ArrayList<>();
    LinearRing shell = null;
    List<LinearRing> holes = new ArrayList<>();
    for (int e = 0; e < info.length; e += 3)
    {
      int from = (int) info[e] - 1;
      int to = (e + 3 < info.length) ? (int) info[e + 3] - 1 : ords.length;
      int etype = (int) info[e + 1];
      int interp = (int) info[e + 2];
      if (from < 0 || to > ords.length || from >= to || (from % dims) != 0)
        throw new SQLException("geometry is not well formed: element offset " + (from + 1));
      Coordinate[] cs = coords(ords, from, to, dims);
      // Only interpretation 1 is read for lines and rings. Arcs, circles, optimized rectangles and
      // compound elements (etype 4, 1005, 2005) throw here, though SDO_GEOMETRY allows them.
      if (etype == 1)
        for (Coordinate c : cs)
          parts.add(FACTORY.createPoint(c));
      else if (etype == 2 && interp == 1)
        parts.add(FACTORY.createLineString(cs));
      else if ((etype == 1003 || etype == 2003) && interp == 1)
      {
        if (etype == 1003)
        {
          if (shell != null)
            parts.add(FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0])));
          shell = FACTORY.createLinearRing(cs);
          holes.clear();
        }
        else if (shell == null)
          throw new SQLException("geometry is not well formed: interior ring before exterior ring");
        else
          holes.add(FACTORY.createLinearRing(cs));
      }
      else
        throw new SQLException("unsupported element type " + etype + ", interpretation " + interp);
    }
    if (shell != null)
      parts.add(FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0])));
    switch (type)
    {
      case 1: case 2: case 3:
        if (parts.size() != 1)
          throw new SQLException("geometry is not well formed: gtype " + type + " with " + parts.size() + " elements");
        return parts.get(0);
      case 5: return FACTORY.createMultiPoint(parts.toArray(new Point[0]));
      case 6: return FACTORY.createMultiLineString(parts.toArray(new LineString[0]));
      case 7: return FACTORY.createMultiPolygon(parts.toArray(new Polygon[0]));
      case 4: return FACTORY.createGeometryCollection(parts.toArray(new Geometry[0]));
      default: throw new SQLException("unsupported gtype " + type);
    }
  }

  private static Coordinate[] coords(double[] ords, int from, int to, int dims)
  {
    Coordinate[] cs = new Coordinate[(to - from) / dims];
    for (int i = 0; i < cs.length; i++)
    {
      int k = from + i * dims;
      cs[i] = (dims >= 3) ? new Coordinate(ords[k], ords[k + 1], ords[k + 2]) : new Coordinate(ords[k], ords[k + 1]);
    }
    return cs;
  }

  /** The SDO_GEOMETRY datum of a JTS geometry with this many dimensions (2 or 3) and SRID (null for none). */
  public static STRUCT toSTRUCT(Geometry g, int dims, Integer srid, Connection c) throws SQLException
  {
    List<Double> info = new ArrayList<>();
    List<Double> ords = new ArrayList<>();
    Datum point = null;
    int type;
    if (g instanceof Point)
    {
      type = 1;
      Coordinate p = g.getCoordinate();
      point = new STRUCT("MDSYS.SDO_POINT_TYPE", new Datum[] {
        new NUMBER(p.x), new NUMBER(p.y), (dims >= 3 && !Double.isNaN(p.getZ())) ? new NUMBER(p.getZ()) : null }, c);
    }
    else
    {
      String name = g.getGeometryType();
      type = name.equals("LineString") ? 2 : name.equals("Polygon") ? 3 : name.equals("MultiPoint") ? 5
        : name.equals("MultiLineString") ? 6 : name.equals("MultiPolygon") ? 7 : name.equals("GeometryCollection") ? 4 : 0;
      if (type == 0 || g.isEmpty())
        throw new SQLException("unsupported geometry: " + name);
      for (int i = 0; i < g.getNumGeometries(); i++)
        addElements(g.getGeometryN(i), dims, info, ords);
    }
    // The measure digit is always written as 0, so no LRS gtype is ever produced.
    return new STRUCT("MDSYS.SDO_GEOMETRY", new Datum[] {
      new NUMBER(dims * 1000 + type), (srid == null) ? null : new NUMBER(srid), point,
      (point != null) ? null : array("MDSYS.SDO_ELEM_INFO_ARRAY", info, c),
      (point != null) ? null : array("MDSYS.SDO_ORDINATE_ARRAY", ords, c) }, c);
  }

  /** Exterior rings go counterclockwise and interior rings clockwise, as SDO_GEOMETRY has them. */
  private static void addElements(Geometry g, int dims, List<Double> info, List<Double> ords) throws SQLException
  {
    if (g instanceof Point)
      addElement(g.getCoordinates(), 1, dims, info, ords);
    else if (g instanceof LineString)
      addElement(g.getCoordinates(), 2, dims, info, ords);
    else if (g instanceof Polygon)
    {
      Polygon p = (Polygon) g;
      addElement(oriented(p.getExteriorRing().getCoordinates(), true), 1003, dims, info, ords);
      for (int i = 0; i < p.getNumInteriorRing(); i++)
        addElement(oriented(p.getInteriorRingN(i).getCoordinates(), false), 2003, dims, info, ords);
    }
    else
      throw new SQLException("unsupported geometry: " + g.getGeometryType());
  }

  private static Coordinate[] oriented(Coordinate[] ring, boolean ccw)
  {
    if (Orientation.isCCW(ring) != ccw)
    {
      ring = ring.clone();
      for (int i = 0, j = ring.length - 1; i < j; i++, j--)
      {
        Coordinate t = ring[i];
        ring[i] = ring[j];
        ring[j] = t;
      }
    }
    return ring;
  }

  private static void addElement(Coordinate[] cs, int etype, int dims, List<Double> info, List<Double> ords)
  {
    info.add(ords.size() + 1.0);
    info.add((double) etype);
    info.add(1.0);
    for (Coordinate c : cs)
    {
      ords.add(c.x);
      ords.add(c.y);
      if (dims >= 3)
        ords.add(Double.isNaN(c.getZ()) ? 0.0 : c.getZ());
    }
  }

  private static ARRAY array(String sqlName, List<Double> values, Connection c)
  {
    NUMBER[] n = new NUMBER[values.size()];
    for (int i = 0; i < n.length; i++)
      n[i] = new NUMBER(values.get(i));
    return new ARRAY(new ArrayDescriptor(sqlName, OracleTypes.NUMBER, c), n);
  }

  private static double number(Datum d) throws SQLException
  {
    if (d == null)
      throw new SQLException("geometry is not well formed: null ordinate");
    return ((NUMBER) d).doubleValue();
  }

  private static double[] numbers(Datum array) throws SQLException
  {
    Datum[] d = ((ARRAY) array).getOracleArray();
    double[] out = new double[d.length];
    for (int i = 0; i < d.length; i++)
      out[i] = number(d[i]);
    return out;
  }
}
