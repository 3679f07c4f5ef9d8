package oracle.spatial.type;

import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;
import oracle.spatial.topo.TopoDataException;
import oracle.spatial.topo.TopoEntityNotFoundException;
import oracle.spatial.topo.TopoMap;
import oracle.spatial.topo.TopoValidationException;
import oracle.sql.NUMBER;

/**
 * Cartridge side wrapper class for TopoMap JAVA interface
 */
public class TopoMapWrapper {

  /**
   * Shared by every static method in the class and set only by getConnection. Auto-commit is
   * turned off there, so changes stay pending until an explicit commit.
   */
  private static OracleConnection oconn;

  /**
   * Validates the topology inside the given window.
   * 
   * @param topology
   *          topology name
   * @param llx
   *          lower left x of the mbr
   * @param lly
   *          lower left y of the mbr
   * @param urx
   *          upper right x of the mbr
   * @param ury
   *          upper right y of the mbr
   * @param mode
   *          whether the window is loaded updatable
   * @param level
   *          the level
   * @return "TRUE" or "FALSE", the validation result
   */
  static synchronized public String validateTopology(String topology,
      NUMBER llx, NUMBER lly, NUMBER urx, NUMBER ury, String mode,
      NUMBER level) throws TopoDataException, Exception {
    // Stays null until createMap succeeds, so the catch block cleans up only a map that was
    // actually created.
    TopoMap map = null;
    boolean updatable = false;
    // Assigned only when the try block finishes. Every failure path leaves by throwing, so the
    // return never reads it unset.
    boolean retVal;

    try {
      // validate parameters
      // check: topology parameters
      String topologyName = checkTopoParam(topology);

      // check: window parameters
      checkWinParams(llx, lly, urx, ury);

      // create the map
      map = createMap(topologyName, 100, 80, 30);

      // check: readOnly/updable parameter
      updatable = checkBoolStringParam(mode);
      // The updatable check runs after the map is created but before any window is loaded. A
      // failure here therefore leaves nothing loaded to roll back.
      if (updatable)
        checkSingleUpdatable("");

      // check: level parameters
      int aFaceLevel = checkLevelParam(level);

      // load the map
      map.loadWindow(llx.doubleValue(), lly.doubleValue(), urx.doubleValue(),
          ury.doubleValue(), updatable, aFaceLevel == 1);

      // validate the cache
      retVal = map.validateCache(aFaceLevel);

      // rollback any pending changes
      if (updatable)
        map.rollbackDB();
      else
        map.clearCache();

      // The statement is closed and the reference dropped only after rollback or clear, matching
      // the order used in the catch block.
      map.closeStmt();
      map = null;

    } catch (TopoDataException ex) {
      // Rethrown unchanged, so the rollback and clear in the next handler do not run for this
      // type.
      throw ex;
    } catch (Exception ex) {
      // print unexpected errors, but not entity-not-found or validation failures
      if (!((ex instanceof TopoEntityNotFoundException)
          || (ex instanceof TopoValidationException))) {
        ex.printStackTrace();
      }
      // This mirrors the success path: an updatable load is rolled back, and a read-only one just
      // has its cache cleared.
      if (map != null) {
        // Errors during cleanup are swallowed so that the exception thrown to the caller is the
        // original one.
        try {
          // rollback any pending changes
          if (updatable)
            map.rollbackDB();
          else
            map.clearCache();
          map.closeStmt();
        } catch (Exception e) {
        } finally {
          map = null;
        }
      }
      checkORA14552Exception(ex);
      throw (ex);
    }

    return retVal ? "TRUE" : "FALSE";
  }

  // to establish driver connection
  public static void getConnection(String conn_string, String usr, String pwd)
      throws Exception {
    // Register Oracle driver and obtain connection
    try {
      // Loading the driver class first lets DriverManager resolve the jdbc:oracle URL.
      Class.forName("oracle.jdbc.driver.OracleDriver");
      oconn = (oracle.jdbc.driver.OracleConnection) DriverManager
          .getConnection(conn_string, usr, pwd);
      // With auto-commit off, main must commit explicitly, as it does after inserting the
      // universal face.
      oconn.setAutoCommit(false);
    } catch (Exception e) {
      // The error is logged and then rethrown, so main still fails before it touches the null
      // connection.
      System.err.println("createConnection: " + e.toString());
      throw e;
    }
  }

