/*
 * Wraps a source stream and replaces matches of Defaults.pattern with the platform line separator,
 * one buffer-sized block at a time. fillBuffer reads a block, converts it into chunk and resets
 * readPos, and both read methods serve bytes from chunk, refilling when readPos reaches
 * chunkLength. matchCount and pending carry a partial match across blocks, so a pattern split
 * between two reads is still replaced. position and totalBytes count output bytes, not source
 * bytes. The stream opens lazily on the first read.
 */
package app.replace;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ReplacingInputStream extends FilterStreamBase {
  /**
   * Encoded with the platform default charset; this is what each full pattern match becomes.
   */
  private static final byte[] lineSeparator = System.getProperty("line.separator").getBytes();
  private int readPos = 0;
  private int chunkLength = 0;
  /**
   * Holds the bytes of a partial match, sized to the pattern so matchCount always fits.
   */
  private byte[] pending = new byte[Defaults.pattern.length];
  private int matchCount = 0;
  private byte[] inBuffer;
  private ByteArrayOutputStream output;
  private byte[] chunk;

  public ReplacingInputStream(Defaults d, String n, long s) {
    super(d, n);
    inBuffer = new byte[d.getBufferSize()];
    output = new ByteArrayOutputStream(d.getBufferSize());
  }

  // Reads the next block from the source, writing the platform line separator
  // wherever the pattern occurs; returns null once the source is exhausted.
  private byte[] fillBuffer() throws IOException {
    readPos = 0;
    if (defaults.isDone()) {
      return null;
    }
    int n = defaults.readInto(stream, inBuffer, inBuffer.length);
    // A negative count means end of source: any partial match still pending is returned unchanged
    // as a last chunk, e.g. with a two-byte pattern and only its first byte seen, that one byte is
    // emitted; otherwise null.
    if (n < 0) {
      byte[] buf = null;
      if (matchCount > 0) {
        position += matchCount;
        chunkLength = matchCount;
        totalBytes += matchCount;
        buf = new byte[matchCount];
        System.arraycopy(pending, 0, buf, 0, matchCount);
        matchCount = 0;
      }
      return buf;
    }
    try {
      output.reset();
      for (int i = 0; i < n; i++) {
        // matchCount stays below the pattern length here because a full match resets it to zero.
        if (inBuffer[i] == Defaults.pattern[matchCount]) {
          pending[matchCount++] = inBuffer[i];
          if (matchCount == Defaults.pattern.length) {
            output.write(lineSeparator);
            position += lineSeparator.length;
            totalBytes += lineSeparator.length;
            matchCount = 0;
          }
        } else {
          // The held-back prefix turned out not to be the pattern, so it is written before the
          // current byte.
          if (matchCount > 0) {
            output.write(pending, 0, matchCount);
            position += matchCount;
            totalBytes += matchCount;
          }
          output.write(inBuffer[i]);
          ++position;
          ++totalBytes;
          matchCount = 0;
        }
      }
      byte[] data = output.toByteArray();
      chunkLength = data.length;
      return data;
    } finally {
      releaseStream();
    }
  }

  @Override
  protected void open() throws IOException {
    super.open();
    // Fetching the first chunk here lets the read methods treat a null chunk as an empty source.
    chunk = fillBuffer();
  }

  @Override
  public int read() throws IOException {
    if (!opened) {
      open();
    }
    if (chunk == null) {
      return -1;
    }
    // A loop because a block can convert to zero bytes when it ends inside a partial match,
    // leaving chunkLength at zero.
    while (readPos == chunkLength) {
      if ((chunk = fillBuffer()) == null) {
        return -1;
      }
    }
    return chunk[readPos++] & 0xFF;
  }

  @Override
  public int read(byte[] b, int o, int l) throws IOException {
    if (!opened) {
      open();
    }
    if (l == 0) {
      return 0;
    }
    if (chunk == null) {
      return -1;
    }
    if (readPos == chunkLength) {
      if ((chunk = fillBuffer()) == null) {
        return -1;
      }
    }
    int remaining = l;
    // While the request exceeds what is left, copy the rest of the chunk and refill; e.g. l=10
    // with 4 left copies 4, then 6 from the next chunk. At end of source the partial count is
    // returned.
    while (chunkLength - readPos < remaining) {
      int n = chunkLength - readPos;
      System.arraycopy(chunk, readPos, b, o, n);
      remaining -= n;
      o += n;
      if ((chunk = fillBuffer()) == null) {
        return l - remaining;
      }
    }
    System.arraycopy(chunk, readPos, b, o, remaining);
    readPos += remaining;
    return l;
  }
}
