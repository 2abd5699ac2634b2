/*
 * UI-thread step posted after each written chunk to report the current line count.
 */
package org.test.flashtest.viewer.text.LongText;

class RefreshRunnable implements Runnable {

    final SplitLoadTask task;

    RefreshRunnable(SplitLoadTask t) {
        this.task = t;
    }

    @Override
    public void run() {
        task.loader.activity.onLinesLoaded(task.loader.lineCount);
    }
}
