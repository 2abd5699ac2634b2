/*
 * Captures a WebView into a PNG in the public Pictures/Screenshots folder and passes the saved
 * File to a callback. The constructor shows a spinner dialog. onPreExecute takes the bitmap:
 * either the visible part of the view cropped from the window's drawing cache, or the whole page
 * drawn after resizing the view to its content height. doInBackground compresses it to a
 * timestamped file and recycles it, then onPostExecute dismisses the dialog and calls the
 * callback. Context and WebView are held through weak references, so a destroyed screen makes the
 * task skip the capture or the callback.
 */
package org.test.flashtest.viewer.web;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.ProgressDialogs;

import app.callback.ResultCallback;

public class WebViewCaptureTask extends CommonTask2<Void, Void, Void> {

    private WeakReference contextRef;
    private WeakReference webViewRef;
    private WeakReference bitmapRef;
    private Bitmap bitmap;
    /**
     * savedFile is set only after the PNG has been fully written and closed; onPostExecute uses it
     * as the success signal.
     */
    private File savedFile;

    private boolean fullPage;

    private ResultCallback callback;
    private ProgressDialog progressDialog;

    public WebViewCaptureTask(Context context, WebView webView, boolean fullpage, ResultCallback callback) {
        this.contextRef = new WeakReference(context);
        this.webViewRef = new WeakReference(webView);

        this.fullPage = fullpage;
        this.callback = callback;

        // The dialog is created and shown from the constructor, so the task must be built on the
        // UI thread with a context that can host a dialog.
        showProgress(context, context.getString(R.string.msg_wait_a_moment));
    }

    /**
     * Any exception is logged and null is returned, so onPreExecute stores no bitmap and no file
     * is written.
     */
    private Bitmap captureWindow(Context context, WebView webView) {
        Bitmap b = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                b = captureVisibleArea(context, webView);
            } else {
                b = captureVisibleArea(context, webView);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        return b;
    }

    private Bitmap captureVisibleArea(Context context, WebView webView) {

        Rect offsetRect = new Rect();
        // The visible rectangle is in the root view's coordinates, which matches the root view's
        // drawing cache that is cropped below.
        webView.getGlobalVisibleRect(offsetRect);

        Bitmap returnedBitmap = Bitmap.createBitmap(offsetRect.width(), offsetRect.height(), Bitmap.Config.ARGB_8888);

        int location[] = new int[2];
        webView.getLocationInWindow(location);

        // The context must be an Activity, since the screen image comes from its window's decor
        // view.
        Activity activity = (Activity) context;

        View scrView = activity.getWindow().getDecorView();
        View rootView = scrView.getRootView();
        // Enabling the drawing cache, copying it, then disabling it gives a separate copy of the
        // whole window that stays valid after the cache is released.
        rootView.setDrawingCacheEnabled(true);
        Bitmap screenBitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        if (screenBitmap != null) {
            // Width and height are clamped so the crop stays inside the screen bitmap. For
            // example, a visible rectangle with top 200 and height 1800 on a screen image 1920
            // high gives h = min(1800, 1720) = 1720.
            int w = Math.min(offsetRect.width(), screenBitmap.getWidth()-offsetRect.left);
            int h = Math.min(offsetRect.height(), screenBitmap.getHeight()-offsetRect.top);
            returnedBitmap = Bitmap.createBitmap(screenBitmap, offsetRect.left, offsetRect.top, w, h);
            if (returnedBitmap != null) {
                // createBitmap can return the source itself when the region covers all of it, so
                // screenBitmap is recycled only when it is a separate bitmap.
                if (!screenBitmap.equals(returnedBitmap)) {
                    screenBitmap.recycle();
                    screenBitmap = null;
                }
            }
        }

        return returnedBitmap;
    }

