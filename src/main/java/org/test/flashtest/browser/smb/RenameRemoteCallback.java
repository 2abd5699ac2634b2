/*
 * Receives the new name from the rename prompt and starts a RenameFileTask for the remote item.
 * The task reports to RenameRemoteDoneCallback, which reads refreshAfter and onDone from this
 * object.
 */
package org.test.flashtest.browser.smb;

import callback.ResultCallback;

import app.imageload.SmbFileItem;

import org.test.flashtest.browser.smb.task.RenameFileTask;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;

class RenameRemoteCallback extends ResultCallback {
    final SmbFileBrowserAct2 activity;
    final SmbFileItem item;
    final boolean refreshAfter;
    final Runnable onDone;

    RenameRemoteCallback(SmbFileBrowserAct2 act, SmbFileItem item, boolean refresh, Runnable onDone) {
        this.activity = act;
        this.item = item;
        this.refreshAfter = refresh;
        this.onDone = onDone;
    }


    public void renameTo(String newFileName) {
        try {
            // An invalid name, or one equal to the current name, ends here; no task starts and
            // onDone is not run.
            if (FileIntentUtils.isValidName(newFileName)) {
                if (item.name.equals(newFileName))
                    return;
                new RenameFileTask(activity, item, newFileName, new RenameRemoteDoneCallback(this)).startTask((Void) null);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    @Override
    public void run(Object presult) {
        renameTo((String) presult);
    }

}
