/*
 * Receives the delete confirmation for the file paths that compressSelected collected, along with
 * a second flag that picks between moving the files to the trash and deleting them with the
 * command job. Completion goes to TrashDoneCallback or DeleteDoneCallback, which read activity and
 * side from this object to refresh the right panel.
 */
package org.test.flashtest.browser.smb;

import callback.BiCallback;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog;
import app.smb.tree.SmbFileListView;

class DeleteSelectedCallback extends BiCallback {
    final SmbFileBrowserAct2 activity;
    final ArrayList<String> items;
    final int side;
    final SmbFileListView panel;

    DeleteSelectedCallback(SmbFileBrowserAct2 act, ArrayList<String> items, int side, SmbFileListView panel) {
        this.activity = act;
        this.items = items;
        this.side = side;
        this.panel = panel;
    }

    @Override
    public void onResult(Object result, Object useForce) {
        // Both arguments arrive untyped and are cast here, so a value that is not a Boolean throws
        // ClassCastException.
        confirmDelete((Boolean) result, (Boolean) useForce);
    }

    public void confirmDelete(Boolean result, Boolean useForce) {
        if (result != null && result) {
            // With an empty path list, the adapter for side is redrawn and no job starts.
            if (items.size() == 0) {
                if (side == 1)
                    activity.leftPanel.refreshAdapter();
                else
                    activity.rightPanel.refreshAdapter();
                return;
            }
            if (useForce != null && useForce) {
                File[] deletedFiles = new File[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    deletedFiles[i] = new File(items.get(i));
                }
                MoveTrashCanProgressDialog.showDialog(activity, activity.getString(R.string.to_trash_job), deletedFiles, new TrashDoneCallback(this));
            } else {
                CmdProgressDialog.createAndShow(activity, 3, activity.getString(R.string.delete_job), "", items, new DeleteDoneCallback(this));
            }
        }
        // Runs on every path except the empty-list return, including a refusal, so the given
        // panel's adapter is redrawn even when nothing is deleted.
        panel.refreshAdapter();
    }
}
