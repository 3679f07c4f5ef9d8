/*
 * Sets up a topology named CITY in the database, then drives TopoMapWrapper by topology name on
 * the connection it opens itself. The steps run in a fixed order: create the topology, insert its
 * universe face, initialize metadata, add three nodes and three edges, query the map, and build a
 * feature layer. It finishes by deleting the layer, dropping its table and dropping the topology.
 * Results are printed to standard output. Each SdoGeometry read back must get a DefaultContext on
 * the same connection before its getWkt member function is called.
 */
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import oracle.spatial.type.SdoElemInfoArray;
import oracle.spatial.type.SdoGeometry;
import oracle.spatial.type.SdoOrdinateArray;
import oracle.spatial.type.SdoTopoGeometry;
import oracle.spatial.type.SdoTopoObject;
import oracle.spatial.type.SdoTopoObjectArray;
import oracle.spatial.type.TopoMapWrapper;
import oracle.sql.CHAR;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.DefaultContext;

/**
 * The README's example: the database server's part. It makes a topology through the SDO_TOPO schema,
 * then calls TopoMapWrapper's functions with the topology name, as the server does: on the connection
 * the wrapper opens itself (jdbc:default:connection:), with no call to getConnection.
 */
public class TopoExample
{
  private static NUMBER n(double v) { return new NUMBER(v); }

  /**
   * Builds a 2002 line geometry from x,y pairs, with one element triplet (1, 2, 1), so every
   * ordinate belongs to a single straight-segment line.
   */
  private static SdoGeometry line(double... xy) throws Exception
  {
    NUMBER[] ords = new NUMBER[xy.length];
    for (int i = 0; i < xy.length; i++)
      ords[i] = n(xy[i]);
    return new SdoGeometry(n(2002), null, null, new SdoElemInfoArray(new NUMBER[] { n(1), n(2), n(1) }), new SdoOrdinateArray(ords));
  }

  /**
   * Binds each string to the placeholders in order, starting at index 1, then runs the call and
   * closes the statement even when the call throws.
   */
  private static void call(Connection c, String sql, String... args) throws Exception
  {
    try (CallableStatement cs = c.prepareCall(sql))
    {
      for (int i = 0; i < args.length; i++)
        cs.setString(i + 1, args[i]);
      cs.execute();
    }
  }

  public static void main(String[] args) throws Exception
  {
    Class.forName("oracle.jdbc.driver.OracleDriver");
    // jdbc:default:connection: is the connection the code is already running on, so no URL, user
    // or password is passed.
    try (Connection c = DriverManager.getConnection("jdbc:default:connection:"); Statement s = c.createStatement())
    {
      call(c, "{call sdo_topo.create_topology(?, 0.0005)}", "CITY");
      // The face$ row with id -1 is inserted before initialize_metadata, the same order
      // TestDb.createTopology uses.
      s.execute("insert into city_face$ values (-1, null, SDO_LIST_TYPE(), SDO_LIST_TYPE(), null)");
      call(c, "{call sdo_topo.initialize_metadata(?)}", "CITY");

      // Each call returns the id of the new node as a NUMBER; these ids are used below as edge
      // endpoints.
      int a = TopoMapWrapper.addIsolatedNode("CITY", n(0), n(0)).intValue();
      int b = TopoMapWrapper.addIsolatedNode("CITY", n(10), n(0)).intValue();
      int d = TopoMapWrapper.addIsolatedNode("CITY", n(10), n(10)).intValue();
      System.out.println("nodes: " + a + ", " + b + ", " + d);
      // The three edges close a triangle a→b→d→a, so the nodes and edges enclose one face.
      System.out.println("edges: " + TopoMapWrapper.addEdge("CITY", n(a), n(b), line(0, 0, 10, 0)) + ", "
                         + TopoMapWrapper.addEdge("CITY", n(b), n(d), line(10, 0, 10, 10)) + ", "
                         + TopoMapWrapper.addEdge("CITY", n(d), n(a), line(10, 10, 0, 0)));
      // The point (8, 3) lies inside the triangle (0,0), (10,0), (10,10), so the result is that
      // triangle's face and not the universe face.
      NUMBER face = TopoMapWrapper.getContainingFace("CITY", null, n(8), n(3));
      System.out.println("face holding (8, 3): " + face);
      System.out.println("node star of " + b + ": " + TopoMapWrapper.getNodeStar("CITY", null, n(b)));
      System.out.println("validateTopology: " + TopoMapWrapper.validateTopology("CITY"));

      SdoGeometry corner = TopoMapWrapper.getNodeCoord("CITY", null, n(d));
      // getWkt is a database member function, so the geometry needs a connection context; without
      // one the call fails with "found null connection context".
      corner.setConnectionContext(new DefaultContext(c));
      System.out.println("node " + d + " as WKT: " + corner.getWkt().stringValue());

      s.execute("create table city_blocks (feature_name varchar2(200), feature sdo_topo_geometry)");
      call(c, "{call sdo_topo.add_topo_geometry_layer(?, ?, ?, ?)}", "CITY", "CITY_BLOCKS", "FEATURE", "POLYGON");
      // The layer is named by table and column; tg_type 3 is the polygon type, and its one topo
      // object is the face found above, also with type 3. The one-slot array receives the
      // constructed object.
      SdoTopoGeometry block = new SdoTopoGeometry(c).sdoTopoGeometry(new CHAR("CITY"), new CHAR("CITY_BLOCKS"), new CHAR("FEATURE"), n(3),
        new SdoTopoObjectArray(new SdoTopoObject[] { new SdoTopoObject(face, n(3)) }), new SdoTopoGeometry[1]);
      SdoGeometry blockGeometry = block.getGeometry();
      blockGeometry.setConnectionContext(new DefaultContext(c));
      System.out.println("feature " + block + ": " + blockGeometry.getWkt().stringValue());

      // The layer is deleted before its table is dropped, and the topology is dropped last, after
      // both.
      call(c, "{call sdo_topo.delete_topo_geometry_layer(?, ?, ?)}", "CITY", "CITY_BLOCKS", "FEATURE");
      s.execute("drop table city_blocks");
      call(c, "{call sdo_topo.drop_topology(?)}", "CITY");
    }
  }
}
