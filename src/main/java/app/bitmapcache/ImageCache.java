/*
 * Lazily built, process-wide bitmap memory cache keyed by string and sized from the device's
 * memory class. getInstance creates it on first call, using the application instance as context.
 * put skips bitmaps that cannot be drawn, and getBitmap returns whatever the underlying cache
 * holds for the key.
 */
package app.bitmapcache;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import org.test.flashtest.ImageViewerApp;

public class ImageCache {

  public final MemoryCache cache;
  public static ImageCache instance = null;

  public static ImageCache getInstance() {
    if (instance == null) {
      instance = new ImageCache(ImageViewerApp.instance);
    }
    return instance;
  }

  private ImageCache(Context context) {
    cache = createCache(context, 0);
  }

  /**
   * A bytes value of zero means "size it from memory"; a nonzero value is passed through
   * unchanged.
   */
  private MemoryCache createCache(Context context, int bytes) {
    if (bytes == 0) {
      ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
      // Use a tenth of the available memory class for the memory cache.
      int memClass = am.getMemoryClass();
      // isLargeHeapAllowed always returns true, so the larger class is used exactly when the
      // manifest sets the large-heap flag.
      if (isLargeHeapAllowed() && hasLargeHeapFlag(context)) {
        memClass = getLargeMemoryClass(am);
      }
      // A tenth of the memory class in bytes: a class of 256 gives 1024*1024*256/10 = 26843545
      // bytes, about 25.6 MB, with integer division dropping the fraction.
      bytes = 1024 * 1024 * memClass / 10;
    }
    return DefaultConfigurationFactory.createMemoryCache(ImageViewerApp.instance, bytes);
  }

  private int getLargeMemoryClass(ActivityManager am) {
    return am.getLargeMemoryClass();
  }

  private boolean isLargeHeapAllowed() {
    return true;
  }

  private boolean hasLargeHeapFlag(Context context) {
    return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
  }

  public void put(String key, Bitmap bitmap) {
    // Null or recycled bitmaps are dropped, so the cache only ever hands out bitmaps that can
    // still be drawn.
    if (bitmap != null && !bitmap.isRecycled()) {
      cache.put(key, bitmap);
    }
  }

  public void clear() {
    cache.clear();
  }

  public Bitmap getBitmap(String key) {
    return cache.get(key);
  }
}
