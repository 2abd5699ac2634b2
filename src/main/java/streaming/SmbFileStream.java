/*
 * Wraps an SMB file as a byte source with a read position and an end limit, length, which callers
 * may lower to end a range early. open() starts the SMB read at position, and readRange never
 * reads past length, returning -1 once position reaches it.
 */
package streaming;

import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.test.flashtest.util.AppLog;

public class SmbFileStream {
  protected SmbFile smbFile;
  protected String extension;
  protected String url;
  protected long length;
  protected long position = 0;
  InputStream stream;
  /**
   * Static, so each open() closes the stream that any instance opened last.
   */
  private static InputStream sharedStream;
  protected int bufferSize;

  public SmbFileStream(SmbFile smbFile) throws IOException {
    this.length = smbFile.length();
    this.extension = MimeTypeMap.getFileExtensionFromUrl(smbFile.getName());
    this.url = smbFile.getName();
    this.smbFile = smbFile;
    this.bufferSize = 16 * 1024;
  }

  public void close() {
    try {
      stream.close();
    } catch (IOException e) {
      AppLog.logThrowable(e);
    }
  }

  public String getExtension() {
    return this.extension;
  }

  public long getLength() {
    return this.length;
  }

  public long seek(long seek) {
    this.position = seek;
    return this.position;
  }

  public void open() throws IOException {
    try {
      if (sharedStream != null) sharedStream.close();
    } catch (Exception e1) {
      AppLog.logThrowable(e1);
    }
    try {
      stream = new SmbFileInputStream(smbFile);
      if (position > 0) {
        stream.skip(position);
      }
      sharedStream = stream;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  public int read(byte[] buffer) throws IOException {
    return readRange(buffer, 0, buffer.length);
  }

  public int readRange(byte[] buffer, int offset, int length) throws IOException {
    if (position >= this.length) {
      return -1;
    }
    // The request is cut to the bytes left before length: with length 1000, position 990 and a
    // 16-byte request, 10 bytes are read.
    int n = stream.read(buffer, offset, (int) Math.min(length, this.length - position));
    position += n;
    return n;
  }

  public void resetPosition() {
    this.position = 0;
  }
}
