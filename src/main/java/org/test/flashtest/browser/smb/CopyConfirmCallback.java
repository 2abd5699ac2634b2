/*
 * Answers the copy confirmation from the paste flow. On a true result it starts the copy job over
 * the chosen paths into the parent's destPath; otherwise it redraws the adapter of the panel named
 * by the parent's side.
 */
package org.test.flashtest.browser.smb;

import callback.ResultCallback;

import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog;

class CopyConfirmCallback extends ResultCallback {
    final PasteFilesCallback parent;
    final ArrayList paths;

    CopyConfirmCallback(PasteFilesCallback parent, ArrayList paths) {
        this.parent = parent;
        this.paths = paths;
    }

    public void onResult(Boolean result) {
        // A null result counts as a refusal, the same as false.
        if (result != null && result) {
            CmdProgressDialog.createAndShow(parent.activity, 1, parent.activity.getString(R.string.copy_job),
                    parent.destPath, paths, new CopyDoneCallback(this));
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
