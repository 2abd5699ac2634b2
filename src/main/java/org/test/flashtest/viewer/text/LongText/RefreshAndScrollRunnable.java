/*
 * UI-thread step that reports the final line count and then tells the activity loading has
 * finished.
 */
package org.test.flashtest.viewer.text.LongText;

class RefreshAndScrollRunnable implements Runnable {

    final SplitLoadTask task;

    RefreshAndScrollRunnable(SplitLoadTask t) {
        this.task = t;
    }

    @Override
    public void run() {
        task.loader.activity.onLinesLoaded(task.loader.lineCount);
        task.loader.activity.onLoadFinished();
    }
}
