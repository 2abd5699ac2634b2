/*
 * Replaces a file's contents through shell commands and keeps the old file as a backup next to it.
 * The worker derives a ".bak" name in the same directory, removes any existing backup, renames the
 * original to it with mv, then writes targetFile's bytes under the original path with cat.
 * Progress moves through fixed steps out of maxProgress. The first failing command or a cancel
 * ends the run with false, and onPostExecute passes the outcome and lastOutput to the callback.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import callback.BiCallback;

import rootfile.FileItem;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.Toasts;

import galvatro.GalvaTroManager;

import shell.command.ShellCommand;

public class FileSaveTask extends CommonTask<Void, Long, Boolean> {
	private final String TAG = "FileSaveTask";

	private final ProgressDialog progressDialog;
	private Activity activity;

	private BiCallback callback;
	private boolean cancelled;
	private String errorMessage;

	private int sessionId;
	private FileItem sourceInfo;
	private File targetFile;

	/**
	 * Step count for the progress scale; steps 0, 1, 2 and 5 show 0%, 20%, 40% and 100%.
	 */
	private int maxProgress;

	/**
	 * Holds the text of the last command run, not its output, and that is what the callback
	 * receives.
	 */
	private String lastOutput;

	public FileSaveTask(Activity activity, String message, FileItem srcInfo, File newfile, BiCallback callback) {
		this.activity = activity;
		this.callback = callback;
		this.sessionId = 0;
		this.maxProgress = 5;
		this.lastOutput = "";
		this.sourceInfo = srcInfo;
		this.targetFile = newfile;

		progressDialog = ProgressDialogs.createProgressDialog(activity);
		progressDialog.setMessage(message);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelSave();
			}
		});
		// Back presses cannot dismiss the dialog, so the Cancel button is the only way to stop the
		// save.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void cancelSave() {
		// The cancel text is stored before the guard; doInBackground resets errorMessage to empty
		// when it starts.
		this.errorMessage = activity.getString(R.string.canceled2);
		if (!cancelled) {
			cancelled = true;
			cancel(false);
			progressDialog.dismiss();
		}
	}

	private boolean runCommand(String command, StringBuilder out) {
		return runCommandLogged(command, out, 0);
	}

	private boolean runCommandLogged(String command, StringBuilder out, int timeout) {
		boolean result = false;
		try {
			if (out.length() > 0) {
				out.delete(0, out.length());
			}
			// Every command runs on session 0, because sessionId is never changed in this class.
			result = GalvaTroManager.getInstance().runCommand(sessionId, new String[] { command }, out, timeout);
			this.lastOutput = command.toString();
			AppLog.logDebug(TAG, command + "--> " + lastOutput);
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

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			errorMessage = "";
			if (cancelled) {
				return false;
			}

			{
				if (!cancelled) {
					// targetFile holds the new contents. If it is missing, nothing is touched and
					// the task fails with no error message.
					if (!targetFile.exists()) {
						return false;
					}
					StringBuilder out = new StringBuilder();
					publishProgress(new Long[] { 0L, (long) maxProgress });
					// backup file name: the extension is replaced by "bak"
					String name = sourceInfo.getName();
					// "photo.jpg" gives "photo.bak", "a.b.c" gives "a.b.bak", "notes" and "notes."
					// both give "notes.bak", and ".bashrc" gives ".bak".
					int dotIndex = name.lastIndexOf('.');
					String basename = dotIndex >= 0 && dotIndex < name.length() - 1
							? name.substring(0, dotIndex + 1) + "bak"
							: (!name.endsWith(".") ? name + "." : name) + "bak";

					publishProgress(new Long[] { 1L, (long) maxProgress });

					if (cancelled) {
						return false;
					}
					String directory = sourceInfo.getParentPath();
					if (!directory.endsWith("/")) {
						directory += "/";
					}
					String targetName = directory + basename;
					if (!runCommand("ls " + ShellCommand.quote(targetName), out)) {
						return false;
					}
					// An existing backup is recognised only when ls returns its path, compared
					// ignoring case, and it is then removed with rm -r before the rename.
					if (out.length() > 0 && out.toString().equalsIgnoreCase(targetName)) {
						if (!runCommand("rm -r " + ShellCommand.quote(targetName), out)) {
							return false;
						}
					}
					// cancel check
					if (cancelled) {
						return false;
					}
					publishProgress(new Long[] { 2L, (long) maxProgress });
					// mv
					String cmd = "mv " + ShellCommand.quote(sourceInfo.getPath()) + " " + ShellCommand.quote(targetName);
					if (!runCommand(cmd, out)) {
						return false;
					} else if (out.length() > 0) {
						Toasts.showToastDuration(activity, out.toString(), 1);
					}
					// cancel check
					if (cancelled) {
						return false;
					}
					// file data transfer
					cmd = "cat " + ShellCommand.quote(targetFile.getAbsolutePath()) + "  > " + ShellCommand.quote(sourceInfo.getPath());
					// mv has freed the original path, so cat with shell redirection writes the new
					// contents there; the file keeps its name while the old bytes sit in the
					// backup.
					if (!runCommandLogged(cmd, out, 30000)) {
						return false;
					} else if (out.length() > 0) {
						Toasts.showToastDuration(activity, out.toString(), 1);
					}
					publishProgress(new Long[] { (long) maxProgress, (long) maxProgress });
				}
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
				callback.onResult(true, lastOutput);
			}
		} else {
			if (!TextUtils.isEmpty(errorMessage)) {
				showToast(errorMessage);
			}
			if (callback != null) {
				callback.onResult(false, lastOutput);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// Rounds to the nearest percent and caps at 100; step 1 of 5 gives 20.5, shown as 20.
		int value = (int) ((progress[0].longValue() * 100.0) / progress[1].longValue() + 0.5);
		if (value > 100)
			value = 100;
		progressDialog.setProgress(value);
	}

}
