/*
 * Background thread that loads icons for file list rows and posts them to the UI thread. Callers
 * enqueue items; run takes the newest item under the object's lock, waits when there is none, and
 * calls loadIcon outside the lock. APK items get their package icon, and other items get a cached
 * or decoded thumbnail. The item's position is checked against the ImageView tag before loading
 * and again on the UI thread, so a row rebound to another item keeps its own icon.
 */
package app.icon;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.LinkedList;

import app.bitmapcache.ImageCache;
import rootfile.FileItem;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.MediaThumbnails;
import org.test.flashtest.util.SystemUtils;

public class AppIconLoader extends Thread {

  PackageManager packageManager;
  Activity activity;
  /**
   * Raw list guarded by this object's lock; every access below is inside a synchronized method or
   * block.
   */
  LinkedList queue = new LinkedList();
  boolean running = true;

  public AppIconLoader(Activity activity) {
    super();
    packageManager = activity.getPackageManager();
    this.activity = activity;
    // Runs one step below normal thread priority.
    setPriority(Thread.NORM_PRIORITY - 1);
  }

  public synchronized void clearQueue() {
    queue.clear();
  }

  /**
   * Clearing the queue and calling notify wakes a waiting run loop, which then sees running false
   * and exits; an icon already being loaded still finishes.
   */
  public void shutdown(boolean join) {
    synchronized (this) {
      running = false;
      queue.clear();
      notify();
    }
    if (join) {
      try {
        // Waits at most three seconds, then returns even if the thread is still busy.
        join(3000);
      } catch (InterruptedException e) {
        AppLog.logThrowable(e);
      }
    }
  }

  public void enqueue(FileItem item) {
    synchronized (this) {
      // Null items and items with an empty path are dropped; duplicates are not filtered, so the
      // same item can be loaded twice.
      if (item == null || TextUtils.isEmpty(item.getPath())) {
        return;
      }
      queue.add(item);
      notify();
    }
  }

  public void loadIcon(final FileItem fileItem) {
    // With no live view to fill, there is nothing to load for this item.
    if (fileItem.iconRef == null || fileItem.iconRef.get() == null) {
      return;
    }

    try {
      // 35 marks an APK file; its icon comes from the package archive
      if (fileItem.fileType == 35) {
        PackageInfo mPI = packageManager.getPackageArchiveInfo(fileItem.getPath(), 0);
        if (mPI == null || mPI.applicationInfo == null) {
          return;
        }
        // getApplicationIcon reads resources through publicSourceDir, so the archive path is
        // filled in when it is absent.
        if (mPI.applicationInfo.publicSourceDir == null) {
          mPI.applicationInfo.publicSourceDir = fileItem.getPath();
        }

        // The tag holds the position the view currently shows; a mismatch means the view was
        // reused for another row, so the work is skipped.
        if (fileItem.position != (Integer) ((ImageView) fileItem.iconRef.get()).getTag()) {
          return;
        }
        Drawable drawable = packageManager.getApplicationIcon(mPI.applicationInfo);
        if (drawable instanceof BitmapDrawable) {
          fileItem.iconDrawable = (BitmapDrawable) drawable;
        }
        else {
          // Other drawables are rendered at their intrinsic size; a drawable without one reports
          // -1, createBitmap throws, and the catch below logs it.
          Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(bitmap);
          drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
          drawable.draw(canvas);
          fileItem.iconDrawable = new BitmapDrawable(bitmap);
        }

        if (fileItem.iconDrawable == null) {
          return;
        }
        // Views may only be changed on the UI thread; the checks are repeated there because the
        // row can be rebound while the runnable waits.
        activity.runOnUiThread(new Runnable() {
          public void run() {
            if (fileItem.iconRef == null || fileItem.iconRef.get() == null) {
              return;
            }

            if (fileItem.position != (Integer) ((ImageView) fileItem.iconRef.get()).getTag()) {
              return;
            }

            ((ImageView) fileItem.iconRef.get()).setImageDrawable(fileItem.iconDrawable);
          }
        });
      }
      else {
        Bitmap bitmap = null;
        // type group 16 is served from the shared bitmap cache
        if ((fileItem.fileType & 0xf0) == 16) {
          // Thumbnails are keyed by path; on a miss the decoded thumbnail is stored, while a
          // failed decode stores nothing and is tried again next time.
          bitmap = ImageCache.getInstance().getBitmap(fileItem.getPath());
          if (bitmap == null) {
            bitmap = BitmapUtils.decodeSmallThumbnail(activity, fileItem.getPath());
            if (bitmap != null) {
              ImageCache.getInstance().put(fileItem.getPath(), bitmap);
            }
          }
        }
        else {
          // Types outside group 16 get a 90 by 90 thumbnail that is not cached.
          bitmap = MediaThumbnails.getThumbnailSized(fileItem.getPath(), 90, 90);
        }

        if (fileItem.position != (Integer) ((ImageView) fileItem.iconRef.get()).getTag()) {
          return;
        }
        if (bitmap == null) {
          return;
        }
        // Kept on the item so the UI runnable can read it later.
        fileItem.thumbnail = bitmap;

        activity.runOnUiThread(new Runnable() {
          public void run() {
            if (fileItem.iconRef == null || fileItem.iconRef.get() == null) {
              return;
            }
            if (fileItem.position != (Integer) ((ImageView) fileItem.iconRef.get()).getTag()) {
              return;
            }
            ((ImageView) fileItem.iconRef.get()).setImageBitmap(fileItem.thumbnail);
          }
        });
      }
    }
    catch (Exception e) {
      AppLog.logThrowable(e);
    }
    catch (NoSuchMethodError e) {
      AppLog.logThrowable(e);
    }
    catch (NoSuchFieldError e) {
      AppLog.logThrowable(e);
    }
    catch (OutOfMemoryError e) {
      // After running out of memory, the item is dropped and a garbage collection is requested.
      AppLog.logThrowable(e);
      SystemUtils.requestGarbageCollection();
    }
  }

  public void run() {
    try {
      while (true) {
        FileItem item = null;
        synchronized (this) {
          if (!running) {
            break;
          }

          // Waits only when the queue is empty; a notify from enqueue or shutdown, or an interrupt
          // (ignored), ends the wait.
          if (queue.isEmpty()) {
            try {
              wait();
            }
            catch (InterruptedException ie) {
              // pass
            }
          }

          if (!running) {
            break;
          }

          // If the wait ends with nothing queued, the loop exits and the thread ends, so later
          // enqueued items are not loaded.
          if (queue.isEmpty()) {
            break;
          }

          // Takes the most recently enqueued item, so newer requests are served first.
          item = (FileItem) queue.removeLast();
        }
        // Loading runs outside the lock, so enqueue and clearQueue do not block while a bitmap is
        // decoded.
        loadIcon(item);
      }
    }
    catch (Exception e) {
      // Any exception escaping the loop is logged here and ends the thread.
      AppLog.logThrowable(e);
    }
  }
}
