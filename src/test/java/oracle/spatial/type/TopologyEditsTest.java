/*
 * Runs TopoMapWrapper's edits, reads and queries against the triangle topology that TestDb builds.
 * The node, edge and geometry scenarios each run twice: once on the cached map M, where the
 * topology argument is null, and once straight on the named topology. triangle records the
 * topology name for the @AfterEach drop and returns the argument that every later call in a
 * scenario passes on. at, coords and ids turn wrapper results into plain numbers for array
 * assertions. Later tests compare queries across both modes, run the validation overloads before
 * and after a direct table update, read the map's change lists and check that edits which break
 * the topology are refused.
 */
package oracle.spatial.type;

import static oracle.spatial.type.TestDb.line;
import static oracle.spatial.type.TestDb.numbers;
import static oracle.spatial.type.TestDb.point;
import static oracle.spatial.type.TestDb.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import oracle.spatial.topo.InvalidTopoOperationException;
import oracle.spatial.topo.TopoDataException;
import oracle.spatial.topo.TopoEntityNotFoundException;
import oracle.spatial.topo.TopoValidationException;
import oracle.sql.NUMBER;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The wrapper's edits, reads and queries on the triangle topology (nodes 2 (0,0), 3 (10,0), 4 (5,8);
 * edges 2: 2-3, 3: 3-4, 4: 4-2; face 2), in both modes: on the cached map "M" (a null topology) and
 * directly on the topology, where each call commits.
 */
class TopologyEditsTest
{
  private static NUMBER n(double v) { return new NUMBER(v); }

  /**
   * Set by triangle before the topology is built, so drop knows what to remove; each test calls
   * triangle once.
   */
  private String topology;

  /** The triangle, with map M loaded for update when cached is true. */
  private String triangle(String name, boolean cached) throws Exception
  {
    topology = name;
    TestDb.triangle(name, "M");
    if (cached)
      TopoMapWrapper.loadTopoMap("M", "true");
    // With cached false, M is not loaded, so the returned name sends every edit of the scenario to
    // the topology's own tables.
    return cached ? null : name;
  }

  @AfterEach
  void drop() throws Exception
  {
    // Runs after every test, failed ones included; the map is dropped first, then the topology
    // named in the topology field.
    TopoMapWrapper.dropTopoMap("M");
    TestDb.dropTopology(topology);
  }

  /** The node's coordinates, read from the cache or the topology as the mode has it. */
  private static double[] at(String topo, int node) throws Exception
  {
    // The read calls take both a topology and a map name, and one of them is null here. M is named
    // only when the topology is null, so the read sees the same state the scenario's edits wrote.
    SdoPointType p = TopoMapWrapper.getNodeCoord(topo, (topo == null) ? "M" : null, n(node)).getSdoPoint();
    return new double[] { p.getX().doubleValue(), p.getY().doubleValue() };
  }

  private static double[] coords(String topo, int edge) throws Exception
  {
    // Flat edge ordinates, x then y for each vertex, from start node to end node: edge 2 of the
    // triangle reads 0, 0, 10, 0.
    return values(TopoMapWrapper.getEdgeCoords(topo, (topo == null) ? "M" : null, n(edge)));
  }

  private static SdoEdgeArray edges(double[]... coords)
  {
    // One SdoNumberArray per argument, in argument order, each holding one edge's ordinates for
    // moveNode.
    SdoNumberArray[] a = new SdoNumberArray[coords.length];
    for (int i = 0; i < a.length; i++)
      a[i] = new SdoNumberArray(numbers(coords[i]));
    return new SdoEdgeArray(a);
  }

