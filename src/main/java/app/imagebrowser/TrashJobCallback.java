/*
 * Receives the trash-move outcome and, unless the activity is finishing, removes the moved paths
 * from the grid only when the result is true.
 */
package app.imagebrowser;

import callback.ResultCallback;

class TrashJobCallback extends ResultCallback {
    final DeleteConfirmTask task;

    TrashJobCallback(DeleteConfirmTask task) {
        this.task = task;
    }

    public void onTrashDone(Boolean result) {
        if (task.controller.activity.isFinishing()) {
            return;
        }
        if (result != null && result) {
            task.controller.removeItems(task.paths, result);
        }
    }

    @Override
    public void run(Object param) {
        onTrashDone((Boolean) param);
    }
}
