package imagepage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

import gifimage.GifDrawable;

import app.otg.SafFile;
import org.test.flashtest.util.AppLog;

/**
 * Decodes the pictures of the image viewer's pages one at a time, newest request first, scaled
 * down to at most maxImageSize on the longer side (twice that for a page in microscope mode), and
 * hands each bitmap to its page on the UI thread. It ends with its activity.
 */
public class DecodeWorker extends Thread {
    private final WeakReference<Activity> activityRef;
    private final int maxImageSize;
    private final LinkedList<ViewerPage> queue = new LinkedList<ViewerPage>();
    private boolean running = true;

    public DecodeWorker(Activity activity, int maxImageSize) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.maxImageSize = maxImageSize;
        setDaemon(true);
        setPriority(Thread.NORM_PRIORITY - 1);
    }

    public void enqueue(ViewerPage page) {
        synchronized (queue) {
            queue.remove(page);
            queue.add(page);
            queue.notify();
        }
    }

    public void shutdown() {
        synchronized (queue) {
            running = false;
            queue.clear();
            queue.notify();
        }
    }

    private boolean activityGone() {
        Activity activity = activityRef.get();
        return activity == null || activity.isFinishing();
    }

    @Override
    public void run() {
        while (true) {
            ViewerPage page;
            synchronized (queue) {
                while (running && queue.isEmpty()) {
                    if (activityGone()) {
                        return;
                    }
                    try {
                        queue.wait(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                page = queue.removeLast();
            }
            decode(page);
        }
    }

    private InputStream open(ViewerPage page) throws IOException {
        Activity activity = activityRef.get();
        if (page.safFile != null && activity != null) {
            return activity.getContentResolver().openInputStream(page.safFile.getUri());
        }
        return new FileInputStream(page.filePath);
    }

    /**
     * The picture's size is read first, then it is decoded with the power-of-two sample size that
     * brings it within the limit: a 4000 x 3000 photo with limit 1024 decodes at 1000 x 750.
     */
    Bitmap decodeBitmap(ViewerPage page, int limit) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = open(page);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > limit) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = open(page);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private void decode(final ViewerPage page) {
        final Activity activity = activityRef.get();
        if (activity == null || page.isDetachedPage()) {
            return;
        }
        try {
            final boolean gif = page.fileType == 16;
            Bitmap bitmap = gif ? GifDrawable.getCachedFrame(page.filePath) : null;
            if (bitmap == null) {
                bitmap = decodeBitmap(page, page.microscopeMode ? maxImageSize * 2 : maxImageSize);
                if (gif && bitmap != null) {
                    GifDrawable.cacheFrame(page.filePath, bitmap);
                }
            }
            final Bitmap result = bitmap;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    page.onDecoded(result, gif);
                }
            });
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
        }
    }
}
