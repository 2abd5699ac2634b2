/*
 * Acts on the delete confirmation dialog's two Boolean answers, and does nothing unless the first
 * is true. The second answer picks between moving the selected paths to the trash can and deleting
 * them. Either way a progress dialog runs the job, and its callback later removes the paths from
 * the grid.
 */
package app.imagebrowser;

import java.io.File;
import java.util.ArrayList;

import callback.BiCallback;
import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;

class DeleteConfirmTask extends BiCallback {
    final GridSelectionController controller;
    final ArrayList paths;

    DeleteConfirmTask(GridSelectionController controller, ArrayList paths) {
        this.controller = controller;
        this.paths = paths;
    }

    public void confirmDelete(Boolean result, Boolean useTrashcan) {
        if (result != null && result) {
            if (useTrashcan != null && useTrashcan) {
                // Builds a File array parallel to paths, in the same order, for the trash dialog.
                File[] srcs = new File[paths.size()];
                for (int i = 0; i < paths.size(); i++) {
                    srcs[i] = new File((String) paths.get(i));
                }
                MoveTrashCanProgressDialog2.show(controller.activity, controller.activity.getString(R.string.to_trash_job), srcs, new TrashJobCallback(this));
            } else {
                CmdProgressDialog2.show(controller.activity, 3, controller.activity.getString(R.string.delete_job), "", paths, new DeleteJobCallback(this, result));
            }
        }
    }

    @Override
    public void onResult(Object first, Object second) {
        confirmDelete((Boolean) first, (Boolean) second);
    }
}
