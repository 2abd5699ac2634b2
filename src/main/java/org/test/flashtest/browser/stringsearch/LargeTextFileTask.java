package org.test.flashtest.browser.stringsearch;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CharsetDetector;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

/**
 * Loads large text files in small blocks.
 * <p>
 * Indexes the line offsets of the file and keeps a cache of the lines within 250 lines
 * of the requested line. A file without line breaks is loaded entirely as one line.
 * <p>
 * Uses a memory mapped file for indexing the text, and a RandomAccessFile
 * for seeking to the lines the user requested.
 */

@Deprecated
public class LargeTextFileTask extends CommonTask<Void, Void, Void> {
  /**
   * Weak so the task does not keep the viewer alive after it is closed.
   */
  private WeakReference<LargeTextFileViewer> viewerRef;

  private File file;

  /**
   * Maps line # (first line is "1") to the byte offset of the line break that ends it.
   */
  private HashMap lineOffsets;

  /**
   * Maps a 1-based line number to its decoded text. It holds only the current window of lines and
   * is replaced as a whole on each load.
   */
  private Hashtable pageCache;

  /**
   * Line count
   */
  private int lineCount = 0;

  /**
   * True when we start an async operation. False once the task is stopped.
   */
  private AtomicBoolean running;

  /**
   * True when the lines are indexed
   */
  private AtomicBoolean ready;

  /**
   * This is the line loading thread.
   * It loads lines in the background.
   */
  private LineLoaderThread loader;

  /**
   * Defaults to UTF-8
   */
  private String encoding = "UTF-8";

  /**
   * Defaults to null
   */
  private RandomAccessFile randomFile = null;

  /**
   * The error message that is displayed to the user, or an empty string
   */
  private String errorMessage;

  /**
   * If true, the error message is shown instead of the results
   */
  private boolean hasError;

  private Hashtable lineTable;

  public LargeTextFileTask(LargeTextFileViewer activity, String filename) {
    this.viewerRef = new WeakReference<>(activity);
    this.file = new File(filename);
    lineOffsets = new HashMap<>();
    pageCache = new Hashtable();
    running = new AtomicBoolean(true);
    ready = new AtomicBoolean(false);
    hasError = false;
  }

  /**
   * Reads the entire file through to index the lines.
   */
  private void buildLineIndex() {
    // The loader thread is started once, before indexing, so requests can be queued as soon as
    // ready is set.
    if (loader == null) {
      loader = new LineLoaderThread();
      loader.start();
    }

    running.set(true);
    ready.set(false);
    hasError = false;
    errorMessage = "";
    lineTable = new Hashtable();

    byte[] buf = new byte[4096];
    FileInputStream input = null;
    FileChannel fc;

    try {
      input = new FileInputStream(file);
      String charset = new CharsetDetector().detectCharset(input, true);
      input = new FileInputStream(file);
      if (StringUtils.isNotEmpty(charset))
        encoding = charset;
      fc = input.getChannel();
      MappedByteBuffer bb;
      // A single mapping is capped at Integer.MAX_VALUE bytes.
      final int maxChunkSize = 0x7FFFFFFF;
      int pos = 0;
      int chunk;
      int maxBytesToRead = 0;
      int totalRead = 0, idx = 0;
      do {
        // Counts the line after the last line break, so a non-empty file has one more line than it
        // has '\n' bytes. "ab\ncd" gives 2 lines, and "ab\n" also gives 2, with an empty last
        // line.
        if (fc.size() > 0)
          lineCount++;
        maxBytesToRead = Math.min(maxChunkSize, (int) fc.size() - pos);
        bb = fc.map(FileChannel.MapMode.READ_ONLY, pos, maxBytesToRead);
        // bytes of the mapped block already scanned
        int blockOffset = 0;
        while (bb.hasRemaining()) {
          chunk = Math.min(bb.remaining(), buf.length);
          bb.get(buf, 0, chunk);
          totalRead = 0;
          while (totalRead < chunk) {
            // Stopping the task ends the scan early. The outer loop also exits once running is
            // false.
            if (running.get() == false) {
              break;
            }
            if (buf[totalRead] == '\n') {
              idx++;
              // The offset is absolute in the file: block start, plus bytes already scanned in the
              // block, plus the index in buf. For "ab\ncd\n" this stores {1=2, 2=5}.
              lineOffsets.put(idx, pos + blockOffset + totalRead);
              lineCount++;
            }
            totalRead++;
          }
          blockOffset += chunk;
        }
        pos += maxBytesToRead;
        ((Buffer) bb).clear();
      } while (pos < fc.size() && running.get());
      fc.close();
    } catch (Exception e) {
      hasError = true;
      if (e.getMessage() != null)
        errorMessage = e.getMessage();
      AppLog.logThrowable(e);
    } catch (OutOfMemoryError e) {
      hasError = true;
      if (e.getMessage() != null)
        errorMessage = e.getMessage();
      AppLog.logThrowable(e);
    } finally {
      try {
        // ready is set even after a failure, so requests are not blocked forever.
        ready.set(true);
        if (input != null) {
          input.close();
        }
      } catch (IOException e) {
        AppLog.logThrowable(e);
      }
    }

    rangeStart = 1;
    rangeEnd = Math.min(500, lineOffsets.size());
  }

