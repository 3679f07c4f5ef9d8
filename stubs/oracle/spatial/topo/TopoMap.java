// Stand-in for oracle.spatial.topo.TopoMap: a plain topology editor on JTS. It caches the nodes, edges
// and faces of a topology's tables (the database stand-in's <NAME>_NODE$, _EDGE$ and _FACE$), edits
// them, recomputes the faces from the edges after each edit (JTS polygonizes), and writes the changes
// back with a history row for each element added or deleted.
package oracle.spatial.topo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import oracle.jdbc.driver.SdoServer;
import oracle.spatial.geometry.JGeometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineSegment;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.index.strtree.GeometryItemDistance;
import org.locationtech.jts.index.strtree.STRtree;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.linearref.LengthIndexedLine;
import org.locationtech.jts.operation.polygonize.Polygonizer;

public class TopoMap
{
  private static final GeometryFactory GF = new GeometryFactory();
  private static final int NODE = 1, EDGE = 2, FACE = 3;
  private static final int UNIVERSE = -1;

  private final Connection conn;
  private final SdoServer.Topology topology;
  private final double tol;
  private boolean editable = false;
  /** Whether the cache was loaded by a window, and whether updateTopology wrote changes not yet committed or rolled back. */
  private boolean window = false, written = false;

  private Map<Integer, Node> nodes = new TreeMap<>();
  private Map<Integer, Edge> edges = new TreeMap<>();
  /** The faces other than the universe face -1. */
  private Map<Integer, Face> faces = new TreeMap<>();
  /** The cache as it was loaded, and as it was last written. */
  private Map<Integer, Node> loadedNodes = new TreeMap<>(), writtenNodes = new TreeMap<>();
  private Map<Integer, Edge> loadedEdges = new TreeMap<>(), writtenEdges = new TreeMap<>();
  private Map<Integer, Face> loadedFaces = new TreeMap<>(), writtenFaces = new TreeMap<>();
  /** "N12", "E9", "F5": the element an added element was split from, or a deleted one merged into. */
  private final Map<String, Integer> parents = new HashMap<>();
  private STRtree edgeIndex = null;
  private STRtree faceIndex = null;
  /** The TOPO_TX_ID of the write in progress, and its last TOPO_SEQUENCE. */
  private int txId = 0, txSequence = 0;

  /**
   * The three size estimates are ignored in this stub, while the Oracle class takes them as hints
   * for the starting size of its cache.
   */
  public TopoMap(Connection conn, String topology, int estEdges, int estNodes, int estFaces)
    throws SQLException, TopoEntityNotFoundException
  {
    if (conn == null)
      throw new SQLException("no database connection");
    this.conn = conn;
    this.topology = SdoServer.findTopology(conn, topology);
    if (this.topology == null)
      throw new TopoEntityNotFoundException("topology " + topology + " does not exist");
    this.tol = this.topology.tolerance;
  }

  public String getTopoName() { return topology.name; }

  public int getSrid() { return topology.srid; }

  public boolean getIsEditable() { return editable; }

  /* ---------------------------------------------------------------- loading */

  public boolean loadTopology(boolean updatable, boolean buildIndexes) throws SQLException, InvalidTopoOperationException
  {
    return load(null, updatable, buildIndexes);
  }

  public boolean loadWindow(double xmin, double ymin, double xmax, double ymax, boolean updatable)
    throws SQLException, InvalidTopoOperationException
  {
    return load(new Envelope(xmin, xmax, ymin, ymax), updatable, false);
  }

  public boolean loadWindow(double xmin, double ymin, double xmax, double ymax, boolean updatable, boolean buildIndexes)
    throws SQLException, InvalidTopoOperationException
  {
    return load(new Envelope(xmin, xmax, ymin, ymax), updatable, buildIndexes);
  }

  /**
   * Loads what lies in the window (all when it is null), and with it every edge and isolated node of
   * the faces it touches, the universe face included, so that each face in the cache is whole. Says
   * whether any node or edge came.
   */
  private boolean load(Envelope win, boolean updatable, boolean buildIndexes) throws SQLException, InvalidTopoOperationException
  {
    clearCache();
    window = (win != null);
    Map<Integer, Node> allNodes = readNodes();
    Map<Integer, Edge> allEdges = readEdges();
    Map<Integer, Object[]> faceRows = readFaceRows();
    Set<Integer> faceIds = new TreeSet<>();
    for (Edge e : allEdges.values())
      if (win == null || line(e.coords).intersects(GF.toGeometry(win)))
        edges.put(e.id, e);
    for (Node n : allNodes.values())
      if (win == null || win.contains(n.coord.x, n.coord.y))
        nodes.put(n.id, n);
    for (Object[] f : faceRows.values())
      if (win == null || (f[4] != null && win.intersects(wkt((String) f[4]).getEnvelopeInternal())))
        faceIds.add((Integer) f[0]);
    for (int size = -1; size != edges.size() + nodes.size() + faceIds.size(); )
    {
      size = edges.size() + nodes.size() + faceIds.size();
      for (Node n : nodes.values())
        if (n.faceId != null)
          faceIds.add(n.faceId);
      for (Edge e : edges.values())
      {
        faceIds.add(e.left);
        faceIds.add(e.right);
      }
      for (Edge e : allEdges.values())
        if (faceIds.contains(e.left) || faceIds.contains(e.right))
          edges.put(e.id, e);
      for (Node n : allNodes.values())
        if (n.faceId != null && faceIds.contains(n.faceId))
          nodes.put(n.id, n);
    }
    faceIds.remove(UNIVERSE);
    for (Edge e : edges.values())
    {
      nodes.put(e.start, allNodes.get(e.start));
      nodes.put(e.end, allNodes.get(e.end));
    }
    Map<Polygon, Integer> areas = storedAreas();
    for (int id : faceIds)
    {
      Polygon area = GF.createPolygon();
      for (Map.Entry<Polygon, Integer> a : areas.entrySet())
        if (a.getValue() == id)
          area = a.getKey();
      Object[] row = faceRows.get(id);
      faces.put(id, (row == null) ? new Face(id, area, 0, List.of(), List.of())
                : new Face(id, area, (row[1] == null) ? 0 : (Integer) row[1], ids(row[2]), ids(row[3])));
    }
    loadedNodes = new TreeMap<>(nodes);
    writtenNodes = new TreeMap<>(nodes);
    loadedEdges = new TreeMap<>(edges);
    writtenEdges = new TreeMap<>(edges);
    loadedFaces = new TreeMap<>(faces);
    writtenFaces = new TreeMap<>(faces);
    editable = updatable;
    if (buildIndexes)
    {
      createEdgeIndex();
      createFaceIndex();
    }
    return !nodes.isEmpty() || !edges.isEmpty();
  }

