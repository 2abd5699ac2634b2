/*
 * Receives the delete confirmation answer and, when it is yes and at least one path is listed,
 * opens CmdProgressDialog titled delete_job with the path list and a DeleteConfirmedCallback that
 * later rebuilds the activity's data.
 */
package org.test.flashtest.sdcardcleaner;

import callback.BiCallback;

import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog;

class DeleteResultCallback extends BiCallback {
    final FindDuplicateFileActivity activity;
    final ArrayList files;

    DeleteResultCallback(FindDuplicateFileActivity activity, ArrayList files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public void onResult(Object confirmed, Object useTrashCan) {
        onConfirm((Boolean) confirmed, (Boolean) useTrashCan);
    }

    /**
     * A null or false confirmation does nothing, and so does an empty path list.
     */
    public void onConfirm(Boolean confirmed, Boolean useTrashCan) {
        if (confirmed != null && confirmed) {
            if (files.size() == 0) {
                return;
            }

            CmdProgressDialog.createAndShow(activity, 3,
                    activity.getString(R.string.delete_job), "", files,
                    new DeleteConfirmedCallback(this));
        }
    }
}
