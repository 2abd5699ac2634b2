/*
 * Renames one remote SMB entry while a modal spinner dialog is shown, then reports the outcome to
 * a ResultCallback. The constructor builds and shows the dialog, doInBackground performs the
 * rename through renameFile, and onPostExecute dismisses the dialog and either passes TRUE to the
 * callback or toasts errorMessage and passes FALSE. The cancelled flag and errorMessage are shared
 * between the dialog's Cancel button, the background step and onPostExecute.
 */
package org.test.flashtest.browser.smb.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import java.io.File;

import jcifs.smb.SmbFile;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.Toasts;

import app.imageload.SmbFileItem;
import app.imageload.SmbSession;
import callback.ResultCallback;

public class RenameFileTask extends CommonTask<Void, Long, Boolean> {

    private final String TAG = "RenameFileTask";
    private final ProgressDialog progressDialog;
    private ResultCallback callback;
    private Activity activity;

    private SmbFileItem target;
    private String fileName;
    private boolean cancelled;
    private String errorMessage;
    private long progressMax;

    public RenameFileTask(Activity activity, SmbFileItem target, String fileName, ResultCallback callback) {
        this.activity = activity;
        this.target = target;
        this.fileName = fileName;
        this.callback = callback;
        progressDialog = ProgressDialogs.createProgressDialog(activity);
        progressDialog.setMessage(activity.getString(org.dalvero.zipperplus.R.string.popup_menitem_rename));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // With setCancelable(false) below, the back key does not close the dialog, so this button
        // is the only way to cancel.
        progressDialog.setButton(activity.getString(org.dalvero.zipperplus.R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelTask();
                    }
                });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The cancellation text is set on every press, but cancellation is requested and the dialog
     * dismissed only on the first press.
     */
    private void cancelTask() {
        errorMessage = activity.getString(org.dalvero.zipperplus.R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    private boolean renameFile(SmbFileItem target, String newName) {
        boolean result = true;
        try {
            // The destination is a sibling of the source: the parent URL joined to newName with
            // the platform separator. Any exception, including one from renameTo, is logged and
            // its message kept for the toast.
            SmbFile file = new SmbFile(target.parentUrl + File.separator + newName, SmbSession.getInstance().getAuth());
            target.smbFile.renameTo(file);
        } catch (Exception ex) {
            AppLog.logThrowable(ex);
            errorMessage = ex.getMessage();
            result = false;
        }

        // Generic text for an exception without a message; it is also set after a successful
        // rename, but onPostExecute shows errorMessage only on a false result.
        if (!cancelled) {
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = activity.getString(org.dalvero.zipperplus.R.string.msg_failed_to_rename);
            }
        }
        return result;
    }

    private void showToast(final String msg) {
        Toasts.showToastDuration(activity, msg, 1);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = true;
        try {
            // Cleared here, so a cancellation message set before this point is dropped and no
            // toast follows.
            errorMessage = "";
            if (cancelled) {
                result = false;
            } else {
                progressMax = 1;
                publishProgress(0L, progressMax);
                result = renameFile(target, fileName);
                if (result) {
                    publishProgress(progressMax, progressMax);
                    // The rename itself is not interrupted; a cancel pressed while it ran turns a
                    // completed rename into a false result.
                    if (cancelled) {
                        result = false;
                    }
                }
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
            AppLog.logThrowable(e);
            result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            if (callback != null) {
                callback.run(Boolean.TRUE);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            callback.run(Boolean.FALSE);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (progressMax > 0) {
            // Rounds to the nearest percent: 0 of 1 gives 0.5, cast to 0; 1 of 1 gives 100.5, cast
            // to 100.
            progressDialog.setProgress((int) (100D * values[0] / values[1] + 0.5D));
        }
    }
}