  /** Reads one node from the topology's table. */
  public Node loadNode(int id) throws SQLException, TopoEntityNotFoundException
  {
    Node n = readNodes().get(id);
    if (n == null)
      throw new TopoEntityNotFoundException("node " + id + " does not exist");
    return n;
  }

  /** Reads one edge from the topology's table. */
  public Edge loadEdge(int id) throws SQLException, TopoEntityNotFoundException
  {
    Edge e = readEdges().get(id);
    if (e == null)
      throw new TopoEntityNotFoundException("edge " + id + " does not exist");
    return e;
  }

  /** The extent of the topology's nodes and edges, as lower-left and upper-right corners. */
  public Point2DD[] getTopologyBounds() throws SQLException, InvalidTopoOperationException
  {
    Envelope env = new Envelope();
    for (Node n : readNodes().values())
      env.expandToInclude(n.coord.x, n.coord.y);
    for (Edge e : readEdges().values())
      env.expandToInclude(line(e.coords).getEnvelopeInternal());
    if (env.isNull())
      throw new InvalidTopoOperationException("topology " + topology.name + " has no nodes or edges");
    return new Point2DD[] { new Point2DD(env.getMinX(), env.getMinY()), new Point2DD(env.getMaxX(), env.getMaxY()) };
  }

  public Node getNode(int id) throws TopoEntityNotFoundException
  {
    Node n = nodes.get(id);
    if (n == null)
      throw new TopoEntityNotFoundException("node " + id + " is not in the TopoMap cache");
    return n;
  }

  public Edge getEdge(int id) throws TopoEntityNotFoundException
  {
    Edge e = edges.get(id);
    if (e == null)
      throw new TopoEntityNotFoundException("edge " + id + " is not in the TopoMap cache");
    return e;
  }

  public Face getFace(int id) throws TopoEntityNotFoundException
  {
    Face f = faces.get(id);
    if (f == null)
      throw new TopoEntityNotFoundException("face " + id + " is not in the TopoMap cache");
    return f;
  }

  public void createEdgeIndex()
  {
    edgeIndex = new STRtree();
    for (Edge e : edges.values())
    {
      LineString l = line(e.coords);
      l.setUserData(e.id);
      edgeIndex.insert(l.getEnvelopeInternal(), l);
    }
    edgeIndex.build();
  }

  public void createFaceIndex()
  {
    faceIndex = new STRtree();
    for (Face f : faces.values())
      faceIndex.insert(f.area.getEnvelopeInternal(), f);
    faceIndex.build();
  }

  /* ---------------------------------------------------------------- queries */

  /** The face whose area holds the point; -1 (the universe) when none does. */
  public int getContainingFace(Point2DD p)
  {
    if (faceIndex == null)
      createFaceIndex();
    Point pt = point(p);
    for (Object o : faceIndex.query(pt.getEnvelopeInternal()))
      if (((Face) o).area.covers(pt))
        return ((Face) o).id;
    return UNIVERSE;
  }

  /** The nearest node; on a cache loaded by a window, the topology's stored nodes that it does not hold count too. */
  public int getNearestNode(Point2DD p) throws TopoEntityNotFoundException, SQLException
  {
    Node best = null;
    List<Node> all = new ArrayList<>(nodes.values());
    if (window)
      all.addAll(unloaded(readNodes(), loadedNodes, writtenNodes, nodes));
    for (Node n : all)
      if (best == null || dist(n.coord, p) < dist(best.coord, p))
        best = n;
    if (best == null)
      throw new TopoEntityNotFoundException("no node in the TopoMap cache");
    return best.id;
  }

  /** The nearest edge; on a cache loaded by a window, the topology's stored edges that it does not hold count too. */
  public int getNearestEdge(Point2DD p) throws TopoEntityNotFoundException, SQLException
  {
    if (edgeIndex == null)
      createEdgeIndex();
    Point pt = point(p);
    Edge best = edges.isEmpty() ? null
      : edges.get((Integer) ((Geometry) edgeIndex.nearestNeighbour(pt.getEnvelopeInternal(), pt, new GeometryItemDistance())).getUserData());
    for (Edge e : window ? unloaded(readEdges(), loadedEdges, writtenEdges, edges) : List.<Edge>of())
      if (best == null || line(e.coords).distance(pt) < line(best.coords).distance(pt))
        best = e;
    if (best == null)
      throw new TopoEntityNotFoundException("no edge in the TopoMap cache");
    return best.id;
  }

  /** The stored elements that the cache never loaded, wrote or holds. */
  private static <T> Collection<T> unloaded(Map<Integer, T> stored, Map<Integer, T> loaded, Map<Integer, T> written, Map<Integer, T> cached)
  {
    for (Map<Integer, T> m : List.of(loaded, written, cached))
      stored.keySet().removeAll(m.keySet());
    return stored.values();
  }

  /** Signed edge ids around the node, counterclockwise from east: +id where an edge starts there, -id where it ends. */
  public int[] getNodeStar(int nodeId) throws TopoEntityNotFoundException
  {
    getNode(nodeId);
    List<double[]> star = new ArrayList<>();
    for (Edge e : edges.values())
    {
      if (e.start == nodeId)
        star.add(new double[] { angle(e.coords[0], e.coords[1]), e.id });
      if (e.end == nodeId)
        star.add(new double[] { angle(e.coords[e.coords.length - 1], e.coords[e.coords.length - 2]), -e.id });
    }
    star.sort((a, b) -> Double.compare(a[0], b[0]));
    int[] out = new int[star.size()];
    for (int i = 0; i < out.length; i++)
      out[i] = (int) star.get(i)[1];
    return out;
  }

