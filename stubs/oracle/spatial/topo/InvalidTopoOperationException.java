// Stand-in for oracle.spatial.topo.InvalidTopoOperationException: a topology edit or query that the topology's rules refuse.
package oracle.spatial.topo;

public class InvalidTopoOperationException extends Exception
{
  public InvalidTopoOperationException(String message) { super(message); }
}
