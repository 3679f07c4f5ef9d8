// Stand-in for the database server's spatial schema, on H2: the topology registry, the SDO_TOPO
// procedures main() calls ({call sdo_topo.create_topology('x', 0.0005)} and the rest, as H2 aliases
// of the static methods below), SDO_LIST_TYPE() and the SDO_TOPO_GEOMETRY column type.
// Every value goes in as a parameter; table names come only from a checked topology name.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs the registry once per database, under a lock, when a connection opens. Each procedure
 * then resolves the topology through checkName and the metadata table before it works on that
 * topology's own tables and sequences. query and update bind their arguments by position, and
 * query returns its rows as Object arrays. Each of the five topology procedures commits its own
 * work.
 */
public class SdoServer
{
  private static final String CLASS = "'oracle.jdbc.driver.SdoServer.";

  /**
   * The last entry makes SDO_TOPO_GEOMETRY a four-integer array. The server defines it as an
   * object type with TG_TYPE, TG_ID, TG_LAYER_ID and TOPOLOGY_ID attributes.
   */
  private static final String[] SCHEMA = {
    "CREATE SCHEMA MDSYS",
    "CREATE TABLE MDSYS.SDO_TOPO_METADATA (TOPOLOGY VARCHAR(20) PRIMARY KEY, TOPOLOGY_ID INT NOT NULL, TOLERANCE DOUBLE, SRID INT)",
    "CREATE TABLE MDSYS.SDO_TOPO_LAYERS (TG_LAYER_ID INT PRIMARY KEY, TOPOLOGY_ID INT NOT NULL, TABLE_NAME VARCHAR(128) NOT NULL, COLUMN_NAME VARCHAR(128) NOT NULL, TG_LAYER_TYPE VARCHAR(10) NOT NULL)",
    "CREATE SEQUENCE MDSYS.SDO_TOPO_ID_S",
    "CREATE SEQUENCE MDSYS.SDO_TG_LAYER_ID_S",
    "CREATE SCHEMA SDO_TOPO",
    "CREATE ALIAS SDO_TOPO.CREATE_TOPOLOGY FOR " + CLASS + "createTopology'",
    "CREATE ALIAS SDO_TOPO.INITIALIZE_METADATA FOR " + CLASS + "initializeMetadata'",
    "CREATE ALIAS SDO_TOPO.ADD_TOPO_GEOMETRY_LAYER FOR " + CLASS + "addTopoGeometryLayer'",
    "CREATE ALIAS SDO_TOPO.DELETE_TOPO_GEOMETRY_LAYER FOR " + CLASS + "deleteTopoGeometryLayer'",
    "CREATE ALIAS SDO_TOPO.DROP_TOPOLOGY FOR " + CLASS + "dropTopology'",
    "CREATE ALIAS SDO_LIST_TYPE FOR " + CLASS + "sdoListType'",
    "CREATE DOMAIN SDO_TOPO_GEOMETRY AS INTEGER ARRAY[4]"
  };

  /** A registered topology: its upper-cased name (the prefix of its tables), id, tolerance and SRID (0 for none). */
  public static class Topology
  {
    public final String name;
    public final int id;
    public final double tolerance;
    public final int srid;

    Topology(String name, int id, double tolerance, int srid)
    {
      this.name = name;
      this.id = id;
      this.tolerance = tolerance;
      this.srid = srid;
    }
  }