  /** The faces between the edges of the node star, in its order; an isolated node's own face. */
  public int[] getNodeFaceStar(int nodeId) throws TopoEntityNotFoundException
  {
    Node n = getNode(nodeId);
    if (n.faceId != null)
      return new int[] { n.faceId };
    int[] star = getNodeStar(nodeId);
    int[] out = new int[star.length];
    for (int i = 0; i < star.length; i++)
      out[i] = (star[i] > 0) ? edges.get(star[i]).left : edges.get(-star[i]).right;
    return out;
  }

  /**
   * Level 0: edge ends sit on their nodes, and edges meet only at shared nodes. Level 1: also the
   * faces on each side of the edges, and those of the isolated nodes, are the areas the edges close.
   */
  public boolean validateCache(int level) throws TopoValidationException
  {
    try
    {
      for (Edge e : edges.values())
        checkEdge(nodes, edges, e);
    }
    catch (InvalidTopoOperationException | TopoEntityNotFoundException e)
    {
      throw new TopoValidationException(e.getMessage());
    }
    if (level == 0)
      return true;
    Map<Polygon, Integer> areas = storedAreas();
    List<Polygon> polys = new ArrayList<>(areas.keySet());
    if (new TreeSet<>(areas.values()).size() != areas.size() || areas.containsValue(UNIVERSE))
      throw new TopoValidationException("the faces of the edges do not match the areas they close");
    for (Edge e : edges.values())
      for (int side = 1; side >= -1; side -= 2)
      {
        int at = areaAt(polys, probe(e.coords, side));
        if (((at < 0) ? UNIVERSE : areas.get(polys.get(at))) != ((side > 0) ? e.left : e.right))
          throw new TopoValidationException("edge " + e.id + " has the wrong face on its " + ((side > 0) ? "left" : "right"));
      }
    for (Node n : nodes.values())
      if (n.faceId != null)
      {
        int at = areaAt(polys, new Coordinate(n.coord.x, n.coord.y));
        if (((at < 0) ? UNIVERSE : areas.get(polys.get(at))) != n.faceId)
          throw new TopoValidationException("isolated node " + n.id + " is not in face " + n.faceId);
      }
    return true;
  }

  public ArrayList getNodeChanges() { return changed(loadedNodes, nodes); }
  public ArrayList getEdgeChanges() { return changed(loadedEdges, edges); }
  public ArrayList getFaceChanges() { return changed(loadedFaces, faces); }
  public ArrayList getNodeAdditions() { return added(loadedNodes, nodes); }
  public ArrayList getEdgeAdditions() { return added(loadedEdges, edges); }
  public ArrayList getFaceAdditions() { return added(loadedFaces, faces); }
  public ArrayList getNodeDeletions() { return added(nodes, loadedNodes); }
  public ArrayList getEdgeDeletions() { return added(edges, loadedEdges); }
  public ArrayList getFaceDeletions() { return added(faces, loadedFaces); }

  private static ArrayList<Integer> changed(Map<Integer, ?> before, Map<Integer, ?> now)
  {
    ArrayList<Integer> ids = new ArrayList<>();
    for (Map.Entry<Integer, ?> e : now.entrySet())
      if (before.containsKey(e.getKey()) && !before.get(e.getKey()).equals(e.getValue()))
        ids.add(e.getKey());
    return ids;
  }

  private static ArrayList<Integer> added(Map<Integer, ?> before, Map<Integer, ?> now)
  {
    ArrayList<Integer> ids = new ArrayList<>(now.keySet());
    ids.removeAll(before.keySet());
    return ids;
  }

  /* ---------------------------------------------------------------- edits */

  public int addIsolatedNode(Point2DD p) throws InvalidTopoOperationException, SQLException
  {
    requireEditable();
    checkFreePoint(p, null);
    int id = SdoServer.nextId(conn, topology, "NODE");
    nodes.put(id, new Node(id, new Point2DD(p.x, p.y), getContainingFace(p)));
    recompute();
    return id;
  }

  /** The face must hold the point. */
  public int addIsolatedNode(int faceId, Point2DD p) throws InvalidTopoOperationException, SQLException
  {
    requireEditable();
    if (getContainingFace(p) != faceId)
      throw new InvalidTopoOperationException("face " + faceId + " does not hold the point " + p);
    return addIsolatedNode(p);
  }

  /**
   * Splits the edge at a new node: with isNewShapePoint, a new vertex at the point after vertex
   * index; else at the existing vertex index. The edge keeps its id for the first part.
   */
  public int addNode(int edgeId, Point2DD p, int index, boolean isNewShapePoint)
    throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
  {
    requireEditable();
    Edge e = getEdge(edgeId);
    int n = e.coords.length;
    List<Point2DD> first = new ArrayList<>(Arrays.asList(e.coords).subList(0, Math.max(0, Math.min(n, index + 1))));
    List<Point2DD> second = new ArrayList<>(Arrays.asList(e.coords).subList(Math.max(0, Math.min(n, index + 1)), n));
    if (isNewShapePoint)
    {
      if (p == null || index < 0 || index >= n - 1)
        throw new InvalidTopoOperationException("invalid vertex index " + index + " for edge " + edgeId);
      if (new LineSegment(coord(e.coords[index]), coord(e.coords[index + 1])).distance(coord(p)) > tol)
        throw new InvalidTopoOperationException("the point " + p + " is not on segment " + index + " of edge " + edgeId);
      p = new Point2DD(p.x, p.y);
      first.add(p);
    }
    else
    {
      if (index <= 0 || index >= n - 1)
        throw new InvalidTopoOperationException("vertex " + index + " is not inside edge " + edgeId);
      p = e.coords[index];
    }
    second.add(0, p);
    if (dist(p, e.coords[0]) <= tol || dist(p, e.coords[n - 1]) <= tol)
      throw new InvalidTopoOperationException("the point " + p + " is at an end of edge " + edgeId);
    int nodeId = SdoServer.nextId(conn, topology, "NODE");
    int newEdge = SdoServer.nextId(conn, topology, "EDGE");
    nodes.put(nodeId, new Node(nodeId, p, null));
    edges.put(edgeId, new Edge(edgeId, e.start, nodeId, first.toArray(new Point2DD[0]), e.left, e.right));
    edges.put(newEdge, new Edge(newEdge, nodeId, e.end, second.toArray(new Point2DD[0]), e.left, e.right));
    parents.put("N" + nodeId, edgeId);
    parents.put("E" + newEdge, edgeId);
    recompute();
    return nodeId;
  }

