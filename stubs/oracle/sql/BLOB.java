// Stand-in for oracle.sql.BLOB: bytes read back as a java.sql.Blob (SerialBlob does the work).
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import javax.sql.rowset.serial.SerialBlob;

public class BLOB extends Datum implements Blob
{
  private final SerialBlob bytes;

  public BLOB(byte[] b) throws SQLException { bytes = new SerialBlob(b); }

  public long length() throws SQLException { return bytes.length(); }
  public byte[] getBytes(long pos, int length) throws SQLException { return bytes.getBytes(pos, length); }
  public InputStream getBinaryStream() throws SQLException { return bytes.getBinaryStream(); }
  public InputStream getBinaryStream(long pos, long length) throws SQLException { return bytes.getBinaryStream(pos, length); }
  public long position(byte[] pattern, long start) throws SQLException { return bytes.position(pattern, start); }
  public long position(Blob pattern, long start) throws SQLException { return bytes.position(pattern, start); }
  public int setBytes(long pos, byte[] b) throws SQLException { return bytes.setBytes(pos, b); }
  public int setBytes(long pos, byte[] b, int offset, int len) throws SQLException { return bytes.setBytes(pos, b, offset, len); }
  /**
   * This stub's SerialBlob is built from a byte array, so this throws a SerialException. A real
   * Oracle BLOB gives a writable stream to the stored value.
   */
  public OutputStream setBinaryStream(long pos) throws SQLException { return bytes.setBinaryStream(pos); }
  public void truncate(long len) throws SQLException { bytes.truncate(len); }
  public void free() throws SQLException { bytes.free(); }
}