  private void nodeEdits(String topo) throws Exception
  {
    // addIsolatedNode takes an optional face id, then the position as a point geometry or as x and
    // y; (5,3) lies inside the triangle, so face 2 is named.
    int inFace = TopoMapWrapper.addIsolatedNode(topo, n(2), point(5, 3)).intValue();
    int outside = TopoMapWrapper.addIsolatedNode(topo, point(20, 20)).intValue();
    // Face -1, which getContainingFace reports for points outside every face, is named for
    // (30,30).
    int byXY = TopoMapWrapper.addIsolatedNode(topo, n(-1), n(30), n(30)).intValue();
    int plain = TopoMapWrapper.addIsolatedNode(topo, n(25), n(25)).intValue();
    // (40,40) is outside the triangle, so naming face 2 for it is refused.
    assertThrows(InvalidTopoOperationException.class, () -> TopoMapWrapper.addIsolatedNode(topo, n(2), n(40), n(40)));
    TopoMapWrapper.moveIsolatedNode(topo, n(plain), n(26), n(27));
    TopoMapWrapper.moveIsolatedNode(topo, n(byXY), point(31, 32));
    assertArrayEquals(new double[] { 26, 27 }, at(topo, plain));
    assertArrayEquals(new double[] { 31, 32 }, at(topo, byXY));
    // Splits edge 2 at (5,0) and edge 3 at its midpoint (7.5,4), and returns the new node ids.
    int onEdge2 = TopoMapWrapper.addNode(topo, n(2), n(5), n(0), 0, "TRUE").intValue();
    int onEdge3 = TopoMapWrapper.addNode(topo, n(3), point(7.5, 4), 0, "TRUE").intValue();
    // Each split edge keeps its id and start node and now ends at the new node; for example, edge
    // 2 runs from 2 to onEdge2.
    assertArrayEquals(new double[] { 2, onEdge2 }, values(TopoMapWrapper.getEdgeNodes(topo, (topo == null) ? "M" : null, n(2))));
    assertArrayEquals(new double[] { 3, onEdge3 }, values(TopoMapWrapper.getEdgeNodes(topo, (topo == null) ? "M" : null, n(3))));
    // node onEdge2 (5,0) has the new edge going east (+) and edge 2 coming from the west (-2)
    SdoNumberArray[] edgeIds = new SdoNumberArray[1], startNodes = new SdoNumberArray[1];
    // Each array lists one edge at the node, from its new position (5,-1) to the far end, in the
    // order the comment above gives. Edge 2's stored coordinates still run from node 2, so they
    // read 0, 0, 5, -1.
    TopoMapWrapper.moveNode(topo, n(onEdge2), edges(new double[] { 5, -1, 10, 0 }, new double[] { 5, -1, 0, 0 }), edgeIds, startNodes, "TRUE");
    assertArrayEquals(new double[] { 5, -1 }, at(topo, onEdge2));
    assertArrayEquals(new double[] { 0, 0, 5, -1 }, coords(topo, 2));
    // The out arrays report the node's two edges, and the second start node is 2, which is edge
    // 2's start.
    assertEquals(2, edgeIds[0].length());
    assertEquals(2, values(startNodes[0])[1]);
    // The overload without out arrays moves the node again, to (5,-2).
    TopoMapWrapper.moveNode(topo, n(onEdge2), edges(new double[] { 5, -2, 10, 0 }, new double[] { 5, -2, 0, 0 }));
    assertArrayEquals(new double[] { 5, -2 }, at(topo, onEdge2));
    TopoMapWrapper.removeNode(topo, n(inFace));
    // Removing onEdge3 joins its two edges back into edge 3 and keeps (7.5,4) as an inner vertex.
    TopoMapWrapper.removeNode(topo, n(onEdge3));
    assertArrayEquals(new double[] { 10, 0, 7.5, 4, 5, 8 }, coords(topo, 3));
    // The removed isolated node can no longer be read, and the node outside stays where it was
    // added.
    assertThrows(TopoEntityNotFoundException.class, () -> at(topo, inFace));
    assertArrayEquals(new double[] { 20, 20 }, at(topo, outside));
  }

  @Test
  void nodeEditsOnTheCachedMap() throws Exception
  {
    nodeEdits(triangle("T_NODES_M", true));
    // Validates the map while its edits are still uncommitted.
    assertEquals("TRUE", TopoMapWrapper.validateTopoMap("M"));
  }

