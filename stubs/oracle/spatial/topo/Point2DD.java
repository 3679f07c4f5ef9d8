// Stand-in for oracle.spatial.topo.Point2DD: a 2-D coordinate.
package oracle.spatial.topo;

public class Point2DD
{
  public double x;
  public double y;

  public Point2DD(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  public double getX() { return x; }

  public double getY() { return y; }

  public String toString() { return "(" + x + ", " + y + ")"; }
}
