// Stand-in for oracle.sql.CLOB: character text read back as a java.sql.Clob (SerialClob does the work).
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import javax.sql.rowset.serial.SerialClob;

public class CLOB extends Datum implements Clob
{
  private final SerialClob text;

  public CLOB(String s) throws SQLException { text = new SerialClob(s.toCharArray()); }

  public String stringValue() throws SQLException { return text.getSubString(1, (int) text.length()); }

  public long length() throws SQLException { return text.length(); }
  public String getSubString(long pos, int length) throws SQLException { return text.getSubString(pos, length); }
  public Reader getCharacterStream() throws SQLException { return text.getCharacterStream(); }
  public Reader getCharacterStream(long pos, long length) throws SQLException { return text.getCharacterStream(pos, length); }
  public InputStream getAsciiStream() throws SQLException { return text.getAsciiStream(); }
  public long position(String searchstr, long start) throws SQLException { return text.position(searchstr, start); }
  public long position(Clob searchstr, long start) throws SQLException { return text.position(searchstr, start); }
  public int setString(long pos, String str) throws SQLException { return text.setString(pos, str); }
  public int setString(long pos, String str, int offset, int len) throws SQLException { return text.setString(pos, str, offset, len); }
  /**
   * This stub's SerialClob is built from a char array, so this throws a SerialException. A real
   * Oracle CLOB gives a writable stream.
   */
  public OutputStream setAsciiStream(long pos) throws SQLException { return text.setAsciiStream(pos); }
  /**
   * This also throws a SerialException here, for the same reason, unlike the real CLOB.
   */
  public Writer setCharacterStream(long pos) throws SQLException { return text.setCharacterStream(pos); }
  public void truncate(long len) throws SQLException { text.truncate(len); }
  public void free() throws SQLException { text.free(); }
}