  /** The ends must sit on the two nodes, and the edge must not cross another. */
  public int addEdge(int startNode, int endNode, Point2DD[] points)
    throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
  {
    requireEditable();
    Edge e = newEdge(0, startNode, endNode, points);
    Map<Integer, Edge> es = new TreeMap<>(edges);
    es.put(0, e);
    checkEdge(nodes, es, e);
    int id = SdoServer.nextId(conn, topology, "EDGE");
    edges.put(id, new Edge(id, startNode, endNode, e.coords, UNIVERSE, UNIVERSE));
    recompute();
    return id;
  }

  /** The faces on its sides merge. */
  public void removeEdge(int edgeId) throws InvalidTopoOperationException, TopoEntityNotFoundException
  {
    requireEditable();
    getEdge(edgeId);
    edges.remove(edgeId);
    recompute();
  }

  /** An isolated node goes; a node between two edges heals them into one (the lower id stays); else refused. */
  public void removeNode(int nodeId) throws InvalidTopoOperationException, TopoEntityNotFoundException
  {
    requireEditable();
    getNode(nodeId);
    int[] star = getNodeStar(nodeId);
    if (star.length == 2 && Math.abs(star[0]) != Math.abs(star[1]))
    {
      Edge keep = edges.get(Math.min(Math.abs(star[0]), Math.abs(star[1])));
      Edge gone = edges.get(Math.max(Math.abs(star[0]), Math.abs(star[1])));
      // the other edge, running from this node to its far end
      List<Point2DD> away = new ArrayList<>(Arrays.asList(gone.coords));
      if (gone.end == nodeId)
        java.util.Collections.reverse(away);
      int far = (gone.start == nodeId) ? gone.end : gone.start;
      List<Point2DD> cs = new ArrayList<>(Arrays.asList(keep.coords));
      Edge healed;
      if (keep.end == nodeId)
      {
        cs.addAll(away.subList(1, away.size()));
        healed = new Edge(keep.id, keep.start, far, cs.toArray(new Point2DD[0]), keep.left, keep.right);
      }
      else
      {
        java.util.Collections.reverse(away);
        away.addAll(cs.subList(1, cs.size()));
        healed = new Edge(keep.id, far, keep.end, away.toArray(new Point2DD[0]), keep.left, keep.right);
      }
      edges.remove(gone.id);
      edges.put(keep.id, healed);
      parents.put("E" + gone.id, keep.id);
      parents.put("N" + nodeId, keep.id);
    }
    else if (star.length != 0)
      throw new InvalidTopoOperationException("node " + nodeId + " is not isolated and does not join two edges");
    nodes.remove(nodeId);
    recompute();
  }

  public void moveIsolatedNode(int nodeId, Point2DD p) throws InvalidTopoOperationException, TopoEntityNotFoundException
  {
    requireEditable();
    Node n = getNode(nodeId);
    if (n.faceId == null)
      throw new InvalidTopoOperationException("node " + nodeId + " is not isolated");
    checkFreePoint(p, nodeId);
    nodes.put(nodeId, new Node(nodeId, new Point2DD(p.x, p.y), n.faceId));
    recompute();
  }

  /**
   * Gives each edge of the node's star (in star order, each edge once) its new coordinates and moves
   * the node there. With isStartNode the arrays start at the node, else they end there. The lists get
   * the changed edges and their start nodes.
   */
  public void moveNode(int nodeId, Point2DD[][] coords, ArrayList edgeIdList, ArrayList startNodeIdList, boolean isStartNode)
    throws InvalidTopoOperationException, TopoEntityNotFoundException
  {
    requireEditable();
    getNode(nodeId);
    List<Integer> star = new ArrayList<>();
    for (int s : getNodeStar(nodeId))
      if (!star.contains(Math.abs(s)) && !star.contains(-Math.abs(s)))
        star.add(s);
    if (coords.length != star.size())
      throw new InvalidTopoOperationException("node " + nodeId + " has " + star.size() + " edges, not " + coords.length);
    Point2DD to = null;
    Map<Integer, Node> ns = new TreeMap<>(nodes);
    Map<Integer, Edge> es = new TreeMap<>(edges);
    for (int i = 0; i < coords.length; i++)
    {
      Point2DD[] cs = coords[i].clone();
      if (cs.length < 2)
        throw new InvalidTopoOperationException("edge coordinates need two points");
      // the arrays, turned to run from the edge's start to its end
      if (isStartNode != (star.get(i) > 0))
        java.util.Collections.reverse(Arrays.asList(cs));
      Point2DD at = (star.get(i) > 0) ? cs[0] : cs[cs.length - 1];
      if (to == null)
        to = new Point2DD(at.x, at.y);
      else if (dist(at, to) > tol)
        throw new InvalidTopoOperationException("the edges do not meet at one new node position");
      Edge e = edges.get(Math.abs(star.get(i)));
      es.put(e.id, new Edge(e.id, e.start, e.end, cs, e.left, e.right));
    }
    if (to == null)
      throw new InvalidTopoOperationException("node " + nodeId + " is isolated: use moveIsolatedNode");
    ns.put(nodeId, new Node(nodeId, to, null));
    for (int s : star)
      es.put(Math.abs(s), snapped(ns, es.get(Math.abs(s))));
    for (int s : star)
      checkEdge(ns, es, es.get(Math.abs(s)));
    nodes = ns;
    edges = es;
    for (int s : star)
    {
      edgeIdList.add(Math.abs(s));
      startNodeIdList.add(edges.get(Math.abs(s)).start);
    }
    recompute();
  }

