/*
 * Copies a file by streaming the output of a shell `cat` command, run through GalvaTroManager,
 * into a local file while a progress dialog tracks the bytes. The local copy is then opened in a
 * viewer, the hex viewer or the editor, chosen by the launch command and media type from the
 * intent. onCreate checks the extras, handles a zero-size file without copying, and starts
 * FileLoadTask. In that task, loadFile picks the destination and calls writeToFile on the
 * background thread, and openResult dispatches the result on the UI thread. The activity and the
 * task each keep their own cancelled flag.
 */
package org.test.flashtest.browser.root.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import dk.andsen.asqlitemanager.DBViewer;

import galvatro.GalvaTroManager;

import shell.command.LimitedCommand;
import shell.command.ShellCommand;

import app.bitmapcache.ViewerSettings;
import app.settings.AppPaths;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.EditorLauncher;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUris;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.viewer.hex.HexViewerActivity;
import org.test.flashtest.viewer.text.LongText.ActText;

public class FileViewerAct extends MyActivity {

	private FileLoadTask loadTask;
	/**
	 * Set only by cancelByUser; loadFile reads it to skip the follow-up command and delete the
	 * partial copy.
	 */
	private boolean cancelled;

	/**
	 * Written by loadFile on the background thread and read by openResult after the task
	 * completes.
	 */
	private File currentFile;

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentUtils.applyLanguage(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate, or it has no effect on the window.
		if (ViewerSettings.getInstance().appTheme == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}

		super.onCreate(savedInstanceState);

		Intent it = getIntent();
		if (it == null) {
			finish();
			return;
		}

		// Only these three extras are required; the launch command, modified time and output path
		// fall back to 0 or null.
		if (!it.hasExtra("intent_file_path")
				|| !it.hasExtra("intent_file_Size")
				|| !it.hasExtra("intent_media_type")) {
			finish();
			return;
		}
		int launchCmd = it.getIntExtra("intent_launch_cmd", 0);
		String filePath = it.getStringExtra("intent_file_path");
		long fileSize = it.getLongExtra("intent_file_Size", 0);
		long modifiedTime = it.getLongExtra("intent_file_modified_time", 0);
		int mediaType = it.getIntExtra("intent_media_type", 0);
		String outPutFilePath = it.getStringExtra("intent_output_file_path");

		// With nothing to copy, only launch command 87 does work: it opens an empty output file in
		// the editor. Every other command just finishes.
		if (fileSize == 0) {
			// 87: open the (empty) output file in the editor
			if (launchCmd == 87) {
				File output = new File(outPutFilePath);
				if (output.exists()) {
					// createNewFile does nothing for an existing file, so the old file is deleted
					// first to make sure the editor gets an empty one.
					output.delete();
				}
				try {
					output.createNewFile();
				} catch (Exception e) {
					AppLog.logThrowable(e);
					finish();
					return;
				}
				EditorLauncher.openFileInEditor(FileViewerAct.this, output);
			}
			finish();
			return;
		}
		loadTask = new FileLoadTask(launchCmd, filePath, fileSize,
				modifiedTime, mediaType, outPutFilePath);
		loadTask.startTask(new Void[] { null });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.loadTask != null) {
			this.loadTask.cancelTask();
		}
	}

	class FileLoadTask extends CommonTask {
		/**
		 * This flag is separate from the activity's own. cancelTask sets it, and so does
		 * openResult after a successful load.
		 */
		private boolean cancelled;
		private int launchCmd;
		private String filePath;
		private long fileSize;
		private long modifiedTime;
		private int mediaType;

		private String outputFilePath;
		private ProgressDialog progressDialog;
		/**
		 * Each command gets the next number: the `cat` copy takes 0 and the follow-up echo takes
		 * 1.
		 */
		private int seq;
		/**
		 * Kept in a field so that cancelByUser can complete the running command.
		 */
		private LimitedCommand reader;

		public FileLoadTask(int launchCmd, String filePath, long fileSize,
				long modifiedTime, int mediaType, String outputFilePath) {
			this.launchCmd = launchCmd;
			this.filePath = filePath;
			this.fileSize = fileSize;
			this.modifiedTime = modifiedTime;
			this.mediaType = mediaType;
			this.outputFilePath = outputFilePath;
			this.cancelled = false;
			this.seq = 0;
		}

		/**
		 * The activity flag guards this method, so repeated taps act only once. It completes the
		 * reader with code 2, cancels the task and closes the dialog.
		 */
		private void cancelByUser() {
			if (!FileViewerAct.this.cancelled) {
				if (reader != null) {
					reader.complete(2);
				}
				cancelTask();
				FileViewerAct.this.cancelled = true;
				progressDialog.dismiss();
			}
		}

		/**
		 * Returns true only when execute succeeds and no chunk failed to write. Any existing file
		 * at the destination is replaced.
		 */
		private boolean writeToFile(final String[] cmd, String outputFile) {
			File output = new File(outputFile);
			if (output.exists()) {
				output.delete();
			}
			boolean isok = false;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(output);
				final DataOutputStream out = new DataOutputStream(
						new BufferedOutputStream(fos));
				// An anonymous class cannot assign a captured local, so the write error is
				// recorded through a one-element array.
				final boolean[] writeFailed = new boolean[1];

				reader = new LimitedCommand(seq++, fileSize, cmd) {

					@Override
					public void onTimedOut() {
						AppLog.logDebug("FileViewerAct", "onTimeout");
					}

					@Override
					public void onData(byte[] data, int offset, int length,
							boolean complete) {
						// Chunks that arrive after the command has finished or failed, or after
						// the task is cancelled, are dropped. Progress reports the reader's
						// bytesRead against fileSize.
						if (!finished && !failed && !FileLoadTask.this.cancelled) {
							try {
								out.write(data, offset, length);
								FileLoadTask.this.publishProgress(new Long[] {
										bytesRead, FileLoadTask.this.fileSize });
							} catch (IOException e) {
								writeFailed[0] = true;
								AppLog.logThrowable(e);
							}
							super.onData(data, offset, length, complete);
						}
					}
				};

				if (!GalvaTroManager.getInstance().execute(reader)) {
					AppLog.logDebug("FileViewerAct", "Fail (" + cmd + ")");
				} else {
					isok = !writeFailed[0];
				}
				// Only fos is closed in finally, so without this flush the bytes still held in the
				// BufferedOutputStream would be lost.
				out.flush();
			} catch (Exception e) {
				isok = false;
				AppLog.logThrowable(e);
			} finally {
				try {
					if (fos != null) {
						fos.close();
						// The timestamp is set after close, because writing would overwrite it. A
						// modified time of 0 leaves the current time in place.
						if (output.exists() && modifiedTime > 0) {
							output.setLastModified(modifiedTime);
						}
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
			return isok;
		}

		@SuppressWarnings("unused")
		protected Boolean loadFile(Void... unused) {
			if (FileViewerAct.this.isFinishing()) {
				return false;
			}

			// When no output path is given, the name is taken from after the last '/'. For
			// example, "/data/x/a.db" gives "a.db", and a path with no '/' is used whole.
			if (!TextUtils.isEmpty(outputFilePath)) {
				currentFile = new File(outputFilePath);
			} else {
				int posStart = filePath.lastIndexOf('/');
				String fileName = filePath.substring(posStart + 1);
				File output = null;
				// files larger than 3 MB go to the root explorer directory
				if (fileSize > 3145728L) {
					output = new File(AppPaths.rootExplrDir);
				} else {
					output = FileViewerAct.this.getDir("TempDir",
							Context.MODE_PRIVATE);
				}

				currentFile = new File(output, fileName);
			}

			// The path is quoted so that spaces or shell characters in it reach `cat` as one
			// argument.
			String[] cmd = new String[] { "cat "
					+ ShellCommand.quote(filePath) };
			boolean result = writeToFile(cmd, currentFile.getAbsolutePath());
			// After a successful copy that was not cancelled, the result of the echo command
			// becomes the task's result. Otherwise the partial copy is deleted.
			if (result && !FileViewerAct.this.cancelled) {

				StringBuilder output = new StringBuilder();
				String[] command = new String[1];
				command[0] = "echo " + "Ended";
				result = GalvaTroManager.getInstance().runCommand(seq++,
						command, output, 0);
			} else {
				if (currentFile.exists()) {
					currentFile.delete();
				}
			}

			AppLog.logDebug("FileViewerAct", "result=" + result);
			return result;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadFile((Void[]) params);
		}

		/**
		 * Rounds to the nearest percent: 1 of 3 bytes gives 33.33 + 0.5, which is 33. values[1] is
		 * fileSize, which cannot be 0 here because onCreate never starts the task for an empty
		 * file.
		 */
		protected void updateProgress(Long... values) {
			double rate = (double) values[0] * 100D / (double) values[1];
			progressDialog.setProgress((int) (rate + 0.5));
		}

		/**
		 * Calls the base onPostExecute with the result, then closes the dialog. It does nothing
		 * further once the task has been cancelled or the activity is finishing.
		 */
		protected void openResult(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			if (cancelled || isCancelled() || FileViewerAct.this.isFinishing()) {
				return;
			}

			if (result) {
				// Marking the task as cancelled here makes a later cancelTask from onDestroy a
				// no-op.
				this.cancelled = true;
				// 0: viewer, 30: hex viewer, 87: editor
				if (launchCmd == 0) {
					// The exact values 96 and 97 are tested before the 0x60 group, so they open in
					// ActText while other 0x6X types go to the office handler. Type 0x5X opens
					// nothing but still finishes the activity.
					if (mediaType == 32) {
						FileIntentUtils.openFlashFile(FileViewerAct.this,
								currentFile, false);
					} else if ((mediaType & 0xf0) == 16) {
						FileIntentUtils.openImage(FileViewerAct.this,
								currentFile, false);
					} else if ((mediaType & 0xf0) == 48) {
						FileIntentUtils.openAudioFile(FileViewerAct.this,
								currentFile, false);
					} else if ((mediaType & 0xf0) == 64) {
						FileIntentUtils.openVideo(FileViewerAct.this,
								currentFile, false);
					} else if ((mediaType & 0xf0) == 80) {
						// nothing is opened for this type
					} else if (mediaType == 96 || mediaType == 97) {
						Intent cintent = new Intent(FileViewerAct.this,
								ActText.class);
						final Uri uri = FileUris.getShareUri(currentFile, cintent);
						cintent.setData(uri);
						cintent.putExtra("codefile", false);
						cintent.putExtra("orgfile", currentFile.getAbsolutePath());
						startActivity(cintent);
					} else if ((mediaType & 0xf0) == 96) {
						FileIntentUtils.openOfficeFile(FileViewerAct.this,
								currentFile, mediaType, false);
					} else if (mediaType == 33) {
						FileIntentUtils.openPdf(FileViewerAct.this,
								currentFile, false);
					} else if (mediaType == 35) {
						FileIntentUtils.openApkInstaller(FileViewerAct.this,
								currentFile, false);
					} else if (mediaType == 36) {
						FileIntentUtils.openFile(FileViewerAct.this,
								currentFile, false);
					} else if (mediaType == 37) {
						// DBViewer receives the local copy's path, with the original path as its
						// caption.
						Intent intent = new Intent(FileViewerAct.this,
								DBViewer.class);
						intent.putExtra("db", currentFile.getPath());
						intent.putExtra("file_caption", filePath);

						startActivity(intent);
					} else {
						FileIntentUtils.openWithChooser(FileViewerAct.this,
								currentFile, false);
					}
				} else if (launchCmd == 30) {
					Intent intent = new Intent(FileViewerAct.this, HexViewerActivity.class);
					intent.putExtra("filepath", currentFile.getPath());
					startActivity(intent);
				} else if (launchCmd == 87) {
					EditorLauncher.openFileInEditor(FileViewerAct.this,
							currentFile);
				}

				// The activity finishes only on success. On failure it stays open with the dialog
				// already closed.
				FileViewerAct.this.finish();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (FileViewerAct.this.isFinishing()) {
				return;
			}

			progressDialog = ProgressDialogs
					.createProgressDialog(FileViewerAct.this);
			progressDialog
					.setMessage(FileViewerAct.this.getString(R.string.reading_a_file));
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			progressDialog.setButton(FileViewerAct.this
					.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancelByUser();
						}
					});

			// Not cancelable, so the back key does not close the dialog while the copy keeps
			// running.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			openResult((Boolean) result);
		}

		/**
		 * cancel(false) does not interrupt a running doInBackground. The flag makes sure the task
		 * is cancelled only once.
		 */
		public void cancelTask() {
			if (!cancelled) {
				cancel(false);
				cancelled = true;
			}
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgress((Long[]) values);
		}
	}
}
