package app.replace;

import java.io.IOException;
import java.io.InputStream;

/**
 * Read settings of a filtered file stream: the buffer size, and whether the source has reached
 * its end. pattern is the byte sequence ReplacingInputStream turns into the platform line
 * separator (a DOS line end).
 */
public class Defaults {
  public static final byte[] pattern = {'\r', '\n'};

  private final int bufferSize;
  private boolean done = false;

  public Defaults(int bufferSize) {
    this.bufferSize = bufferSize;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  /** Whether a read has reached the end of the source. */
  public boolean isDone() {
    return done;
  }

  /** Reads up to length bytes; -1 at the end of the source, which marks it done. */
  public int readInto(InputStream stream, byte[] buffer, int length) throws IOException {
    int n = stream.read(buffer, 0, length);
    if (n < 0) {
      done = true;
    }
    return n;
  }
}