  @Test
  void nodeEditsOnTheTopology() throws Exception
  {
    nodeEdits(triangle("T_NODES_T", false));
    // 3 triangle nodes plus 6 added, minus inFace and onEdge3, gives 7. 3 edges plus 2 splits,
    // minus the merge back into edge 3, gives 4.
    assertEquals(7, TestDb.count("select count(*) from T_NODES_T_NODE$"));
    assertEquals(4, TestDb.count("select count(*) from T_NODES_T_EDGE$"));
    assertEquals("TRUE", TopoMapWrapper.validateTopology("T_NODES_T"));
  }

  private void edgeEdits(String topo) throws Exception
  {
    // a (20,0), b (20,8) and c (30,0) all lie east of the triangle.
    int a = TopoMapWrapper.addIsolatedNode(topo, n(20), n(0)).intValue();
    int b = TopoMapWrapper.addIsolatedNode(topo, n(20), n(8)).intValue();
    int c = TopoMapWrapper.addIsolatedNode(topo, n(30), n(0)).intValue();
    int edge = TopoMapWrapper.addEdge(topo, n(a), n(b), line(20, 0, 20, 8)).intValue();
    // The loop closes at b through (25,8) and (25,12); (24,9) lies inside it, so its containing
    // face is the loop's new face.
    int loop = TopoMapWrapper.addLoop(topo, n(b), line(20, 8, 25, 8, 25, 12, 20, 8)).intValue();
    int loopFace = TopoMapWrapper.getContainingFace(topo, (topo == null) ? "M" : null, n(24), n(9)).intValue();
    // b carries both ends of the loop and one end of edge a-b, and its star lists three faces: the
    // loop's face and -1 twice.
    assertArrayEquals(new double[] { loopFace, -1, -1 }, values(TopoMapWrapper.getNodeFaceStar(topo, (topo == null) ? "M" : null, n(b))));
    SdoNumberArray[] newEdges = new SdoNumberArray[1], faces = new SdoNumberArray[1];
    // Reshapes edge 3 through (9,5); faces[0] names only face 2, the triangle's face.
    TopoMapWrapper.changeEdgeCoords(topo, n(3), line(10, 0, 9, 5, 5, 8), newEdges, faces, "TRUE");
    assertArrayEquals(new double[] { 10, 0, 9, 5, 5, 8 }, coords(topo, 3));
    assertArrayEquals(new double[] { 2 }, values(faces[0]));
    TopoMapWrapper.changeEdgeCoords(topo, n(edge), line(20, 0, 18, 4, 20, 8));
    assertArrayEquals(new double[] { 20, 0, 18, 4, 20, 8 }, coords(topo, edge));
    // Afterwards the edge runs from a to c along the given line through (25,-3).
    TopoMapWrapper.moveEdge(topo, n(edge), n(a), n(c), new SdoNumberArray(numbers(20, 0, 25, -3, 30, 0)));
    assertArrayEquals(new double[] { a, c }, values(TopoMapWrapper.getEdgeNodes(topo, (topo == null) ? "M" : null, n(edge))));
    // The overload with out arrays and "FALSE" moves it again, and afterwards it runs straight
    // from c to b.
    TopoMapWrapper.moveEdge(topo, n(edge), n(c), n(b), new SdoNumberArray(numbers(30, 0, 20, 8)), newEdges, faces, "FALSE");
    assertArrayEquals(new double[] { 30, 0, 20, 8 }, coords(topo, edge));
    // A line from a that ends at (31,1) rather than at b's (20,8) is refused.
    assertThrows(InvalidTopoOperationException.class, () -> TopoMapWrapper.addEdge(topo, n(a), n(b), line(20, 0, 20, 8, 31, 1)));
    // With the loop removed, (24,9) falls in face -1 and the loop's id can no longer be read.
    TopoMapWrapper.removeEdge(topo, n(loop));
    assertEquals(-1, TopoMapWrapper.getContainingFace(topo, (topo == null) ? "M" : null, point(24, 9)).intValue());
    assertThrows(TopoEntityNotFoundException.class, () -> coords(topo, loop));
    // closing the ring a-c-b, one edge at a time, puts the isolated node inside it into the new face
    int inside = TopoMapWrapper.addIsolatedNode(topo, n(22), n(2)).intValue();
    // With edge c-b already in place, these two edges close the triangle a, c, b. (22,2) and
    // (22,4) both lie under its side c-b, which passes x = 22 at y = 6.4.
    TopoMapWrapper.addEdge(topo, n(a), n(c), line(20, 0, 30, 0));
    TopoMapWrapper.addEdge(topo, n(b), n(a), line(20, 8, 20, 0));
    int ring = TopoMapWrapper.getContainingFace(topo, (topo == null) ? "M" : null, n(22), n(4)).intValue();
    assertNotEquals(-1, ring);
    // The isolated node's star lists only the new ring face.
    assertArrayEquals(new double[] { ring }, values(TopoMapWrapper.getNodeFaceStar(topo, (topo == null) ? "M" : null, n(inside))));
  }

