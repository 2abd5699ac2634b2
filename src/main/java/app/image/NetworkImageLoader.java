/*
 * Loads a page image from a PageSource for a given url, with the disk cache checked first.
 * loadImage decodes the file stored under cacheKey and keeps it if it passes the size check.
 * Otherwise it asks pageSource for a bitmap at the target size and stores that bitmap in the disk
 * cache when disk caching is on. It fires a failure when no usable bitmap results.
 */
package app.image;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import logging.ImageLogger;
import app.comic.zip.PageSource;
import imaging.FailReason;
import imaging.ImageSize;
import imaging.LoadedFrom;
import download.ImageDownloader;

public class NetworkImageLoader extends LoadAndDisplayTask {

  private PageSource pageSource;
  /**
   * This is the address handed to pageSource. The task's uri and cacheKey are used separately for
   * logging and caching.
   */
  private String url;

  public NetworkImageLoader(ImageLoaderEngine engine, LoadTask loadTask, Handler handler, PageSource pageSource, String url) {
    super(engine, loadTask, handler);
    this.pageSource = pageSource;
    this.url = url;
  }


  /**
   * True means a non-null bitmap was passed to the disk cache. The cache's own save result is not
   * checked.
   */
  private boolean saveToDisk(Bitmap bmp, String cacheKey) throws IOException {
    if (bmp != null) {
      configuration.diskCache.save(cacheKey, bmp);
      return true;
    }
    return false;
  }

  @Override
  protected Bitmap loadImage(ImageSize targetSize) throws LoadCancelledException {
    Bitmap bitmap = null;
    try {
      if (options.isCacheOnDisk()) {
        File imageFile = configuration.diskCache.getFile(cacheKey);
        if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
          ImageLogger.logInfo("Load image from disk cache [%s]", uri);
          loadedFrom = LoadedFrom.DISC_CACHE;
          fireStart();
          bitmap = super.decodeImage(ImageDownloader.Scheme.FILE.wrap(imageFile.getAbsolutePath()));
          if (bitmap != null && targetSize != null) {
            // make sure bitmap from cache is High Quality
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            // More lenient criteria: accept if quality is good OR reasonably large
            boolean highQuality = (bmpWidth >= 2048 && bmpHeight >= 2048);
            // The target sides are halved with integer division. With a 720x1280 target, a 400x300
            // bitmap passes because 400 >= 360.
            boolean reasonablyLarge = (bmpWidth >= targetSize.getWidth() / 2 || bmpHeight >= targetSize.getHeight() / 2);

            if (!highQuality && !reasonablyLarge) {
              // Treat as cache miss - will load from network and overwrite
              AppLog.logDebug("ImageLoader", String.format(
                  "Cached bitmap rejected due to low quality - URI: %s, Bitmap: %dx%d, Target: %dx%d, Threshold: %d",
                  cacheKey, bmpWidth, bmpHeight, targetSize.getWidth(), targetSize.getHeight(), 2048));
              bitmap = null;
            }
          }
        } else {
          bitmap = null;
        }
      }
      if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
        ImageLogger.logInfo("Load image from network [%s]", uri);
        loadedFrom = LoadedFrom.NETWORK;
        fireStart();
        // pageSource gets a copy of the options with memory and disk caching switched off. This
        // task writes the disk cache itself just below.
        DisplayOptions decodingOptions = new DisplayOptions.DisplayOptionsBuilder().cloneFrom(options).cacheInMemory(false).cacheOnDisk(false).build();
        bitmap = pageSource.loadBitmap(ImageViewerApp.instance, url, decodingOptions, targetSize);
        // save bitmap in disk cache
        if (options.isCacheOnDisk()) {
          saveToDisk(bitmap, cacheKey);
        }
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
        } else {
          fireFail(FailReason.FailType.DECODING_ERROR, null);
        }
      }
    } catch (IllegalStateException e) {
      fireFail(FailReason.FailType.NETWORK_DENIED, null);
    } catch (LoadCancelledException e) {
      // Rethrown so cancellation escapes the Throwable catch-all below and reaches the task's
      // caller.
      throw e;
    } catch (IOException e) {
      ImageLogger.logError(e);
      fireFail(FailReason.FailType.IO_ERROR, e);
    } catch (OutOfMemoryError e) {
      AppLog.logThrowable(e);
      fireFail(FailReason.FailType.OUT_OF_MEMORY, e);
    } catch (Throwable e) {
      ImageLogger.logError(e);
      fireFail(FailReason.FailType.UNKNOWN, e);
    }
    return bitmap;
  }

}
