/*
 * Copies one file to a target path as a cancellable task, showing an indeterminate progress dialog
 * while it runs and then handing the copied file to a ResultCallback. onPreExecute builds the
 * dialog, and both its cancel button and dialog cancellation route to stopTask. doInBackground
 * runs copyFile, and onPostExecute dismisses the dialog and calls back only when the copy returned
 * the target and that file exists. The stopped flag links these steps: once stopTask or
 * onPostExecute has set it, no callback is delivered and further stopTask calls do nothing.
 */
package org.sellatec.app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogs;

import app.callback.ResultCallback;

public class SendAppTask extends CommonTask<Void, Void, File>
{
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Set by stopTask or at the end of onPostExecute; it blocks a late callback and keeps the
     * dialog from being dismissed and the task cancelled twice.
     */
    private boolean stopped = false;
    private ResultCallback callback;
    private File sourceFile;
    private File targetFile;

    public SendAppTask(Context con, File sourceFile, File targetFile, ResultCallback callback)
    {
        this.context = con;
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.callback = callback;
    }

    /**
     * Returns true only if every byte was read and written without an exception. Errors while
     * closing the input are logged but do not change the result. On failure the partial target is deleted.
     */
    private boolean copyFile(File srcFile, File destFile)
    {
        boolean result = false;
        InputStream oInStream = null;
        OutputStream oOutStream = null;
        try
        {
            // Both streams get a 32768-byte buffer (8 * 1024 * 4), while each read pulls at most
            // 4096 bytes, so writes reach the file in chunks of up to 32 KiB rather than one chunk
            // per read.
            oInStream = new BufferedInputStream(new FileInputStream(srcFile), (8 * 1024 * 4));
            oOutStream = new BufferedOutputStream(new FileOutputStream(destFile), (8 * 1024 * 4));

            byte[] buffer = new byte[4096];
            while (true)
            {
                int nRead = oInStream.read(buffer);
                if (-1 == nRead)
                {
                    break;
                }
                oOutStream.write(buffer, 0, nRead);
            }
            // Reached only when the loop ends at end of stream, so any read or write exception
            // leaves result false.
            result = true;
        }
        catch (Exception e)
        {
            AppLog.logThrowable(e);
        }
        finally
        {
            if (oInStream != null)
            {
                try
                {
                    oInStream.close();
                }
                catch (Exception e)
                {
                    AppLog.logThrowable(e);
                }
            }
            if (oOutStream != null)
            {
                try
                {
                    oOutStream.close();
                }
                catch (Exception e)
                {
                    AppLog.logThrowable(e);
                    // Closing flushes the output buffer, so a close failure can mean the last
                    // bytes never reached the file, and the copy counts as failed.
                    result = false;
                }
                // The delete sits inside the output-stream check, so it runs only if the target
                // was actually opened.
                if (!result)
                {
                    destFile.delete();
                }
            }
        }
        return result;
    }

    private boolean shouldStop()
    {
        return stopped || this.isCancelled();
    }

    @Override
    protected File doInBackground(Void... params)
    {
        // A task stopped before it starts copies nothing and returns null, which onPostExecute
        // handles like a failed copy.
        if (shouldStop())
            return null;

        File result = null;

        if (copyFile(sourceFile, targetFile))
        {
            result = targetFile;
        }
        return result;
    }

    @Override
    protected void onPostExecute(File file)
    {
        super.onPostExecute(file);

        // If stopTask already ran, the dialog is gone and the result was abandoned, so the
        // callback is skipped even when the copy finished.
        if (!stopped)
        {
            if (progressDialog != null)
                progressDialog.dismiss();

            if (file != null && file.exists())
            {
                this.callback.accept(file);
            }
        }
        // Marking the task stopped here turns any later stopTask call into a no-op.
        stopped = true;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        progressDialog = ProgressDialogs.showProgressDialog(context, "", context.getString(R.string.msg_wait_a_moment));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        // The button and dialog cancellation both go through stopTask, so every user abort takes
        // the same path.
        progressDialog.setButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                stopTask();
            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                stopTask();
            }

        });
    }

    public void stopTask()
    {
        if (!stopped)
        {
            stopped = true;
            if (progressDialog != null)
                progressDialog.dismiss();
            // The stopped flag is set first, and it is that flag that keeps onPostExecute from
            // delivering a result.
            this.cancel(false);
        }
    }
}