  @Test
  void edgeEditsOnTheCachedMap() throws Exception
  {
    edgeEdits(triangle("T_EDGES_M", true));
    // Commits the map's edits so validateTopology sees them in the tables.
    TopoMapWrapper.commitTopoMap();
    assertEquals("TRUE", TopoMapWrapper.validateTopology("T_EDGES_M", "FALSE"));
  }

  @Test
  void edgeEditsOnTheTopology() throws Exception
  {
    edgeEdits(triangle("T_EDGES_T", false));
    assertEquals("TRUE", TopoMapWrapper.validateTopology("T_EDGES_T", "TRUE", n(1)));
  }

  private void geometryAdds(String topo) throws Exception
  {
    // A point at (0,0), where node 2 already stands, returns node 2's id rather than a new node.
    assertEquals(2, TopoMapWrapper.addPointGeometry(topo, new SdoNumberArray(numbers(0, 0))).intValue());
    // (5,0) lies on edge 2, so the new node splits it and edge 2 now ends there.
    int split = TopoMapWrapper.addPointGeometry(topo, point(5, 0)).intValue();
    assertArrayEquals(new double[] { 2, split }, values(TopoMapWrapper.getEdgeNodes(topo, (topo == null) ? "M" : null, n(2))));
    // The line from (20,20) to (30,20) touches nothing else and comes back as one edge id.
    int[] first = ids(TopoMapWrapper.addLinearGeometry(topo, line(20, 20, 30, 20)));
    assertEquals(1, first.length);
    // The vertical line crosses the first one at (25,20), so it comes back as two edges. The node
    // there joins four edge ends, the halves of both lines.
    int[] crossing = ids(TopoMapWrapper.addLinearGeometry(topo, new SdoNumberArray(numbers(25, 15, 25, 25))));
    assertEquals(2, crossing.length);
    assertEquals(4, values(TopoMapWrapper.getNodeStar(topo, (topo == null) ? "M" : null,
                                                      TopoMapWrapper.getNearestNode(topo, (topo == null) ? "M" : null, n(25), n(20)))).length);
    // Gtype 2003 with element info 1, 1003, 1 describes one polygon ring of straight segments; the
    // square comes back as one face that holds (45,5).
    SdoGeometry square = new SdoGeometry(n(2003), null, null, new SdoElemInfoArray(numbers(1, 1003, 1)),
                                         new SdoOrdinateArray(numbers(40, 0, 50, 0, 50, 10, 40, 10, 40, 0)));
    int[] squareFaces = ids(TopoMapWrapper.addPolygonGeometry(topo, square));
    assertEquals(1, squareFaces.length);
    assertEquals(squareFaces[0], TopoMapWrapper.getContainingFace(topo, (topo == null) ? "M" : null, n(45), n(5)).intValue());
    // The ordinate-array overload takes the ring as plain coordinates; (68,3) lies inside the
    // wedge, below its side y = x - 60.
    int[] wedge = ids(TopoMapWrapper.addPolygonGeometry(topo, new SdoNumberArray(numbers(60, 0, 70, 0, 70, 10, 60, 0))));
    assertEquals(wedge[0], TopoMapWrapper.getContainingFace(topo, (topo == null) ? "M" : null, n(68), n(3)).intValue());
  }

