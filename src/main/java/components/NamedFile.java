/*
 * Presents a path as a File that always claims to exist and to be a regular file, with a parent
 * chosen by the caller and an optional display name. Display names live in one static map keyed by
 * a hash of the path, so any instance built with the same path gets the same name from getName.
 */
package components;

import java.io.File;
import java.util.HashMap;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.HashUtils;
import org.test.flashtest.util.StringUtils;

public class NamedFile extends File {
  private File parentFile;
  private String filePath;
  private static HashMap nameCache = new HashMap();

  public NamedFile(File parent, String filePath) {
    super(filePath);
    parentFile = parent;
    this.filePath = filePath;
  }

  public NamedFile(File parent, String filePath, String name) {
    super(filePath);
    parentFile = parent;
    this.filePath = filePath;
    try {
      if (StringUtils.isNotEmpty(filePath) && StringUtils.isNotEmpty(name)) {
        String hashedFilePath = HashUtils.hash(filePath);
        if (StringUtils.isNotEmpty(hashedFilePath)) {
          // A later instance with the same path and a different name replaces this entry for every
          // instance.
          nameCache.put(hashedFilePath, name);
        }
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }

  @Override
  public boolean exists() {
    return true;
  }

  @Override
  public String getAbsolutePath() {
    return filePath;
  }

  @Override
  public String getName() {
    try {
      String name = null;
      if (StringUtils.isNotEmpty(filePath)) {
        String hashedFilePath = HashUtils.hash(filePath);
        name = (String) nameCache.get(hashedFilePath);
        if (StringUtils.isNotEmpty(name)) return name;
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
    // Reached when no name was cached or hashing threw; File's own rule then gives the last path
    // segment.
    return super.getName();
  }

  @Override
  public String getParent() {
    return parentFile.getPath();
  }

  @Override
  public File getParentFile() {
    return parentFile;
  }

  @Override
  public String getPath() {
    return filePath;
  }

  @Override
  public boolean isFile() {
    return true;
  }
}