  /** Re-attaches the edge between the two nodes along the points. */
  public void moveEdge(int edgeId, int startNode, int endNode, Point2DD[] points, ArrayList newEdgeIdList,
                       ArrayList faceIdList, boolean getFaceIds) throws InvalidTopoOperationException, TopoEntityNotFoundException
  {
    requireEditable();
    Edge e = getEdge(edgeId);
    reshape(newEdge(edgeId, startNode, endNode, points), e, faceIdList, getFaceIds);
  }

  /** Reshapes the edge in place: its ends stay on its nodes. */
  public void changeEdgeCoords(int edgeId, Point2DD[] points, ArrayList newEdgeIdList, ArrayList faceIdList, boolean getFaceIds)
    throws InvalidTopoOperationException, TopoEntityNotFoundException
  {
    requireEditable();
    Edge e = getEdge(edgeId);
    reshape(newEdge(edgeId, e.start, e.end, points), e, faceIdList, getFaceIds);
  }

  private void reshape(Edge shape, Edge old, ArrayList faceIdList, boolean getFaceIds)
    throws InvalidTopoOperationException, TopoEntityNotFoundException
  {
    Map<Integer, Edge> es = new TreeMap<>(edges);
    es.put(old.id, new Edge(old.id, shape.start, shape.end, shape.coords, old.left, old.right));
    checkEdge(nodes, es, es.get(old.id));
    Map<Integer, Face> before = faces;
    edges = es;
    recompute();
    if (getFaceIds)
      for (Face f : faces.values())
        if (!f.equals(before.get(f.id)))
          faceIdList.add(f.id);
  }

  /** An existing node at the point is reused; a point on an edge splits it; else a new isolated node. */
  public int addPointGeometry(Point2DD p) throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
  {
    requireEditable();
    for (Node n : nodes.values())
      if (dist(n.coord, p) <= tol)
        return n.id;
    for (Edge e : edges.values())
      for (int i = 1; i + 1 < e.coords.length; i++)
        if (dist(e.coords[i], p) <= tol)
          return addNode(e.id, null, i, false);
    for (Edge e : edges.values())
      for (int i = 0; i + 1 < e.coords.length; i++)
        if (new LineSegment(coord(e.coords[i]), coord(e.coords[i + 1])).distance(coord(p)) <= tol)
          return addNode(e.id, p, i, true);
    return addIsolatedNode(p);
  }

  public int addPointGeometry(JGeometry g) throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
  {
    Geometry p = g.getJTSGeometry();
    if (!(p instanceof Point))
      throw new InvalidTopoOperationException("not a point geometry");
    return addPointGeometry(point2D(p.getCoordinate()));
  }

  /**
   * Nodes the line where it meets the nodes and edges already there (splitting those edges) and adds
   * an edge for each piece that no edge covers yet. Returns the ids of the edges along the line.
   */
  public int[] addLinearGeometry(Point2DD[] points) throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
  {
    requireEditable();
    if (points == null || points.length < 2)
      throw new InvalidTopoOperationException("a line needs two points");
    LineString l = line(points);
    addPointGeometry(points[0]);
    addPointGeometry(points[points.length - 1]);
    for (Edge e : new ArrayList<>(edges.values()))
      if (edges.containsKey(e.id) && l.intersects(line(e.coords)))
        for (Coordinate c : l.intersection(line(e.coords)).getCoordinates())
          addPointGeometry(point2D(c));
    // the nodes along the line, in its order
    LengthIndexedLine along = new LengthIndexedLine(l);
    TreeMap<Double, Node> stops = new TreeMap<>();
    for (Node n : nodes.values())
      if (l.isWithinDistance(point(n.coord), tol))
      {
        double at = along.project(coord(n.coord));
        if (n.coord.x == points[0].x && n.coord.y == points[0].y)
          at = 0;
        stops.put(at, n);
      }
    if (l.isClosed())
      stops.put(l.getLength(), stops.firstEntry().getValue());
    List<Integer> ids = new ArrayList<>();
    Map.Entry<Double, Node> prev = null;
    for (Map.Entry<Double, Node> stop : stops.entrySet())
    {
      if (prev != null && stop.getKey() - prev.getKey() > tol)
      {
        LineString piece = (LineString) along.extractLine(prev.getKey(), stop.getKey());
        Point2DD[] cs = new Point2DD[piece.getNumPoints()];
        for (int i = 0; i < cs.length; i++)
          cs[i] = point2D(piece.getCoordinateN(i));
        int a = prev.getValue().id, b = stop.getValue().id;
        Integer same = null;
        for (Edge e : edges.values())
          if (((e.start == a && e.end == b) || (e.start == b && e.end == a)) && line(e.coords).equalsTopo(piece))
            same = e.id;
        ids.add((same != null) ? same : addEdge(a, b, cs));
      }
      prev = stop;
    }
    return ids.stream().mapToInt(Integer::intValue).toArray();
  }

  public int[] addLinearGeometry(JGeometry g) throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
  {
    List<Integer> ids = new ArrayList<>();
    Geometry lines = g.getJTSGeometry();
    for (int i = 0; i < lines.getNumGeometries(); i++)
    {
      if (!(lines.getGeometryN(i) instanceof LineString))
        throw new InvalidTopoOperationException("not a line geometry");
      for (int id : addLinearGeometry(points(lines.getGeometryN(i).getCoordinates())))
        ids.add(id);
    }
    return ids.stream().mapToInt(Integer::intValue).toArray();
  }

  /** Adds the ring's edges; returns the faces inside the polygon. */
  public int[] addPolygonGeometry(Point2DD[] ring) throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
  {
    if (ring == null || ring.length < 4 || dist(ring[0], ring[ring.length - 1]) > 0)
      throw new InvalidTopoOperationException("a polygon ring needs four points and must close");
    return addPolygon(GF.createPolygon(line(ring).getCoordinates()));
  }