  private static int[] ids(SdoNumberArray a) throws Exception
  {
    // Truncates each returned double to an int id.
    return java.util.Arrays.stream(values(a)).mapToInt(d -> (int) d).toArray();
  }

  @Test
  void geometryAddsOnTheCachedMap() throws Exception
  {
    geometryAdds(triangle("T_GEOMS_M", true));
  }

  @Test
  void geometryAddsOnTheTopology() throws Exception
  {
    geometryAdds(triangle("T_GEOMS_T", false));
  }

  private static void queries(String topo, String map) throws Exception
  {
    // For the triangle, (5,3) is in face 2. (1,1) is nearest node 2 at (0,0), and (5,7) is nearest
    // node 4 at (5,8). (5,1) is nearest edge 2 on y = 0, and (8,3) is about 0.11 from edge 3
    // against 3 from edge 2.
    assertEquals(2, TopoMapWrapper.getContainingFace(topo, map, n(5), n(3)).intValue());
    assertEquals(2, TopoMapWrapper.getContainingFace(topo, map, point(5, 3)).intValue());
    assertEquals(2, TopoMapWrapper.getNearestNode(topo, map, n(1), n(1)).intValue());
    assertEquals(4, TopoMapWrapper.getNearestNode(topo, map, point(5, 7)).intValue());
    assertEquals(2, TopoMapWrapper.getNearestEdge(topo, map, n(5), n(1)).intValue());
    assertEquals(3, TopoMapWrapper.getNearestEdge(topo, map, point(8, 3)).intValue());
    // outside every face's bounds
    assertEquals(4, TopoMapWrapper.getNearestNode(topo, map, n(20), n(20)).intValue());
    assertEquals(2, TopoMapWrapper.getNearestEdge(topo, map, point(5, -5)).intValue());
    // Node 2 starts edge 2 and ends edge 4 (4 to 2), hence 2 and -4; its face star is face 2
    // inside and -1 outside.
    assertArrayEquals(new double[] { 2, -4 }, values(TopoMapWrapper.getNodeStar(topo, map, n(2))));
    assertArrayEquals(new double[] { 2, -1 }, values(TopoMapWrapper.getNodeFaceStar(topo, map, n(2))));
    assertArrayEquals(new double[] { 0, 0, 10, 0 }, values(TopoMapWrapper.getEdgeCoords(topo, map, n(2))));
  }

  @Test
  void queriesOnTheCachedMapAndOnTheTopology() throws Exception
  {
    triangle("T_QUERY", false);
    // A read-only load of M, queried through the map and then through the topology with the same
    // expected answers.
    TopoMapWrapper.loadTopoMap("M", "false");
    queries(null, "M");
    queries("T_QUERY", null);
    // a map loaded by a window weighs the stored nodes it does not hold, but not one it wrote and then removed
    TopoMapWrapper.loadTopoMap("M", n(50), n(50), n(60), n(60), "true");
    int added = TopoMapWrapper.addIsolatedNode(null, n(55), n(55)).intValue();
    TopoMapWrapper.updateTopoMap();
    TopoMapWrapper.removeNode(null, n(added));
    // Node (55,55) would be 7.1 from (50,50). With it written and then removed, node 4 at about
    // 61.6 beats node 3 at 64 and node 2 at 70.7.
    assertEquals(4, TopoMapWrapper.getNearestNode(null, "M", n(50), n(50)).intValue());
    TopoMapWrapper.rollbackTopoMap();
  }

