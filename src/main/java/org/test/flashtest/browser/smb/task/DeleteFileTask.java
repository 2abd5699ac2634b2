/*
 * Deletes a list of SMB items one at a time in a background task, with a horizontal progress
 * dialog and a Cancel button. The loop stops at the first failed delete or when the cancel flag is
 * set, and the finally block empties the caller's list in every case. onPostExecute closes the
 * dialog, shows errorMsg on failure and passes true or false to the callback.
 */
package org.test.flashtest.browser.smb.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import callback.ResultCallback;

import app.imageload.SmbFileItem;

import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ProgressDialogs;

public class DeleteFileTask extends CommonTask<Void, Long, Boolean> {

	private final String logTag = "DeleteFileTask";

	private Activity activity;
	private final ProgressDialog progressDialog;

	private ArrayList files;
	private boolean cancelled;
	private String errorMsg;
	private ResultCallback callback;
	private long total;

	public DeleteFileTask(Activity activity, ArrayList files, ResultCallback callback) {
		this.activity = activity;
		this.files = files;
		this.callback = callback;
		progressDialog = ProgressDialogs.createProgressDialog(activity);
		progressDialog.setMessage(this.activity.getString(R.string.delete_job));
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelTask();
			}
		});
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void cancelTask() {
		errorMsg = activity.getString(R.string.canceled2);
		if (!cancelled) {
			cancelled = true;
			cancel(false);
			progressDialog.dismiss();
		}
	}

	/**
	 * Returns false only when delete throws; the exception message then becomes errorMsg, and if
	 * that message is empty the generic delete-failure text is used.
	 */
	private boolean deleteItem(SmbFileItem item) {
		boolean result = false;
		try {
			item.smbFile.delete();
			result = true;
		} catch (Exception e) {
			AppLog.logThrowable(e);
			errorMsg = e.getMessage();
			result = false;
		}

		if (!cancelled) {
			if (TextUtils.isEmpty(errorMsg)) {
				errorMsg = activity.getString(R.string.msg_failed_to_delete);
			}
		}
		return result;
	}

	private void showToast(String msg) {
		Toasts.showToastDuration(activity, msg, Toast.LENGTH_LONG);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			errorMsg = "";
			if (cancelled)
				return false;
			// With an empty list the loop does nothing, progress stays at 0% and the result is
			// true.
			total = files.size();
			publishProgress(0l, total);
			boolean failed = false;
			for (long i = 0; i < total && !cancelled; i++) {
				SmbFileItem sfi = (SmbFileItem) files.get((int) i);
				// The first failure ends the loop, so the items after it are not attempted.
				if (!deleteItem(sfi)) {
					failed = true;
					break;
				}
				// Progress after each deletion: with 4 items, the first deletion gives 0.5 + 25.0,
				// shown as 25%.
				publishProgress(i + 1, total);
			}
			publishProgress(total, total);
			if (cancelled || failed)
				return false;
			return true;
		} catch (Exception e) {
			errorMsg = e.getMessage();
			AppLog.logThrowable(e);
		} finally {
			// This runs on success, failure and exception alike, so the list passed in is always
			// empty afterwards.
			files.clear();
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
			if (!TextUtils.isEmpty(errorMsg))
				showToast(errorMsg);
			callback.run(false);
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		// With no items there is no meaningful ratio, so the bar is left alone.
		if (total > 0) {
			progressDialog.setProgress((int) (0.5 + values[0] * 100.0 / values[1]));
		}
	}
}
