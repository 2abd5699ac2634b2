/*
 * Background worker that walks each assigned folder breadth-first, counting files and subfolders
 * and summing file lengths. It reports totals to the owning DeleteConfirmDialog through
 * updateFolderProgress, followed by onFolderRead for each finished folder. cancel, or the dialog
 * being collected or destroyed, makes computeSize throw, which ends run and drops its references.
 */
package app.delete;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import org.test.flashtest.util.AppLog;

public class FolderSizeThread extends Thread {

	WeakReference ownerRef;
	private ArrayList<File> files;
	private volatile boolean cancelled;

	/**
	 * Running counts for the current top-level folder; run resets them before each folder, and
	 * computeSize adds to them.
	 */
	int fileCount;
	int folderCount;
	long currentSize;
	private File currentFile;

	public FolderSizeThread(DeleteConfirmDialog dlg, ArrayList files) {
		ownerRef = new WeakReference(dlg);
		this.files = files;
		cancelled = false;

		// Runs just below normal priority so walking folders competes less with the UI.
		setPriority(Thread.NORM_PRIORITY - 1);
	}

	/**
	 * Also latches cancelled when the owner is gone or destroyed, so later checks return at once.
	 */
	private boolean shouldStop() {
		if (cancelled)
			return true;
		if (ownerRef == null || ownerRef.get() == null) {
			cancelled = true;
			return true;
		}

		if (((DeleteConfirmDialog) ownerRef.get()).isDestroyed()) {
			cancelled = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A missing path or a plain file returns 0. Otherwise the queue starts with the folder, and
	 * each polled directory adds its files' lengths and queues its subfolders.
	 */
	public long computeSize(File f) throws Exception {
		long size = 0;
		if (shouldStop())
			throw new Exception("canceled by user");

		if (!f.exists()) {
			return 0;
		}
		if (!f.isDirectory()) {
			return 0;
		} else {
			LinkedList<File> queue = new LinkedList<File>();
			queue.add(f);

			while (!queue.isEmpty()) {
				if (shouldStop())
					throw new Exception("canceled by user");

				File dir = queue.poll();
				if (dir != null) {
					File[] files = dir.listFiles();
					if (files != null) {
						int cnt = files.length;
						for (int i = 0; i < cnt; ++i) {
							File file = files[i];
							if (file.isDirectory()) {
								queue.add(file);
								++folderCount;
							} else if (file.isFile()) {
								++fileCount;
								size += file.length();
							}
						}
					}
				}

				// Reports after each directory, but the dialog only matches the top folder's own
				// path, so partial totals show after the first level and final totals come from
				// run.
				if (shouldStop())
					throw new Exception("canceled by user");
				((DeleteConfirmDialog) ownerRef.get()).updateFolderProgress(dir, fileCount, folderCount, size);
			}
		}

		return size;
	}

	public void cancel() {
		this.cancelled = true;
		return;
	}

	public void run() {
		if (shouldStop())
			return;

		try {
			for (int i = 0; i < files.size(); ++i) {
				File f = null;
				long fileSize = 0;
				f = files.get(i);

				currentFile = f;
				currentSize = 0;
				fileCount = 0;
				folderCount = 0;

				// Exceptions thrown on stop exit the loop and skip the remaining folders.
				fileSize = computeSize(f);
				currentSize = fileSize;
				if (shouldStop())
					return;

				((DeleteConfirmDialog) ownerRef.get()).updateFolderProgress(currentFile, fileCount, folderCount, currentSize);
				((DeleteConfirmDialog) ownerRef.get()).onFolderRead(currentFile);
			}

		} catch (Exception e) {
			AppLog.logThrowable(e);
		} catch (OutOfMemoryError oe) {
			AppLog.logThrowable(oe);
		}

		// Drops the file list and the owner reference after every exit path except a return on a
		// stop check.
		try {
			files = null;
			currentFile = null;
			if (ownerRef != null) {
				if (ownerRef.get() != null) {
					ownerRef.clear();
				}
				ownerRef = null;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

	}
}
