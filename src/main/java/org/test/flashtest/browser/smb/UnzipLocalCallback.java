/*
 * Handles the answer of the unzip folder dialog for a local archive. One element means preview;
 * fewer than three are ignored; otherwise results[0] is the target folder and results[1] is passed
 * on unchanged. Extraction goes to the unzip service when a manager exists, with
 * UnzipLocalServiceListener waiting if it is not connected; without a manager, the in-place
 * progress dialog reports to UnzipLocalResultCallback.
 */
package org.test.flashtest.browser.smb;

import android.content.Intent;
import android.widget.Toast;

import callback.ResultCallback;

import app.filebrowser.copymove.CachedImage;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.serviceback.UnZipWorkingMgrDialog;
import org.test.flashtest.util.Toasts;

class UnzipLocalCallback extends ResultCallback {
    final SmbFileBrowserAct2 activity;
    final CachedImage item;
    final File sourceFile;

    UnzipLocalCallback(SmbFileBrowserAct2 act, CachedImage item, File sourceFile) {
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
        // Example: {"x"} opens the preview, {"d","e"} returns silently, and three or more elements
        // go on.
        if (results.length == 1) {
            activity.previewLocal(item, sourceFile);
            return;
        }
        if (results.length < 3)
            return;
        File targetFile = new File(results[0]);
        // The target must exist, be a directory and be writable; otherwise a toast is shown and
        // nothing is extracted.
        if (!targetFile.exists() || !targetFile.isDirectory() || !targetFile.canWrite()) {
            Toasts.showToastDuration(activity, activity.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
            return;
        }
        // Because results[2] is set to "true" before it is read, the branch depends only on
        // whether a manager instance exists.
        results[2] = "true";
        String useService = results[2];
        if ("true".equals(useService) && UnZipServiceManager.getInstance() != null) {
            if (UnZipServiceManager.getInstance().isConnected())
                UnZipServiceManager.getInstance().unzipFile(sourceFile, targetFile, item.fileType, results[1]);
            else {
                UnZipServiceManager.getInstance().addListener(new UnzipLocalServiceListener(this, targetFile, results));
                UnZipServiceManager.getInstance().restart();
            }
            // The working-manager screen opens both when the service was connected and when it is
            // still restarting.
            Intent intent = new Intent(activity, UnZipWorkingMgrDialog.class);
            activity.startActivity(intent);
        } else {
            UnZipProgressDialogEx.prepareAndShow(activity, activity.getString(R.string.unzip), sourceFile, targetFile, item.fileType, results[1],
                    false, new UnzipLocalResultCallback(this, results));
        }
    }
}