  public int[] addPolygonGeometry(JGeometry g) throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
  {
    if (!(g.getJTSGeometry() instanceof Polygon))
      throw new InvalidTopoOperationException("not a polygon geometry");
    return addPolygon((Polygon) g.getJTSGeometry());
  }

  private int[] addPolygon(Polygon p) throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
  {
    addLinearGeometry(points(p.getExteriorRing().getCoordinates()));
    for (int i = 0; i < p.getNumInteriorRing(); i++)
      addLinearGeometry(points(p.getInteriorRingN(i).getCoordinates()));
    List<Integer> ids = new ArrayList<>();
    for (Face f : faces.values())
      if (!f.area.isEmpty() && p.contains(f.area.getInteriorPoint()))
        ids.add(f.id);
    return ids.stream().mapToInt(Integer::intValue).toArray();
  }

  /* ---------------------------------------------------------------- writing */

  /** Writes the cache's changes to the topology's tables, with a history row for each element added or deleted. */
  public void updateTopology() throws SQLException, InvalidTopoOperationException
  {
    requireEditable();
    txSequence = 0;
    write("NODE", NODE, writtenNodes, nodes, n -> new Object[] { n.id, edgeAt(n.id), n.faceId, wkt(point(n.coord)) });
    write("EDGE", EDGE, writtenEdges, edges, e -> new Object[] { e.id, e.start, e.end, e.left, e.right, wkt(line(e.coords)) });
    write("FACE", FACE, writtenFaces, faces, f -> new Object[] { f.id, f.boundaryEdge, f.islandEdges.toArray(new Integer[0]),
      f.islandNodes.toArray(new Integer[0]), wkt(GF.toGeometry(f.area.getEnvelopeInternal())) });
    writtenNodes = new TreeMap<>(nodes);
    writtenEdges = new TreeMap<>(edges);
    writtenFaces = new TreeMap<>(faces);
    parents.clear();
    written = true;
  }

  private <T> void write(String kind, int type, Map<Integer, T> before, Map<Integer, T> now, Function<T, Object[]> row)
    throws SQLException
  {
    String table = topology.name + "_" + kind + "$";
    for (int id : added(now, before))
    {
      SdoServer.update(conn, "DELETE FROM " + table + " WHERE " + kind + "_ID = ?", id);
      history(id, type, "D", kind);
    }
    List<Integer> ids = changed(before, now);
    ids.addAll(added(before, now));
    for (int id : ids)
    {
      Object[] values = row.apply(now.get(id));
      SdoServer.update(conn, "DELETE FROM " + table + " WHERE " + kind + "_ID = ?", id);
      SdoServer.update(conn, "INSERT INTO " + table + " VALUES (?" + ", ?".repeat(values.length - 1) + ")", values);
      if (!before.containsKey(id))
        history(id, type, "I", kind);
    }
  }

  /** One TOPO_TX_ID for each write that adds history rows. */
  private void history(int id, int type, String op, String kind) throws SQLException
  {
    if (txSequence == 0)
      txId = SdoServer.nextId(conn, topology, "TX");
    SdoServer.update(conn, "INSERT INTO " + topology.name + "_HISTORY$ VALUES (?, ?, ?, ?, ?, ?, ?)",
                     txId, ++txSequence, topology.id, id, type, op, parents.get(kind.charAt(0) + "" + id));
  }

  /** Writes the changes and commits; the cache is emptied and the map left read-only. */
  public void commitDB() throws SQLException, InvalidTopoOperationException
  {
    updateTopology();
    conn.commit();
    written = false;
    clearCache();
  }

  /** Rolls the connection back, when the map is updatable; the cache is emptied and the map left read-only. */
  public void rollbackDB() throws SQLException, InvalidTopoOperationException
  {
    if (editable)
      conn.rollback();
    written = false;
    clearCache();
  }

  /** Refused while changes written by updateTopology are neither committed nor rolled back. */
  public void clearCache() throws InvalidTopoOperationException
  {
    if (written)
      throw new InvalidTopoOperationException("the TopoMap has written changes that are not committed or rolled back");
    for (Map<?, ?> m : List.of(nodes, edges, faces, loadedNodes, loadedEdges, loadedFaces, writtenNodes, writtenEdges, writtenFaces, parents))
      m.clear();
    edgeIndex = null;
    faceIndex = null;
    editable = false;
    window = false;
  }

  /** The map keeps no statement open between calls: each one is closed after use. */
  public void closeStmt()
  {
  }

  /* ---------------------------------------------------------------- faces */

