/*
 * Runs in a background task behind a horizontal progress dialog with a Cancel button.
 * doInBackground chooses one buffer size from the device's available memory and reuses it for
 * every item, calls downloadItem for each non-folder entry in order and stops at the first
 * failure. How an existing target file is handled depends on the copyType chosen in
 * SmbFileUploadDialog. The list is emptied in a finally block, and onPostExecute closes the
 * dialog, shows any error and reports true or false to the callback.
 */
package org.test.flashtest.browser.smb.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import callback.ResultCallback;

import app.bitmapcache.ViewerSettings;

import app.imageload.SmbFileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import jcifs.smb.SmbFileInputStream;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.FileUtils2;

/**
 * Copies each non-folder SMB item into destDir, applying the shared clash setting.
 */
@Deprecated
public class DownloadFileTask extends CommonTask<Void, Long, Boolean> {

	private Activity activity;
	private ProgressDialog progressDialog;

	private File destDir;
	private ArrayList files;
	private boolean cancelled;
	private String errorMsg;
	private ResultCallback callback;
	private long total;

	public DownloadFileTask(Activity activity, ArrayList files, File destDir, ResultCallback callback) {
		this.activity = activity;
		this.files = files;
		this.destDir = destDir;
		this.callback = callback;
		progressDialog = ProgressDialogs.createProgressDialog(activity);
		progressDialog.setMessage(this.activity.getString(R.string.download));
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

	private boolean downloadItem(File dest, SmbFileItem item, byte[] buff) {
		// copy type: 0 = skip, 1 = overwrite, 2 = rename
		int copyType = ViewerSettings.getInstance().copyType;
		OutputStream os = null;
		InputStream is = null;
		boolean result = false;
		try {
			String name = item.name;
			File saveFile = new File(dest, name);
			if (saveFile.exists()) {
				// Skip returns before any stream is opened. Because it returns, the generic error
				// message set at the end of the method is never applied.
				if (copyType == 0) {
					result = true;
					return true;
				} else if (2 == copyType) {
					String fileName = saveFile.getName();
					// For rename, makeUniqueName picks a name that is free in the same parent
					// folder, and the new File points at that name.
					fileName = FileUtils2.makeUniqueName(fileName, saveFile.getParentFile());
					saveFile = new File(saveFile.getParentFile(), fileName);
				}
			} else {
				// Parent folders are created only when the target does not exist yet. An existing
				// target under overwrite, copyType 1, falls through, and FileOutputStream
				// truncates that file.
				saveFile.getParentFile().mkdirs();
			}
			is = new SmbFileInputStream(item.smbFile);
			int len;
			os = new FileOutputStream(saveFile);
			while ((len = is.read(buff)) != -1) {
				// A cancel stops the copy loop but still leaves result true, and doInBackground's
				// final cancelled check turns the run into false.
				if (cancelled)
					break;
				os.write(buff, 0, len);
			}
			result = true;
		} catch (Exception e) {
			AppLog.logThrowable(e);
			errorMsg = e.getMessage();
			result = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
		// The generic download message replaces an empty errorMsg whether or not this item
		// succeeded; it is shown only if the task ends with false.
		if (!cancelled) {
			if (TextUtils.isEmpty(errorMsg)) {
				errorMsg = activity.getString(R.string.error_file_downloading);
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
			long freeMem = SystemUtils.getAvailableMemoryMb(activity);
			// More than 50 MB of available memory gives a 4096-byte buffer, otherwise 2048 bytes;
			// the same array is passed to every downloadItem call.
			byte[] buff = new byte[freeMem > 50 ? 4096 : 2048];
			total = files.size();
			publishProgress(0l, total);
			for (int i = 0; i < total && !cancelled; i++) {
				SmbFileItem sfi = (SmbFileItem) files.get(i);
				// Folder entries are skipped but still advance the progress count.
				if (!sfi.isDirectory) {
					if (!downloadItem(destDir, sfi, buff))
						return false;
				}
				// Folders also advance the count: with 5 entries, the second one gives 0.5 + 40.0,
				// shown as 40%, whether or not it was a folder.
				publishProgress((long) (i + 1), total);
			}
			publishProgress(total, total);
			if (cancelled)
				return false;
			return true;
		} catch (Exception e) {
			errorMsg = e.getMessage();
			AppLog.logThrowable(e);
		} finally {
			// The caller's list is emptied whatever the outcome, including when an exception
			// occurs.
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
			if (callback != null) {
				callback.run(false);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		if (total > 0) {
			progressDialog.setProgress((int) (0.5 + values[0] * 100.0 / values[1]));
		}
	}
}
