/*
 * Deletes the given files and folders by running one shell rm -r per target through
 * GalvaTroManager on the background thread, while a progress dialog built in the constructor shows
 * the count. Targets are handled in order. A failed command or "Read-only file system" output sets
 * cancelled and hasError, which stops the loop and makes the result false. cancelTask, reached
 * from the Cancel button or a dialog cancel, sets the same volatile flag, which is checked before
 * and after each target. onPostExecute closes the dialog, shows any error and passes the result to
 * the callback.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.ResultCallback;

import galvatro.GalvaTroManager;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.Toasts;
import shell.command.ShellCommand;

public class FileDeleteTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = FileDeleteTask.class.getSimpleName();
    private final Dialog dialog;
    /**
     * Both flags are volatile because cancelTask writes them on the UI thread while deleteFiles
     * polls cancelled in the background.
     */
    private volatile boolean userCancelled = false;
    private volatile boolean cancelled = false;
    private boolean hasError = false;
    private String errorMessage = "";
    private Activity activity = null;
    private File[] targetFiles = null;
    private int commandCount = 0;
    private String totalLabel = null;
    private long totalCount = 0;
    private long doneCount = 0;
    private String currentName = null;
    private long currentSize = 0;
    private long currentDone = 0;
    private ResultCallback callback = null;

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;
    private ArrayList pendingList = new ArrayList();

    /**
     * Builds and shows the dialog at once, so the task has to be created on the UI thread.
     */
    public FileDeleteTask(Activity activity, File[] targetFiles, ResultCallback completionListener) {
        super();
        this.activity = activity;
        this.targetFiles = targetFiles;
        this.callback = completionListener;
        this.commandCount = 0;

        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.cmd_progressbar_dialog);
        infoText1 = (TextView) dialog.findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) dialog.findViewById(R.id.progress1);
        infoText2 = (TextView) dialog.findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) dialog.findViewById(R.id.progress2);
        openButton = (Button) dialog.findViewById(R.id.openBtn);
        openButton.setVisibility(View.GONE);
        cancelButton = (Button) dialog.findViewById(R.id.cancelBtn);

        progressBar1.setMax(100);
        progressBar2.setMax(100);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTask();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                cancelTask();
            }
        });
        dialog.setTitle(R.string.delete_job);
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return deleteFiles();
    }

    /**
     * Values arrive as item size, item done, total and done count. Item size is always 1 here, so
     * the item bar shows 0% when a target starts and 100% after rm succeeds. The second of five
     * targets shows "(2/5)" and 40% on the overall bar.
     */
    @Override
    protected void onProgressUpdate(Long... progress) {
        String info1 = "";
        if (progress[0] >= 0) {
            double percent = 0;
            if (progress[0] > 0) {
                percent = ((double) progress[1] / (double) progress[0] * 100.0d);
            }
            progressBar1.setProgress((int) percent);
            info1 = String.format("%s (%d)%%", currentName, (int) percent);
        }
        infoText1.setText(info1);

        String info2 = "";
        if (progress[2] >= 0) {
            double percent = 0;
            if (progress[2] > 0) {
                percent = ((double) progress[3] / (double) progress[2] * 100.0d);
            }
            progressBar2.setProgress((int) percent);
            info2 = String.format("%s (%d/%d)", totalLabel, progress[3], progress[2]);
        }
        infoText2.setText(info2);
    }

    /**
     * isShowing is checked because cancelTask may already have dismissed the dialog; the callback
     * gets the result on both paths.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        // The error toast appears only when a step failed and the user did not cancel.
        if (userCancelled == false && hasError == true) {
            Toasts.showToastDuration(activity, "Copy Error", Toast.LENGTH_SHORT);
        }

        if (result == true) {
            if (callback != null)
                callback.run(result);
        } else {
            if (TextUtils.isEmpty(errorMessage) == false)
                showError(errorMessage);

            if (callback != null)
                callback.run(result);
        }
    }

    /**
     * totalCount stays at the number of targets, because rm -r removes a folder's contents in the
     * same command without listing them. Returns true only if no target failed and no cancel
     * happened; an exception gives false.
     */
    private boolean deleteFiles() {
        boolean result = false;
        try {
            StringBuilder userBuffer = new StringBuilder();

            int len = targetFiles.length;
            int max = targetFiles.length;
            totalCount = max;
            totalLabel = "";
            for (int i = 0; i < len; i++) {
                if (cancelled == true)
                    break;

                deleteFile(targetFiles[i]);

                if (cancelled == true)
                    return false;
            }

            if (cancelled == true)
                return false;
            // The closing echo's result is ignored, and showOutput drops its "Ended" output.
            execCommand("echo Ended", userBuffer, 60 * 1000);
            result = true;
            if (cancelled == false) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        return result;
    }

    /**
     * Clears the reused buffer before each command so the read-only check sees only this command's
     * output. An exception is logged, its message is kept for onPostExecute, and false is
     * returned.
     */
    private boolean execCommand(String command, StringBuilder userBuffer, int timeout) {
        boolean result = false;
        try {
            if (userBuffer.length() > 0)
                userBuffer.delete(0, userBuffer.length());
            boolean ok = GalvaTroManager.getInstance().runCommand(commandCount, new String[]{command}, userBuffer, timeout);
            if (userBuffer.length() > 0) {
                showOutput(userBuffer.toString());
            }
            AppLog.logDebug(tag, command + "--> " + userBuffer.toString());
            result = ok;
        } catch (Exception e) {
            AppLog.logThrowable(e);
            errorMessage = e.getMessage();
        }
        return result;
    }

    private void showError(String error) {
        Toasts.showToastDuration(activity, error, Toast.LENGTH_LONG);
    }

    /**
     * Posts the toast with runOnUiThread because it is called from the background thread, and
     * checks isFinishing again inside the runnable.
     */
    private void showOutput(final String output) {
        if (activity.isFinishing())
            return;
        if (TextUtils.isEmpty(output))
            return;
        if ("Ended".equals(output))
            return;
        if (output.startsWith("Unable to chmod"))
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                Toasts.showToastDuration(activity, output, Toast.LENGTH_SHORT);
            }
        });
    }

    // 파일과 폴더 모두 한 번의 rm -r 명령으로 삭제
    private void deleteFile(File src) {
        if (cancelled == true)
            return;

        StringBuilder userBuffer = new StringBuilder();
        // The target counts as started before rm runs, so the label reads "(1/3)" while the first
        // of three is being removed.
        doneCount++;
        currentDone = 0;
        currentName = src.getName();
        currentSize = 1;
        publishProgress(currentSize, currentDone, totalCount, doneCount);
        String quotedSource = ShellCommand.quote(src.getPath());
        AppLog.logDebug(tag, "->" + quotedSource);

        // Two-minute timeout; a failed command stops the whole job.
        if (execCommand("rm -r  " + quotedSource, userBuffer, 2 * 60 * 1000) == false) {
            cancelled = true;
            hasError = true;
            return;
        }
        // Output that mentions "Read-only file system" counts as a failure even if the command
        // reported success.
        if (userBuffer.length() > 0 && userBuffer.indexOf("Read-only file system") > 0) {
            cancelled = true;
            hasError = true;
            return;
        }

        if (cancelled == true)
            return;

        currentDone = currentSize;
        publishProgress(currentSize, currentDone, totalCount, doneCount);
    }

    /**
     * Every call sets userCancelled, but cancel and dismiss run only the first time cancelled is
     * raised.
     */
    public void cancelTask() {
        userCancelled = true;
        if (cancelled == false) {
            cancelled = true;
            cancel(false);
            dialog.dismiss();
        }
    }
}
