/*
 * Creates one folder on an SMB share, or the folder together with any missing parents, in a
 * background task behind a spinner progress dialog. The constructor shows the dialog straight
 * away, and its Cancel button sets a flag that doInBackground checks before and after the work.
 * doInBackground calls mkdir or mkdirs through jcifs, and onPostExecute closes the dialog and
 * reports the outcome to the callback, with a toast of errorMsg on failure.
 */
package org.test.flashtest.browser.smb.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import callback.ResultCallback;

import jcifs.smb.SmbFile;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ProgressDialogs;

public class CreateFolderTask extends CommonTask<Void, Long, Boolean> {

	private final String logTag = "CreateFolderTask";

	private Activity activity;
	private final ProgressDialog progressDialog;

	private SmbFile folder;
	/**
	 * Set only on the UI thread by cancelTask and read by the background thread; it cannot stop a
	 * mkdir call that is already running.
	 */
	private boolean cancelled;
	private String errorMsg;
	private ResultCallback callback;
	private boolean createWithParents;
	private long progressMax;

	public CreateFolderTask(Activity activity, SmbFile folder, boolean createWithParents, ResultCallback callback) {
		this.activity = activity;
		this.folder = folder;
		this.createWithParents = createWithParents;
		this.callback = callback;
		progressDialog = ProgressDialogs.createProgressDialog(activity);
		progressDialog.setMessage(this.activity.getString(R.string.menu_item_createfolder));
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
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
		// errorMsg is overwritten on every call, even a repeat one, but cancel and dismiss run
		// only once.
		errorMsg = activity.getString(R.string.canceled2);
		if (!cancelled) {
			cancelled = true;
			cancel(false);
			progressDialog.dismiss();
		}
	}

	private boolean createSingleFolder(SmbFile destFolder) {
		boolean result = false;
		try {
			destFolder.mkdir();
			result = true;
		} catch (Exception e) {
			AppLog.logThrowable(e);
			errorMsg = e.getMessage();
			result = false;
		}

		// The generic message is filled in even after a successful mkdir. This does no harm,
		// because onPostExecute shows errorMsg only when the result is false.
		if (!cancelled) {
			if (TextUtils.isEmpty(errorMsg)) {
				errorMsg = String.format(activity.getString(R.string.error_create_folder), destFolder.getPath());
			}
		}
		return result;
	}

	private boolean createFolderWithParents(SmbFile destFolder) {
		boolean result = false;
		try {
			destFolder.mkdirs();
			result = true;
		} catch (Exception e) {
			AppLog.logThrowable(e);
			errorMsg = e.getMessage();
			result = false;
		}

		if (!cancelled) {
			if (TextUtils.isEmpty(errorMsg)) {
				errorMsg = String.format(activity.getString(R.string.error_create_folder), destFolder.getPath());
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
			// Clearing the message here lets the helpers tell whether an exception has already
			// supplied one.
			errorMsg = "";
			if (cancelled)
				return false;
			// With a single unit of work, progress goes from 0 to 1, which is 0% and then 100%.
			progressMax = 1;
			publishProgress(0l, progressMax);
			if (createWithParents) {
				if (!createFolderWithParents(folder))
					return false;
			} else {
				if (!createSingleFolder(folder)) {
					return false;
				}
			}
			publishProgress(progressMax, progressMax);
			if (cancelled)
				return false;
			return true;
		} catch (Exception e) {
			errorMsg = e.getMessage();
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
			if (!TextUtils.isEmpty(errorMsg))
				showToast(errorMsg);
			callback.run(false);
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		if (progressMax > 0) {
			// Rounds to the nearest percent: for 1 of 1, 0.5 + 100.0 truncates to 100, and for 1
			// of 3, 0.5 + 33.33 gives 33.
			progressDialog.setProgress((int) (0.5 + values[0] * 100.0 / values[1]));
		}
	}
}
