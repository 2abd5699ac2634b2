/*
 * Downloads one SMB file to a local path while a horizontal progress dialog shows percent done,
 * then passes TRUE or FALSE to the callback. The constructor builds and shows the dialog.
 * doInBackground resolves the size if unknown and calls downloadTo, whose reads publish byte
 * counts to onProgressUpdate. The dialog's cancel button runs cancelTask, which sets canceled
 * (polled by the read loop), deletes the local file and closes the shared streams under the task's
 * lock.
 */
package org.test.flashtest.browser.smb.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import callback.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.net.UnknownHostException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFileInputStream;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.Toasts;

import app.imageload.SmbFileItem;

public class OpenFileTask extends CommonTask<Void, Long, Boolean> {
    private final ProgressDialog progressDialog;
    private SmbFileItem entry;
    private String localPath;
    private String errorMessage;
    private Activity activity;
    /**
     * A negative value means unknown, and doInBackground then asks the server for the length; zero
     * disables progress updates.
     */
    private Long totalSize;
    private boolean canceled;
    /**
     * Held in fields so cancelTask can close them while a download is running.
     */
    private SmbFileInputStream inputStream;
    private FileOutputStream outputStream;
    private final String tag = "OpenFileTask";
    private ResultCallback callback;

    public OpenFileTask(Activity activity, SmbFileItem entry, String localPath, long totalSize, ResultCallback callback) {
        this.activity = activity;
        this.entry = entry;
        this.localPath = localPath;
        this.totalSize = totalSize;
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
        // The back key cannot dismiss the dialog; only the cancel button stops the download.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The canceled guard makes the dismiss, file delete and FALSE callback happen once even if the
     * button is pressed twice; the stream closing runs on every call and is synchronized on the
     * task.
     */
    private void cancelTask() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!canceled) {
            canceled = true;
            cancel(false);
            progressDialog.dismiss();
            new File(localPath).delete();
            if (callback != null) callback.run(Boolean.FALSE);
        }
        synchronized (OpenFileTask.this) {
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

    private boolean downloadTo(SmbFileItem entry, String fpath) {
        boolean ret = false;
        try {
            inputStream = new SmbFileInputStream(entry.smbFile);
            File fout = new File(fpath);
            outputStream = new FileOutputStream(fout);
            long downSize = 0;
            byte[] buf;
            // More than 50 MB of free memory picks a 10240-byte buffer, otherwise 4096.
            if (SystemUtils.getAvailableMemoryMb(activity) > 50)
                buf = new byte[10240];
            else
                buf = new byte[4096];//4kb;
            int len = 0;
            for (; ; ) {
                len = inputStream.read(buf);
                if (len <= 0 || canceled) break;
                outputStream.write(buf, 0, len);
                downSize += len;
                publishProgress(downSize);
            }
            // True only when the loop ended without canceled being set.
            ret = canceled == false;
        } catch (SmbException e) {
            AppLog.logThrowable(e);
            errorMessage = e.getMessage();
        } catch (UnknownHostException e) {
            AppLog.logThrowable(e);
            errorMessage = e.getMessage();
        } catch (Exception e) {
            AppLog.logThrowable(e);
            errorMessage = e.getMessage();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                outputStream = null;
            } catch (Exception e) {
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                inputStream = null;
            } catch (Exception e) {
            }
        }

        // This also runs on success, so errorMessage is then non-empty, but onPostExecute shows it
        // only when the result is false. An exception without a message also gets this generic
        // text, and a canceled run keeps the cancel message.
        if (canceled == false && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.msg_failed_to_open);
        }
        return ret;
    }

    private void showError(String message) {
        Toasts.showToastDuration(activity, message, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean ret = false;
        try {
            errorMessage = "";
            if (canceled) return Boolean.FALSE;
            // A negative size means it was not known in advance, so it is read from the server.
            if (totalSize < 0) {
                totalSize = 0L;
                totalSize = entry.smbFile.length();
            }

            // Publishing 0 first and totalSize last makes the bar start at 0 and end at 100
            // whatever the read counts were.
            publishProgress(0L);
            ret = downloadTo(entry, localPath);
            if (totalSize > 0) {
                publishProgress(totalSize);
            }
            if (ret && canceled == false) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
            AppLog.logThrowable(e);
        }
        return Boolean.FALSE;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (totalSize > 0) {
            // Rounds to the nearest percent: 335 of 1000 bytes gives 33.5 + 0.5 = 34.0, so 34,
            // while 334 gives 33.
            double progress = (values[0].longValue() * 100.0) / totalSize.longValue() + 0.5;
            progressDialog.setProgress((int) progress);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result && canceled == false) {
            if (callback != null) callback.run(Boolean.TRUE);
        } else {
            if (TextUtils.isEmpty(errorMessage) == false) {
                showError(errorMessage);
            }
            File fout = new File(localPath);
            if (fout.exists()) {
                fout.delete();
            }
            if (callback != null) callback.run(Boolean.FALSE);
        }
    }

}
