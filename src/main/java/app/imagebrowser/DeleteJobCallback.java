package app.imagebrowser;

import callback.ResultCallback;

class DeleteJobCallback extends ResultCallback {
    final DeleteConfirmTask task;
    final Boolean confirmed;

    DeleteJobCallback(DeleteConfirmTask task, Boolean confirmed) {
        this.task = task;
        this.confirmed = confirmed;
    }

    /**
     * Skipped while the activity is finishing. The grid drops the paths only on reported success.
     */
    public void onDeleteDone(Boolean result) {
        if (task.controller.activity.isFinishing()) {
            return;
        }
        if (result != null && result) {
            task.controller.removeItems(task.paths, result);
        }
    }

    @Override
    public void run(Object param) {
        onDeleteDone((Boolean) param);
    }
}
