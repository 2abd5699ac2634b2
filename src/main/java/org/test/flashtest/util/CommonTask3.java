/*
 * Same stop handling as CommonTask2, but the flag is an AtomicBoolean, so a stop set on one thread
 * is seen by the background thread polling isStopped.
 */
package org.test.flashtest.util;

import java.util.concurrent.atomic.AtomicBoolean;

abstract public class CommonTask3<Params, Progress, Result> extends CommonTask<Params, Progress, Result> {
	protected AtomicBoolean stopRequested = new AtomicBoolean(false);

	protected boolean isStopped() {
		return (stopRequested.get() || isCancelled());
	}

	public void stopTask() {
		if (stopRequested.get()) {
			return;
		}
		stopRequested.set(true);
		cancel(false);
	}
}
