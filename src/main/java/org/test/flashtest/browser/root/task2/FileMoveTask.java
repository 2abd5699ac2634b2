/*
 * Moves files and directories into a target directory by running shell commands through
 * GalvaTroManager on a background worker, with a two-bar progress dialog. runMove walks the
 * sources and sends plain files to moveFile, which issues mv, checks the result with ls and copies
 * owner and mode. Directories go to moveDirectory, which lists the source, recreates it at the
 * target, recurses into each child and then removes the emptied source with rmdir. Every step
 * reads and writes the shared aborted and failed flags, so the first failing command or a user
 * cancel stops all remaining work. The worker updates the progress counter fields, and
 * onProgressUpdate shows them.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import callback.ResultCallback;

import rootfile.ChildFileEntry;
import rootfile.FileEntry;
import rootfile.FilePermissions;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.Toasts;

import galvatro.GalvaTroManager;

import shell.command.ShellCommand;

public class FileMoveTask extends CommonTask<Void, Long, Boolean> {

	private final String TAG = "FileMoveTask";

	private Activity activity;
	/**
	 * Set only by cancelMove, so onPostExecute can tell a user cancel from a failure and skip the
	 * error toast.
	 */
	private boolean cancelled = false;
	private ResultCallback callback;
	private int sessionId;
	private File[] sourceFiles;
	private String targetDir;
	/**
	 * Stop flag checked between nearly every step of runMove, moveDirectory and moveFile; both
	 * cancelMove and any failing command set it.
	 */
	private boolean aborted = false;
	/**
	 * True when a shell command failed, as opposed to the user cancelling; it drives the "Move
	 * Error" toast.
	 */
	private boolean failed = false;
	/**
	 * Filled from the exception message when a command call throws, and shown as a toast after a
	 * failed run.
	 */
	private String errorMessage = "";

	private final Dialog progressDialog;

	private String currentPath = "";
	private String currentName;
	private TextView infoText1 = null; // 'file name' text
	private ProgressBar progressBar1 = null;
	private String progressLabel; // 'total progress' text
	private TextView infoText2 = null;
	private ProgressBar progressBar2 = null;
	private Button openButton = null;
	private Button cancelButton = null;
	private long currentDone; // value for 'file size' ProgressBar(progressBar1)
	private long currentSize; // max value for 'file size' ProgressBar(progressBar1)
	/**
	 * Starts at the number of top-level sources and grows by each listed directory's child count,
	 * so this maximum rises during the move.
	 */
	private long totalItems; // max value for 'total progress' ProgressBar(progressBar2)
	private long doneItems; // value for 'total progress' ProgressBar(progressBar2)

	/**
	 * The dialog is built and shown here, before the worker starts; both bars use a 0 to 100 scale
	 * because onProgressUpdate feeds them percentages.
	 */
	public FileMoveTask(Activity activity, File source[], String targetDir, ResultCallback callback) {
		this.activity = activity;
		this.sourceFiles = source;
		this.targetDir = targetDir;
		this.callback = callback;
		this.sessionId = 0;
		this.currentPath = activity.getString(R.string.move_job);
		progressDialog = new Dialog(activity);
		progressDialog.setContentView(R.layout.cmd_progressbar_dialog);
		infoText1 = (TextView) progressDialog.findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) progressDialog.findViewById(R.id.progress1);
		infoText2 = (TextView) progressDialog.findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) progressDialog.findViewById(R.id.progress2);
		openButton = (Button) progressDialog.findViewById(R.id.openBtn);
		openButton.setVisibility(View.GONE);
		cancelButton = (Button) progressDialog.findViewById(R.id.cancelBtn);
		progressBar1.setMax(100);
		progressBar2.setMax(100);
		// The button and a back-press cancel of the dialog both go to cancelMove.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelMove();
			}
		});
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelMove();
			}
		});
		progressDialog.setTitle(R.string.move_job);
		progressDialog.show();
	}

	// 1로 성공, 0로 실패
	private boolean runMove() {
		// Each top-level source is moved into targetDir under its own name; the check after each
		// item stops at the first abort, so later items stay where they are.
		StringBuilder out = new StringBuilder();
		try {

			ShellCommand.quote(targetDir);
			int srcLength = sourceFiles.length;
			totalItems = sourceFiles.length;
			progressLabel = "";
			for (int i = 0; i < srcLength && !aborted; i++) {
				File srcFile = sourceFiles[i];
				new File(targetDir);
				File newFile = new File(targetDir, srcFile.getName());

				if (srcFile.isDirectory()) {
					// Only directory moves are timed, and the elapsed seconds are just logged.
					long usedTime = System.currentTimeMillis();
					moveDirectory(srcFile, newFile, 0);
					usedTime = System.currentTimeMillis() - usedTime;
					AppLog.logDebug(TAG, "used time: " + (usedTime / 1000));
				} else {
					moveFile(srcFile, newFile, 0);
				}
				if (aborted) {
					return false;
				}
			}

			if (aborted) {
				return false;
			}
			// A closing echo runs on the same session after everything has moved; showOnUi filters
			// out its "Ended" reply, and the result depends on aborted, not on the echo's return
			// value.
			runCommand("echo Ended", out, 60000);
			return !aborted;

		} catch (Exception e) {
			AppLog.logThrowable(e);
			return false;
		}
	}

	/**
	 * Runs a command and toasts its output; every step uses this except the ls check after mv.
	 */
	private boolean runCommand(String command, StringBuilder out, int timeout) {
		return runCommandLogged(command, out, timeout, true);
	}

	/**
	 * The caller's builder is emptied first, so afterwards it holds only this command's output,
	 * which moveFile then inspects. Exceptions are logged, stored in errorMessage and reported as
	 * false.
	 */
	private boolean runCommandLogged(String command, StringBuilder out, int timeout, boolean showError) {
		boolean result = false;
		try {
			if (out.length() > 0) {
				out.delete(0, out.length());
			}
			result = GalvaTroManager.getInstance().runCommand(sessionId, new String[] { command }, out, timeout);
			if (out.length() > 0) {
				if (showError) {
					showOnUi(out.toString());
				}
			}
			AppLog.logDebug(TAG, command + "--> " + out.toString());
		} catch (Exception e) {
			AppLog.logThrowable(e);
			errorMessage = e.getMessage();
			return false;
		}
		return result;
	}

	/**
	 * Uses the current session id and then advances sessionId, so every later command in this task
	 * runs on the new id. The output is split on newlines into result, which is cleared first, so
	 * a failed or empty listing leaves it empty.
	 */
	private boolean listDirectory(String path, ArrayList<String> result) {
		boolean ret = false;
		try {
			result.clear();
			StringBuilder out = new StringBuilder();
			ret = GalvaTroManager.getInstance().runCommand(sessionId++, new String[] { path }, out, 120000);
			if (ret && out.length() > 0) {
				String[] lines = out.toString().split("\n");
				for (int i = 0; i < lines.length; i++)
					result.add(lines[i]);
			}
			AppLog.logDebug(TAG, path + "--> " + out.toString());
		} catch (Exception e) {
			AppLog.logThrowable(e);
			errorMessage = e.getMessage();
		}
		return ret;
	}

	/**
	 * Trace of every visited path, prefixed by one dash per depth level, e.g. "--/a/b/c.txt" at
	 * depth 2.
	 */
	private ArrayList<String> logLines = new ArrayList<String>();

	private void moveDirectory(File srcFile, File dstFile, int depth) {

		StringBuilder head = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			head.append("-");
		}
		logLines.add(head.toString() + srcFile.getPath());

		StringBuilder out = new StringBuilder();
		ArrayList<String> pathList = null;
		ArrayList<File> fileList = null;

		if (aborted) {
			return;
		}

		// A directory counts as one item and gets a fixed size of 1 with 0 done, so the file bar
		// shows 0% while its contents move.
		++doneItems;
		currentSize = 1;
		currentDone = 0;
		currentName = srcFile.getName();
		publishProgress(new Long[] { currentSize, currentDone, totalItems, doneItems });

		pathList = new ArrayList<String>();
		fileList = new ArrayList<File>();
		String targetDirName = ShellCommand.quote(dstFile.getName());
		String targetName = ShellCommand.quote(dstFile.getPath());
		String sourceName = ShellCommand.quote(srcFile.getPath());
		AppLog.logDebug(TAG, sourceName);
		currentPath = srcFile.getPath();
		// listDirectory
		if (!listDirectory("ls -a -l " + sourceName, pathList)) {
			failed = true;
			aborted = true;
			return;
		}

		// An empty listing is only logged and does not stop the move.
		if (pathList.size() == 0) {
			AppLog.logError(TAG, "************************[check!!! -1]**********************");
		}
		if (aborted) {
			return;
		}
		// a single symbolic link entry: list the link target instead
		if (pathList.size() == 1 && pathList.get(0).startsWith("l")) {
			// For a symbolic link, ls prints one line starting with 'l'. The text after "-> " is
			// the link target, and that target is listed instead; if there is no arrow, the source
			// path is listed again.
			String data = pathList.get(0);
			int index = data.indexOf("-> ");
			String link = index > -1 ? ShellCommand.quote(data.substring(index + 3)) : sourceName;
			pathList.clear();
			if (!listDirectory("ls -a -l " + link, pathList)) {
				failed = true;
				aborted = true;
				return;
			}
		}
		if (aborted) {
			return;
		}

		if (pathList.size() == 0) {
			AppLog.logError(TAG, "************************[check!!! -2]**********************");
		}

		for (int j = 0; j < pathList.size(); j++) {
			if (aborted) {
				return;
			}
			String line = pathList.get(j);
			if (line.length() > 0) {
				char ch = line.charAt(0);
				// Only directories ('d'), regular files ('-') and links ('l') become children; all
				// other entry types are skipped.
				if (ch != 'd' && ch != '-' && ch != 'l') {
					// l: 심볼릭 링크? 한번더 체크 확인 필요
					continue;
				}
				// FileEntry parses the ls line. Unparseable lines, "." and "..", and entries with
				// an empty name are dropped, so they are never moved or recursed into.
				FileEntry file = new FileEntry(pathList.get(j));
				if (!file.isValid()) {
					continue;
				}
				if (".".equals(file.getName()) || "..".equals(file.getName())) {
					continue;
				}
				if (TextUtils.isEmpty(file.getName())) {
					continue;
				}
				// ChildFileEntry pairs the parent path with the parsed entry, which later supplies
				// the permissions copied onto the moved child.
				ChildFileEntry childEntry = new ChildFileEntry(srcFile, file);
				fileList.add(childEntry);
			}
		}

		if (aborted) {
			return;
		}

		// create target dir
		if (!runCommand("mkdir " + targetName, out, 0)) {
			failed = true;
			aborted = true;
			return;
		}
		if (aborted) {
			return;
		}
		// Owner and mode are copied only when the source is a ChildFileEntry from a parent
		// listing; a plain File source keeps whatever mkdir gives the new directory.
		FileEntry srcFileEntry = null;
		if (srcFile instanceof ChildFileEntry) {
			srcFileEntry = ((ChildFileEntry) srcFile).getEntry();
		}
		if (srcFileEntry != null) {
			FilePermissions filePermission = new FilePermissions(srcFileEntry.getPermissions());
			// chown
			String cmd = "chown " + filePermission.buildChownCommand().append(" ").append(targetName).toString();
			if (!runCommand(cmd, out, 0)) {
				failed = true;
				aborted = true;
				return;
			}
			// chmod
			cmd = "chmod " + filePermission.buildChmodCommand(filePermission).append(" ").append(targetName).toString();
			if (!runCommand(cmd, out, 0)) {
				failed = true;
				aborted = true;
				return;
			}
		}

		if (aborted) {
			return;
		}
		// Children join the overall total only at this point: two top-level items, the first
		// holding three entries, give a total of 5 once that directory is listed.
		totalItems += fileList.size();
		for (File aFile : fileList) {
			if (aborted) {
				return;
			}
			// Files are moved at this depth and subdirectories one level deeper, which only
			// affects the indentation in logLines.
			File newFile = new File(dstFile.getAbsolutePath() + File.separator + aFile.getName());
			if (aFile.isFile()) {
				moveFile(aFile, newFile, depth);
			} else if (aFile.isDirectory()) {
				moveDirectory(aFile, newFile, depth + 1);
			}
		}

		if (aborted) {
			return;
		}
		// remove the emptied source dir
		if (!runCommand("rmdir " + sourceName, out, 0)) {
			// Reached when rmdir fails, which happens while the source still holds anything, e.g.
			// an entry skipped by the filter above.
			failed = true;
			aborted = true;
			return;
		}

		pathList.clear();
		fileList.clear();

		// Final update for this directory, which refreshes the total bar after its children raised
		// both counters.
		publishProgress(new Long[] { currentSize, currentDone, totalItems, doneItems });
	}

	private void moveFile(File srcFile, File dstFile, int depth) {

		StringBuilder head = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			head.append("-");
		}
		logLines.add(head.toString() + srcFile.getPath());

		if (aborted) {
			return;
		}
		StringBuilder out = new StringBuilder();
		// Each file counts as one item, and its byte length becomes the file bar's maximum; the
		// bar goes from 0 straight to 100% once mv and the checks succeed.
		++doneItems;
		currentSize = srcFile.length();
		currentDone = 0;
		currentName = srcFile.getName();
		publishProgress(new Long[] { currentSize, currentDone, totalItems, doneItems });

		String targetDirName = ShellCommand.quote(dstFile.getName());
		String targetName = ShellCommand.quote(dstFile.getPath());
		String sourceName = ShellCommand.quote(srcFile.getPath());
		AppLog.logDebug(TAG, "->" + sourceName);
		FileEntry srcFileEntry = null;
		// The permission entry is taken from the source object before the move and applied to the
		// target afterwards.
		if (srcFile instanceof ChildFileEntry) {
			srcFileEntry = ((ChildFileEntry) srcFile).getEntry();
		}
		currentPath = srcFile.getPath();

		// A successful mv is not enough: output that mentions a read-only file system also counts
		// as a failure.
		if (!runCommand("mv " + sourceName + " " + targetName, out, 10000)) {
			aborted = true;
			failed = true;
			return;
		} else if (out.length() > 0) {
			if (out.indexOf("Read-only file system") > 0) {
				aborted = true;
				failed = true;
				return;
			}
		}
		// verify the moved file
		if (!runCommandLogged("ls " + targetName, out, 0, false)) {
			aborted = true;
			failed = true;
			return;
		}
		// check
		if (out.length() == 0 || !dstFile.getPath().equals(out.toString())) {
			aborted = true;
			failed = true;
			return;
		}

		if (aborted) {
			return;
		}
		if (srcFileEntry != null) {
			FilePermissions filePermission = new FilePermissions(srcFileEntry.getPermissions());
			// chown
			String cmd = "chown " + filePermission.buildChownCommand().append(" ").append(targetName).toString();
			if (!runCommand(cmd, out, 0)) {
				aborted = true;
				failed = true;
				return;
			}
			if (aborted) {
				return;
			}
			// chmod
			cmd = "chmod " + filePermission.buildChmodCommand(filePermission).append(" ").append(targetName).toString();
			if (!runCommand(cmd, out, 0)) {
				failed = true;
				aborted = true;
				return;
			}
		}

		if (aborted) {
			return;
		}
		// The file bar is set to full only after every step has succeeded.
		currentDone = currentSize;
		publishProgress(new Long[] { currentSize, currentDone, totalItems, doneItems });

	}

	private void showToast(String msg) {
		Toasts.showToastDuration(activity, msg, 1);
	}

	/**
	 * Toasts command output from the worker. It returns early for a finishing activity, empty
	 * text, or the exact "Ended" reply, and checks isFinishing again on the UI thread because the
	 * activity may close before the posted runnable runs.
	 */
	private void showOnUi(final String msg) {
		if (activity.isFinishing()) {
			return;
		}
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		if ("Ended".equals(msg)) {
			return;
		}
		AppLog.logInfo(msg);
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

	/**
	 * If a failure already set aborted, only cancelled is recorded, which hides the error toast,
	 * and onPostExecute closes the dialog. Otherwise the worker stops at its next aborted check,
	 * cancellation is requested, and the dialog closes right away.
	 */
	public void cancelMove() {
		cancelled = true;
		if (!aborted) {
			aborted = true;
			cancel(false);
			progressDialog.dismiss();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return runMove();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The "Move Error" toast appears only for a command failure the user did not cancel;
		// errorMessage, set only when a command call threw, is shown separately.
		progressDialog.dismiss();
		if (!cancelled && failed) {
			Toasts.showToastDuration(activity, "Move Error", 0);
		}
		if (result) {
			if (callback != null) {
				callback.run(true);
			}
		} else {
			if (!TextUtils.isEmpty(errorMessage)) {
				showToast(errorMessage);
			}
			callback.run(false);
		}
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// Values arrive as {currentSize, currentDone, totalItems, doneItems}. A 4096-byte file
		// with 4096 done shows 100%, and 3 of 5 items gives a 60% bar. A size of zero leaves the
		// percentage at 0 instead of dividing by it.
		String result = "";
		if (progress[0] >= 0) {
			double total = 0.0;
			if (progress[0] > 0) {
				total = (double) progress[1].longValue() / progress[0].longValue() * 100.0;
			}
			progressBar1.setProgress((int) total);
			result = String.format("%s (%d)%%", currentName, (int) total);
		}
		infoText1.setText(result);

		result = "";
		if (progress[2] >= 0) {
			double total = 0.0;
			if (progress[2] > 0) {
				total = (double) progress[3].longValue() / progress[2].longValue() * 100.0;
			}
			progressBar2.setProgress((int) total);
			// runMove sets progressLabel to empty, so this text starts with a space before the
			// counts, e.g. " (3/5)".
			result = String.format("%s (%d/%d)", progressLabel, progress[3], progress[2]);
		}
		infoText2.setText(result);
	}

}