  static synchronized void createSchema(Connection c) throws SQLException
  {
    if (query(c, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'MDSYS'").get(0)[0].equals(1L))
      return;
    try (Statement s = c.createStatement())
    {
      for (String ddl : SCHEMA)
        s.execute(ddl);
    }
  }

  /** The upper-cased topology name, refused unless it is a plain identifier. */
  public static String checkName(String name) throws SQLException
  {
    if (name == null || !name.trim().matches("[A-Za-z][A-Za-z0-9_]{0,19}"))
      throw new SQLException("invalid topology name: " + name);
    return name.trim().toUpperCase();
  }

  /** The registered topology, or null. */
  public static Topology findTopology(Connection c, String name) throws SQLException
  {
    List<Object[]> rows = query(c, "SELECT TOPOLOGY, TOPOLOGY_ID, TOLERANCE, SRID FROM MDSYS.SDO_TOPO_METADATA WHERE TOPOLOGY = ?", checkName(name));
    if (rows.isEmpty())
      return null;
    Object[] r = rows.get(0);
    return new Topology((String) r[0], (Integer) r[1], (Double) r[2], (r[3] == null) ? 0 : (Integer) r[3]);
  }

  public static Topology topology(Connection c, String name) throws SQLException
  {
    Topology t = findTopology(c, name);
    if (t == null)
      throw new SQLException("topology " + name + " does not exist");
    return t;
  }

  public static Topology topology(Connection c, int topologyId) throws SQLException
  {
    List<Object[]> rows = query(c, "SELECT TOPOLOGY FROM MDSYS.SDO_TOPO_METADATA WHERE TOPOLOGY_ID = ?", topologyId);
    if (rows.isEmpty())
      throw new SQLException("topology id " + topologyId + " does not exist");
    return topology(c, (String) rows.get(0)[0]);
  }

  /** The id of the topology's layer with this id, or, when tgLayerId is null, of the one for this table and column. */
  public static int layerId(Connection c, Topology t, Integer tgLayerId, String table, String column) throws SQLException
  {
    List<Object[]> rows = (tgLayerId != null)
      ? query(c, "SELECT TG_LAYER_ID FROM MDSYS.SDO_TOPO_LAYERS WHERE TOPOLOGY_ID = ? AND TG_LAYER_ID = ?", t.id, tgLayerId)
      : query(c, "SELECT TG_LAYER_ID FROM MDSYS.SDO_TOPO_LAYERS WHERE TOPOLOGY_ID = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?",
              t.id, upper(table), upper(column));
    if (rows.isEmpty())
      throw new SQLException("no topo geometry layer " + ((tgLayerId != null) ? tgLayerId : table + "." + column) + " in topology " + t.name);
    return (Integer) rows.get(0)[0];
  }

  /** The next value of the topology's sequence: NODE, EDGE, FACE, TG or TX. */
  public static int nextId(Connection c, Topology t, String kind) throws SQLException
  {
    return ((Number) query(c, "SELECT NEXT VALUE FOR " + t.name + "_" + kind + "_S").get(0)[0]).intValue();
  }

  /**
   * There is no SRID argument, so every topology here gets a NULL SRID, which is read back as 0.
   * SDO_TOPO.CREATE_TOPOLOGY also accepts a topo_srid argument.
   */
  public static void createTopology(Connection c, String name, double tolerance) throws SQLException
  {
    String t = checkName(name);
    if (findTopology(c, t) != null)
      throw new SQLException("topology " + t + " already exists");
    int id = ((Number) query(c, "SELECT NEXT VALUE FOR MDSYS.SDO_TOPO_ID_S").get(0)[0]).intValue();
    update(c, "INSERT INTO MDSYS.SDO_TOPO_METADATA VALUES (?, ?, ?, NULL)", t, id, tolerance);
    try (Statement s = c.createStatement())
    {
      // The GEOMETRY columns are VARCHAR here, while the server's topology tables hold
      // SDO_GEOMETRY values.
      s.execute("CREATE TABLE " + t + "_NODE$ (NODE_ID INT PRIMARY KEY, EDGE_ID INT, FACE_ID INT, GEOMETRY VARCHAR)");
      s.execute("CREATE TABLE " + t + "_EDGE$ (EDGE_ID INT PRIMARY KEY, START_NODE_ID INT, END_NODE_ID INT, " +
                "LEFT_FACE_ID INT, RIGHT_FACE_ID INT, GEOMETRY VARCHAR)");
      s.execute("CREATE TABLE " + t + "_FACE$ (FACE_ID INT PRIMARY KEY, BOUNDARY_EDGE_ID INT, " +
                "ISLAND_EDGE_ID_LIST INT ARRAY, ISLAND_NODE_ID_LIST INT ARRAY, MBR_GEOMETRY VARCHAR)");
      s.execute("CREATE TABLE " + t + "_RELATION$ (TG_LAYER_ID INT, TG_ID INT, TOPO_ID INT, TOPO_TYPE INT)");
      s.execute("CREATE TABLE " + t + "_HISTORY$ (TOPO_TX_ID INT, TOPO_SEQUENCE INT, TOPOLOGY_ID INT, " +
                "TOPO_ID INT, TOPO_TYPE INT, TOPO_OP VARCHAR(1), PARENT_ID INT)");
      for (String kind : new String[] { "NODE", "EDGE", "FACE" })
        s.execute("CREATE SEQUENCE " + t + "_" + kind + "_S START WITH 2");
      s.execute("CREATE SEQUENCE " + t + "_TG_S START WITH 1");
      s.execute("CREATE SEQUENCE " + t + "_TX_S START WITH 1");
    }
    c.commit();
  }

  /** Moves each id sequence past the highest id already in its table. */
  public static void initializeMetadata(Connection c, String name) throws SQLException
  {
    // Only the NODE, EDGE and FACE sequences are moved here. The server's INITIALIZE_METADATA also
    // creates spatial indexes on the topology tables.
    Topology t = topology(c, name);
    for (String kind : new String[] { "NODE", "EDGE", "FACE" })
    {
      long max = ((Number) query(c, "SELECT COALESCE(MAX(" + kind + "_ID), 0) FROM " + t.name + "_" + kind + "$").get(0)[0]).longValue();
      long next = ((Number) query(c, "SELECT BASE_VALUE FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_SCHEMA = SCHEMA() AND SEQUENCE_NAME = ?",
                                  t.name + "_" + kind + "_S").get(0)[0]).longValue();
      if (max >= next)
        try (Statement s = c.createStatement())
        {
          s.execute("ALTER SEQUENCE " + t.name + "_" + kind + "_S RESTART WITH " + (max + 1));
        }
    }
    c.commit();
  }

  public static void addTopoGeometryLayer(Connection c, String topology, String table, String column, String type) throws SQLException
  {
    Topology t = topology(c, topology);
    String layerType = upper(type);
    // A COLLECTION layer is refused here, though the server's ADD_TOPO_GEOMETRY_LAYER accepts one.
    if (!layerType.matches("POINT|LINE|POLYGON"))
      throw new SQLException("invalid topo geometry layer type: " + type);
    // The column is looked up in every schema, and its type is not checked. The server requires
    // the column to be of type SDO_TOPO_GEOMETRY.
    if (query(c, "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?", upper(table), upper(column)).isEmpty())
      throw new SQLException("table or column does not exist: " + table + "." + column);
    if (!query(c, "SELECT 1 FROM MDSYS.SDO_TOPO_LAYERS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?", upper(table), upper(column)).isEmpty())
      throw new SQLException("a topo geometry layer is already registered for " + table + "." + column);
    int layerId = ((Number) query(c, "SELECT NEXT VALUE FOR MDSYS.SDO_TG_LAYER_ID_S").get(0)[0]).intValue();
    update(c, "INSERT INTO MDSYS.SDO_TOPO_LAYERS VALUES (?, ?, ?, ?, ?)", layerId, t.id, upper(table), upper(column), layerType);
    c.commit();
  }

  public static void deleteTopoGeometryLayer(Connection c, String topology, String table, String column) throws SQLException
  {
    Topology t = topology(c, topology);
    int layerId = layerId(c, t, null, table, column);
    update(c, "DELETE FROM " + t.name + "_RELATION$ WHERE TG_LAYER_ID = ?", layerId);
    update(c, "DELETE FROM MDSYS.SDO_TOPO_LAYERS WHERE TG_LAYER_ID = ?", layerId);
    c.commit();
  }

  public static void dropTopology(Connection c, String name) throws SQLException
  {
    Topology t = topology(c, name);
    if (!query(c, "SELECT 1 FROM MDSYS.SDO_TOPO_LAYERS WHERE TOPOLOGY_ID = ?", t.id).isEmpty())
      throw new SQLException("topology " + t.name + " still has topo geometry layers");
    try (Statement s = c.createStatement())
    {
      for (String table : new String[] { "NODE", "EDGE", "FACE", "RELATION", "HISTORY" })
        s.execute("DROP TABLE " + t.name + "_" + table + "$");
      for (String kind : new String[] { "NODE", "EDGE", "FACE", "TG", "TX" })
        s.execute("DROP SEQUENCE " + t.name + "_" + kind + "_S");
    }
    update(c, "DELETE FROM MDSYS.SDO_TOPO_METADATA WHERE TOPOLOGY_ID = ?", t.id);
    c.commit();
  }

  /** SDO_LIST_TYPE(): an empty id list. */
  public static Integer[] sdoListType()
  {
    return new Integer[0];
  }

  private static String upper(String s)
  {
    return (s == null) ? "" : s.trim().toUpperCase();
  }

  public static List<Object[]> query(Connection c, String sql, Object... params) throws SQLException
  {
    try (PreparedStatement ps = c.prepareStatement(sql))
    {
      for (int i = 0; i < params.length; i++)
        ps.setObject(i + 1, params[i]);
      List<Object[]> rows = new ArrayList<>();
      try (ResultSet rs = ps.executeQuery())
      {
        int n = rs.getMetaData().getColumnCount();
        while (rs.next())
        {
          Object[] row = new Object[n];
          for (int i = 0; i < n; i++)
            row[i] = rs.getObject(i + 1);
          rows.add(row);
        }
      }
      return rows;
    }
  }

  public static int update(Connection c, String sql, Object... params) throws SQLException
  {
    try (PreparedStatement ps = c.prepareStatement(sql))
    {
      for (int i = 0; i < params.length; i++)
        ps.setObject(i + 1, params[i]);
      return ps.executeUpdate();
    }
  }
}
