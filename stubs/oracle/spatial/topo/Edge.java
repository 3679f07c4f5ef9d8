// Stand-in for oracle.spatial.topo.Edge: an edge of a TopoMap cache (an immutable value).
package oracle.spatial.topo;

public class Edge
{
  final int id;
  final int start;
  final int end;
  final Point2DD[] coords;
  /** The faces on the left and on the right of the edge, going from its start to its end. */
  final int left;
  final int right;

  Edge(int id, int start, int end, Point2DD[] coords, int left, int right)
  {
    this.id = id;
    this.start = start;
    this.end = end;
    this.coords = coords;
    this.left = left;
    this.right = right;
  }

  public Point2DD[] getCoords()
  {
    Point2DD[] copy = new Point2DD[coords.length];
    for (int i = 0; i < coords.length; i++)
      copy[i] = new Point2DD(coords[i].x, coords[i].y);
    return copy;
  }

  public int getOriginNode() { return start; }

  public int getEndNode() { return end; }

  public boolean equals(Object o)
  {
    if (!(o instanceof Edge))
      return false;
    Edge e = (Edge) o;
    if (e.id != id || e.start != start || e.end != end || e.left != left || e.right != right || e.coords.length != coords.length)
      return false;
    for (int i = 0; i < coords.length; i++)
      if (e.coords[i].x != coords[i].x || e.coords[i].y != coords[i].y)
        return false;
    return true;
  }

  public int hashCode() { return id; }
}
