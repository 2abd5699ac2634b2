/*
 * Presents the bytes of a DataSource from start up to, but not including, end as an InputStream.
 * The constructor seeks the source to start, and position then counts the bytes handed out.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;

public class RangeInputStream extends InputStream {
  private final long start;
  private final long end;
  private long position;
  private DataSource source;

  public RangeInputStream(DataSource source, long start, long end) throws IOException {
    this.source = source;
    this.start = start;
    this.position = start;
    this.end = end;
    source.seekTo(start);
  }

  @Override
  public int read() throws IOException {
    // The stream stops only when position equals end exactly.
    if (this.position == end) {
      return -1;
    }
    int i = source.read();
    position++;
    return i;
  }

  @Override
  public int read(byte[] buffer, int offset, int count) throws IOException {
    if (count == 0) return 0;
    if (this.position == end) {
      return -1;
    }
    int readed = 0;
    // Clamps the request to the bytes left in the range. For example, count 100 with 30 left asks
    // the source for at most 30.
    int len = (int) (Math.min(count, end - position));
    readed = source.read(buffer, offset, len);
    this.position += readed;
    return readed;
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    return read(buffer, 0, buffer.length);
  }
}