  @Test
  void validationOfTheCachedMapAndTheTopology() throws Exception
  {
    triangle("T_VALID", true);
    assertEquals("TRUE", TopoMapWrapper.validateTopoMap("M"));
    assertEquals("TRUE", TopoMapWrapper.validateTopoMap("M", n(0)));
    TopoMapWrapper.clearTopoMap("M");
    assertEquals("TRUE", TopoMapWrapper.validateTopology("T_VALID"));
    assertEquals("TRUE", TopoMapWrapper.validateTopology("T_VALID", "FALSE"));
    assertEquals("TRUE", TopoMapWrapper.validateTopology("T_VALID", "TRUE", n(0)));
    assertEquals("TRUE", TopoMapWrapper.validateTopology("T_VALID", n(-1), n(-1), n(3), n(3)));
    assertEquals("TRUE", TopoMapWrapper.validateTopology("T_VALID", n(-1), n(-1), n(3), n(3), "FALSE"));
    assertEquals("TRUE", TopoMapWrapper.validateTopology("T_VALID", n(0), n(0), n(10), n(10), "TRUE", n(1)));
    try (java.sql.Connection c = TestDb.connect(); java.sql.Statement s = c.createStatement())
    {
      // Edge 2 runs east along the triangle's base, so face 2 is on its left; setting the left
      // face to -1 breaks the stored topology without going through the wrapper.
      s.executeUpdate("update T_VALID_EDGE$ set left_face_id = -1 where edge_id = 2");
    }
    // The corrupt tables pass with 0 as the last argument and fail with 1, and a map loaded from
    // them fails as well.
    assertEquals("TRUE", TopoMapWrapper.validateTopology("T_VALID", "FALSE", n(0)));
    assertThrows(TopoValidationException.class, () -> TopoMapWrapper.validateTopology("T_VALID", "FALSE", n(1)));
    TopoMapWrapper.loadTopoMap("M", "false");
    assertThrows(TopoValidationException.class, () -> TopoMapWrapper.validateTopoMap("M"));
  }

  @Test
  void changeListsNameWhatTheEditsTouched() throws Exception
  {
    triangle("T_CHANGES", true);
    // iso is committed first, so moving it later counts as a change to an existing node, not an
    // addition.
    int iso = TopoMapWrapper.addIsolatedNode(null, n(20), n(20)).intValue();
    TopoMapWrapper.commitTopoMap();
    TopoMapWrapper.loadTopoMap("M", "true");
    TopoMapWrapper.moveIsolatedNode(null, n(iso), n(21), n(21));
    TopoMapWrapper.changeEdgeCoords(null, n(3), line(10, 0, 9, 5, 5, 8));
    int loop = TopoMapWrapper.addLoop(null, n(iso), line(21, 21, 25, 21, 25, 25, 21, 21)).intValue();
    TopoMapWrapper.removeEdge(null, n(4));
    int added = TopoMapWrapper.addIsolatedNode(null, n(40), n(40)).intValue();
    // Removing node 3 merges edge 3 into edge 2, so edge 3 is deleted and its earlier reshape is
    // not listed as a change. Removing edge 4 opens the triangle and deletes face 2, while the
    // loop adds one face.
    TopoMapWrapper.removeNode(null, n(3));
    assertArrayEquals(new double[] { iso }, values(TopoMapWrapper.getNodeChanges()));
    assertArrayEquals(new double[] { 2 }, values(TopoMapWrapper.getEdgeChanges()));
    assertArrayEquals(new double[0], values(TopoMapWrapper.getFaceChanges()));
    assertArrayEquals(new double[] { added }, values(TopoMapWrapper.getNodeAdditions()));
    assertArrayEquals(new double[] { loop }, values(TopoMapWrapper.getEdgeAdditions()));
    assertEquals(1, TopoMapWrapper.getFaceAdditions().length());
    assertArrayEquals(new double[] { 3 }, values(TopoMapWrapper.getNodeDeletions()));
    assertArrayEquals(new double[] { 3, 4 }, values(TopoMapWrapper.getEdgeDeletions()));
    assertArrayEquals(new double[] { 2 }, values(TopoMapWrapper.getFaceDeletions()));
    // After rollback and a fresh load, the change lists start empty and the map validates.
    TopoMapWrapper.rollbackTopoMap();
    TopoMapWrapper.loadTopoMap("M", "true");
    assertEquals(0, TopoMapWrapper.getNodeChanges().length());
    assertEquals("TRUE", TopoMapWrapper.validateTopoMap("M"));
  }

