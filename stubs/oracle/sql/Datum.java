// Stand-in for oracle.sql.Datum (the driver's value classes are the maker's): the base of the SQL values.
package oracle.sql;

public abstract class Datum
{
}
