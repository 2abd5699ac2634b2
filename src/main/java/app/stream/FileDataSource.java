/*
 * Opens a file read-only through RandomAccessFile and exposes it as a DataSource. read and close
 * are inherited directly from RandomAccessFile.
 */
package app.stream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Read-only RandomAccessFile exposed as a DataSource */
public class FileDataSource extends RandomAccessFile implements DataSource {
  public FileDataSource(File source) throws FileNotFoundException {
    super(source, "r");
  }

  @Override
  public int readBytes(byte[] ba, int len) throws IOException {
    // readFully either fills len bytes or throws EOFException, so the returned count is always
    // len.
    readFully(ba, 0, len);
    return len;
  }

  @Override
  public void seekTo(long pos) throws IOException {
    seek(pos);
  }

  @Override
  public long getPosition() throws IOException {
    return getFilePointer();
  }
}
