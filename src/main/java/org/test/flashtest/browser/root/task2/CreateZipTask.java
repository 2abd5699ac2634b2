/*
 * Builds a zip archive from selected files and folders by reading them through a root shell, with
 * a dialog showing per-file and overall progress. showCreateZipDialog asks for a name, comment and
 * level, then constructs the task, which shows its dialog, and starts it. In the background runZip
 * opens the zip stream and calls addFileToZip for each item; folders are expanded by parsing "ls
 * -a -l" output and file bytes come from streaming "cat" output into the current entry. The shared
 * aborted flag, set by cancelTask or by a listing or copy failure, makes every loop stop early.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.ResultCallback;

import galvatro.GalvaTroManager;

import shell.command.LimitedCommand;

import shell.command.ShellCommand;

import app.bitmapcache.ViewerSettings;

import archive.dialog.ArchiveDialogs;

import rootfile.ChildFileEntry;
import rootfile.FileEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.Toasts;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class CreateZipTask extends CommonTask<Void, Long, Boolean> {
	private final String TAG = "CreateZipTask";
	private Activity activity;

	private File[] files;
	private String zipPath;
	private int compressionLevel;
	private String comment;

	/**
	 * Progress state written by the background work and sent through publishProgress in the order
	 * currentFileSize, bytesWritten, totalFiles, filesDone; onProgressUpdate reads them by that
	 * index.
	 */
	private long currentFileSize;
	private String currentFileName;
	private long bytesWritten;
	/**
	 * totalFiles starts as the number of selected items and grows by each folder's child count as
	 * it is listed, so the overall bar can move back when a large folder is opened.
	 */
	private long totalFiles;
	private long filesDone;

	private ResultCallback callback;
	private final Dialog dialog;
	/**
	 * userCancelled only suppresses the error toast; aborted stops all work, whether set by the
	 * user or by a failure, and hasError marks a failure.
	 */
	private boolean userCancelled = false;
	private boolean aborted = false;
	private boolean hasError = false;
	private String errorMessage = "";

	private TextView infoText1 = null;
	private ProgressBar progressBar1 = null;
	private TextView infoText2 = null;
	private ProgressBar progressBar2 = null;
	private Button openButton = null;
	private Button cancelButton = null;

	private String zipName;
	private int bufferSize = 20 * 1024; // 20KB
	private byte[] buffer = null;
	private ZipOutputStream zipStream = null;

	private LimitedCommand streamTask;
	private ArrayList entries = new ArrayList();;

	/**
	 * Id passed to each shell command; listings and cat streams take the current value and then
	 * increment it.
	 */
	private int commandCounter;

	public CreateZipTask(Activity activity, File[] files, String zipPath, int compressionLevel, String comment, ResultCallback callback) {
		this.activity = activity;

		this.files = files;
		this.zipPath = zipPath;
		this.compressionLevel = compressionLevel;
		this.comment = comment;

		this.callback = callback;

		commandCounter = 0;
		
		// With more than 50 MB available the buffer size stays at 20 KB, otherwise it drops to 4
		// KB; for example 40 MB gives 4096.
		long availMem = SystemUtils.getAvailableMemoryMb(activity);
		if (availMem > 50) {
			bufferSize = 20 * 1024; // 20KB
		} else {
			bufferSize = 4 * 1024; // 4KB
		}
		
		// initialize dialog
		dialog = new Dialog(activity);
		dialog.setContentView(R.layout.cmd_progressbar_dialog);
		infoText1 = (TextView) dialog.findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) dialog.findViewById(R.id.progress1);
		infoText2 = (TextView) dialog.findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) dialog.findViewById(R.id.progress2);
		openButton = (Button) dialog.findViewById(R.id.openBtn);
		openButton.setVisibility(View.GONE);
		cancelButton = (Button) dialog.findViewById(R.id.cancelBtn);

		progressBar1.setMax(100);
		progressBar2.setMax(100);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelTask();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelTask();
			}
		});
		dialog.setTitle(R.string.do_archive);
		// The dialog is shown as soon as the task is constructed, before startTask runs the
		// background work.
		dialog.show();

	}

	private boolean runZip() {
		boolean ret = false;
		StringBuilder out = new StringBuilder();
		File in = new File(zipPath);
		totalFiles = files.length;

		zipName = in.getName();
		try {
			zipStream = new ZipOutputStream(new FileOutputStream(zipPath));
			if (comment != null) {
				zipStream.setComment(comment);
			}
			zipStream.setLevel(compressionLevel);

			for (int i = 0; i < files.length; i++) {
				if (aborted) {
					break;
				}

				addFileToZip(zipStream, files[i], "");
			}

			if (aborted) {
				return false;
			}

			// Runs a final echo through the root shell with a 60 second timeout; any output it
			// prints is shown as a toast, and its result does not change ret.
			if (!aborted) {
				// Everything went ok?
				execCommand("echo Ended", out, 60000);
				ret = true;
			}

		} catch (Exception e) {
			AppLog.logThrowable(e);
			hasError = true;

		} finally {
			// Flushing and closing in finally also runs after an abort or exception, so a partial
			// archive is still closed; close errors are only logged.
			if (zipStream != null) {
				try {
					zipStream.flush();
					zipStream.close();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}

		// An abort after the loop, for example from cancelTask during the final echo, still turns
		// the result into false.
		ret = ret && !aborted;

		return ret;
	}

	/**
	 * Clears the output buffer, runs the command with the current commandCounter without
	 * incrementing it and toasts any output; exceptions are logged, their message is kept in
	 * errorMessage and false is returned.
	 */
	private boolean execCommand(String command, StringBuilder outout, int timeOut) {
		boolean ret = false;
		try {
			if (outout.length() > 0) {
				outout.delete(0, outout.length());
			}
			ret = GalvaTroManager.getInstance().runCommand(commandCounter, new String[] { command }, outout, timeOut);
			if (outout.length() > 0) {
				showMessage(outout.toString());
			}

			AppLog.logDebug(TAG, command + "--> " + outout.toString());
		} catch (Exception e) {
			AppLog.logThrowable(e);
			errorMessage = e.getMessage();
		}
		return ret;
	}

	/**
	 * Runs a listing command with a 120 second timeout and splits its output on newlines into
	 * lines; lines stays empty when the command fails or prints nothing.
	 */
	private boolean execListing(String command, ArrayList lines) {
		boolean ret = false;
		try {
			lines.clear();
			StringBuilder output = new StringBuilder();
			ret = GalvaTroManager.getInstance().runCommand(commandCounter++, new String[] { command }, output, 120000);
			if (ret && output.length() > 0) {
				String[] items = output.toString().split("\n");
				for (int i = 0; i < items.length; i++) {
					lines.add(items[i]);
				}
			}
			AppLog.logDebug(TAG, command + "--> " + output.toString());
		} catch (Exception ex) {
			AppLog.logThrowable(ex);
			errorMessage = ex.getMessage();
		}
		return ret;
	}

	private boolean addFileToZip(ZipOutputStream zipStream, File file, String rootPath) throws IOException {
		if (aborted) return false;

		// Every item, folder or file, counts as one done file and resets the per-file byte counter
		// before its first progress update.
		filesDone++;
		bytesWritten = 0;
		currentFileName = file.getName();
		currentFileSize = file.length();
		publishProgress(currentFileSize, bytesWritten, totalFiles, filesDone);

		String entryPath;
		if (file.isDirectory()) {
			if (rootPath.length() == 0) {
				entryPath = file.getName();
			} else {
				entryPath = rootPath + "/" + file.getName();
			}
			// The trailing slash marks the entry as a folder in the archive; child entries then
			// get names like "docs/a.txt" built from entryPath.
			ZipEntry zipEntry = new ZipEntry(entryPath + "/");
			zipEntry.setTime(file.lastModified());
			zipStream.putNextEntry(zipEntry);

			final ArrayList lines = new ArrayList();
			ArrayList files = new ArrayList();
			String originalPath = ShellCommand.quote(file.getPath());
			boolean start = false;

			// -a includes hidden entries, and -l gives lines that start with a type letter, which
			// the loop below filters on.
			start = execListing("ls -a -l " + originalPath, lines);
			if (!start) {
				hasError = true;
				aborted = true;
				return false;
			}
			if (lines.size() == 0) {
				AppLog.logError(TAG, "************************[check!!! -1]**********************");
			}
			if (aborted) return false;

			// A single line starting with l is read as the folder itself being a symbolic link;
			// the text after "-> " is taken as its target and listed instead.
			if ((lines.size() == 1) && (((String) lines.get(0)).startsWith("l"))) {
				// Partial solution to handle symbolic links
				String path = originalPath;
				int p = ((String) lines.get(0)).indexOf("-> ");
				if (p > -1) {
					path = ShellCommand.quote(((String) lines.get(0)).substring(p + 3));
				}
				lines.clear();

				start = execListing("ls -a -l " + path, lines);
				if (!start) {
					hasError = true;
					aborted = true;
					return false;
				}

			}
			if (aborted) return false;

			if (lines.size() == 0) {
				AppLog.logError(TAG, "************************[check!!! -2]**********************");
			}

			for (int i = 0; i < lines.size(); i++) {
				if (aborted) return false;
				if (((String) lines.get(i)).length() > 0) {
					char ch = ((String) lines.get(i)).charAt(0);
					// Only folders (d), regular files (-) and links (l) become children; other
					// types and the "total" line of ls are skipped.
					if (ch == 'd' || ch == '-' || ch == 'l') {
						FileEntry lfe = new FileEntry((String) lines.get(i));

						// Entries FileEntry cannot parse, the . and .. entries and blank names are
						// skipped so the folder does not recurse into itself or its parent.
						if (!lfe.isValid() || ".".equals(lfe.getName()) || "..".equals(lfe.getName()) || TextUtils.isEmpty(lfe.getName())) {
							continue;
						}

						ChildFileEntry cfe = new ChildFileEntry(file, lfe);
						files.add(cfe);
					}
				}
			}

			if (aborted) return false;

			// For two selected items where the first is a folder with three children, totalFiles
			// goes from 2 to 5, and after the first child filesDone is 2, so the overall bar shows
			// 40%.
			totalFiles += files.size();

			for (int i = 0; i < files.size(); i++) {
				if (aborted) {
					break;
				}
				addFileToZip(zipStream, (File) files.get(i), entryPath);
			}
		} else {
			if (rootPath.length() == 0) {
				entryPath = file.getName();
			} else {
				entryPath = rootPath + "/" + file.getName();
			}
			ZipEntry zipEntry = new ZipEntry(entryPath);
			zipEntry.setTime(file.lastModified());
			zipStream.putNextEntry(zipEntry);

			// Zero-length files get an entry with no data and skip the shell copy, and a failed
			// copy aborts the whole archive.
			long fileSize = file.length();
			if (fileSize > 0) {
				boolean ret = streamFileToZip(file, zipStream);
				if (!ret) {
					hasError = true;
					aborted = true;
					return false;
				}
			}
		}

		return true;
	}


	/**
	 * show create zip dialog
	 */
	public static void showCreateZipDialog(Activity activity, File[] files, String path, ResultCallback callback) {
		// Only a weak reference is kept for the dialog callback, which checks that the activity is
		// still present and not finishing before using it.
		final WeakReference activityRef = new WeakReference(activity);
		String title = activity.getString(R.string.title_createzip);
		String filenameLabel = activity.getString(R.string.msg_enter_new_name);
		String filenameInvalidMessage = String.format(activity.getString(R.string.msg_warning_new_name), "/:*?<>|");
		ArrayList encodings = new ArrayList();
		String [] items = activity.getResources().getStringArray(R.array.ftpencoding);
		for (int i = 0; i < items.length; i++) {
			encodings.add(items[i]);
		}
		String encoding = ViewerSettings.getInstance().encoding;
		String archiveType = ViewerSettings.getInstance().archiveType;
		int compressLevel = ViewerSettings.getInstance().compressLevel;
		boolean createOnFinish = ViewerSettings.getInstance().scrollVertical;
		
		// get base file name
		String firstName = files[0].getName();
		// The base name is cut at the first dot, so "report.final.txt" gives "report"; a name with
		// no dot or with its first dot at the start or end, such as ".bashrc", falls back to Temp.
		int lastpos = firstName.indexOf('.');
		String baseName = "";
		if (lastpos > 0 && lastpos < firstName.length() - 1) {
			baseName = firstName.substring(0, lastpos);
		}
		if (TextUtils.isEmpty(baseName)) {
			baseName = "Temp";
		}
		File currentDir = new File(path);
		String extName = new StringBuilder().append(".").append("zip").toString();
		baseName = FileUtils2.makeUniqueNameWithSuffix(baseName, extName, currentDir);
		
		// selected folders/files message
		StringBuilder sb = new StringBuilder();
		// At most 30 names, each cut after its last separator, are listed in the dialog, followed
		// by a "...more..." line when more were selected.
		int maxItem = 30;
		for (int i = 0; i < files.length && i < maxItem; i++) {
			if (i > 0) {
				sb.append("\n");
			}
			String filepath = files[i].getPath();
			int p = filepath.lastIndexOf(File.separator);
			if (p > 0) {
				filepath = filepath.substring(p+1);
			}
			sb.append("· " + filepath);
		}
		if (files.length > maxItem) {
			sb.append("\n...more...");
		}

		ArchiveDialogs.showCreateArchiveDialogWithOptions(activity, currentDir, title, filenameLabel, baseName, filenameInvalidMessage,
				sb.toString(), encodings, encoding, archiveType, compressLevel, createOnFinish, false, false, false, false, false,
				new ResultCallback() {
					@Override
					public void run(Object object) {
						String[] results = (String[]) object;
						// The dialog result must be an array of 8 strings; index 0 is the name
						// without extension, index 1 is passed as the archive comment and index 5
						// as the compression level, defaulting to 0.
						if (results != null && results.length == 8) {
							if (!TextUtils.isEmpty(results[0]) && !TextUtils.isEmpty(results[1])) {
								try {
									if (FileIntentUtils.isValidName(results[0])) {
										if (activityRef == null || activityRef.get() == null) {
											return;
										}
										if (((Activity)activityRef.get()).isFinishing()) {
											return;
										}

										String filename = new StringBuilder().append(results[0]).append(".").append("zip").toString();
										File newFile = new File(path + File.separator + filename);
										// An existing file of that name is not overwritten; a
										// short toast names it and nothing starts.
										if (newFile.exists()) {
											String message = String.format(((Activity)activityRef.get()).getString(R.string.msg_exist_filename), filename);
											Toasts.showToastDuration((Context)activityRef.get(), message, Toast.LENGTH_SHORT);
											return;
										}

										int level = 0;
										if (!TextUtils.isEmpty(results[5])) {
											try {
												level = Integer.parseInt(results[5].toString());
											} catch (Exception e) {
												level = 0;
											}
										}

										CreateZipTask copyTask = new CreateZipTask(((Activity)activityRef.get()), files, newFile.getAbsolutePath(), level, results[1],
												callback);
										copyTask.startTask(new Void[] { null });
									}
								} catch (Exception e) {
									AppLog.logThrowable(e);
								}
							}
						}
					}
				});
	}

	/**
	 * Copies the file by running cat on its quoted path and writing each chunk of output straight
	 * into the open zip entry, passing the file size to LimitedCommand; returns what
	 * GalvaTroManager.execute reports.
	 */
	private boolean streamFileToZip(final File file, final ZipOutputStream stream) {
		boolean ok = false;
		try {
			String command = "cat " + ShellCommand.quote(file.getPath());
			String[] commands = new String[] { command };
			int id = commandCounter++;
			long fileSize = file.length();

			// The file size is handed to LimitedCommand. A write IOException marks the task as
			// failed and aborted.
			streamTask = new LimitedCommand(id, fileSize, commands) {
				@Override
				public void onTimedOut() {
					AppLog.logDebug(TAG, "onTimeout");
				}

				@Override
				public void onData(byte[] data, int off, int len, boolean last) {
					// Chunks are only written while finished, failed and aborted are all unset,
					// and the parent onData is called only in that case too; each write adds its
					// length to bytesWritten for the per-file bar.
					if (!finished && !failed && !aborted) {
						try {
							stream.write(data, off, len);
							bytesWritten += len;
							publishProgress(currentFileSize, bytesWritten, totalFiles, filesDone);
						} catch (IOException e) {
							AppLog.logThrowable(e);
							hasError = true;
							aborted = true;
						}
						super.onData(data, off, len, last);
					}
				}

			};

			ok = GalvaTroManager.getInstance().execute(streamTask);
			if (!ok) {
				AppLog.logDebug(TAG, "Fail (" + command + ")");
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return ok;
	}

	private void showError(String message) {
		Toasts.showToastDuration(activity, message, Toast.LENGTH_LONG);
	}

	/**
	 * Callable from the background work because the toast is posted with runOnUiThread; it is
	 * skipped if the activity is finishing when called or when the post runs.
	 */
	private void showMessage(final String message) {
		if (activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				Toasts.showToastDuration(activity, message, Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * Only the first call sets aborted, cancels the task and dismisses the dialog; later calls, or
	 * a call after a failure already set aborted, only set userCancelled.
	 */
	public void cancelTask() {
		userCancelled = true;
		if (!aborted) {
			aborted = true;
			this.cancel(false);
			dialog.dismiss();
		}
	}


	@Override
	protected Boolean doInBackground(Void... params) {
		return runZip();
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		String message;

		// values[0] is the file size and values[1] the bytes written, so 5120 of 10240 gives 50
		// and the text "name (50)%"; a zero size blanks the text and leaves the bar as it was.
		if (values[0] > 0) {
			int progress = (int) ((double) (values[1]) / (double) (values[0]) * 100.0);
			progressBar1.setProgress(progress);
			message = String.format("%s (%d)%%", currentFileName, progress);
		} else {
			message = "";
		}
		infoText1.setText(message);
		// The second line shows the archive name with files done over total, such as "backup.zip
		// (2/5)".
		if (values[2] > 0) {
			int progress = (int) ((double) (values[3]) / (double) (values[2]) * 100.0);
			progressBar2.setProgress(progress);
			message = String.format("%s (%d/%d)", zipName, values[3],values[2]);
		} else {
			message = "";
		}
		infoText2.setText(message);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		dialog.dismiss();

		buffer = null;

		// The generic error toast is suppressed when the user cancelled, even if a failure also
		// set hasError.
		if (!userCancelled && hasError) {
			String message = "Create Zip Error";
			Toasts.showToastDuration(activity, message, Toast.LENGTH_SHORT);
		}

		if (result) {
			if (callback != null) {
				callback.run(true);
			}
		} else {
			if (!TextUtils.isEmpty(errorMessage)) {
				showError(errorMessage);
			}
			callback.run(false);
		}
		SystemUtils.requestGarbageCollection();
	}


}
