package org.test.flashtest.viewer.text.LongText;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.ref.WeakReference;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import callback.ResultCallback;

/**
 * Loads a Typeface from a file off the UI thread. The context is held weakly, so the task doesn't
 * keep the activity alive; the callback is held strongly, as it is often its only reference.
 */
public class FontLoaderTask extends CommonTask {
    private ResultCallback callback;
	private WeakReference contextRef;
	private String fontPath;
	private Typeface typeface;
	private String errorMessage;
	private boolean stopped = false;

	public FontLoaderTask(Context context, String fontPath, ResultCallback callback) {
		this.contextRef = new WeakReference<>(context);
		this.fontPath = fontPath;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	private boolean shouldAbort() {
		return stopped || isCancelled();
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Skips the load when stopped before the background step begins.
		if (shouldAbort()) return null;
		try {
			// With no context or no path, nothing loads and the callback receives a null typeface.
			if (contextRef != null && contextRef.get() != null) {
				if (StringUtils.isNotEmpty(fontPath)) {
					typeface = Typeface.createFromFile(fontPath);
				}
			}
		} catch (Exception e) {
			// Only the message is kept, so the toast can be shown later in onPostExecute on the UI
			// thread.
			AppLog.logThrowable(e);
			if (StringUtils.isNotEmpty(e.getMessage())) {
				errorMessage = e.getMessage();
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		try {
			// When aborted, the callback and toast are skipped, but the finally block still clears
			// references.
			if (shouldAbort()) return;

            // typeface is null here when loading failed or the path was empty.
            if (callback != null) {
				callback.run(typeface);
			}

			// show error message
			if (StringUtils.isNotEmpty(errorMessage)) {
				Toasts.showToast(((Context)contextRef.get()), errorMessage);
			}
		} finally {
			// clear all references
			stopped = true;
			// After the first post-execute the task is spent. stopped is true, so stopTask becomes
			// a no-op.
			typeface = null;
			if (contextRef != null) {
				contextRef.clear();
				contextRef = null;
			}
			callback = null;
		}
	}

    /**
     * Safe to call repeatedly: only the first call cancels. cancel(false) doesn't interrupt a load
     * in progress, and the flag makes the result get dropped.
     */
    public void stopTask() {
        if (!stopped) {
            stopped = true;
            cancel(false);
        }
    }
}
