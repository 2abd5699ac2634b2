/*
 * Adds a stop request to CommonTask: stopTask sets a plain boolean flag and cancels the task, and
 * isStopped reports either signal.
 */
package org.test.flashtest.util;

abstract public class CommonTask2<Params, Progress, Result> extends CommonTask<Params, Progress, Result> {
    protected boolean stopRequested = false;

    protected boolean isStopped() {
        return (stopRequested || isCancelled());
    }

    public void stopTask() {
        if (stopRequested) {
            return;
        }
        stopRequested = true;
        // Passing false does not interrupt the running thread, so doInBackground must poll
        // isStopped to end early.
        cancel(false);
    }
}
