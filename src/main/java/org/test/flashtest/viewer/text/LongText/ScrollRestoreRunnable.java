/*
 * Delayed second pass that repeats the saved list selection and does nothing if the activity is
 * gone.
 */
package org.test.flashtest.viewer.text.LongText;

import org.test.flashtest.util.ActivityUtils;

class ScrollRestoreRunnable implements Runnable {

    final ScrollRestoreTask restoreTask;

    ScrollRestoreRunnable(ScrollRestoreTask task) {
        this.restoreTask = task;
    }

    @Override
    public void run() {
        if (ActivityUtils.isActivityGone(restoreTask.task.loader.activity))
            return;
        restoreTask.task.loader.activity.listView.setSelectionFromTop(restoreTask.positions[0], restoreTask.positions[1]);
    }
}
