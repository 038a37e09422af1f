/*
 * Wraps an InputStream with a 512-byte buffer for single-byte reads, and counts in bytesRead each
 * byte taken from the source.
 */
import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream {

  private byte[] buffer;
  private InputStream source;
  /**
   * Bytes are counted when they leave the source, so a whole buffer fill is counted before its
   * bytes are returned.
   */
  public int bytesRead;
  private int bufferPos;
  /**
   * Number of unread bytes left in buffer, starting at bufferPos.
   */
  private int bufferLimit;

  public CountingInputStream(InputStream is) throws IOException {
    bufferLimit = 0;
    buffer = new byte[512];
    source = is;
    bytesRead = 0;
  }

  private void fillBuffer() throws IOException {
    bufferPos = 0;
    bufferLimit = source.read(buffer, 0, 512);
    if (bufferLimit > 0)
      bytesRead += bufferLimit;
  }

  public final int read() throws IOException {
    if (bufferLimit < 1) {
      fillBuffer();
      if (bufferLimit < 0)
        return -1;
    }
    bufferLimit--;
    return (buffer[bufferPos++] & 0xff);
  }

  /**
   * Keeps reading until len bytes arrive, and returns fewer only at end of stream, or -1 when
   * nothing was read.
   */
  public final int read(byte[] buf, int off, int len) throws IOException {
    int totalRead = 0;

    if (bufferLimit > 0) {
      int avail = Math.min(bufferLimit, len);
      System.arraycopy(buffer, bufferPos, buf, off, avail);
      bufferLimit -= avail;
      bufferPos += avail;
      off += avail;
      len -= avail;
      totalRead = avail;
    }

    while (len > 0) {
      int n = source.read(buf, off, len);
      if (n < 0) {
        return totalRead == 0 ? -1 : totalRead;
      }
      bytesRead += n;
      totalRead += n;
      off += n;
      len -= n;
    }

    return totalRead;
  }

  public final boolean markSupported() {
    return false;
  }

  public final void close() throws IOException {
    source.close();
  }
}
