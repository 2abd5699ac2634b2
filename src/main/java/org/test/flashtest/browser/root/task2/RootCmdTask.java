/*
 * Runs a list of shell commands in order through GalvaTroManager on a background worker, shows a
 * percentage dialog, and reports success or failure to a ResultCallback. Any command output is
 * toasted on the UI thread, and the first command that fails or throws ends the run.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;

import callback.ResultCallback;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.Toasts;

import galvatro.GalvaTroManager;

public class RootCmdTask extends CommonTask<Void, Long, Boolean> {

	private Activity activity;

	private ProgressDialog progressDialog;
	private boolean cancelled;
	private ResultCallback callback;
	private String errorMessage;

	private int sessionId;
	private int commandCount;
	private String[] commands;

	public RootCmdTask(Activity activity, String msg, String[] commands, ResultCallback callback) {
		this.activity = activity;
		this.commands = commands;
		// Fixed here from the array length; it is the denominator for every progress update.
		this.commandCount = commands.length;
		this.callback = callback;

		progressDialog = ProgressDialogs.createProgressDialog(activity);
		progressDialog.setMessage(msg);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();
	}

	private boolean runCommand(String command) {
		boolean result = false;
		try {
			StringBuilder out = new StringBuilder();
			// Every command runs on session 0 with a timeout argument of 0.
			result = GalvaTroManager.getInstance().runCommand(sessionId, new String[] { command }, out, 0);
			if (out.length() > 0) {
				showOnUi(out.toString());
			}
			AppLog.logDebug("RootCmdTask", command + "--> " + out.toString());
		} catch (Exception e) {
			AppLog.logThrowable(e);
			errorMessage = e.getMessage();
			return false;
		}
		return result;
	}

	private void showToast(String msg) {
		Toasts.showToastDuration(activity, msg, 1);
	}

	private void showOnUi(final String msg) {

		// Checked before posting and again inside the runnable, because the activity may finish in
		// between.
		if (activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				Toasts.showToastDuration(activity, msg, 0);
			}
		});
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		try {
			errorMessage = "";
			if (cancelled) {
				return false;
			}

			// Progress is published before and after each command; with 4 commands the bar reads
			// 25% and then 50% around the second one. An empty array skips the loop and returns
			// true without any update.
			for (int i = 0; i < commandCount && !cancelled; i++) {
				publishProgress(new Long[] { (long) i, (long) commandCount });
				String command = commands[i];
				if (!runCommand(command)) {
					return false;
				}
				publishProgress(new Long[] { (long) i + 1, (long) commandCount });
			}
			if (cancelled) {
				return false;
			}
			return true;
		} catch (Exception e) {
			errorMessage = e.getMessage();
			AppLog.logThrowable(e);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		progressDialog.dismiss();
		if (result) {
			if (callback != null) {
				callback.run(true);
			}
		} else {
			// errorMessage is non-empty only when a command call or the worker threw; a command
			// that just returned false fails without a toast.
			if (!TextUtils.isEmpty(errorMessage)) {
				showToast(errorMessage);
			}
			callback.run(false);
		}
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// Rounds to the nearest percent and caps at 100; command 1 of 3 gives 33.8, shown as 33.
		int value = (int) ((progress[0].longValue() * 100.0) / progress[1].longValue() + 0.5);
		if (value > 100)
			value = 100;
		progressDialog.setProgress(value);
	}

}
