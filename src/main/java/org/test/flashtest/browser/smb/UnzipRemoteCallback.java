/*
 * Handles the unzip dialog's answer for a downloaded remote archive, as the local handler does for
 * local ones. It reads the type code from item.type, previews through previewRemote, waits through
 * UnzipRemoteServiceListener, and on the in-place path reports to UnzipRemoteResultCallback, which
 * opens the target in the local browser.
 */
package org.test.flashtest.browser.smb;

import android.content.Intent;
import android.widget.Toast;

import callback.ResultCallback;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.serviceback.UnZipWorkingMgrDialog;
import org.test.flashtest.util.Toasts;
import app.imageload.SmbFileItem;

class UnzipRemoteCallback extends ResultCallback {
    final SmbFileBrowserAct2 activity;
    final SmbFileItem item;
    final File sourceFile;

    UnzipRemoteCallback(SmbFileBrowserAct2 act, SmbFileItem item, File sourceFile) {
        this.activity = act;
        this.item = item;
        this.sourceFile = sourceFile;
    }

    @Override
    public void run(Object presult) {
        run((String[]) presult);
    }

    public void run(String[] results) {
        if (results == null)
            return;
        // A single element asks for a preview of sourceFile instead of an extraction; any other
        // answer with fewer than three elements is dropped.
        if (results.length == 1) {
            activity.previewRemote(item, sourceFile);
            return;
        }
        if (results.length < 3)
            return;
        File targetFile = new File(results[0]);
        // The target folder must exist, be a directory and be writable before anything starts;
        // otherwise a toast is shown.
        if (!targetFile.exists() || !targetFile.isDirectory() || !targetFile.canWrite()) {
            Toasts.showToastDuration(activity, activity.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
            return;
        }
        // Overwriting index 2 makes the service branch depend only on
        // UnZipServiceManager.getInstance() being non-null.
        results[2] = "true";
        String useService = results[2];
        if ("true".equals(useService) && UnZipServiceManager.getInstance() != null) {
            if (UnZipServiceManager.getInstance().isConnected())
                UnZipServiceManager.getInstance().unzipFile(sourceFile, targetFile, item.type, results[1]);
            else {
                // When the service is not connected, the listener is registered and the service
                // restarted; the listener calls unzipFile once the connection is made.
                UnZipServiceManager.getInstance().addListener(new UnzipRemoteServiceListener(this, targetFile, results));
                UnZipServiceManager.getInstance().restart();
            }
            Intent intent = new Intent(activity, UnZipWorkingMgrDialog.class);
            activity.startActivity(intent);
        } else {
            UnZipProgressDialogEx.prepareAndShow(activity, activity.getString(R.string.unzip), sourceFile, targetFile, item.type, results[1],
                    false, new UnzipRemoteResultCallback(this, results));
        }
    }
}
