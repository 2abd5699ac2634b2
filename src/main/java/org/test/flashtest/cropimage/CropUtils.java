package org.test.flashtest.cropimage;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;

/**
 * Bitmap and job helpers of the crop screen.
 */
public class CropUtils {

    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /** The bitmap turned by degrees about its centre (itself when degrees is 0). */
    public static Bitmap rotate(Bitmap b, float degrees) {
        if (degrees == 0 || b == null) {
            return b;
        }
        Matrix m = new Matrix();
        m.setRotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    /**
     * Scales source to cover targetWidth x targetHeight and crops the middle. A source smaller than
     * the target is scaled up only with scaleUp; otherwise it is centred on a blank target.
     */
    public static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight, boolean scaleUp) {
        int deltaX = source.getWidth() - targetWidth;
        int deltaY = source.getHeight() - targetHeight;
        if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
            Bitmap target = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(target);
            int left = Math.max(0, deltaX / 2);
            int top = Math.max(0, deltaY / 2);
            Rect src = new Rect(left, top, left + Math.min(targetWidth, source.getWidth()), top + Math.min(targetHeight, source.getHeight()));
            int dstX = (targetWidth - src.width()) / 2;
            int dstY = (targetHeight - src.height()) / 2;
            c.drawBitmap(source, src, new Rect(dstX, dstY, dstX + src.width(), dstY + src.height()), null);
            return target;
        }
        float scale = Math.max((float) targetWidth / source.getWidth(), (float) targetHeight / source.getHeight());
        scaler.setScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), scaler, true);
        int x = Math.max(0, (scaled.getWidth() - targetWidth) / 2);
        int y = Math.max(0, (scaled.getHeight() - targetHeight) / 2);
        Bitmap target = Bitmap.createBitmap(scaled, x, y, Math.min(targetWidth, scaled.getWidth()), Math.min(targetHeight, scaled.getHeight()));
        if (scaled != source && scaled != target) {
            scaled.recycle();
        }
        return target;
    }

    /**
     * Runs job on its own thread behind a progress dialog, which closes (on handler) when the job
     * ends or the activity is destroyed.
     */
    public static void startBackgroundJob(final MonitoredActivity activity, String title, String message,
                                          final Runnable job, final Handler handler) {
        final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
        final MonitoredActivity.LifeCycleListener listener = new MonitoredActivity.LifeCycleListener() {
            @Override
            public void onActivityDestroyed(MonitoredActivity a) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        activity.addLifeCycleListener(listener);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.removeLifeCycleListener(listener);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
