/*
 * Serves SMB files over HTTP by base name, answering a plain request with the whole file and a
 * byte range request with the requested slice. setSource sets the file to check first and the list
 * to search. serve then finds the match, parses the Range header and hands the response an
 * SmbFileStream that is positioned and capped to the range. Every response, errors included,
 * carries Accept-Ranges: bytes.
 */
package streaming;

import android.os.Environment;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import jcifs.smb.SmbFile;

import org.test.flashtest.util.AppLog;

public class MediaServer extends HttpServer {
  private static Pattern mediaPattern = Pattern.compile("^.*\\.(?i)(mp3|wma|wav|aac|ogg|m4a|flac|mp4|avi|mpg|mpeg|3gp|3gpp|mkv|flv|rmvb)$");
  private SmbFile currentFile;
  protected List fileList;

  protected MediaServer(int port) throws IOException {
    super(port, Environment.getExternalStorageDirectory());
  }

  public MediaServer() throws IOException {
    this(0);
  }

  /**
   * Returns the text after the last slash, or the whole string when there is no slash. Null and
   * one-character input give null, so a URI of "/" matches no file and gets 404.
   */
  public static String baseName(String filePath) {
    if (filePath == null || filePath.length() < 2) {
      return null;
    }
    int slash = filePath.lastIndexOf('/');
    if (slash == -1) {
      return filePath;
    }
    return filePath.substring(slash + 1);
  }

  @Override
  public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
    Response res = null;
    try {
      String fileName = baseName(uri);
      SmbFile smbFile = null;
      // The current file is checked first; the list is searched only when the current file's getName()
      // does not equal the URI's base name.
      if (currentFile != null && currentFile.getName().equals(fileName)) {
        smbFile = currentFile;
      } else if (fileList != null) {
        Iterator iterator = fileList.iterator();
        while (iterator.hasNext()) {
          SmbFile file = (SmbFile) iterator.next();
          if (file != null && file.getName().equals(fileName)) {
            smbFile = file;
            break;
          }
        }
      }
      if (smbFile == null) {
        res = new Response("404 Not Found", "text/plain", null);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
      }

      // Parse the range request
      long start = 0, end = -1;
      String range = header.getProperty("range");
      if (range != null) {
        if (range.startsWith("bytes=")) {
          range = range.substring("bytes=".length());
          int minus = range.indexOf('-');
          try {
            // A leading dash, as in bytes=-500, gives minus 0, so start stays 0 and the whole file
            // is sent. For bytes=400- the start is set before the empty end fails to parse, which
            // leaves end at -1.
            if (minus > 0) {
              start = Long.parseLong(range.substring(0, minus));
              end = Long.parseLong(range.substring(minus + 1));
            }
          } catch (NumberFormatException ignore) {
          }
        }
      }

      AppLog.logDebug("Explorer", "Request: " + range + " from: " + start + ", to: " + end);

      // Change return code and add Content-Range header when skipping is requested
      SmbFileStream iStream = new SmbFileStream(smbFile);
      long fLen = iStream.getLength();
      // A range starting at byte 0 takes the 200 branch, so bytes=0-99 still returns the whole
      // file.
      if (range != null && start > 0) {
        if (start >= fLen) {
          res = new Response("416 Requested Range Not Satisfiable", "text/plain", null);
          res.addHeader("Content-Range", "bytes 0-0/" + fLen);
        } else {
          // An open or too large end is clamped to the last byte: bytes=400- on a 1000-byte file
          // gives end 999.
          if (end < start || end >= fLen) {
            end = fLen - 1;
          }
          // The length runs from start to the requested end, or to the end of file when none was
          // given: start 400 of 1000 bytes gives 600.
          long newLen = end - start + 1;
          if (newLen < 0) newLen = 0;

          AppLog.logDebug("Explorer", "start=" + start + ", endAt=" + end + ", newLen=" + newLen);

          // seek only records the offset; the skip on the SMB stream happens when open() runs.
          iStream.seek(start);
          // the body stops after the requested end
          iStream.length = end + 1;
          AppLog.logDebug("Explorer", "Skipped " + start + " bytes");

          res = new Response("206 Partial Content", iStream.getExtension(), iStream);
          res.addHeader("Content-length", newLen + "");
          res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fLen);
        }
      } else {
        iStream.resetPosition();
        res = new Response("200 OK", iStream.getExtension(), iStream);
        res.addHeader("Content-Length", fLen + "");
      }
    } catch (IOException e) {
      AppLog.logThrowable(e);
      // Any IOException from the lookup or from setting up the stream is logged and answered with
      // 403.
      res = new Response("403 Forbidden", "text/plain", null);
    }
    res.addHeader("Accept-Ranges", "bytes");
    return res;
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + port;
  }

  public void setSource(SmbFile smbFile, List smbFiles) {
    this.currentFile = smbFile;
    this.fileList = smbFiles;
  }
}