  /**
   * Recomputes the faces from the edges: an area keeps the id of the old face it overlaps most, any
   * other area gets a new id, and a face with no area left is deleted. Then each edge gets the faces
   * on its sides and each isolated node the face that holds it.
   */
  private void recompute()
  {
    List<Polygon> polys = polygonize(edges.values());
    List<Face> old = new ArrayList<>(faces.values());
    double[][] overlap = new double[polys.size()][old.size()];
    for (int i = 0; i < polys.size(); i++)
      for (int j = 0; j < old.size(); j++)
        if (polys.get(i).getEnvelopeInternal().intersects(old.get(j).area.getEnvelopeInternal()))
          overlap[i][j] = polys.get(i).intersection(old.get(j).area).getArea();
    int[] idOf = new int[polys.size()];
    boolean[] kept = new boolean[old.size()];
    for (boolean found = true; found; )
    {
      found = false;
      int bi = -1, bj = -1;
      for (int i = 0; i < polys.size(); i++)
        for (int j = 0; j < old.size(); j++)
          if (idOf[i] == 0 && !kept[j] && overlap[i][j] > 0 && (bi < 0 || overlap[i][j] > overlap[bi][bj]))
          {
            bi = i;
            bj = j;
          }
      if (bi >= 0)
      {
        idOf[bi] = old.get(bj).id;
        kept[bj] = true;
        found = true;
      }
    }
    for (int i = 0; i < polys.size(); i++)
      if (idOf[i] == 0)
      {
        idOf[i] = nextFaceId();
        int most = most(overlap[i]);
        if (most >= 0)
          parents.put("F" + idOf[i], old.get(most).id);
      }
    for (int j = 0; j < old.size(); j++)
      if (!kept[j])
      {
        int into = UNIVERSE;
        for (int i = 0; i < polys.size(); i++)
          if (overlap[i][j] > 0 && (into == UNIVERSE || overlap[i][j] > overlap[indexOf(idOf, into)][j]))
            into = idOf[i];
        parents.put("F" + old.get(j).id, into);
      }
    Map<Integer, Edge> es = new TreeMap<>();
    for (Edge e : edges.values())
    {
      int l = areaAt(polys, probe(e.coords, 1)), r = areaAt(polys, probe(e.coords, -1));
      es.put(e.id, new Edge(e.id, e.start, e.end, e.coords, (l < 0) ? UNIVERSE : idOf[l], (r < 0) ? UNIVERSE : idOf[r]));
    }
    edges = es;
    Map<Integer, Node> ns = new TreeMap<>();
    for (Node n : nodes.values())
    {
      int at = areaAt(polys, new Coordinate(n.coord.x, n.coord.y));
      ns.put(n.id, new Node(n.id, n.coord, (edgeAt(n.id) != null) ? null : (at < 0) ? UNIVERSE : idOf[at]));
    }
    nodes = ns;
    Map<Integer, Face> fs = new TreeMap<>();
    for (int i = 0; i < polys.size(); i++)
    {
      int id = idOf[i];
      int boundary = 0;
      List<Integer> islandEdges = new ArrayList<>(), islandNodes = new ArrayList<>();
      for (Edge e : edges.values())
        if (e.left == id || e.right == id)
        {
          if (polys.get(i).getExteriorRing().isWithinDistance(GF.createPoint(probe(e.coords, 0)), tol))
            boundary = (boundary == 0) ? e.id : boundary;
          else
            islandEdges.add(e.id);
        }
      for (Node n : nodes.values())
        if (n.faceId != null && n.faceId == id)
          islandNodes.add(n.id);
      fs.put(id, new Face(id, polys.get(i), boundary, islandEdges, islandNodes));
    }
    faces = fs;
    edgeIndex = null;
    faceIndex = null;
  }

