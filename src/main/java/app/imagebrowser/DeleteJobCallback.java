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
     * Skipped while the activity is finishing. Otherwise the paths leave the grid whatever the job
     * reports.
     */
    public void onDeleteDone(Boolean result) {
        if (task.controller.activity.isFinishing()) {
            return;
        }
        task.controller.removeItems(task.paths, confirmed);
    }

    @Override
    public void run(Object param) {
        onDeleteDone((Boolean) param);
    }
}