  private int rangeStart = 1;
  private int rangeEnd = 500;

  /**
   * Loads the set of lines surrounding the desired line.
   * Without any line break the whole file is loaded as line 1.
   *
   * @param req is the line we're seeking to, +/- 250 lines
   */
  private void loadLines(LineRequest req) {
    if (lineOffsets.size() == 0) {
      RandomAccessFile randomFile = null;
      try {
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        randomFile = new RandomAccessFile(file, "r");
        byte[] buf = new byte[1024];
        while (true) {
          int n = randomFile.read(buf, 0, buf.length);
          if (n == -1) {
            break;
          }
          sb.write(buf, 0, n);
          if (req.cancelled) {
            break;
          }
        }
        if (req.cancelled) {
          return;
        }
        pageCache.put(1, new String(sb.toByteArray(), encoding));
      } catch (Exception e) {
        AppLog.logThrowable(e);
      } catch (OutOfMemoryError e) {
        AppLog.logThrowable(e);
      } finally {
        if (randomFile != null) {
          try {
            randomFile.close();
          } catch (Exception e) {
            AppLog.logThrowable(e);
          }
        }
      }
      return;
    }

    synchronized (this) {
      if (req.cancelled)
        return;
      rangeStart = req.line - 250;
      rangeEnd = req.line + 250;

      if (rangeStart < 1) {
        rangeStart = 1;
      }

      if (rangeEnd > lineCount) {
        rangeEnd = lineCount;
      }
    }


    try {
      Hashtable swapCache = new Hashtable();

      // Kept open across requests; stopTask closes it.
      if (randomFile == null) {
        randomFile = new RandomAccessFile(file, "r");
      }

      for (int i = rangeStart; i <= rangeEnd; i++) {
        int posStart = (i > 1) ? ((Integer) lineOffsets.get(i - 1)) + 1 : 0;
        randomFile.seek(posStart);
        Integer posEnd = (Integer) lineOffsets.get(i);
        byte[] buf;
        if (posEnd != null) {
          buf = new byte[(posEnd - posStart)];
        } else {
          buf = new byte[(int) file.length() - posStart];
        }

        randomFile.read(buf);
        int length = buf.length;
        // drop the carriage return of a CRLF line break
        if (buf.length > 0 && buf[buf.length - 1] == '\r') {
          length = buf.length - 1;
        }

        String line;
        if (length > 0) {
          line = new String(buf, 0, length, encoding);
          swapCache.put(i, line);
        } else {
          swapCache.put(i, "");
        }

        // A cancelled request leaves swapCache partial. It is dropped below without touching
        // pageCache.
        if (req.cancelled) {
          break;
        }
      }

      if (req.cancelled) {
        return;
      }

      // pageCache is replaced only from a complete window.
      synchronized (this) {
        pageCache.clear();
        pageCache.putAll(swapCache);

        if (viewerRef.get() != null && viewerRef.get().adapter != null) {
          // While the list scrolls, only mark the adapter dirty so the viewer refreshes later.
          // Otherwise post the refresh to the UI thread.
          if (viewerRef.get().scrolling.get()) {
            viewerRef.get().adapterDirty.set(true);
          } else {
            viewerRef.get().runOnUiThread(new Runnable() {
              public void run() {
                if (req.cancelled) {
                  return;
                }
                if (viewerRef.get() != null) {
                  // Scrolling may have started since the refresh was posted, so it is checked
                  // again.
                  if (viewerRef.get().scrolling.get()) {
                    viewerRef.get().adapterDirty.set(true);
                  } else {
                    viewerRef.get().adapter.notifyDataSetChanged();
                  }
                }
              }
            });
          }
        }
      }

    } catch (Exception e) {
      AppLog.logThrowable(e);
    } catch (OutOfMemoryError e) {
      AppLog.logThrowable(e);
    }
  }

