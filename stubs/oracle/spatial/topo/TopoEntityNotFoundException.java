// Stand-in for oracle.spatial.topo.TopoEntityNotFoundException: a node, edge, face or topology that does not exist.
package oracle.spatial.topo;

public class TopoEntityNotFoundException extends Exception
{
  public TopoEntityNotFoundException(String message) { super(message); }
}