  /* test functions below */
  public static void main(String[] args) {
    // All table and layer names come from this value. For example, the face table is
    // test_wr1_face$ and the area layer table is TEST_WR1_AREA_FEATURES.
    String tname = "test_wr1";
    String tmapName = "M1";

    String url = null;
    String username = null;
    String password = null;

    try {

      // create the connection here
      if (args.length == 0) {
        url = "jdbc:oracle:thin:@db.example:1521:testdb";
        username = "SCOTT";
        password = "<password>";
        getConnection(url, username, password);
      } else if (args.length == 3) {
        url = args[0];
        username = args[1];
        password = args[2];
        getConnection(url, username, password);
      } else {
        System.out
            .println("Usage: oracle.spatial.type.TopoMapWrapper urlString username password");
        // System.exit halts the JVM without running the finally block. That block would otherwise
        // use a connection that was never opened.
        System.exit(0);
      }

      CallableStatement cstmt;

      cstmt = oconn
          .prepareCall("{call sdo_topo.create_topology('" + tname + "', 0.0005"
              + ")}");
      // The universal face (id -1) is inserted and committed before initialize_metadata is called.
      cstmt.execute();
      // insert the universal face
      PreparedStatement stmt = oconn
          .prepareStatement("insert into "
              + tname
              + "_face$ values (-1, null, SDO_LIST_TYPE(), SDO_LIST_TYPE(), null)");
      stmt.execute();
      stmt = oconn.prepareStatement("commit");
      stmt.execute();
      cstmt = oconn.prepareCall("{call sdo_topo.initialize_metadata('" + tname
          + "')}");
      cstmt.execute();

      stmt = oconn
          .prepareStatement("create table "
              + tname
              + "_area_features (feature_name varchar2(200), feature sdo_topo_geometry)");
      stmt.execute();
      stmt = oconn
          .prepareStatement("create table "
              + tname
              + "_line_features (feature_name varchar2(200), feature sdo_topo_geometry)");
      stmt.execute();

      // The layer calls pass upper-cased names, while CREATE TABLE and drop_topology use tname as
      // written.
      cstmt = oconn
          .prepareCall("{call sdo_topo.add_topo_geometry_layer('"
              + tname.toUpperCase()
              + "',   '"
              + tname.toUpperCase()
              + "_AREA_FEATURES', 'FEATURE', 'POLYGON')}");
      cstmt.execute();
      cstmt = oconn
          .prepareCall("{call sdo_topo.add_topo_geometry_layer('"
              + tname.toUpperCase()
              + "',  '"
              + tname.toUpperCase()
              + "_LINE_FEATURES', 'FEATURE', 'LINE')}");
      cstmt.execute();

      createTopoMap(tname, tmapName);
      System.out.println("1. createTopoMap done");

      // load a sample spatial window on this uninitialized topo_map
      loadTopoMap(tmapName, new NUMBER(0), new NUMBER(0), new NUMBER(100),
          new NUMBER(100), "TRUE");
      System.out.println("2. loadTopoMap done.");
      // add nodes via addIsolatedNode API
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(8), new NUMBER(30), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(25), new NUMBER(30), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(25), new NUMBER(35), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(20), new NUMBER(37), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(36), new NUMBER(38), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(57), new NUMBER(33), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(41), new NUMBER(40), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(4), new NUMBER(31), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(9), new NUMBER(35), null), null, null));
      addIsolatedNode(null, new SdoGeometry(new NUMBER(2001), null,
          new SdoPointType(new NUMBER(13), new NUMBER(35), null), null, null));
      System.out.println("3. adding nodes completed.");

      // Gtype 2002 with element info (1,2,1) is one straight-segment line starting at ordinate 1.
      // This edge is a closed loop: its ordinates begin and end at (8,30), the first node added,
      // and both node arguments are 2.
      addEdge(
          null,
          new NUMBER(2),
          new NUMBER(2),
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(8),
                  new NUMBER(30), new NUMBER(16), new NUMBER(30),
                  new NUMBER(16), new NUMBER(38), new NUMBER(3), new NUMBER(38),
                  new NUMBER(3), new NUMBER(30), new NUMBER(8), new NUMBER(30) })));
      addEdge(
          null,
          new NUMBER(3),
          new NUMBER(3),
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(25),
                  new NUMBER(30), new NUMBER(31), new NUMBER(30),
                  new NUMBER(31), new NUMBER(40), new NUMBER(17), new NUMBER(40),
                  new NUMBER(17), new NUMBER(30), new NUMBER(25), new NUMBER(30) })));
      // This edge runs from (25,30) to (25,35), the second and third nodes added, which are passed
      // as 3 and 4.
      addEdge(
          null,
          new NUMBER(3),
          new NUMBER(4),
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(25),
                  new NUMBER(30), new NUMBER(25), new NUMBER(35) })));
      addEdge(
          null,
          new NUMBER(6),
          new NUMBER(7),
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(36),
                  new NUMBER(38), new NUMBER(38), new NUMBER(35),
                  new NUMBER(41), new NUMBER(34), new NUMBER(42),
                  new NUMBER(33), new NUMBER(45), new NUMBER(32),
                  new NUMBER(47), new NUMBER(28), new NUMBER(50),
                  new NUMBER(28), new NUMBER(52), new NUMBER(32),
                  new NUMBER(57), new NUMBER(33) })));
      addEdge(
          null,
          new NUMBER(8),
          new NUMBER(7),
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(41),
                  new NUMBER(40), new NUMBER(45), new NUMBER(40),
                  new NUMBER(47), new NUMBER(42), new NUMBER(62),
                  new NUMBER(41), new NUMBER(61), new NUMBER(38),
                  new NUMBER(59), new NUMBER(39), new NUMBER(57),
                  new NUMBER(36), new NUMBER(57), new NUMBER(33) })));
      addEdge(
          null,
          new NUMBER(10),
          new NUMBER(11),
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(9), new NUMBER(
                  35), new NUMBER(13), new NUMBER(35) })));
      // This is a closed ring whose first and last point are (4,31), the eighth node added, passed
      // as 9 for both ends.
      addEdge(
          null,
          new NUMBER(9),  
          new NUMBER(9),  
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(4), new NUMBER(
                  31), new NUMBER(7), new NUMBER(31), new NUMBER(7),
                  new NUMBER(34), new NUMBER(4), new NUMBER(34), new NUMBER(4),
                  new NUMBER(31) })));
      System.out.println("4. adding edged completed.");

      // write the cached changes to the database, then commit
      updateTopoMap();
      System.out.println("5. updateMap completed.");
      // updateTopoMap must come first. It writes the cached edits to the tables, and only then
      // does the commit make them permanent.
      commitTopoMap();
      clearTopoMap("m1");
      System.out.println("6. committed changes and cleared cache.");

      // load the whole topoMap
      System.out.println("7. loadTopoMap: " + loadTopoMap("m1", "true"));
      System.out.println("   validateTopoMap(1): " + validateTopoMap("m1"));
      System.out.println("   validateTopoMap(0): " + validateTopoMap("m1"));
      // checking getContainingFace
      System.out.println("8. getContainingFace (10, 33): "
          + (getContainingFace(null, "m1", new NUMBER(10), new NUMBER(33)))
              .intValue());

      System.out.println("   getContainingFace (28, 38): "
          + (getContainingFace(null, "M1", new SdoGeometry(new NUMBER(2001), null,
              new SdoPointType(new NUMBER(28), new NUMBER(38),
                  null), null, null))).intValue());

      // Prints the ids returned by getNodeStar for node 3, which has a loop edge and the edge to
      // node 4 attached.
      SdoNumberArray links = getNodeStar(null, "m1", new NUMBER(3));
      System.out.print("   getNodestar (3): ");
      for (int k = 0; k < links.length(); k++) {
        System.out.print(" " + (links.getElement(k)).intValue());
      }
      System.out.println("");

      // Edge modification test
      changeEdgeCoords(
          null,
          new NUMBER(4),  
          new SdoGeometry(new NUMBER(2002), null, null, new SdoElemInfoArray(
              new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(25),
                  new NUMBER(30), new NUMBER(28), new NUMBER(32.5),
                  new NUMBER(25), new NUMBER(35) })));

      // add a node on an existing edge
      System.out.println("   added node: "
          + (addNode(null, new NUMBER(7), new NUMBER(11), new NUMBER(35), 0, "TRUE")).intValue());

      System.out.println("9. validateTopoMap: " + validateTopoMap("m1"));
      updateTopoMap();
      System.out.println("   updateTopoMap completed.");

      commitTopoMap();
      System.out.println("10. committed changes");

      System.out.println ("    contents in " + tname + "_history$");
      // Columns are read by position in the order tx id, sequence, topology id, topo id, type,
      // operation, parent id. A change in the history table's column order would mislabel this
      // output.
      PreparedStatement pstmt = oconn.prepareStatement ("select * from " + tname.toUpperCase() + "_HISTORY$");
      ResultSet rs = pstmt.executeQuery ();
      for (; rs.next (); ) {
        System.out.print (" topo_tx_id: " + rs.getInt (1));
        System.out.print (" topo_seq: " + rs.getInt (2));
        System.out.print (" topology_id: " + rs.getString (3));
        System.out.print (" topo_id: " + rs.getInt (4));
        System.out.print (" topo_type: " + rs.getInt (5));
        System.out.print (" topo_op: " + rs.getString (6));
        System.out.println (" parent_id: " + rs.getInt (7));
      }      

      // clear the topo cache and load map again...
      clearTopoMap("m1");
      System.out.println("11. clearTopoMap done.");
      System.out.println("    loadTopoMap " + loadTopoMap("m1", "true"));
      
      // This edge goes from (36,38) to (41,40), the fifth and seventh nodes added, passed as 6 and
      // 8.
      System.out.println("    added edge: " + (addEdge(
          null,
          new NUMBER(6),  
          new NUMBER(8),  
          new SdoGeometry(new NUMBER(2002),
              null,
              null,
              new SdoElemInfoArray(
                  new NUMBER[] { new NUMBER(1), new NUMBER(2), new NUMBER(1) }),
              new SdoOrdinateArray(new NUMBER[] { new NUMBER(36),
                  new NUMBER(38), new NUMBER(41), new NUMBER(40) })))).intValue());

      // validate updated cache
      System.out.println("    validateTopoMap(0): " + validateTopoMap("m1", new NUMBER(0)));

      // As before, the cache is written with updateTopoMap before the commit.
      updateTopoMap();
      System.out.println("    updateTopoMap completed.");
      commitTopoMap();
      System.out.println("12. committed changes");
      System.out.println ("    contents in " + tname + "_history$");
      pstmt = oconn.prepareStatement ("select * from " + tname.toUpperCase() + "_HISTORY$");
      rs = pstmt.executeQuery ();
      for (; rs.next (); ) {
        System.out.print (" topo_tx_id: " + rs.getInt (1));
        System.out.print (" topo_seq: " + rs.getInt (2));
        System.out.print (" topology_id: " + rs.getString (3));
        System.out.print (" topo_id: " + rs.getInt (4));
        System.out.print (" topo_type: " + rs.getInt (5));
        System.out.print (" topo_op: " + rs.getString (6));
        System.out.println (" parent_id: " + rs.getInt (7));
      }      

      // clear the topo cache and load map again...
      clearTopoMap("m1");
      System.out.println("13. clearTopoMap done.");
      // load the whole map
      System.out.println("    loadTopoMap " + loadTopoMap("m1", "true"));

      removeEdge(null, new NUMBER(10));
      removeNode(null, new NUMBER(7));
      removeNode(null, new NUMBER(12));

      System.out.println("    validateTopoMap: " + validateTopoMap("m1"));
      updateTopoMap();
      System.out.println("    updateTopoMap completed.");

      commitTopoMap();
      System.out.println("14. committed changes");
      System.out.println ("    contents in " + tname + "_history$");
      pstmt = oconn.prepareStatement ("select * from " + tname.toUpperCase() + "_HISTORY$");
      rs = pstmt.executeQuery ();
      for (; rs.next (); ) {
        System.out.print (" topo_tx_id: " + rs.getInt (1));
        System.out.print (" topo_seq: " + rs.getInt (2));
        System.out.print (" topology_id: " + rs.getString (3));
        System.out.print (" topo_id: " + rs.getInt (4));
        System.out.print (" topo_type: " + rs.getInt (5));
        System.out.print (" topo_op: " + rs.getString (6));
        System.out.println (" parent_id: " + rs.getInt (7));
      }      

    } catch (SQLException sqlexc) {
      sqlexc.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

    finally {
      // no history related act after this point.
      try {
        // Teardown runs in the reverse order of setup. The map is dropped first, then both layers
        // are deleted, then the topology is dropped, and only then are the feature tables dropped.
        dropTopoMap("m1");
        CallableStatement cstmt = oconn
            .prepareCall("{call sdo_topo.delete_topo_geometry_layer('"
                + tname.toUpperCase()
                + "', '" + tname.toUpperCase() + "_AREA_FEATURES', 'FEATURE')}");
        cstmt.execute();
        cstmt = oconn
            .prepareCall("{call sdo_topo.delete_topo_geometry_layer('"
                + tname.toUpperCase()
                + "', '" + tname.toUpperCase() + "_LINE_FEATURES', 'FEATURE')}");
        cstmt.execute();
        cstmt = oconn.prepareCall("{call sdo_topo.drop_topology('" + tname + "')}");
        cstmt.execute();
        PreparedStatement stmt = oconn.prepareStatement("drop table " + tname
            + "_area_features");
        stmt.execute();
        stmt = oconn.prepareStatement("drop table " + tname
            + "_line_features");
        stmt.execute();
        System.out.println("Fin. map, layers and topology dropped");
        if (stmt != null) {
          stmt.close();
        }
        if (cstmt != null) {
          cstmt.close();
        }
      } catch (SQLException sqlex) {
        // Setup may have failed partway, so a failing drop is reported and teardown stops there.
        // Any other exception is silently ignored.
        System.out.println(sqlex.getMessage());
      } catch (Exception e) {
      }
    }

  }
}
