// Stand-in for oracle.spatial.topo.Node: a node of a TopoMap cache (an immutable value).
package oracle.spatial.topo;

import java.util.Objects;

public class Node
{
  final int id;
  final Point2DD coord;
  /** The face that holds an isolated node; null for a node with edges. */
  final Integer faceId;

  Node(int id, Point2DD coord, Integer faceId)
  {
    this.id = id;
    this.coord = coord;
    this.faceId = faceId;
  }

  public Point2DD getCoord() { return new Point2DD(coord.x, coord.y); }

  public boolean equals(Object o)
  {
    if (!(o instanceof Node))
      return false;
    Node n = (Node) o;
    return n.id == id && n.coord.x == coord.x && n.coord.y == coord.y && Objects.equals(n.faceId, faceId);
  }

  public int hashCode() { return id; }
}
