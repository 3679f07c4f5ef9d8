// Stand-in for oracle.jdbc.driver.OracleDriver. It opens no socket: the client URL form
// (jdbc:oracle:thin:@host:port:sid) and the server-side default connection (jdbc:default:connection:)
// both lead to one H2 database, named by the system property oracle.standin.db (an in-memory
// database by default), which gets the stand-in schema of SdoServer the first time.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import org.h2.jdbc.JdbcConnection;

public class OracleDriver implements Driver
{
  public static final String DB_PROPERTY = "oracle.standin.db";
  static final String DEFAULT_DB = "jdbc:h2:mem:sdo;MODE=Oracle;DB_CLOSE_DELAY=-1";

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url)
  {
    return url != null && (url.startsWith("jdbc:oracle:") || url.startsWith("jdbc:default:connection"));
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    Properties h2info = new Properties();
    h2info.putAll(info);
    // the database has no users of its own: every user name and password leads to it
    h2info.remove("user");
    h2info.remove("password");
    OracleConnection conn = new OracleConnection(
      (JdbcConnection) new org.h2.Driver().connect(System.getProperty(DB_PROPERTY, DEFAULT_DB), h2info));
    SdoServer.createSchema(conn);
    return conn;
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }

  /**
   * Fixed at 1.0 in this stub, unlike the Oracle driver, which reports its own release.
   */
  public int getMajorVersion() { return 1; }

  public int getMinorVersion() { return 0; }

  public boolean jdbcCompliant() { return false; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
