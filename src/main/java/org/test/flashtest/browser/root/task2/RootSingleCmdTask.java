/*
 * Runs one command through a root shell in the background while a horizontal progress dialog with
 * a cancel button is shown, then passes a success flag and the captured output to the callback.
 * The constructor shows the dialog at once, and doInBackground calls runCommand. runCommand stores
 * the command's output and any exception message in fields that onPostExecute later reads. The
 * cancelled flag is checked before and after the command, so a cancel during the run still ends
 * with a false result.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import callback.BiCallback;

import galvatro.GalvaTroManager;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.Toasts;

public class RootSingleCmdTask extends CommonTask<Void, Long, Boolean> {
    private final String logTag = "RootSingleCmdTask";

    private Activity activity;
    private BiCallback callback;
    private String command;
    private String output;
    private String errorMessage;
    private final ProgressDialog progressDialog;
    private int shellId = 0;
    private int progressTotal = 1;
    private boolean cancelled;

    public RootSingleCmdTask(Activity activity, String msg, String command, BiCallback callback) {
        this.activity = activity;
        this.command = command;
        this.callback = callback;
        this.output = "";

        progressDialog = ProgressDialogs.createProgressDialog(activity);
        progressDialog.setMessage(msg);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void cancelTask() {
        // The message is overwritten on every click, but the guard below makes sure cancel and
        // dismiss run only once.
        errorMessage = activity.getString(R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    private boolean runCommand(String cmdline) {
        boolean ret = false;
        try {
            StringBuilder sbResult = new StringBuilder();
            // Output is copied from sbResult whether or not the command succeeds, so a failed
            // command still reports whatever it printed.
            boolean success = GalvaTroManager.getInstance().runCommand(shellId, new String[]{cmdline}, sbResult, 0);
            output = sbResult.toString();
            AppLog.logDebug(logTag, command + "--> " + output);
            ret = success;
        } catch (Exception e) {
            AppLog.logThrowable(e);
            // On an exception ret stays false and output keeps its previous value, which is the
            // empty string set in the constructor.
            errorMessage = e.getMessage();
        }
        return ret;
    }

    private void showToast( String msg ) {
        Toasts.showToastDuration(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        boolean result = false;
        try {
            // Reset here, so an error message is set only by this run.
            errorMessage = "";
            if (cancelled) {
                return false;
            } else {
                if (cancelled == false) {
                    // Publishing 0 of 1 and then 1 of 1 moves the bar from 0 straight to 100
                    // percent.
                    publishProgress((long) 0, (long) progressTotal);

                    if (!runCommand(command)) {
                        return false;
                    }
                    publishProgress((long) 1, (long) progressTotal);
                }
            }
            if (cancelled)
                return false;

            result = true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            AppLog.logThrowable(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            if (callback != null)
                callback.onResult(true, output);
        } else {
            // A command that returns false without throwing leaves errorMessage empty, so no toast
            // is shown.
            if (!TextUtils.isEmpty(errorMessage))
                showToast(errorMessage);
            callback.onResult(false, output);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // The +0.5 rounds to the nearest percent; for example, 1 of 3 gives 33.83, which becomes
        // 33.
        int per = (int) (values[0] * 100.0 / values[1] + 0.5);
        progressDialog.setProgress(per);
    }

}
