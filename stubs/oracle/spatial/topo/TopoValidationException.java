// Stand-in for oracle.spatial.topo.TopoValidationException: a topology cache that fails validation.
package oracle.spatial.topo;

public class TopoValidationException extends Exception
{
  public TopoValidationException(String message) { super(message); }
}
