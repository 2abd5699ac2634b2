/*
 * Loads page images stored inside archive files for an image loading task. loadImage first decodes
 * the disk cache file under cacheKey and keeps it only if its size passes a quality check.
 * Otherwise it calls decodeImage with cacheKey, which resolves the archive path and extracts it
 * with ArchiveExtractor. With disk caching on, decodeImage stores a downscaled copy through
 * decodeToCache and decodes that copy; otherwise it decodes the extracted file with the parent
 * decoder. The extracted file is deleted once decoding ends.
 */
package app.image;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import app.settings.AppPaths;
import media.UriUtils;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import logging.ImageLogger;
import archive.ArchiveExtractor;
import download.ImageDownloader;
import decoding.ImageLoadingInfo;
import imaging.FailReason;
import imaging.ImageScaleType;
import imaging.ImageSize;
import imaging.LoadedFrom;
import imaging.ViewScaleType;

public class ArchiveImageLoader extends LoadAndDisplayTask {

  /**
   * Picks the extraction in decodeImage. Only ZIP is extracted, so RAR and SEVEN_ZIP leave no
   * extracted file and give null; NoDefine returns null before any file work.
   */
  public enum ArchiveType {
    ZIP, RAR, SEVEN_ZIP, // 7-Zip (.7z) format
    NoDefine
  }

  private ArchiveType archiveType;

  public ArchiveImageLoader(ImageLoaderEngine engine, LoadTask loadTask, Handler handler, ArchiveType archiveType) {
    super(engine, loadTask, handler);
    this.archiveType = archiveType;
  }

  /**
   * Decodes the file at uri to fit inside maxWidth by maxHeight with whole-number sample sizes,
   * saves it to the disk cache under key, then recycles it. The result is the disk cache's save
   * result, or false when nothing decoded or an IOException was logged. Callers read the saved
   * file back because the bitmap is gone.
   */
  private boolean decodeToCache(String uri, String key, int maxWidth, int maxHeight) {
    boolean bRet = false;
    try {
      ImageSize dstSize = new ImageSize(maxWidth, maxHeight);
      DisplayOptions decodingOptions = new DisplayOptions.DisplayOptionsBuilder().cloneFrom(options).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
      ImageLoadingInfo imageLoadingInfo = new ImageLoadingInfo(this.uri, uri, uri, dstSize, ViewScaleType.FIT_INSIDE, getDownloader(), decodingOptions);
      Bitmap bmp = decoder.decode(imageLoadingInfo);
      if (bmp != null) {
        bRet = configuration.diskCache.save(key, bmp);
        bmp.recycle();
        File targetFile = configuration.diskCache.getFile(key);
        if (targetFile != null) {
          AppLog.logDebug(LOG_TAG, "## targetFile size=" + targetFile.length());
        }
      }
    } catch (IOException e) {
      AppLog.logThrowable(e);
    }
    return bRet;
  }

  /**
   * Returns the bitmap, or null after firing a failure; each caught problem maps to one FailReason
   * type. LoadCancelledException is rethrown so cancellation is not swallowed by the Throwable
   * catch-all.
   */
  @Override
  protected Bitmap loadImage(ImageSize targetSize) throws LoadCancelledException {
    Bitmap bitmap = null;
    try {
      if (options.isCacheOnDisk()) {
        File imageFile = configuration.diskCache.getFile(cacheKey);
        if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
          ImageLogger.logInfo("Load image from disk cache [%s]", cacheKey);
          loadedFrom = LoadedFrom.DISC_CACHE;
          fireStart();
          bitmap = super.decodeImage(ImageDownloader.Scheme.FILE.wrap(imageFile.getAbsolutePath()));
          if (bitmap != null && targetSize != null) {
            // make sure bitmap from cache is High Quality
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            // A cached bitmap is kept when both sides are at least 2048, or when either side is at
            // least half the matching target side (integer division). For a 1080x1920 target,
            // 600x500 passes because 600 >= 540, while 400x900 fails because 400 < 540 and 900 <
            // 960.
            if ((bmpWidth >= 2048 && bmpHeight >= 2048) || (bmpWidth >= targetSize.getWidth() / 2 || bmpHeight >= targetSize.getHeight() / 2)) {
              // Bitmap quality is acceptable
            } else {
              // Treat as cache miss - will load from network and overwrite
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
        // decodeImage parses this value as a URI and resolves it to a file path, so cacheKey must
        // name the archive's location.
        String imageUriForDecoding = cacheKey;
        fireStart();
        bitmap = decodeImage(imageUriForDecoding);
        if (bitmap != null && options.isCacheInMemory()) {
          // The memory cache entry is keyed by uri, while the disk cache entry uses cacheKey.
          configuration.memoryCache.put(uri, bitmap);
        }
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
          fireFail(FailReason.FailType.DECODING_ERROR, null);
        }
      }
    } catch (IllegalStateException e) {
      fireFail(FailReason.FailType.NETWORK_DENIED, null);
    } catch (LoadCancelledException e) {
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

  /**
   * Returns null for a null or NoDefine type, for an archive path that does not exist, and for a
   * type with no extraction. Any Exception is logged and also gives null, which loadImage reports
   * as DECODING_ERROR.
   */
  @Override
  protected Bitmap decodeImage(String imageUriForDecoding) {
    if (archiveType == null || archiveType == ArchiveType.NoDefine) {
      return null;
    }
    Bitmap bitmap = null;

    // The temporary directory is created on demand so the extractor has a target.
    File tmpDeleteDir = new File(AppPaths.tempDeleteDir);
    if (!tmpDeleteDir.exists()) {
      tmpDeleteDir.mkdirs();
    }

    File tmpFolder = null;
    try {
      Uri uri = Uri.parse(imageUriForDecoding);
      String pathTmp = UriUtils.getPath(ImageViewerApp.instance, uri);
      File f = new File(pathTmp);
      // A missing archive throws here; the catch below logs it and the method returns null.
      if (!f.exists()) {
        throw new IOException("Archive file not found: " + pathTmp);
      }
      switch (archiveType) {
        case ZIP:
          tmpFolder = ArchiveExtractor.extract(f, tmpDeleteDir);
          break;

        default:
          break;
      }
      if (tmpFolder != null && tmpFolder.exists()) {
        String imageSrc = tmpFolder.exists() ? tmpFolder.getAbsolutePath() : "";
        if (tmpFolder.exists()) {
          imageSrc = ImageDownloader.Scheme.FILE.wrap(imageSrc);
          // save file in cache
          if (options.isCacheOnDisk()) {
            String fileSrc = Uri.fromFile(tmpFolder).toString();
            if (decodeToCache(fileSrc, cacheKey, configuration.getMaxWidth(), configuration.getMaxHeight())) {
              File imageFile = configuration.diskCache.getFile(cacheKey);
              if (imageFile != null) {
                imageSrc = ImageDownloader.Scheme.FILE.wrap(imageFile.getAbsolutePath());
              }
            }
          }
          bitmap = super.decodeImage(imageSrc);
          if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // ok
          } else {
            // loadImage reports DECODING_ERROR for an invalid result
            bitmap = null;
          }
        }
      }
      return bitmap;
    } catch (Exception e) {
      AppLog.logThrowable(e);
    } finally {
      if (tmpFolder != null) {
        try {
          if (tmpFolder.exists())
            tmpFolder.delete();
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
      }
    }
    return bitmap;
  }
}
