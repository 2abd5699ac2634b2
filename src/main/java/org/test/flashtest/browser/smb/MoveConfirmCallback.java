/*
 * Answers the move confirmation from the paste flow. On true it starts the move job for the chosen
 * paths into the parent's destPath with MoveDoneCallback; on false or null it only redraws the
 * adapter of the panel named by side.
 */
package org.test.flashtest.browser.smb;

import callback.ResultCallback;

import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog;

class MoveConfirmCallback extends ResultCallback {
    final PasteFilesCallback parent;
    final ArrayList paths;

    MoveConfirmCallback(PasteFilesCallback parent, ArrayList paths) {
        this.parent = parent;
        this.paths = paths;
    }

    public void onResult(Boolean result) {
        // A null result is treated the same as false.
        if (result != null && result) {
            CmdProgressDialog.createAndShow(parent.activity, 2, parent.activity.getString(R.string.move_job),
                    parent.destPath, paths, new MoveDoneCallback(this));
        } else {
            if (parent.side == 1)
                parent.activity.leftPanel.refreshAdapter();
            else
                parent.activity.rightPanel.refreshAdapter();
        }
    }

    @Override
    public void run(Object o) {
        onResult((Boolean) o);
    }
}
