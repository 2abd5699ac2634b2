/*
 * Plain mutable data for one shortcut row: its storage kind, icon resource, title and path.
 * sizeText is filled by the adapter's size thread for storage kinds, and the optional File is set
 * only by the five-argument constructor.
 */
package org.test.flashtest.browser.copy;

import java.io.File;

public class ShortCutItem {
  public StorageType storageType;
  public int iconRes;
  public String title;
  public String path;
  public String sizeText;
  public File file;

  public enum StorageType {
    INNER_STORAGE, EXTERNAL_STORAGE, OTG_STORAGE, SYSTEM_ROOT, START_FOLDER, NORMAL_FOLDER, SEARCH_FOLDER,
  }

  public ShortCutItem(StorageType storageType, String title, String path, int iconRes) {
    super();
    this.storageType = storageType;
    this.title = title;
    this.path = path;
    this.iconRes = iconRes;
  }

  public ShortCutItem(StorageType storageType, String title, String path, int iconRes, File file) {
    super();
    this.storageType = storageType;
    this.title = title;
    this.path = path;
    this.iconRes = iconRes;
    this.file = file;
  }
}
