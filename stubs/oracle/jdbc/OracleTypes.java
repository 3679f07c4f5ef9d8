// Stand-in for oracle.jdbc.OracleTypes: the SQL type codes the object types use (java.sql.Types values).
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes
{
  public static final int NUMBER = Types.NUMERIC;
  public static final int NUMERIC = Types.NUMERIC;
  public static final int STRUCT = Types.STRUCT;
  public static final int ARRAY = Types.ARRAY;
  public static final int BLOB = Types.BLOB;
  public static final int CLOB = Types.CLOB;
}
