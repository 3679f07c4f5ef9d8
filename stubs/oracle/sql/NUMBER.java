// Stand-in for oracle.sql.NUMBER: an exact decimal SQL number.
package oracle.sql;

import java.math.BigDecimal;
import java.sql.SQLException;

public class NUMBER extends Datum
{
  private final BigDecimal value;

  public NUMBER(int v) { value = BigDecimal.valueOf(v); }

  public NUMBER(double v) { value = BigDecimal.valueOf(v); }

  /** Any number, or the text of one (the wrapper passes the Integer ids of its lists). */
  public NUMBER(Object v) { value = new BigDecimal(v.toString()); }

  public int intValue() throws SQLException
  {
    if (value.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) < 0 ||
        value.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0)
      throw new SQLException("numeric overflow: " + stringValue());
    return value.intValue();
  }

  public double doubleValue() { return value.doubleValue(); }

  public BigDecimal bigDecimalValue() { return value; }

  public int sign() { return value.signum(); }

  public String stringValue() { return value.stripTrailingZeros().toPlainString(); }

  public boolean equals(Object o) { return (o instanceof NUMBER) && ((NUMBER) o).value.compareTo(value) == 0; }

  public int hashCode() { return value.stripTrailingZeros().hashCode(); }

  public String toString() { return stringValue(); }
}
