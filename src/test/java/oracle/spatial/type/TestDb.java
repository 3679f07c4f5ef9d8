package oracle.spatial.type;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sql.NUMBER;

/** Test helper: the stand-in database, topologies made as main() makes them, and geometry values. */
final class TestDb
{
  static final String URL = "jdbc:oracle:thin:@localhost:1521:standin";

  static Connection connect() throws Exception
  {
    Class.forName("oracle.jdbc.driver.OracleDriver");
    return DriverManager.getConnection(URL, "scott", "tiger");
  }

  /** Creates the topology with its universe face, and points TopoMapWrapper at the database. */
  static void createTopology(String name) throws Exception
  {
    TopoMapWrapper.getConnection(URL, "scott", "tiger");
    try (Connection c = connect())
    {
      call(c, "{call sdo_topo.create_topology(?, 0.0005)}", name);
      try (Statement s = c.createStatement())
      {
        s.execute("insert into " + name + "_face$ values (-1, null, SDO_LIST_TYPE(), SDO_LIST_TYPE(), null)");
      }
      call(c, "{call sdo_topo.initialize_metadata(?)}", name);
    }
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

  static double[] values(SdoNumberArray a) throws SQLException
  {
    double[] d = new double[a.length()];
    for (int i = 0; i < d.length; i++)
      d[i] = a.getElement(i).doubleValue();
    return d;
  }
}
