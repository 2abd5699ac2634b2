/*
 * Routes each decode request by what it points to. Archive pages go to their own reader. Video,
 * audio, APK and SVG files go to a fresh instance set up with the source type, path and target
 * size, and everything else goes to the base decoder. decode is the entry point, and decodeImage
 * runs the branch for the instance's source type. Failures in a branch are logged and give null
 * rather than an exception.
 */
package app.image;

import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.caverock.androidsvg.SVG;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import media.UriUtils;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.MediaThumbnails;
import org.test.flashtest.util.StringUtils;

/**
 * Builds thumbnails from system sources: video thumbnails, audio files, APK and installed app
 * icons, SVG files, and content URIs read by file descriptor. It is the image loader's decoder:
 * the file type of each uri picks the source, and other images decode as usual.
 */
public class SystemImageLoader extends BaseImageDecoder {
  /**
   * decode picks only Video, Audio, Apk and SVG. Application and FileDesc run only when an
   * instance is built with them directly, and UnDefine matches no branch, so decodeImage returns
   * null.
   */
  enum SourceType {
    Video, Audio, Apk, SVG, Application, FileDesc, UnDefine
  }

  private SourceType sourceType;
  private int videoId = -1;// if its valid, we can call get video thumbnail
  /**
   * Kept on the instance, so repeated decodeImage calls on it skip the package lookup.
   */
  private ApplicationInfo appInfo;
  private PackageManager packageManager;
  private String cacheKey;
  private ImageSize targetSize;

  /**
   * Leaves sourceType null, so decodeImage on this instance returns null. Requests go through
   * decode, which builds a set-up instance.
   */
  public SystemImageLoader() {
    super(false);
  }

  /**
   * cacheKey is the file path for Apk and SVG sources.
   */
  SystemImageLoader(SourceType sourceType, String cacheKey, ImageSize targetSize) {
    super(false);
    this.sourceType = sourceType;
    this.cacheKey = cacheKey;
    this.targetSize = targetSize;
    this.packageManager = ImageViewerApp.instance.getPackageManager();
  }

