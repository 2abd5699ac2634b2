/*
 * Detects the text encoding of a content Uri or a local file on a background thread and reports it
 * through a callback. The caller builds the task with one of the two sources and calls startCheck.
 * onPreExecute shows a non-cancelable spinner while the context is still alive. The result string,
 * "UTF-8" unless detection ran and returned a value, reaches the callback in onPostExecute after
 * the dialog is dismissed, with an error toast first if detection threw. The finished flag, set by
 * stopTask or at the end of onPostExecute, suppresses the callback and makes later stops no-ops.
 */
package org.test.flashtest.browser.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import callback.ResultCallback;

import java.io.File;
import java.lang.ref.WeakReference;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CharsetDetector;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public class EncodingCheckerTask extends CommonTask<Void, Void, String> {
    private ProgressDialog progressDialog;
    /**
     * Held weakly so a finished or rotated screen is not kept alive. If it is gone, detection is
     * skipped and the callback is not run.
     */
    private WeakReference<Context> contextRef;
    private ResultCallback callback;
    private Uri uri;
    private File file;
    /**
     * Set only when the exception carries a non-empty message, so errors without a message are
     * logged but never toasted.
     */
    private boolean hasError;
    private String errorMessage;
    private boolean finished = false;

    public EncodingCheckerTask(Context context, Uri uri, ResultCallback callback) {
        this.contextRef = new WeakReference<Context>(context);
        this.uri = uri;
        this.callback = callback;
    }

    /**
     * With this constructor uri stays null, which makes doInBackground take the file branch.
     */
    public EncodingCheckerTask(Context context, File file, ResultCallback callback) {
        this.contextRef = new WeakReference<Context>(context);
        this.file = file;
        this.callback = callback;
    }

    private void dismissDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    private boolean isStopRequested() {
        return (finished || isCancelled());
    }

    public void startCheck() {
        // Passes a single null Void, since the task takes no real input.
        super.startTask(new Void[] { null });
    }

    @Override
    protected String doInBackground(Void... params) {
        String encoding = "UTF-8";
        try {
            if (contextRef.get() != null) {
                // A Uri takes precedence; the file path is used only when no Uri was given.
                if (uri != null) {
                    encoding = new CharsetDetector().detectCharsetFromUri(uri);
                } else {
                    encoding = new CharsetDetector().detectCharsetFromFile(file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                hasError = true;
                errorMessage = e.getMessage();
            }
        }
        return encoding;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // Once stopped, the dialog was already dismissed by stopTask and the callback is
            // skipped. The finally block still clears every reference.
            if (!isStopRequested()) {
                dismissDialog();
                if (contextRef.get() != null) {
                    if (callback != null) {
                        if (hasError) {
                            // The toast uses the application instance rather than the weak
                            // context. The callback still runs afterwards, with the "UTF-8"
                            // fallback.
                            Toasts.showToastDuration(ImageViewerApp.getInstance(), errorMessage, Toast.LENGTH_SHORT);
                        }
                        callback.run(result);
                    }
                }
            }
        } finally {
            callback = null;
            this.finished = true;
            if (contextRef != null) {
                contextRef.clear();
                contextRef = null;
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (contextRef.get() != null) {
            progressDialog = ProgressDialogs.createProgressDialog(contextRef.get());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(contextRef.get().getString(R.string.reading_a_file));
            // Non-cancelable, so only stopTask or completion dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public void stopTask() {
        // The guard makes repeated calls, or calls after onPostExecute, do nothing. cancel(false)
        // only requests cancellation and does not interrupt detection that is already running.
        if (!finished) {
            dismissDialog();
            finished = true;
            cancel(false);
        }
    }
}
