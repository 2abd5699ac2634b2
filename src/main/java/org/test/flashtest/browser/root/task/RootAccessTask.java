/*
 * Asks the permission layer for root access and reports the outcome to a ResultCallback, with a
 * long toast when access is not obtained. doInBackground clears errorMessage and calls
 * checkAccess, which turns an exception or a plain refusal into an error text. onPostExecute
 * dismisses any progress dialog, shows that text on failure and passes true or false to the
 * callback.
 */
package org.test.flashtest.browser.root.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import callback.ResultCallback;

import permission.PermissionEditor;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.Toasts;

/**
 * root permission check task
 */
public class RootAccessTask extends CommonTask<Void, Long, Boolean> {
	private Activity activity;
	private ResultCallback callback;
	private ProgressDialog pd = null;
	private String errorMessage;
	private boolean cancelled;


	private boolean requestAccess(boolean needTouchFile) {
		return PermissionEditor.obtainRootAccess(true);
	}

	private boolean checkAccess() {
		boolean ret = false;
		try {
			// Any exception from the root request is logged and its message kept, leaving ret
			// false.
			ret = requestAccess(true);
		} catch (Exception e) {
			AppLog.logThrowable(e);
			errorMessage = e.getMessage();
		}
		// The access-denied fallback is set only when access was not granted. onPostExecute shows it
		// only when the result is false.
		if (!ret && !cancelled && TextUtils.isEmpty(errorMessage)) {
			errorMessage = activity.getString(R.string.access_denied);
		}
		return ret;
	}

	private void showMessage(String message) {
		Toasts.showToastDuration(activity, message, Toast.LENGTH_LONG);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean ret = false;
		try {
			// Cleared first so that checkAccess can tell whether an earlier step already set a
			// message.
			errorMessage = "";

			// The do-while(false) block lets each check leave early with break, keeping ret false
			// unless every step passes.
			do {
				if (cancelled) break;

				if (!checkAccess()) {
					break;
				}

				if (cancelled) break;

				ret = true;
			} while (false);

		} catch (Exception e) {
			errorMessage = e.getMessage();
			AppLog.logThrowable(e);
		}
		return ret;
	}

	@Override
	protected void onProgressUpdate(Long... values) {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (pd != null) {
			pd.dismiss();
		}
		if (result) {
			if (callback != null) {
				callback.run(true);
			}
		} else {
			if (!TextUtils.isEmpty(errorMessage)) {
				showMessage(errorMessage);
			}
			if (callback != null) {
				callback.run(false);
			}
		}
	}


}
