/*
 * AsyncTask base whose tasks run on the shared thread pool, so several can run at once, and whose
 * progress can be published from outside the class.
 */
package org.test.flashtest.util;

import android.os.AsyncTask;

abstract public class CommonTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	public void notifyProgress(final Progress values) {
		publishProgress(values);
	}

	public void startTask(Params... params) {
		try {
			// A failure to start, such as executing the same task twice, is logged instead of
			// thrown.
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}
}