  private int nextFaceId()
  {
    try
    {
      return SdoServer.nextId(conn, topology, "FACE");
    }
    catch (SQLException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static int most(double[] values)
  {
    int best = -1;
    for (int i = 0; i < values.length; i++)
      if (values[i] > 0 && (best < 0 || values[i] > values[best]))
        best = i;
    return best;
  }

  private static int indexOf(int[] ids, int id)
  {
    for (int i = 0; i < ids.length; i++)
      if (ids[i] == id)
        return i;
    return -1;
  }

  /** The areas the cached edges close, each with the face id that most of its edges' stored sides give it. */
  private Map<Polygon, Integer> storedAreas()
  {
    List<Polygon> polys = polygonize(edges.values());
    List<Map<Integer, Integer>> votes = new ArrayList<>();
    for (int i = 0; i < polys.size(); i++)
      votes.add(new TreeMap<>());
    for (Edge e : edges.values())
      for (int side = 1; side >= -1; side -= 2)
      {
        int at = areaAt(polys, probe(e.coords, side));
        if (at >= 0)
          votes.get(at).merge((side > 0) ? e.left : e.right, 1, Integer::sum);
      }
    Map<Polygon, Integer> areas = new HashMap<>();
    for (int i = 0; i < polys.size(); i++)
      areas.put(polys.get(i), votes.get(i).entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(UNIVERSE));
    return areas;
  }

  private static List<Polygon> polygonize(Collection<Edge> es)
  {
    Polygonizer p = new Polygonizer();
    for (Edge e : es)
      p.add(line(e.coords));
    List<Polygon> polys = new ArrayList<>();
    for (Object o : p.getPolygons())
      polys.add((Polygon) o);
    return polys;
  }

  private static int areaAt(List<Polygon> polys, Coordinate c)
  {
    Point p = GF.createPoint(c);
    for (int i = 0; i < polys.size(); i++)
      if (polys.get(i).contains(p))
        return i;
    return -1;
  }

  /** A point just left (side 1) or right (side -1) of the middle of the edge's first segment, or on it (side 0). */
  private static Coordinate probe(Point2DD[] cs, int side)
  {
    int i = 0;
    while (i + 2 < cs.length && dist(cs[i], cs[i + 1]) == 0)
      i++;
    double dx = cs[i + 1].x - cs[i].x, dy = cs[i + 1].y - cs[i].y, eps = side * 1e-6;
    return new Coordinate((cs[i].x + cs[i + 1].x) / 2 - dy * eps, (cs[i].y + cs[i + 1].y) / 2 + dx * eps);
  }

  /* ---------------------------------------------------------------- checks and helpers */

  private void requireEditable() throws InvalidTopoOperationException
  {
    if (!editable)
      throw new InvalidTopoOperationException("the TopoMap is not loaded for update");
  }

  /** A new node point must not sit on a node or an edge. */
  private void checkFreePoint(Point2DD p, Integer self) throws InvalidTopoOperationException
  {
    for (Node n : nodes.values())
      if ((self == null || n.id != self) && dist(n.coord, p) <= tol)
        throw new InvalidTopoOperationException("node " + n.id + " is already at " + p);
    for (Edge e : edges.values())
      if (line(e.coords).isWithinDistance(point(p), tol))
        throw new InvalidTopoOperationException("the point " + p + " is on edge " + e.id);
  }

  /** An edge from startNode to endNode along the points; its ends must sit on the nodes, and are set to them. */
  private Edge newEdge(int id, int startNode, int endNode, Point2DD[] points) throws InvalidTopoOperationException, TopoEntityNotFoundException
  {
    Node s = getNode(startNode), t = getNode(endNode);
    if (points == null || points.length < 2)
      throw new InvalidTopoOperationException("an edge needs two points");
    if (dist(points[0], s.coord) > tol || dist(points[points.length - 1], t.coord) > tol)
      throw new InvalidTopoOperationException("the edge does not start at node " + startNode + " and end at node " + endNode);
    return snapped(nodes, new Edge(id, startNode, endNode, points.clone(), UNIVERSE, UNIVERSE));
  }

  private static Edge snapped(Map<Integer, Node> ns, Edge e)
  {
    Point2DD[] cs = e.coords.clone();
    cs[0] = ns.get(e.start).coord;
    cs[cs.length - 1] = ns.get(e.end).coord;
    return new Edge(e.id, e.start, e.end, cs, e.left, e.right);
  }

  /** The edge's ends sit on its nodes, it does not cross itself, and it meets other edges and nodes only at its own end nodes. */
  private void checkEdge(Map<Integer, Node> ns, Map<Integer, Edge> es, Edge e) throws InvalidTopoOperationException, TopoEntityNotFoundException
  {
    Node s = ns.get(e.start), t = ns.get(e.end);
    if (s == null || t == null)
      throw new TopoEntityNotFoundException("a node of edge " + e.id + " is not in the TopoMap cache");
    if (dist(e.coords[0], s.coord) > tol || dist(e.coords[e.coords.length - 1], t.coord) > tol)
      throw new InvalidTopoOperationException("edge " + e.id + " does not end on its nodes");
    LineString l = line(e.coords);
    if (l.getLength() <= tol || !l.isSimple())
      throw new InvalidTopoOperationException("edge " + e.id + " is degenerate or crosses itself");
    for (Edge o : es.values())
    {
      if (o.id == e.id || !l.getEnvelopeInternal().intersects(line(o.coords).getEnvelopeInternal()))
        continue;
      Geometry x = l.intersection(line(o.coords));
      if (!x.isEmpty() && x.getDimension() > 0)
        throw new InvalidTopoOperationException("edge " + e.id + " overlaps edge " + o.id);
      for (Coordinate c : x.getCoordinates())
      {
        boolean atSharedNode = false;
        for (int k : new int[] { e.start, e.end })
          if ((k == o.start || k == o.end) && dist(ns.get(k).coord, point2D(c)) <= tol)
            atSharedNode = true;
        if (!atSharedNode)
          throw new InvalidTopoOperationException("edge " + e.id + " crosses edge " + o.id + " at " + point2D(c));
      }
    }
    for (Node n : ns.values())
      if (n.id != e.start && n.id != e.end && l.isWithinDistance(point(n.coord), tol))
        throw new InvalidTopoOperationException("edge " + e.id + " passes through node " + n.id);
  }

  /** An edge at the node, or null for an isolated node. */
  private Integer edgeAt(int nodeId)
  {
    for (Edge e : edges.values())
      if (e.start == nodeId || e.end == nodeId)
        return e.id;
    return null;
  }

  private static double angle(Point2DD from, Point2DD to)
  {
    double a = Math.atan2(to.y - from.y, to.x - from.x);
    return (a < 0) ? a + 2 * Math.PI : a;
  }

  private static double dist(Point2DD a, Point2DD b) { return Math.hypot(a.x - b.x, a.y - b.y); }

  private static Coordinate coord(Point2DD p) { return new Coordinate(p.x, p.y); }

  private static Point2DD point2D(Coordinate c) { return new Point2DD(c.x, c.y); }

  private static Point point(Point2DD p) { return GF.createPoint(coord(p)); }

  private static Point2DD[] points(Coordinate[] cs)
  {
    Point2DD[] out = new Point2DD[cs.length];
    for (int i = 0; i < cs.length; i++)
      out[i] = point2D(cs[i]);
    return out;
  }

  private static LineString line(Point2DD[] cs)
  {
    Coordinate[] c = new Coordinate[cs.length];
    for (int i = 0; i < cs.length; i++)
      c[i] = coord(cs[i]);
    return GF.createLineString(c);
  }

  private static String wkt(Geometry g) { return g.toText(); }

  private static Geometry wkt(String text) throws SQLException
  {
    try
    {
      return new WKTReader(GF).read(text);
    }
    catch (ParseException e)
    {
      throw new SQLException("bad geometry in the topology tables: " + text);
    }
  }

  private static List<Integer> ids(Object list) throws SQLException
  {
    Object[] a = (list == null) ? new Object[0] : (list instanceof java.sql.Array) ? (Object[]) ((java.sql.Array) list).getArray() : (Object[]) list;
    List<Integer> out = new ArrayList<>();
    for (Object o : a)
      out.add(((Number) o).intValue());
    return out;
  }

  private Map<Integer, Node> readNodes() throws SQLException
  {
    Map<Integer, Node> out = new TreeMap<>();
    for (Object[] r : SdoServer.query(conn, "SELECT NODE_ID, FACE_ID, GEOMETRY FROM " + topology.name + "_NODE$"))
      out.put((Integer) r[0], new Node((Integer) r[0], point2D(wkt((String) r[2]).getCoordinate()), (Integer) r[1]));
    return out;
  }

  private Map<Integer, Edge> readEdges() throws SQLException
  {
    Map<Integer, Edge> out = new TreeMap<>();
    for (Object[] r : SdoServer.query(conn, "SELECT EDGE_ID, START_NODE_ID, END_NODE_ID, LEFT_FACE_ID, RIGHT_FACE_ID, GEOMETRY FROM "
                                      + topology.name + "_EDGE$"))
      out.put((Integer) r[0], new Edge((Integer) r[0], (Integer) r[1], (Integer) r[2], points(wkt((String) r[5]).getCoordinates()),
                                       (r[3] == null) ? UNIVERSE : (Integer) r[3], (r[4] == null) ? UNIVERSE : (Integer) r[4]));
    return out;
  }

  private Map<Integer, Object[]> readFaceRows() throws SQLException
  {
    Map<Integer, Object[]> out = new TreeMap<>();
    for (Object[] r : SdoServer.query(conn, "SELECT FACE_ID, BOUNDARY_EDGE_ID, ISLAND_EDGE_ID_LIST, ISLAND_NODE_ID_LIST, MBR_GEOMETRY FROM "
                                      + topology.name + "_FACE$"))
      if ((Integer) r[0] != UNIVERSE)
        out.put((Integer) r[0], r);
    return out;
  }
}
