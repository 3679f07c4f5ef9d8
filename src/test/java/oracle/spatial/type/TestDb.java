/*
 * Test support shared by the database tests: it opens connections to one fixed database URL,
 * creates and drops topologies, and builds a committed triangle topology through TopoMapWrapper.
 * It also runs stored procedure calls with string arguments, counts rows, and builds NUMBER
 * arrays, points and lines. createTopology also points TopoMapWrapper at the same database, so
 * wrapper calls made afterwards use it.
 */
package oracle.spatial.type;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sql.NUMBER;

/** Test helper: the stand-in database, topologies made as main() makes them, and geometry values. */
final class TestDb
{
  /**
   * Every test connection and the wrapper's own connection use this URL.
   */
  static final String URL = "jdbc:oracle:thin:@localhost:1521:standin";

  static Connection connect() throws Exception
  {
    Class.forName("oracle.jdbc.driver.OracleDriver");
    return DriverManager.getConnection(URL, "scott", "tiger");
  }

  /** Creates the topology with its universe face, and points TopoMapWrapper at the database. */
  static void createTopology(String name) throws Exception
  {
    // Points the wrapper's own connection at the test database before any map is created.
    TopoMapWrapper.getConnection(URL, "scott", "tiger");
    try (Connection c = connect())
    {
      call(c, "{call sdo_topo.create_topology(?, 0.0005)}", name);
      try (Statement s = c.createStatement())
      {
        // The universe face row (-1) goes into name_face$ before initialize_metadata runs.
        s.execute("insert into " + name + "_face$ values (-1, null, SDO_LIST_TYPE(), SDO_LIST_TYPE(), null)");
      }
      call(c, "{call sdo_topo.initialize_metadata(?)}", name);
    }
  }

  /** A committed triangle: nodes 2 (0,0), 3 (10,0), 4 (5,8), edges 2, 3, 4 around face 2. */
  static void triangle(String topology, String map) throws Exception
  {
    createTopology(topology);
    TopoMapWrapper.createTopoMap(topology, map);
    // The window from (-10,-10) to (20,20) covers every node added below, and "TRUE" loads the map
    // for update.
    TopoMapWrapper.loadTopoMap(map, new NUMBER(-10), new NUMBER(-10), new NUMBER(20), new NUMBER(20), "TRUE");
    // A null topology name makes the call act on the updatable map loaded above.
    TopoMapWrapper.addIsolatedNode(null, new NUMBER(0), new NUMBER(0));
    TopoMapWrapper.addIsolatedNode(null, new NUMBER(10), new NUMBER(0));
    TopoMapWrapper.addIsolatedNode(null, new NUMBER(5), new NUMBER(8));
    // The edges use node ids 2, 3 and 4, the ids the three nodes above are expected to receive.
    TopoMapWrapper.addEdge(null, new NUMBER(2), new NUMBER(3), line(0, 0, 10, 0));
    TopoMapWrapper.addEdge(null, new NUMBER(3), new NUMBER(4), line(10, 0, 5, 8));
    TopoMapWrapper.addEdge(null, new NUMBER(4), new NUMBER(2), line(5, 8, 0, 0));
    // Commits the changes so they are stored in the topology's tables.
    TopoMapWrapper.commitTopoMap();
  }

  static void dropTopology(String name) throws Exception
  {
    try (Connection c = connect())
    {
      call(c, "{call sdo_topo.drop_topology(?)}", name);
    }
  }

  static void call(Connection c, String sql, String... args) throws SQLException
  {
    try (CallableStatement cs = c.prepareCall(sql))
    {
      for (int i = 0; i < args.length; i++)
        cs.setString(i + 1, args[i]);
      cs.execute();
    }
  }

  /**
   * Returns the first column of the first row, which suits a count(*) query.
   */
  static int count(String sql) throws Exception
  {
    try (Connection c = TestDb.connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql))
    {
      rs.next();
      return rs.getInt(1);
    }
  }

  static NUMBER[] numbers(double... values)
  {
    NUMBER[] n = new NUMBER[values.length];
    for (int i = 0; i < n.length; i++)
      n[i] = new NUMBER(values[i]);
    return n;
  }

  static SdoGeometry point(double x, double y) throws SQLException
  {
    return new SdoGeometry(new NUMBER(2001), null, new SdoPointType(new NUMBER(x), new NUMBER(y), null), null, null);
  }

  static SdoGeometry line(double... xy) throws SQLException
  {
    return new SdoGeometry(new NUMBER(2002), null, null, new SdoElemInfoArray(numbers(1, 2, 1)), new SdoOrdinateArray(numbers(xy)));
  }

  /**
   * Reads each element of the array as a double, in index order.
   */
  static double[] values(SdoNumberArray a) throws SQLException
  {
    double[] d = new double[a.length()];
    for (int i = 0; i < d.length; i++)
      d[i] = a.getElement(i).doubleValue();
    return d;
  }
}
