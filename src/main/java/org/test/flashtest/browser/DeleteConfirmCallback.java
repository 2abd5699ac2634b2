/*
 * Handles the answer from the delete confirmation. On a yes, it either moves the listed paths to
 * the trash or deletes them, with a progress dialog in both cases. The activity, the results
 * Vector and the path and position lists are shared with TrashCallback and DeleteCallback. Those
 * callbacks update the list and clear both lists when the job ends.
 */
package org.test.flashtest.browser;

import callback.BiCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;

class DeleteConfirmCallback extends BiCallback {

    final SearchActivity activity;

    final Vector results;

    final ArrayList paths;

    final ArrayList positions;

    DeleteConfirmCallback(
            SearchActivity activity, Vector results, ArrayList paths, ArrayList positions) {
        this.activity = activity;
        this.results = results;
        this.paths = paths;
        this.positions = positions;
    }

    @Override
    public void onResult(Object answer, Object doTrash) {
        this.confirmTrashOrDelete((Boolean) answer, (Boolean) doTrash);
    }

    public void confirmTrashOrDelete(Boolean answer, Boolean doTrash) {
        // A null or negative answer, or a null results Vector, stops here and no job starts.
        if (answer == null || !answer.booleanValue() || this.results == null)
            return;
        if (doTrash != null && doTrash.booleanValue()) {
            // The trash dialog takes File objects, so each path string is wrapped in order.
            File[] files = new File[this.paths.size()];
            int i = 0;
            while (i < this.paths.size()) {
                File f = new File((String) this.paths.get(i));
                files[i] = f;
                ++i;
            }
            MoveTrashCanProgressDialog2.show(
                    this.activity,
                    this.activity.getString(R.string.to_trash_job), files,
                    new TrashCallback(this));
        } else {
            CmdProgressDialog2.show(
                    this.activity, 3,
                    this.activity.getString(R.string.delete_job), "", this.paths,
                    new DeleteCallback(this));
        }
    }
}
