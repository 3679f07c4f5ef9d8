// Stand-in for oracle.spatial.topo.TopoDataException: a topology argument or datum is not valid.
package oracle.spatial.topo;

public class TopoDataException extends Exception
{
  public TopoDataException(String message) { super(message); }
}
