/*
 * Copies a file reached through a SafFile URI into its local copy path on a background task, shows
 * progress in a horizontal dialog, and reports the local path or a failure to a callback. start
 * builds the task and starts it; the constructor shows the dialog at that point. doInBackground
 * reuses an existing local file whose length equals the source length, and otherwise checks free
 * space and calls copyContent, which publishes a running byte count that onProgressUpdate turns
 * into a percentage. onPostExecute dismisses the dialog, then either passes the absolute path to
 * the callback or shows errorMessage, deletes the local file and reports false. The cancel button
 * and the copy loop share the canceled flag and the two stream fields, and both close the streams
 * under the instance lock.
 */
package org.test.flashtest.browser.otgtask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import callback.BiCallback;

import app.mount.StorageHelper;

import app.otg.SafFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.Toasts;

/**
 * The Long progress values are byte counts from copyContent and doInBackground, and the Boolean
 * result tells onPostExecute whether targetFile is ready to hand to the callback.
 */
public class MarshMallowOtgFileExecTask extends CommonTask<Void, Long, Boolean> {
    private Activity activity;
    private final ProgressDialog progressDialog;
    private SafFile source;
    private BiCallback callback;
    private File targetFile;
    /**
     * The streams are fields rather than locals so that cancelTask, run from the dialog button,
     * can close them while copyContent is still reading or writing.
     */
    private InputStream inputStream;
    private FileOutputStream outputStream;
    /**
     * Set only by cancelTask. It is checked before the copy, inside the read loop, after the copy
     * and again in onPostExecute.
     */
    private boolean canceled;

    /**
     * doInBackground resets this to an empty string first, so any non-empty text afterwards marks
     * failure; onPostExecute shows it as a toast.
     */
    private String errorMessage;

    /**
     * The source length in bytes. It is the denominator for the progress percentage and the size
     * compared against the existing local file and the free space.
     */
    private Long totalLength;

    /**
     * Private so the task is created only through start; it builds and shows the dialog at once,
     * so it runs on the thread that calls start.
     */
    private MarshMallowOtgFileExecTask(Activity act, SafFile src, BiCallback callback) {
        this.activity = act;
        this.source = src;
        this.callback = callback;

        progressDialog = ProgressDialogs.createProgressDialog(activity);
        progressDialog.setMessage(this.activity.getString(R.string.reading_a_file));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        // Not cancelable by the back key, so the dialog can only be closed through the button,
        // which runs cancelTask, or by onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * errorMessage is set before the guard, so the canceled text is in place for onPostExecute's
     * failure branch. The guard makes cancel and dismiss run only once. The streams are closed
     * under the same lock copyContent uses when it closes them.
     */
    private void cancelTask() {
        errorMessage = activity.getString(R.string.canceled2);
        if (canceled == false) {
            canceled = true;
            cancel(false);
            progressDialog.dismiss();
        }

        synchronized (this) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

    /**
     * Streams the source URI into output and publishes the running total after each chunk. On
     * success it returns with errorMessage untouched. On an exception it stores the exception
     * message and closes whatever streams are still open. It falls through to the final check so
     * that the failure always leaves a message unless the copy was canceled.
     */
    private void copyContent(SafFile source, File output) {
        try {
            inputStream = activity.getContentResolver().openInputStream(source.getUri());
            outputStream = new FileOutputStream(output);

            // larger buffer when more than 50 is reported
            final byte[] buf = new byte[SystemUtils.getAvailableMemoryMb(activity) > 50 ? 10240 : 4096];
            long totalRead = 0;
            int read;
            // The loop stops on a read of zero or less. canceled is checked after a read, so the
            // chunk just read is not written. For a 25,000-byte file and a 10240-byte buffer, the
            // published totals are 10240, 20480 and 25000.
            while ((read = inputStream.read(buf)) > 0) {
                if (canceled) break;
                outputStream.write(buf, 0, read);
                totalRead += read;

                publishProgress(totalRead);
            }

            // Both streams are closed and cleared under the lock cancelTask also holds, so the two
            // close blocks never run at the same time.
            synchronized (this) {
                outputStream.close();
                outputStream = null;
                inputStream.close();
                inputStream = null;
            }
            // Returning here skips the fallback message below, so a successful copy leaves
            // errorMessage empty for doInBackground's check.
            return;

        } catch (Exception e) {
            AppLog.logThrowable(e);
            errorMessage = e.getMessage();
            synchronized (this) {
                try {
                    if (outputStream != null) outputStream.close();
                } catch (Exception ex) {
                    AppLog.logThrowable(ex);
                }
                outputStream = null;
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception ex) {
                    AppLog.logThrowable(ex);
                }
                inputStream = null;
            }
        }

        // Reached only after an exception. An exception without a message would leave errorMessage
        // empty, and doInBackground would then count the copy as a success, so a generic text is
        // filled in unless the user canceled.
        if (!canceled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.msg_failed_to_open);
        }
    }

