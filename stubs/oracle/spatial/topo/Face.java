// Stand-in for oracle.spatial.topo.Face: a face of a TopoMap cache (an immutable value): the area its
// edges close, its boundary edge, island edges and isolated nodes.
package oracle.spatial.topo;

import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Polygon;

public class Face
{
  final int id;
  /** Normalized, so that equal areas compare equal. */
  final Polygon area;
  final int boundaryEdge;
  final List<Integer> islandEdges;
  final List<Integer> islandNodes;

  Face(int id, Polygon area, int boundaryEdge, List<Integer> islandEdges, List<Integer> islandNodes)
  {
    this.id = id;
    this.area = (Polygon) area.norm();
    this.boundaryEdge = boundaryEdge;
    this.islandEdges = islandEdges;
    this.islandNodes = islandNodes;
  }

  /** Lower-left and upper-right corners. */
  public Point2DD[] getMbr()
  {
    Envelope e = area.getEnvelopeInternal();
    return new Point2DD[] { new Point2DD(e.getMinX(), e.getMinY()), new Point2DD(e.getMaxX(), e.getMaxY()) };
  }

  /** The face's area. */
  public Polygon getGeometry() { return area; }

  public boolean equals(Object o)
  {
    if (!(o instanceof Face))
      return false;
    Face f = (Face) o;
    return f.id == id && f.boundaryEdge == boundaryEdge && f.islandEdges.equals(islandEdges)
      && f.islandNodes.equals(islandNodes) && f.area.equalsExact(area);
  }

  public int hashCode() { return id; }
}
