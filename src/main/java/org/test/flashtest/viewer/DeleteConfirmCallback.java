/*
 * Receives the delete dialog's answer for a list of paths and starts either a move to the trash or
 * a permanent delete, each of which reports back so the viewer can drop those paths from its list.
 */
package org.test.flashtest.viewer;

import callback.BiCallback;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;

class DeleteConfirmCallback extends BiCallback {

    final AniImageViewerFastActivity activity;
    final ArrayList paths;

    DeleteConfirmCallback(final AniImageViewerFastActivity activity, ArrayList paths) {
        this.activity = activity;
        this.paths = paths;
    }

    @Override
    public void onResult(Object first, Object second) {
        this.onConfirmed((Boolean) first, (Boolean) second);
    }

    /**
     * Nothing happens unless ok is true. For the trash, the path strings are turned into File
     * objects; otherwise the strings go straight to the command dialog with command code 3.
     */
    public void onConfirmed(Boolean ok, Boolean moveToTrash) {
        if (ok == null || ok == false) {
            return;
        }

        if (moveToTrash != null && moveToTrash.booleanValue()) {
            File[] fa = new File[paths.size()];
            for (int i = 0; i < paths.size(); i++) {
                fa[i] = new File((String) paths.get(i));
            }
            MoveTrashCanProgressDialog2.show(activity, activity.getString(R.string.to_trash_job), fa, new TrashCallback(this));
        } else {
            CmdProgressDialog2.show(activity, 3, activity.getString(R.string.delete_job), "", paths, new DeleteCallback(this, ok));
        }
    }
}