    /**
     * Entry point for callers: the new task's constructor shows the progress dialog, then the task
     * is started with no parameters.
     */
    public static void start(Activity act, SafFile src, BiCallback callback) {
        new MarshMallowOtgFileExecTask(act, src, callback).startTask((Void) null);
    }

    private void showToast(String msg) {
        Toasts.showToastDuration(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
       try {
           // Cleared first so that only messages set during this run decide the outcome.
           errorMessage = "";

           if (canceled) {
               return false;
           }

           totalLength = source.length();
           // Publishing zero puts the bar back to the start before any copying.
           publishProgress(0L);

           String localPath = source.getLocalCopyPath();
           targetFile = new File(localPath);
           // The copy is skipped when the local path already holds a regular file of exactly the
           // source length. For example, a 5,000,000-byte source reuses a 5,000,000-byte local
           // file but copies again over a 3,000,000-byte one.
           if (!targetFile.isFile() || targetFile.length() != totalLength) {
               long availSize = StorageHelper.getAvailableSpace();
               // A result of -1 counts as failure, and the free space must be strictly greater
               // than the file length. With 1,000 bytes free, a 1,000-byte file is refused.
               if (availSize == -1 || availSize <= totalLength) {
                   errorMessage = activity.getString(R.string.msg_failed_to_open);
                   return false;
               }
               copyContent(source, targetFile);
               if (!TextUtils.isEmpty(errorMessage)) {
                   return false;
               }
           }

           // Publishing the full length fills the bar to 100 even when the copy was skipped. A
           // zero length is not published, matching the guard in onProgressUpdate.
           if (totalLength > 0) {
               publishProgress(totalLength);
           }

           if (canceled) {
               return false;
           }
           return true;
       } catch (Exception e){
           // If the exception has no message, errorMessage becomes null and onPostExecute shows no
           // toast.
           errorMessage = e.getMessage();
           AppLog.logThrowable(e);
       }
       return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        try {
            if (result && !canceled) {
                if (callback != null) {
                    // On success the callback gets true and the absolute local path, and the file
                    // stays in place for reuse next time.
                    callback.onResult(true, targetFile.getAbsolutePath());
                }
            } else {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    showToast(errorMessage);
                }
                // On failure or cancel the local file is removed so an incomplete copy does not
                // stay at the copy path.
                if (targetFile != null && targetFile.exists()) targetFile.delete();

                callback.onResult(false, null);
            }
        } finally {
            // Cleared in finally so the finished task no longer refers to the activity, even if
            // the callback throws.
            activity = null;
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
       // The percentage is rounded to the nearest integer by adding 0.5 before the int cast. For
       // example, 2,500 of 10,000 bytes gives 25.0 + 0.5, which becomes 25, and 2 of 3 gives 66.67
       // + 0.5, which becomes 67.
       if (totalLength > 0) {
           progressDialog.setProgress((int) (progress[0] * 100.0 / totalLength + 0.5));
       }
    }
}
