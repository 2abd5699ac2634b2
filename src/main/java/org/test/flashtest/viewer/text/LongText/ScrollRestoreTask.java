/*
 * UI-thread step that applies the saved item position and top offset to the list and shows a
 * notice. It then posts the same selection again 100 ms later.
 */
package org.test.flashtest.viewer.text.LongText;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.ActivityUtils;

class ScrollRestoreTask implements Runnable {

    final SplitLoadTask task;
    final int[] positions;

    ScrollRestoreTask(SplitLoadTask task, int[] pos) {
        this.task = task;
        this.positions = pos;
    }

    @Override
    public void run() {
        if (ActivityUtils.isActivityGone(task.loader.activity))
            return;
        task.loader.activity.listView.setSelectionFromTop(positions[0], positions[1]);
        task.loader.activity.showMessage(task.loader.activity.getString(R.string.move_lastpos_automatically_when_open), false);
        // A second pass repeats the selection once the list has had time to settle.
        task.loader.activity.listView.postDelayed(new ScrollRestoreRunnable(this), 100);
    }
}
