/*
 * Tests TopoMapWrapper's static API against the test database: the map registry, loading whole or
 * by window, update, commit and rollback, the wrapper's own main run, and the exact messages for
 * bad input. Each test makes its own topology through TestDb and drops its maps and topology at
 * the end. The after-each hook drops every listed map, so one updatable map left by a failing test
 * doesn't block the next. Refusals are checked by TopoDataException message text, so changing a
 * message breaks these tests.
 */
package oracle.spatial.type;

import static oracle.spatial.type.TestDb.line;
import static oracle.spatial.type.TestDb.point;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.topo.InvalidTopoOperationException;
import oracle.spatial.topo.TopoDataException;
import oracle.spatial.topo.TopoEntityNotFoundException;
import oracle.sql.NUMBER;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class TopoMapWrapperTest
{
  private static NUMBER n(double v) { return new NUMBER(v); }

  /** A test that fails leaves no map behind to refuse the next one's updatable load. */
  @AfterEach
  void dropMaps() throws Exception
  {
    // The listing has entries like (NAME, TOPOLOGY, mode); the group captures the text between the
    // opening bracket and the first comma.
    Matcher m = Pattern.compile("\\((\\w+),").matcher(TopoMapWrapper.listTopoMaps());
    while (m.find())
      TopoMapWrapper.dropTopoMap(m.group(1));
  }

  /**
   * The map is dropped before its topology.
   */
  private static void drop(String topology, String map) throws Exception
  {
    TopoMapWrapper.dropTopoMap(map);
    TestDb.dropTopology(topology);
  }

  private static void assertRefused(String message, Executable call)
  {
    // Checks both the exception type and its exact message.
    assertEquals(message, assertThrows(TopoDataException.class, call).getMessage());
  }

  @Test
  void mainRunsEveryStep() throws Exception
  {
    // Standard output and error are swapped for buffers and restored in finally even if main
    // throws.
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream(), errors = new ByteArrayOutputStream();
    try
    {
      System.setOut(new PrintStream(printed, true));
      System.setErr(new PrintStream(errors, true));
      // main gets the URL, user and password as its three arguments.
      TopoMapWrapper.main(new String[] { TestDb.URL, "scott", "tiger" });
    }
    finally
    {
      System.setOut(out);
      System.setErr(err);
    }
    String text = printed.toString();
    for (String line : new String[] { "1. createTopoMap done", "   validateTopoMap(1): TRUE", "8. getContainingFace (10, 33): 2",
                                      "   getContainingFace (28, 38): 3", "   getNodestar (3):  3 4 -3", "   added node: 12",
                                      "9. validateTopoMap: TRUE", "    added edge: 10", "14. committed changes",
                                      "Fin. map, layers and topology dropped" })
      assertTrue(text.contains(line + System.lineSeparator()), line);
    // history rows: node 12 split from edge 7; edge 6 merged into edge 5 when node 7 went
    assertTrue(text.matches("(?s).* topo_tx_id: 2 topo_seq: 1 topology_id: \\d+ topo_id: 12 topo_type: 1 topo_op: I parent_id: 7\\R.*"));
    assertTrue(text.matches("(?s).* topo_tx_id: 4 topo_seq: 3 topology_id: \\d+ topo_id: 6 topo_type: 2 topo_op: D parent_id: 5\\R.*"));
    // main must write nothing to standard error.
    assertEquals("", errors.toString());
  }

  @Test
  void registryCreatesListsNamesAndDropsMaps() throws Exception
  {
    TestDb.createTopology("T_REG");
    // Names are trimmed and upper-cased: " r1 " becomes R1 and "t_reg" finds T_REG.
    TopoMapWrapper.createTopoMap("t_reg", " r1 ");
    // The three extra numbers are estimated element counts; 891 shows a negative one is refused.
    TopoMapWrapper.createTopoMap("T_REG", "R2", 10, 10, 10);
    String list = TopoMapWrapper.listTopoMaps();
    assertTrue(list.contains("(R1, T_REG, read-only)") && list.contains("(R2, T_REG, read-only)"), list);
    assertEquals("T_REG", TopoMapWrapper.getTopoName("r1"));
    TopoMapWrapper.dropTopoMap("r1");
    TopoMapWrapper.dropTopoMap("R2");
    assertFalse(TopoMapWrapper.listTopoMaps().contains("T_REG"));
    // An unknown topology throws, and no map entry is left behind.
    assertThrows(TopoEntityNotFoundException.class, () -> TopoMapWrapper.createTopoMap("NO_SUCH", "R3"));
    assertFalse(TopoMapWrapper.listTopoMaps().contains("R3"));
    TestDb.dropTopology("T_REG");
  }

  @Test
  void loadsWholeAndByWindowBuildsIndexesAndClears() throws Exception
  {
    TestDb.triangle("T_LOAD", "L");
    assertEquals("TRUE", TopoMapWrapper.loadTopoMap("L", "false"));
    TopoMapWrapper.createEdgeIndex("L");
    TopoMapWrapper.createFaceIndex("L");
    // (5, 3) is inside the triangle, so face 2; (15, 3) is outside it, so -1, the universe face.
    assertEquals(2, TopoMapWrapper.getContainingFace(null, "L", n(5), n(3)).intValue());
    assertEquals(-1, TopoMapWrapper.getContainingFace(null, "L", n(15), n(3)).intValue());
    // With two flags the map is loaded for update, as the listing shows.
    assertEquals("TRUE", TopoMapWrapper.loadTopoMap("L", "true", "false"));
    assertTrue(TopoMapWrapper.listTopoMaps().contains("(L, T_LOAD, updatable)"));
    // Clearing empties the map and returns it to read-only, so node 2 is no longer found.
    TopoMapWrapper.clearTopoMap("L");
    assertTrue(TopoMapWrapper.listTopoMaps().contains("(L, T_LOAD, read-only)"));
    assertThrows(TopoEntityNotFoundException.class, () -> TopoMapWrapper.getNodeCoord(null, "L", n(2)));
    // A window holding no topology elements gives FALSE.
    assertEquals("FALSE", TopoMapWrapper.loadTopoMap("L", n(50), n(50), n(60), n(60), "false", "false"));
    assertEquals("TRUE", TopoMapWrapper.loadTopoMap("L", n(-1), n(-1), n(1), n(1), "false"));
    // The test expects node 4 at (5, 8), outside the (-1,-1)-(1,1) window, to be readable too; the
    // point comes back with SRID 0.
    assertEquals("MDSYS.SDO_GEOMETRY(2001,0,MDSYS.SDO_POINT_TYPE(5,8,null),null,null)",
                 TopoMapWrapper.getNodeCoord(null, "L", n(4)).toString());
    drop("T_LOAD", "L");
  }

  @Test
  void updateWritesCommitKeepsRollbackDrops() throws Exception
  {
    TestDb.triangle("T_SAVE", "S");
    // The triangle is committed before this test starts: three edges and face 2 are already in the
    // tables.
    assertEquals(3, TestDb.count("select count(*) from T_SAVE_EDGE$"));
    assertEquals(1, TestDb.count("select count(*) from T_SAVE_FACE$ where face_id = 2"));
    TopoMapWrapper.loadTopoMap("S", "true");
    int node = TopoMapWrapper.addIsolatedNode(null, n(5), n(3)).intValue();
    TopoMapWrapper.updateTopoMap();
    // updateTopoMap writes the new node within the wrapper's session, so a new connection does not
    // yet see it.
    assertEquals(0, TestDb.count("select count(*) from T_SAVE_NODE$ where node_id = " + node));
    // written changes can't be cleared away, and dropping a read-only map doesn't roll them back
    assertThrows(InvalidTopoOperationException.class, () -> TopoMapWrapper.clearTopoMap("S"));
    TopoMapWrapper.createTopoMap("T_SAVE", "R");
    TopoMapWrapper.loadTopoMap("R", "false");
    TopoMapWrapper.dropTopoMap("R");
    // Commit stores the node in face 2 and turns map S back to read-only.
    TopoMapWrapper.commitTopoMap();
    assertEquals(1, TestDb.count("select count(*) from T_SAVE_NODE$ where node_id = " + node + " and face_id = 2"));
    assertTrue(TopoMapWrapper.listTopoMaps().contains("(S, T_SAVE, read-only)"));

    TopoMapWrapper.loadTopoMap("S", "true");
    TopoMapWrapper.removeNode(null, n(node));
    TopoMapWrapper.updateTopoMap();
    // The removal is written by update and then undone by rollback, which also ends the updatable
    // state.
    TopoMapWrapper.rollbackTopoMap();
    assertRefused("no updatable TopoMap object has been created", () -> TopoMapWrapper.updateTopoMap());
    TopoMapWrapper.loadTopoMap("S", "false");
    assertEquals("MDSYS.SDO_GEOMETRY(2001,0,MDSYS.SDO_POINT_TYPE(5,3,null),null,null)",
                 TopoMapWrapper.getNodeCoord(null, "S", n(node)).toString());
    drop("T_SAVE", "S");
  }

  @Test
  void wrapperRefusesBadNamesIdsWindowsFlagsAndLevels() throws Exception
  {
    TestDb.createTopology("T_RULES");
    TopoMapWrapper.createTopoMap("T_RULES", "A");
    assertRefused("invalid TopoMap name", () -> TopoMapWrapper.createTopoMap("T_RULES", "  "));
    assertRefused("a TopoMap by the same name already exists", () -> TopoMapWrapper.createTopoMap("T_RULES", "a"));
    assertRefused("the specified TopoMap does not exist", () -> TopoMapWrapper.getTopoName("B"));
    assertRefused("invalid topology name", () -> TopoMapWrapper.createTopoMap(" ", "B"));
    assertRefused("an estimated number of elements cannot be negative", () -> TopoMapWrapper.createTopoMap("T_RULES", "B", 1, -1, 1));
    assertRefused("either a topology name or a topomap name is required", () -> TopoMapWrapper.getEdgeCoords(null, null, n(2)));
    assertRefused("invalid window specification", () -> TopoMapWrapper.loadTopoMap("A", n(5), n(0), n(4), n(1), "true"));
    assertRefused("a boolean string value is null or empty", () -> TopoMapWrapper.loadTopoMap("A", ""));
    // A window with zero width and height gives FALSE, and map A stays read-only.
    assertEquals("FALSE", TopoMapWrapper.loadTopoMap("A", n(5), n(0), n(5), n(0), "yes"));
    assertTrue(TopoMapWrapper.listTopoMaps().contains("(A, T_RULES, read-only)"));
    assertRefused("no updatable TopoMap object has been created", () -> TopoMapWrapper.addIsolatedNode(null, n(1), n(1)));
    // "t" is accepted as true, so A is now updatable and the id checks below are reached.
    TopoMapWrapper.loadTopoMap("A", n(0), n(0), n(100), n(100), "t");
    assertRefused("invalid node id value", () -> TopoMapWrapper.addEdge(null, n(0), n(2), line(0, 0, 1, 1)));
    assertRefused("invalid edge id value", () -> TopoMapWrapper.removeEdge(null, n(-1)));
    // A face id of 0 is refused; 902 shows -2 is refused as well.
    assertRefused("invalid face id value", () -> TopoMapWrapper.addIsolatedNode(null, n(0), n(1), n(1)));
    assertRefused("invalid face id value", () -> TopoMapWrapper.addIsolatedNode(null, n(-2), point(1, 1)));
    assertRefused("null coordinate value", () -> TopoMapWrapper.addIsolatedNode(null, null, n(1)));
    assertRefused("gtype value of an edge geometry is not valid", () -> TopoMapWrapper.addEdge(null, n(2), n(2), point(1, 1)));
    assertRefused("node geometry is not well formed", () -> TopoMapWrapper.addIsolatedNode(null, new SdoGeometry(
      n(2001), null, null, new SdoElemInfoArray(TestDb.numbers(1, 1, 1)), new SdoOrdinateArray(new NUMBER[0]))));
    assertRefused("mixed SRID", () -> TopoMapWrapper.addIsolatedNode(null, new SdoGeometry(
      n(2001), n(8307), new SdoPointType(n(1), n(1), null), null, null)));
    // Levels 2 and -1 are both refused.
    assertRefused("invalid validation level", () -> TopoMapWrapper.validateTopoMap("A", n(2)));
    assertRefused("invalid validation level", () -> TopoMapWrapper.validateTopoMap("A", n(-1)));
    TopoMapWrapper.createTopoMap("T_RULES", "B");
    // Only one map can be updatable at a time, and the message names it; a topology-name call also
    // resolves to that map.
    assertRefused("an updatable TopoMap object already exists: A", () -> TopoMapWrapper.loadTopoMap("B", "true"));
    assertRefused("an updatable TopoMap object already exists: A", () -> TopoMapWrapper.addIsolatedNode("T_RULES", n(1), n(1)));
    // Reloading A by its lower-case name is accepted, and the test expects FALSE here.
    assertEquals("FALSE", TopoMapWrapper.loadTopoMap("a", n(0), n(0), n(100), n(100), "true"));
    TopoMapWrapper.dropTopoMap("B");
    drop("T_RULES", "A");
  }
}
