package app.bitmapcache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.lang.ref.SoftReference;

/**
 * Mutable holder for one image entry. All fields are public and set directly by callers.
 */
public class ImageInfo {

  public File file = null;
  public String title = "";
  public String path = "";

  public String displayName = "";

  public int fileType = 0;

  public Bitmap bitmap = null;
  public BitmapDrawable drawable = null;
  public boolean checked = false;
  public boolean failed = false, cached;
  public String rowId;
  public int itemCount;

  public int listPosition = -1;

  public boolean mediaFolder = false;
  public String sourceName;
  public String modifiedDate;
  public String label;
  public File cacheFile;
  public SoftReference thumbnailRef;
  public int searchMode=-1;
  public int mediaType;

  /**
   * Replaces only the file, title, path and file type. The bitmap, drawable and load flags keep
   * their values.
   */
  public void update(final File imageFile, final String title, final String path, final int fileType) {
    this.file = imageFile;
    this.title = title;
    this.path = path;
    this.fileType = fileType;
  }

  /**
   * Only this constructor takes cached from the caller. The other two always set it true and keep
   * their last argument in rowId.
   */
  public ImageInfo(final Bitmap bitmap, final File file, final String title, final String path, boolean cached) {
    super();

    this.file = file;
    this.bitmap = bitmap;
    this.title = title;
    this.path = path;
    this.cached = cached;
    this.displayName = "";
  }

  public ImageInfo(final Bitmap bitmap, final File file, final String title, final String path, final String rowId) {
    super();

    this.file = file;
    this.bitmap = bitmap;
    this.title = title;
    this.path = path;
    this.rowId = rowId;
    this.cached = true;
    this.displayName = "";
  }

  public ImageInfo(final Bitmap bitmap, final File file, final String title, final String path, final int itemCount, final String rowId) {
    super();

    this.file = file;
    this.bitmap = bitmap;
    this.title = title;
    this.path = path;
    this.itemCount = itemCount;
    this.rowId = rowId;
    this.cached = true;
    this.displayName = "";
  }

  /**
   * Label and rowId start empty here. The other constructors leave label null.
   */
  public ImageInfo() {
    super();
    this.label = "";
    this.rowId = "";
  }
}
