package app.replace;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream over the file at name that subclasses filter block by block. The file is opened
 * on the first read and closed once its end is reached.
 */
public abstract class FilterStreamBase extends InputStream {
  protected final Defaults defaults;
  protected final String name;
  protected InputStream stream;
  protected boolean opened = false;
  /** bytes handed out so far */
  protected long position = 0;
  protected long totalBytes = 0;

  protected FilterStreamBase(Defaults defaults, String name) {
    this.defaults = defaults;
    this.name = name;
  }

  protected void open() throws IOException {
    stream = new FileInputStream(name);
    opened = true;
  }

  /** Closes the file once the whole of it has been read. */
  protected void releaseStream() throws IOException {
    if (defaults.isDone() && stream != null) {
      stream.close();
      stream = null;
    }
  }

  @Override
  public void close() throws IOException {
    if (stream != null) {
      stream.close();
      stream = null;
    }
  }
}
