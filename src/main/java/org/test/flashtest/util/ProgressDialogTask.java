/*
 * Runs a Runnable on a background thread while a spinner progress dialog is shown, and can let the
 * user cancel with back. onPreExecute shows the dialog unless a stop was already requested,
 * doInBackground runs backgroundAction, and onPostExecute dismisses the dialog. stopTask sets the
 * stop flag, dismisses the dialog at once and cancels without interrupting the thread. The flag is
 * also set at the end of onPostExecute, so a later back press or stopTask does nothing.
 */
package org.test.flashtest.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;

/**
 * asynctask with progress dialog
 */
public class ProgressDialogTask extends CommonTask<Void, Void, Void> {
	protected Context context;
	private Runnable backgroundAction;
	private String message;
	private boolean cancelable;
	/**
	 * Atomic so a stop set on the UI thread is visible to code on other threads that checks
	 * isStopRequested.
	 */
	protected AtomicBoolean stopRequested = new AtomicBoolean(false);
	protected ProgressDialog progressDialog;

	public ProgressDialogTask(Context context, boolean cancelable) {
		this.context = context;
		this.cancelable = cancelable;
		// Without an explicit message, the shared wait-a-moment string is shown.
		this.message = context.getString(R.string.msg_wait_a_moment);
	}

	public ProgressDialogTask(Context context, boolean cancelable, String message) {
		this.context = context;
		this.cancelable = cancelable;
		this.message = message;
	}

	private void dismissDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showDialog() {
		progressDialog = ProgressDialogs.createProgressDialog(context);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);

		if (cancelable) {
			// cancel as back button
			progressDialog.setCancelable(true);
			// Back cancels the dialog, but touches outside it do not.
			progressDialog.setCanceledOnTouchOutside(false);
			// need handle cancel event
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancel after a stop was already requested is ignored, so stopTask runs at
					// most once through this path.
					if (isStopRequested()) {
						return;
					}
					stopTask();
				}
			});
		} else {
			// cannot cancel
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}

		progressDialog.show();
	}

	protected boolean isStopRequested() {
		return (stopRequested.get() || isCancelled());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (isStopRequested()) {
			return;
		}
		showDialog();// show progress dialog
	}

	public void stopTask() {
		if (stopRequested.get()) {
			return;
		}
		stopRequested.set(true);
		// when need stop process, destroy dialog immediately
		dismissDialog();
		cancel(false);
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		if (backgroundAction != null) {
			backgroundAction.run();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		try {
			// If a stop was requested, stopTask has already dismissed the dialog, so it is left
			// alone here.
			if (isStopRequested()) {
				return;
			}

			dismissDialog();
		} finally {
			// Runs even after the early return and marks the task finished, so later stop requests
			// return immediately.
			stopRequested.set(true);
		}
	}
}