  /**
   * An ArchivePage extra skips the uri entirely and is loaded by the page's reader at the
   * requested target size.
   */
  @Override
  public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
    Object extra = decodingInfo.getExtraForDownloader();
    if (extra instanceof ArchivePage) {
      ArchivePage page = (ArchivePage) extra;
      return page.getReader().loadBitmap(ImageViewerApp.instance, page.getEntry(), page.getOptions(), decodingInfo.getTargetSize());
    }
    String uri = decodingInfo.getOriginalImageUri();
    String path = Uri.parse(uri).getPath();
    // the groups of FileUtils2's file types: 48 audio, 64 video; 35 is apk and 21 svg
    int fileType = path == null ? 0 : FileUtils2.getFileTypeOfName(path);
    SourceType type = null;
    // Masking with 0xf0 keeps only the group bits, so any type in the video or audio group
    // matches, while APK and SVG need exact values.
    if ((fileType & 0xf0) == 64) {
      type = SourceType.Video;
    } else if ((fileType & 0xf0) == 48) {
      type = SourceType.Audio;
    } else if (fileType == 35) {
      type = SourceType.Apk;
    } else if (fileType == 21) {
      type = SourceType.SVG;
    }
    if (type == null) {
      return super.decode(decodingInfo);
    }
    // The new instance carries this request's type, path and target size into decodeImage.
    return new SystemImageLoader(type, path, decodingInfo.getTargetSize()).decodeImage(uri);
  }

  protected Bitmap decodeImage(String imageUriForDecoding) {
    Bitmap bmp = null;
    if (sourceType == null) {
      return null;
    }
    if (sourceType == SourceType.Video) {
      try {
        // With no video id, the file path resolved from the uri is used instead of a MediaStore
        // lookup.
        if (videoId != -1) {
          ContentResolver crThumb = ImageViewerApp.instance.getContentResolver();
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = 1;
          bmp = MediaStore.Video.Thumbnails.getThumbnail(crThumb, videoId, MediaStore.Video.Thumbnails.MICRO_KIND, options);
        } else {
          try {
            Uri uri = Uri.parse(imageUriForDecoding);
            String pathTmp = UriUtils.getPath(ImageViewerApp.instance, uri);
            // An empty resolved path leaves bmp null.
            if (StringUtils.isNotEmpty(pathTmp))
              bmp = MediaThumbnails.getThumbnail(pathTmp);
          } catch (Exception e) {
            AppLog.logThrowable(e);
          }
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }
    } else if (sourceType == SourceType.Apk) {
      try {
        if (appInfo == null) {
          // Parses the APK file at cacheKey. A null PackageInfo throws on the next line, and the
          // catch turns that into a null result.
          PackageInfo pckgInfo = packageManager.getPackageArchiveInfo(cacheKey, 0);
          appInfo = pckgInfo.applicationInfo;
        }
        if (appInfo != null) {
          // loadIcon reads the package's resources through publicSourceDir, so an unset value is
          // pointed at the APK path.
          if (appInfo.publicSourceDir == null) {
            appInfo.publicSourceDir = cacheKey;
          }
          Drawable iconDrawable = appInfo.loadIcon(packageManager);
          if (iconDrawable instanceof BitmapDrawable) {
            bmp = ((BitmapDrawable) iconDrawable).getBitmap();
          } else {
            // Icons that are not BitmapDrawables are drawn onto a new ARGB_8888 bitmap at their
            // intrinsic size. A non-positive size makes createBitmap throw, which the catch turns
            // into null.
            bmp = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            iconDrawable.draw(canvas);
          }
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }
    } else if (sourceType == SourceType.Application) {
      try {
        if (appInfo == null) {
          // For this type, cacheKey is used as an installed package name.
          appInfo = packageManager.getApplicationInfo(cacheKey, 0);
        }
        if (appInfo != null) {
          Drawable iconDrawable = packageManager.getApplicationIcon(appInfo);
          if (iconDrawable instanceof BitmapDrawable) {
            bmp = ((BitmapDrawable) iconDrawable).getBitmap();
          } else {
            bmp = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            iconDrawable.draw(canvas);
          }
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }
    } else if (sourceType == SourceType.Audio) {
      try {
        Uri uri = Uri.parse(imageUriForDecoding);
        String pathTmp = UriUtils.getPath(ImageViewerApp.instance, uri);
        // Audio always gets a 90x90 thumbnail, whatever targetSize is.
        if (StringUtils.isNotEmpty(pathTmp))
          bmp = MediaThumbnails.getThumbnailSized(pathTmp, 90, 90);
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }
    } else if (sourceType == SourceType.SVG) {
      try {
        // Without a target size nothing is rendered and null is returned.
        if (targetSize != null) {
          int tw = targetSize.getWidth();
          int th = targetSize.getHeight();
          InputStream is = new FileInputStream(cacheKey);
          SVG svg;
          try {
            // The stream is closed right after parsing because rendering needs only the parsed
            // SVG.
            svg = SVG.getFromInputStream(is);
          } finally {
            is.close();
          }
          Picture picture = svg.renderToPicture();
          int width = picture.getWidth();
          int height = picture.getHeight();
          // The smaller ratio fits the whole picture inside the target and keeps its aspect ratio.
          // A 200x100 picture with a 400x400 target gives min(2, 4) = 2, so the bitmap is 400x200.
          float sfactor = Math.min((float) tw / (float) width, (float) th / (float) height);
          if (sfactor < 0) {
            sfactor = 1f / sfactor;
          }
          float swidth = width * sfactor;
          float sheight = height * sfactor;
          // Rounding up makes the bitmap cover the fractional scaled size.
          bmp = Bitmap.createBitmap((int) Math.ceil(swidth), (int) Math.ceil(sheight), Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(bmp);
          RectF dstRect = new RectF(0f, 0f, swidth, sheight);
          canvas.drawPicture(picture, dstRect);
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }
    } else if (sourceType == SourceType.FileDesc) {
      try {
        BitmapFactory.Options optionsDecode = new BitmapFactory.Options();
        // The first decode reads only the dimensions; they set the sample size for the second,
        // full decode.
        optionsDecode.inJustDecodeBounds = true;
        Uri uri = Uri.parse(imageUriForDecoding);
        ParcelFileDescriptor parcelFileDescriptor = ImageViewerApp.getInstance().getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        if (fileDescriptor == null)
          return null;
        bmp = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, optionsDecode);
        int displayScale = 1024;
        // The larger target side limits the decode, or 1024 when there is no target.
        if (targetSize != null)
          displayScale = Math.max(targetSize.getWidth(), targetSize.getHeight());
        if (optionsDecode.outWidth > displayScale || optionsDecode.outHeight > displayScale) {
          // Each ratio is divided down and then has one added. A 4000x3000 image with a 1920 limit
          // gives max(4000/1920+1, 3000/1920+1) = max(3, 2) = 3.
          final int widthRatio = optionsDecode.outWidth / displayScale + 1;
          final int heightRatio = optionsDecode.outHeight / displayScale + 1;
          optionsDecode.inSampleSize = Math.max(widthRatio, heightRatio);
        }
        optionsDecode.inJustDecodeBounds = false;
        bmp = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, optionsDecode);
        parcelFileDescriptor.close();
      } catch (Exception e) {
        AppLog.logThrowable(e);
      } catch (OutOfMemoryError e) {
        AppLog.logThrowable(e);
      }
    }
    return bmp;
  }

}