  /**
   * Returns the line at the given 0 based offset
   *
   * @param offset 0 based line offset
   * @return line value or null if the line did not load yet.
   */
  public String getLine(int offset) {
    // Keys are 1-based. null means the line is outside the loaded window or has not loaded yet.
    return (String) pageCache.get(offset + 1);
  }

  /**
   * @return the number of text lines in this buffer
   */
  public int getLineCount() {
    return lineCount;
  }

  /**
   * Requests a line to be loaded. The request is ignored until the file is indexed.
   */
  public void requestLine(int idx) {
    // Requests made before indexing finishes are dropped, not queued.
    if (!ready.get())
      return;
    loader.enqueue(new LineRequest(idx));
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    if (running.get()) {
      isCancelled();
    }
  }

  public void stopTask() {
    try {
      if (running.get()) {
        // cancel(false) does not interrupt the thread. The index scan stops by polling running.
        cancel(false);
      }
      if (loader != null) {
        loader.halt();
      }
      running.set(false);
    } catch (Exception e) {
      AppLog.logThrowable(e);
    } finally {
      if (randomFile != null) {
        try {
          randomFile.close();
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
      }
    }
  }

  @Override
  protected Void doInBackground(Void... arg0) {
    if (running.get()) {
      if (!isCancelled()) {
        buildLineIndex();
        // bootstrapping the line loader
        loadLines(new LineRequest(0));
      }
    }
    return null;
  }


  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
    if (running.get()) {
      if (!isCancelled()) {
        try {
          if (viewerRef.get() == null || viewerRef.get().isFinishing()) {
            return;
          }
          // A failure with no message falls through to showResults.
          if (hasError && !TextUtils.isEmpty(errorMessage)) {
            Toasts.showToastDuration(viewerRef.get(), errorMessage, 1);
          } else {
            viewerRef.get().showResults();
          }
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
      }
    }
  }

  /**
   * Line Loader Thread
   * This thread receives line requests and fills the line cache.
   */
  class LineLoaderThread extends Thread {
    /**
     * Request queue
     */
    ArrayList<LineRequest> pending = new ArrayList<LineRequest>();

    /**
     * False if we should break out of the thread
     */
    boolean running = true;

    /**
     * Cancels all of the pending requests
     */
    public void cancelPending() {
      try {
        // Only queued requests are marked. One already taken by run() keeps loading.
        for (int mx = 0; mx < pending.size(); mx++) {
          LineRequest req = pending.get(mx);
          req.cancelled = true;
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }

      synchronized (this) {
        pending.clear();
      }
    }

    public LineLoaderThread() {
    }

    /**
     * Shuts down the line loader thread
     */
    public void shutdown() {
      synchronized (this) {
        running = false;
        pending.clear();
        notify();
      }
    }

    public void halt() {
      shutdown();
    }

    /**
     * Enqueue a new line request
     */
    public void enqueue(LineRequest req) {
      // Only the newest request stays queued; earlier ones are cancelled.
      cancelPending();
      synchronized (this) {
        pending.add(req);
        notify();
      }
    }

    /**
     * Processes the line request by loading all the lines
     */
    public void processRequest(LineRequest req) {
      if (req.cancelled) {
        return;
      }
      loadLines(req);
    }


    @Override
    public void run() {
      outer:
      while (true) {
        LineRequest next = null;
        synchronized (this) {
          if (running == false)
            break outer;
          if (pending.isEmpty()) {
            try {
              wait();
            } catch (InterruptedException e) {
            }
          }
          // shutdown notifies with an empty queue, so running is checked again after waking.
          if (running == false)
            break outer;
          next = pending.remove(0);
        }
        if (next != null) {
          // Loading runs outside the lock, so enqueue is not blocked while lines load.
          processRequest(next);
        }
      }
    }
  }

  /**
   * One request to load the window around a line.
   */
  class LineRequest {
    /** a short circuiting mechanism - if set to true after submission, processing will not occur. */
    boolean cancelled;
    /** the line         */
    int     line;

    public LineRequest(int line) {
      this.line = line;
      this.cancelled = false;
    }
  }
}
