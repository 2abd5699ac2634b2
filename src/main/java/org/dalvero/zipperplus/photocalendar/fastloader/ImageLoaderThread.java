/*
 * Runs a single worker thread that decodes local image files through Universal Image Loader at a
 * fixed square target size and posts each bitmap to its TouchImageView on the UI thread. Callers
 * add LoadRequests with enqueue. run waits on this thread's monitor, takes the newest request and
 * loads it outside the lock. The running flag, set false by shutdown, stops the loop and makes
 * later requests be dropped. A request is skipped when it is cancelled, or when its view or the
 * activity is gone.
 */
package org.dalvero.zipperplus.photocalendar.fastloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileSizeUtil;
import org.test.flashtest.util.SystemUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class ImageLoaderThread extends Thread {
    final String logTag = "ImageLoaderThread";

    private WeakReference activityRef;
    /**
     * Holds LoadRequests waiting to load; it is guarded by this object's monitor, and requests are
     * taken from the tail.
     */
    private LinkedList pendingRequests = new LinkedList();
    private boolean running = true;
    private int size = 1024;
    private ImageSize loadSize;
    private DisplayImageOptions displayOptions;

    public ImageLoaderThread(Activity activity, int loadImageSize) {
        super();
        activityRef = new WeakReference(activity);
        size = loadImageSize;
        // The target is square: a loadImageSize of 1024 gives a 1024x1024 decode size.
        loadSize = new ImageSize(size, size);
        // Priority 4 is one step below the normal thread priority of 5, so decoding yields to the
        // UI thread.
        setPriority(4);
        // A transparent placeholder is shown while loading and on failure, and EXIF orientation is
        // ignored here because the angle is applied by TouchImageView through request.position.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.circle_menu_transparent)
                .showImageOnFail(R.drawable.circle_menu_transparent).cacheInMemory(true).considerExifParams(false).build();
    }

    /**
     * With joint true, the caller blocks for up to 3 seconds waiting for the thread to finish.
     */
    public void shutdown(boolean joint) {
        synchronized (this) {
            running = false;
            pendingRequests.clear();
            // Wakes run if it is waiting, so it sees running is false and leaves the loop.
            this.notify();
        }
        if (joint) {
            try {
                this.join(3 * 1000);
            } catch (InterruptedException e) {
                AppLog.logThrowable(e);
            }
        }
    }

    public void enqueue(final LoadRequest request) {
        synchronized (this) {
            // Requests that arrive after shutdown are dropped silently.
            if (!running) {
                return;
            }
            pendingRequests.add(request);
            this.notify();
        }
    }

    public void loadImage(final LoadRequest request) {
        if (request.reference == null || request.reference.get() == null || activityRef.get() == null || request.cancelled || !running) {
            return;
        }

        try {
            final File file = new File(request.path);
            Uri imageUri = Uri.fromFile(file);
            String imagePath = imageUri.toString();
            // Decodes synchronously on this worker thread and returns null when loading fails.
            final Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imagePath, loadSize, displayOptions);
            // Checked again because the decode can take long, and the fragment may have been
            // destroyed meanwhile.
            if (request.cancelled || !running) {
                return;
            }
            if (bitmap == null) {
                return;
            }
            // Position (the picture's angle) -1 means unknown. It is read from the file's EXIF
            // orientation, and falls back to 0 when the file has none.
            if (request.position == -1) {
                int position = FileSizeUtil.getExifOrientation(ImageViewerApp.instance, request.path);
                if (position >= 0) {
                    request.position = position;
                }
            }
            // When EXIF gives no usable value, the angle becomes 0; for example, a negative EXIF
            // result leaves -1, which is then replaced by 0.
            if (request.position == -1) {
                request.position = 0;
            }
            AppLog.logDebug(logTag, "path: " + request.path);
            if (activityRef.get() != null) {
                ((Activity) activityRef.get()).runOnUiThread(new Runnable() {
                    public void run() {
                        // Checked once more on the UI thread, because cancellation can happen
                        // between posting and running.
                        if (request.cancelled || !running) {
                            return;
                        }

                        if (request.reference != null && request.reference.get() != null) {
                            ((TouchImageView) request.reference.get()).setImageBitmap(bitmap, request.position);
                        }
                    }
                });
            }

        } catch (Exception e) {
            AppLog.logThrowable(e);
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
            SystemUtils.requestGarbageCollection();
        }
    }

    @Override
    public void run() {
        LoadRequest request;
        try {
            while (true) {
                synchronized (this) {
                    if (!running) {
                        break;
                    }

                    try {
                        // A single if rather than a loop: if an interrupt wakes the thread while
                        // the queue is still empty, the empty check below ends the thread.
                        if (pendingRequests.isEmpty())
                            this.wait();
                    } catch (InterruptedException ignored) {
                    }

                    if (!running) {
                        break;
                    }
                    if (pendingRequests.isEmpty()) {
                        break;
                    }
                    // Taken from the tail, so the newest request loads first: after enqueueing A
                    // and then B, B is decoded before A.
                    request = (LoadRequest) pendingRequests.removeLast();
                }
                // Loaded outside the lock, so enqueue and shutdown are not blocked during a
                // decode.
                loadImage(request);
            }

        } catch (Exception e) {
            AppLog.logThrowable(e);
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
        }

    }

}