  @Test
  void editsThatBreakTheTopologyAreRefused() throws Exception
  {
    triangle("T_REFUSED", false);
    int far = TopoMapWrapper.addIsolatedNode("T_REFUSED", n(20), n(0)).intValue();
    // The refused edge leaves both tables as they were: the 3 triangle nodes plus far, and the 3
    // triangle edges.
    assertThrows(InvalidTopoOperationException.class, () -> TopoMapWrapper.addEdge("T_REFUSED", n(2), n(far), line(0, 0, 5, 3, 20, 0)));
    assertEquals(4, TestDb.count("select count(*) from T_REFUSED_NODE$"));
    assertEquals(3, TestDb.count("select count(*) from T_REFUSED_EDGE$"));
    TopoMapWrapper.loadTopoMap("M", "true");
    int loop = TopoMapWrapper.addLoop(null, n(far), line(20, 0, 25, 0, 25, 5, 20, 0)).intValue();
    TopoMapWrapper.addEdge(null, n(3), n(far), line(10, 0, 20, 0));
    // Among these edits, the first line starts at (0,1) rather than node 2's (0,0), and (5,0) lies
    // on edge 2. (5,3) lies in face 2 though -1 is named, and (5,1) is off edge 2. Node 2 is moved
    // as isolated while edges 2 and 4 meet there, and edge 2's new line ends at (9,0), not at node
    // 3's (10,0).
    Executable[] edits = {
      () -> TopoMapWrapper.addEdge(null, n(2), n(far), line(0, 1, 20, 0)),
      () -> TopoMapWrapper.addEdge(null, n(2), n(far), line(0, 0, 8, 6, 20, 0)),
      () -> TopoMapWrapper.addIsolatedNode(null, n(5), n(0)),
      () -> TopoMapWrapper.addIsolatedNode(null, n(-1), point(5, 3)),
      () -> TopoMapWrapper.addNode(null, n(2), n(5), n(1), 0, "TRUE"),
      () -> TopoMapWrapper.addNode(null, n(2), n(5), n(0), 1, "TRUE"),
      () -> TopoMapWrapper.addNode(null, n(2), null, null, 0, "FALSE"),
      () -> TopoMapWrapper.removeNode(null, n(far)),
      () -> TopoMapWrapper.moveIsolatedNode(null, n(2), n(1), n(1)),
      () -> TopoMapWrapper.moveNode(null, n(4), edges(new double[] { 5, 9, 10, 0 })),
      () -> TopoMapWrapper.moveNode(null, n(4), edges(new double[] { 5, 9, 10, 0 }, new double[] { 6, 9, 0, 0 })),
      () -> TopoMapWrapper.changeEdgeCoords(null, n(2), line(0, 0, 9, 0)),
      () -> TopoMapWrapper.moveEdge(null, n(loop), n(far), n(2), new SdoNumberArray(numbers(20, 0, 0, 0))) };
    // The index in the message names any edit that was not refused.
    for (int i = 0; i < edits.length; i++)
      assertThrows(InvalidTopoOperationException.class, edits[i], "edit " + i);
    // each refused edit leaves M the one updatable map, so a direct edit of the topology stays refused
    assertEquals("an updatable TopoMap object already exists: M",
                 assertThrows(TopoDataException.class, () -> TopoMapWrapper.addIsolatedNode("T_REFUSED", n(30), n(30))).getMessage());
    // An edge id the map does not hold gives not found, and M still validates after all the
    // refusals.
    assertThrows(TopoEntityNotFoundException.class, () -> TopoMapWrapper.removeEdge(null, n(99)));
    assertEquals("TRUE", TopoMapWrapper.validateTopoMap("M"));
  }
}
