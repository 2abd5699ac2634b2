package app.stream;

import java.io.IOException;

/**
 * Positions are absolute byte offsets, used by seekTo and getPosition.
 */
public interface DataSource {
  long getPosition() throws IOException;

  int read() throws IOException;

  int read(byte[] ba, int offset, int len) throws IOException;

  int readBytes(byte[] ba, int len) throws IOException;

  void close() throws IOException;

  void seekTo(long pos) throws IOException;
}