    private Bitmap captureFullPage(WebView webView) {
        // The page height in pixels is the content height times the zoom, rounded. For example,
        // content height 2000 at scale 1.5 gives 3000.5, truncated to 3000.
        final float scale = webView.getScale();

        int width = webView.getWidth();
        int height = (int) ((webView.getContentHeight() * scale) + 0.5);

        // Laying the view out at full content height lets draw() render the whole page instead of
        // only the visible viewport.
        webView.layout(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Drawable background = webView.getBackground();
        Canvas canvas = new Canvas(bitmap);
        // The background, or white when there is none, is painted first, so transparent page areas
        // are not transparent in the PNG.
        if (background != null) {
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        webView.draw(canvas);

        return bitmap;
    }

    /**
     * The field is cleared even when dismiss throws, so a later showProgress creates a new dialog.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            progressDialog = null;
        }
    }

    /**
     * Does nothing when a dialog already exists; failures to create or show it are only logged.
     */
    private void showProgress(Context context, String msg) {
        try {
            if (progressDialog == null) {
                progressDialog = ProgressDialogs.createProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(msg);
                progressDialog.show();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);;
        }
    }


    /**
     * Resizes the view to the full scaled content height, then posts action to run on the view
     * after 1000 ms.
     */
    public static void runAfterLayout(final WebView v, final Runnable action) {
        final float scale = v.getScale();
        int width = v.getWidth();
        int height = (int) ((v.getContentHeight() * scale) + 0.5);

        v.layout(0, 0, width, height);
        
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                action.run();
            }
        }, 1000);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A stopped task, or a context or WebView already collected, leaves bitmapRef null, which
        // makes doInBackground skip saving.
        if (isStopped()) {
            return;
        }

        Context context = (Context) contextRef.get();
        WebView webView = (WebView) webViewRef.get();

        if (context != null && webView != null) {

            try {
                Bitmap bmp = null;
                if (fullPage) {
                    bmp = captureFullPage(webView);
                } else {
                    bmp = captureWindow(context, webView);
                }

                if (bmp != null) {
                    // Held strongly until doInBackground has saved and recycled it.
                    bitmap = bmp;
                    bitmapRef = new WeakReference(bmp);
                }
            } catch (Throwable e) {
                AppLog.logThrowable(e);
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Nothing is written when no bitmap was captured.
        if (bitmapRef != null && bitmapRef.get() != null) {

            try {
                if (isStopped()) {
                    return null;
                }

                // Files go to Pictures/Screenshots on shared storage, which is created with its
                // parents if missing. Names follow yyyyMMdd-HHmmss, so two captures in the same
                // second share a name and the later one overwrites the first.
                File rootSd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File captureDir = new File(rootSd, "Screenshots");
                if (!captureDir.exists()) {
                    captureDir.mkdirs();
                }

                File saveFile = new File(captureDir, DateFormat.format("yyyyMMdd-HHmmss", new Date()) + ".png");
                // The stream is closed in finally even if compression fails. PNG is lossless, so
                // the quality value 100 has no effect.
                FileOutputStream out = new FileOutputStream(saveFile);
                try {
                    ((Bitmap) bitmapRef.get()).compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }

                savedFile = saveFile;
            } catch (Throwable e) {
                AppLog.logThrowable(e);
            } finally {
                // In every outcome, including a stop request, the bitmap is recycled and both
                // references are dropped, so the capture's memory is released as soon as this step
                // ends.
                Bitmap bmp = (Bitmap) bitmapRef.get();
                if (bmp != null) {
                    bmp.recycle();
                }
                bitmapRef.clear();
                bitmap = null;
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            // The dialog is dismissed before the stop check, so it never stays on screen after a
            // stopped task.
            dismissProgress();
            if (isStopped()) {
                return;
            }

            Context context = (Context) contextRef.get();
            WebView webView = (WebView) webViewRef.get();

            if (context != null && webView != null) {
                // The callback gets the saved File only if it was written and still exists;
                // otherwise the callback is not called at all.
                if (savedFile != null && savedFile.exists()) {
                    try {
                        callback.accept(savedFile);
                    } catch (Throwable e) {
                        AppLog.logThrowable(e);
                    }
                }
            }

        } finally {
            // The inherited stopRequested flag is set in every case once post-processing ends.
            stopRequested = true;
        }
    }
}
