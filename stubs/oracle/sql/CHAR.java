// Stand-in for oracle.sql.CHAR: SQL character text.
package oracle.sql;

public class CHAR extends Datum
{
  private final String value;

  public CHAR(String value) { this.value = value; }

  public String stringValue() { return value; }

  public String toString() { return value; }
}
