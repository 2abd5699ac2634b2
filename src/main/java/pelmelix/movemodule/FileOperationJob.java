/*
 * Runs one copy, move or delete job over a list of paths read through CacheUtil, and reports
 * progress to the owning service and to the event bus. runJob reads the paths and picks plain
 * java.io methods or document-API methods (SafFile wrappers), depending on whether the destination
 * or the first source needs the document API. Every worker writes the same counter fields
 * (currentName, currentFileSize, currentProgress, totalCount, doneCount, statusText), which
 * updateProgress and publishState turn into Progress events. A timer thread republishes these
 * counters when nothing was sent for three seconds. The workers poll params.cancelled between
 * steps. permissionRequested and safMode persist across files, so an access request happens at
 * most once per job, and once ExternalStorage writes succeed, later files also go through
 * ExternalStorage.
 */
package pelmelix.movemodule;

import android.content.Context;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import app.file.DocumentFileUtils;
import app.file.ExternalStorage;
import app.mount.StorageHelper;
import app.otg.OtgFileUtils;
import app.otg.SafFile;
import app.storage.SafStorage;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.mediascan.MediaScanThread;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CacheUtil;
import org.test.flashtest.util.ContentResolverFile;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.SystemUtils;

/**
 * Holds all mutable state for one job built from one WorkInfo; the worker thread and the progress
 * timer thread both read the counter fields.
 */
public class FileOperationJob {
	private static final String TAG = "a";

	/**
	 * Outcome record filled by Progress.setResult in the finally block of runJob; the defaults
	 * mean not failed and not finished.
	 */
	public static class ResultDetails {
		public boolean failed = false;
		public String message = "";
		public boolean finished = false;
		/**
		 * permission error occurs
		 */
		public boolean lollipopPermissionError = false;
		/**
		 * Set when a write or delete on the external SD card fails on an API level below 21.
		 */
		public boolean kitkatPermissionError = false;
	}

	/**
	 * Start is published once when runJob begins, Update by updateProgress, and End once from the
	 * finally block of runJob.
	 */
	public enum ProgressType {
		Start, End, Update;
	}

	/**
	 * Snapshot sent to listeners; publishState copies the counter fields into it just before
	 * dispatching, so a Progress is not updated after it is sent.
	 */
	public static class Progress {
		public ProgressType type;
		public String message; // opertion information message
 		public boolean cancelled;
		public ResultDetails result = new ResultDetails();

		public Progress(ProgressType type, String message, boolean cancelled) {
			this.type = type;
			this.message = message;
			this.cancelled = cancelled;
		}

		/**
		 * lollipopError maps to lollipopPermissionError and kitkatError to kitkatPermissionError.
		 */
		public void setResult(boolean failed, String message, boolean finished, boolean lollipopError, boolean kitkatError) {
			// Fills the shared ResultDetails in place; only End events carry meaningful values
			// here.
			ResultDetails result = this.result;
			result.failed = failed;
			result.message = message;
			result.finished = finished;
			result.lollipopPermissionError = lollipopError;
			result.kitkatPermissionError = kitkatError;
		}

		/**
		 * currentBytes and progress hold the size and bytes done for the current item; totalCount
		 * and doneCount count items across the whole job.
		 */
		public long currentBytes;
		public long progress;
		public long totalCount;
		public long doneCount;
		public String progressText;
		public String currentPath;
	}

	/**
	 * Supplies the job type, destination folder, path-list name, overwriteMode and the
	 * cancellation flag that every loop here polls.
	 */
	private HiddenzoneService.WorkInfo params;
	private HiddenzoneService service;
	/**
	 * Labels longer than this keep only their last 50 characters behind "..." (see
	 * updateProgress).
	 */
	private final int maxLabelLength = 50;
	/**
	 * Time of the last publish; updateProgress sends nothing within 1000 ms of it, so setting it
	 * to 0 lets the next update through at once.
	 */
	private long lastNotifyTime = 0;
	/**
	 * lastPath and lastCurrentName cache the last raw labels so that truncation reruns only when
	 * the field refers to a different String object.
	 */
	private String lastPath;
	private String shortPath;
	private String lastCurrentName;
	private String shortCurrentName;
	/**
	 * Replaced by startProgressTimer and cancelled in the finally block of runJob.
	 */
	private Timer progressTimer = null;
	/**
	 * Raised only in the finally block of deleteFile when a deletion reports success; used only
	 * for the delete result text.
	 */
	private int dirsDone = 0;
	private int filesDone = 0;
	/**
	 * Raised to 64535 in runJob when more than 50 MB of memory is reported available.
	 */
	private int bufferSize = 4096;

	/**
	 * Allocated in runJob just before copying and set to null in its finally block; copyFile reads
	 * into it, so copying must happen inside runJob.
	 */
	private byte[] buffer = null;
	/**
	 * Created only on Marshmallow or later, by the copy, move and delete entry methods; changed
	 * paths are handed to it with addPath.
	 */
	private MediaScanThread scanner;
	/**
	 * Once true, no further access request or permission check is made in this job, even for other
	 * folders.
	 */
	private boolean permissionRequested; // in lollipop
	/**
	 * Once true, copyDirectory creates folders, copyFile opens streams and deleteFile deletes
	 * through ExternalStorage instead of java.io; a failure there turns it off again.
	 */
	private boolean safMode = false;

	public FileOperationJob(HiddenzoneService service, HiddenzoneService.WorkInfo params) {
		this.service = service;
		this.params = params;
	}

	/**
	 * Called after a moved source is deleted; clearing lastNotifyTime makes the reset label show
	 * at once.
	 */
	private void resetCurrentFile(Context context) {
		currentName = "";
		statusText = "";
		currentFileSize = 1;
		currentProgress = 1;
		lastNotifyTime = 0;
		updateProgress(1l, currentProgress, totalCount, doneCount);
	}

	/**
	 * Shows the media-update label while a moved source is deleted; the throttle is cleared so it
	 * is not dropped.
	 */
	private void showMediaUpdate(Context context) {
		currentName = context.getString(R.string.updating_media_db);
		statusText = "";
		currentFileSize = 1;
		currentProgress = 0;
		lastNotifyTime = 0;
		updateProgress(1l, currentProgress, totalCount, doneCount);
	}

	/**
	 * copy files to the destination folder
	 *
	 * @throws IOException
	 */
	private void copyFiles(Context context, ArrayList<File> files) throws IOException {
		File destFolder = new File(params.dstFolder);
		// Fails the whole job up front when the destination is missing, not a folder or
		// unreadable.
		if (!destFolder.exists() || !destFolder.isDirectory() || !destFolder.canRead()) {
			throw new IOException(context.getString(R.string.msg_failed_to_copy));
		}
		if (scanner == null && FileUtils2.isAndroidMarshmallowOrLater()) {
			scanner = new MediaScanThread();
			scanner.startScanning(null);
		}
		// totalCount starts as the number of top-level entries and grows in copyDirectory as
		// folder contents are listed.
		currentFileSize = 0;
		currentProgress = 0;
		statusText = context.getString(R.string.copy_to_prefix) + " " + params.dstFolder;
		totalCount = files.size();
		doneCount = 0;
		updateProgress(currentFileSize, currentProgress, totalCount, doneCount);
		// internal storage to internal storage, or internal storage to sd card

		if (destFolder.exists() && destFolder.isDirectory()) {

			for (File src : files) {
				// A cancelled job returns without the final update; runJob still publishes End.
				if (params.cancelled.get()) {
					return;
				}
				// A missing source counts as done, so the done count can still reach the total.
				if (src.exists())
					copyEntry(context, src, destFolder, params.overwriteMode);
				else
					doneCount++;
			}
		}

		if (scanner != null)
			scanner.awaitCompletionIf(false);
		updateProgress(currentFileSize, currentProgress, totalCount, doneCount);
	}

	/**
	 * Copy path for document-API locations: an unreadable destination or source is replaced by a
	 * SafFile built from its DocumentFile, so exists, isDirectory and stream opening go through
	 * its content URI.
	 */
	private void copyFilesDocumentAware(Context context, List<File> files) throws IOException {
		boolean doable = false;

		File destFolder = new File(params.dstFolder);

		// When this lookup returns false for the destination, doable lets the job go on even if
		// the destination checks below fail; the copy loop then runs only if the destination
		// exists as a folder.
		if (!OtgFileUtils.getIntPref(context, params.dstFolder)) {
			doable = true;
		}

		// A readable destination keeps its plain File; only an unreadable one is resolved to an
		// existing document.
		if (!destFolder.canRead()) {
			DocumentFile existingDocumentFile = OtgFileUtils.getExistingDocument(context, destFolder);
			if (existingDocumentFile != null)
				destFolder = new SafFile(context, existingDocumentFile.getUri(), existingDocumentFile.isDirectory(), existingDocumentFile.getName());
		}

		if (!destFolder.exists() || !destFolder.isDirectory() || !destFolder.canRead()) {
			if (doable == false)
				throw new IOException(context.getString(R.string.msg_failed_to_copy));
		}
		currentFileSize = 0;
		currentProgress = 0;
		statusText = context.getString(R.string.copy_to_prefix) + " " + params.dstFolder;
		totalCount = files.size();
		doneCount = 0;
		updateProgress(currentFileSize, currentProgress, totalCount, doneCount);

		// If the destination still is not an existing folder, nothing is copied and only the final
		// update is sent.
		if (destFolder.exists() && destFolder.isDirectory()) {
			for (File src : files) {
				if (params.cancelled.get()) {
					return;
				}
				// A source that can be neither read directly nor found as a document aborts the
				// whole job, including entries not yet copied.
				if (!src.canRead()) {
					DocumentFile srcDocumentFile = OtgFileUtils.getDocumentFile(context, src, false, false, OtgFileUtils.OtgOperation.GET);
					if (srcDocumentFile != null) {
						src = new SafFile(context, srcDocumentFile.getUri(), srcDocumentFile.isDirectory(), srcDocumentFile.getName());
					} else
						throw new IOException(context.getString(R.string.msg_failed_to_copy));
				}
				if (src.exists())
					copyEntry(context, src, destFolder, params.overwriteMode);
				else
					doneCount++;
			}
		}

		updateProgress(currentFileSize, currentProgress, totalCount, doneCount);
	}

	/**
	 * Delegates to copyFilesDocumentAware without any deletion step.
	 */
	private void copyFilesSafOnly(Context context, List<File> files) throws IOException {
		copyFilesDocumentAware(context, files);
	}

	/**
	 * Moves each entry by File.renameTo when possible, else copies it with copyEntry and deletes
	 * the source only after the copy is checked against it.
	 */
	private void moveFiles(Context context, ArrayList<File> files) throws IOException {
		AppLog.logDebug(TAG, "__moveJob");
		File destFolder = new File(params.dstFolder);
		if (!destFolder.exists() || !destFolder.isDirectory() || !destFolder.canRead()) {
			throw new IOException(context.getString(R.string.msg_failed_to_move));
		}
		// Only the parent of the first entry is checked; an empty list has no parent and fails
		// here.
		File baseDirectory = files.size() > 0 ? files.get(0).getParentFile() : null;
		if (baseDirectory == null || !baseDirectory.canRead()) {
			throw new IOException(context.getString(R.string.msg_failed_to_move));
		}
		if (scanner == null && FileUtils2.isAndroidMarshmallowOrLater()) {
			scanner = new MediaScanThread();
			scanner.startScanning(null);
		}
		currentFileSize = 0;
		currentProgress = 0;
		statusText = context.getString(R.string.move_to_prefix) + " " + params.dstFolder;
		totalCount = files.size();
		doneCount = 0;
		updateProgress(currentFileSize, currentProgress, totalCount, doneCount);
		try {
			for (File file : files) {
				if (params.cancelled.get()) {
					return;
				}

				File target = new File(destFolder, file.getName());
				// Progress per entry is shown as 1 of 100 and jumps to 100 when the entry ends.
				currentProgress = 1;
				currentFileSize = 100;
				currentName = file.getName();
				updateProgress(currentFileSize, currentProgress, totalCount, doneCount);
				// A missing source is skipped without raising doneCount.
				if (file.exists() == false) {
					continue;
				}

				// Conflicts are handled here only for a file onto an existing file: mode 0 skips,
				// mode 1 deletes the target if both parents are writable, mode 2 renames the
				// target with makeUniqueName.
				if (!file.isDirectory() && target.exists() && !target.isDirectory()) {
					if (params.overwriteMode == 0) {
						currentProgress = currentFileSize;
						updateProgress(currentProgress, currentProgress, totalCount, doneCount);
						continue;
					} else if (params.overwriteMode == 1) {
						if (file.getParentFile().canWrite() && target.getParentFile().canWrite())
							target.delete();
					} else if (params.overwriteMode == 2) {
						File destFile = new File(destFolder, FileUtils2.makeUniqueName(target.getName(), target.getParentFile()));
						target = destFile;
					}
				}
				// File.renameTo usually fails across file systems, for example internal storage to
				// SD card, which sends the entry to the copy branch; rename is also refused if the
				// target still exists.
				if (!target.exists() && file.renameTo(target)) {
					doneCount++;
					// Both the old and the new path go to the scanner, so it sees the file at both
					// places.
					if (scanner != null && isMediaFile(file)) {
						scanner.addPath(file.getAbsolutePath());
						scanner.addPath(target.getAbsolutePath());
					}
				} else {
					// copyEntry applies overwriteMode again, per file inside folders.
					String copiedPath = copyEntry(context, file, destFolder, params.overwriteMode);
					if (params.cancelled.get())
						return;

					// the source is removed only when the copy is complete
					boolean copied = false;
					// A single file counts as copied when both files exist, their lengths match
					// and they are not the same file, which guards against deleting the only copy.
					if (file.isFile()) {
						File copiedFile = new File(copiedPath);
						copied = file.exists() && copiedFile.exists() && file.length() == copiedFile.length()
								&& !FileUtils2.isSameFile(file, copiedFile);
					} else if (file.isDirectory()) {
						File copiedFile = new File(copiedPath);

						// Breadth-first walk summing the byte length and count of regular files
						// under the source folder.
						long sourceSize = 0;
						int sourceFileCount = 0;
						{
							Deque<File> fileQueue = new LinkedList<File>();
							fileQueue.add(file);
							while (!fileQueue.isEmpty() && !params.cancelled.get()) {
								File dir = fileQueue.poll();
								if (dir != null) {
									File[] childs = dir.listFiles();
									if (childs != null) {
										for (File child : childs) {
											if (params.cancelled.get())
												break;
											if (child.isDirectory())
												fileQueue.add(child);
											else if (child.isFile()) {
												sourceSize += child.length();
												sourceFileCount++;
											}
										}
									}
								}
							}
						}
						// Same walk over the copy, so the two totals can be compared.
						int copiedFileCount = 0;
						long copiedSize = 0;
						{
							Deque<File> fileQueue = new LinkedList<File>();
							fileQueue.add(copiedFile);
							while (!fileQueue.isEmpty() && !params.cancelled.get()) {
								File dir = fileQueue.poll();
								if (dir != null) {
									File[] childs = dir.listFiles();
									if (childs != null) {
										for (File child : childs) {
											if (params.cancelled.get())
												break;
											if (child.isDirectory())
												fileQueue.add(child);
											else if (child.isFile()) {
												copiedSize += child.length();
												copiedFileCount++;
											}
										}
									}
								}
							}
						}

						// A folder counts as copied only if the totals match; for example 3 files
						// of 1200 bytes in all must give 3 files of 1200 bytes. If the destination
						// already held an extra file, the counts differ and the source is kept.
						copied = params.cancelled.get() == false && file.exists() && copiedFile.exists() && sourceSize == copiedSize
								&& sourceFileCount == copiedFileCount && !FileUtils2.isSameFile(file, copiedFile);
					}
					// On cancellation the source is kept, even if it was fully copied.
					if (params.cancelled.get() == false) {
						if (copied) {
							showMediaUpdate(context);
							deleteQuietly(context, file);
							resetCurrentFile(context);
						}
					}
				}
				// Marks the entry complete whether it was renamed, copied or skipped.
				currentProgress = currentFileSize;
				updateProgress(currentProgress, currentProgress, totalCount, doneCount);
			}
		} finally {
			// The scanner is handled even when the loop returns early or throws.
			if (scanner != null) {
				scanner.awaitCompletionIf(false);
			}
		}

		// Cancelled moves skip the completed label.
		if (params.cancelled.get())
			return;

		currentName = "";
		this.statusText = context.getString(R.string.completed);
		updateProgress(currentFileSize, currentProgress, totalCount, doneCount);
		updateProgress(currentFileSize, currentProgress, totalCount, doneCount);

	}

	/**
	 * Keeps only the upper four bits of the type code; for example a code of 0x13 masks to 0x10,
	 * which is 16 and counts as media.
	 */
	private boolean isMediaFile(File file) {
		// type groups that the media scanner tracks
		int fileType = FileUtils2.getFileTypeOfName(file.getName()) & 0xf0;
		if (fileType == 16 || fileType == 48 || fileType == 64)
			return true;
		return false;
	}

	/**
	 * Deletes a file, or a directory with all its contents.
	 *
	 * @return the result of deleting a single file, true if the directory was
	 * removed at once, false otherwise
	 */
	private boolean deleteRecursively(Context c, File directory) throws IOException {
		// Deletes a file through deleteFile, or a folder tree breadth-first: files are deleted as
		// they are found and folders afterwards, deepest first.
		if (directory == null || params.cancelled.get())
			return false;

		if (directory.isFile()) {
			return deleteFile(c, directory);
		} else if (directory.isDirectory()) {

			// When available, a whole folder is removed in one SAF call and counted as success.
			if (DocumentFileUtils.isDeletePermissionAvailable() && SafStorage.deleteViaSaf(c, directory)) {
				return true;
			}

			// Used as a FIFO queue: poll takes from the head and add appends, so folders are
			// visited level by level.
			Deque<File> deletionStack = new LinkedList<File>();
			List<File> folders = new ArrayList<File>();

			deletionStack.add(directory);
			folders.add(directory);

			while (!deletionStack.isEmpty() && !params.cancelled.get()) {
				File folder = deletionStack.poll();
				if (folder != null) {

					File[] files = folder.listFiles();
					if (files != null) {
						// Each listing adds its children to totalCount, so the done/total text
						// grows with the tree.
						totalCount += files.length;
						for (File f : files) {

							if (f.isDirectory()) {
								deletionStack.add(f);
								folders.add(f);
							} else if (f.isFile()) {
								// For a file, the recursive call only routes it to deleteFile,
								// which updates the counters.
								deleteRecursively(c, f);
							}

							if (params.cancelled.get())
								break;
						}
					}
				}
			}

			// Folders were recorded parents first, so walking backwards deletes children before
			// parents; for example A, A/B, A/B/C are deleted as C, then B, then A.
			int i = folders.size() - 1;
			while (i >= 0 && !params.cancelled.get()) {
				File dir = folders.get(i--);
				deleteFile(c, dir);
			}
		}
		return false;
	}

	/**
	 * Deletes a file, never throwing an exception. If file is a directory,
	 * delete it and all sub-directories.
	 * <p/>
	 * The difference between File.delete() and this method are:
	 * <ul>
	 * <li>A directory to be deleted does not have to be empty.</li>
	 * <li>You get no exceptions when a file or directory cannot be deleted.
	 * (java.io.File methods returns a boolean)</li>
	 * </ul>
	 *
	 * @param file       file or directory to delete, can be <code>null</code>
	 * @param c
	 * @return true if the file or directory was deleted, otherwise
	 * false
	 */
	private boolean deleteQuietly(Context c, File file) {
		// Tries removal of the whole tree through cleanDirectory, then File.delete, then the
		// external SD routes; any exception ends in false.
		AppLog.logDebug(TAG, "deleteQuietly");
		if (file == null || params.cancelled.get())
			return false;
		try {
			// If the SAF or document call removed the whole tree, cleanDirectory reports it
			// through deletedWhole and nothing more is done.
			if (file.isDirectory()) {
				AtomicBoolean deletedWhole = new AtomicBoolean(false);
				cleanDirectory(c, file, deletedWhole);
				if (deletedWhole.get())
					return true;
			}
		} catch (Exception ignored) {
			// ignored
		}

		try {
			// For a folder this succeeds only if cleanDirectory emptied it.
			if (file.delete()) {
				if (scanner != null && isMediaFile(file))
					scanner.addPath(file.getAbsolutePath());
				return true;
			}

			// On API 21 and later, a file on the external SD card is deleted through
			// ExternalStorage after a one-time permission check.
			if (Build.VERSION.SDK_INT >= 21) {

				if (ExternalStorage.isInExternalSd(c, file.getParentFile().getAbsolutePath())) {
					// getting parent directory
					File parent = file.getParentFile();

					// first check if we need to display our dialog or it already used
					if (!permissionRequested) {
						// Marked before the check, so the access request is made at most once per
						// job.
						permissionRequested = true;
						if (!DocumentFileUtils.canCreateInDirectory(c, parent)) {
							ExternalStorage.requestFileAccess(c, file);
							// The IOException is caught by the outer catch of this method, so the
							// call returns false while lollipopPermissionError stays set for the
							// End event.
							lollipopPermissionError = true;
							throw new IOException(c.getString(R.string.lollipop_file_write_permission_error));
						}
					}
					// fullpath of file to delete in the device
					if (permissionRequested) {
						return ExternalStorage.deleteFile(c, file.getParentFile(), file.getName());
					}

					return true;
				}
			} else if (ExternalStorage.isInExternalSd(c, file.getParentFile().getAbsolutePath())) {
				// Below API 21, external SD deletion goes through the content resolver.
				ContentResolverFile crf = new ContentResolverFile(c.getContentResolver(), file);
				try {
					return crf.delete();
				} catch (IOException ignored) {
					AppLog.logThrowable(ignored);
				}
			}
		} catch (Exception ex) {

		}
		return false;
	}

	/**
	 * Deletes a directory recursively.
	 *
	 * @param directory directory to delete
	 * @throws IOException in case deletion is unsuccessful
	 */
	private void deleteDirectory(Context c, File directory) throws IOException {
		// Empties the folder with cleanDirectory, then deletes the folder itself, unless
		// cleanDirectory already removed it whole.
		AppLog.logDebug(TAG, "deleteDirectory");
		if (params.cancelled.get())
			return;

		if (!directory.exists()) {
			return;
		}

		AtomicBoolean deletedWhole = new AtomicBoolean(false);
		cleanDirectory(c, directory, deletedWhole);
		if (deletedWhole.get())
			return;

		// Only an empty folder can be removed by File.delete, so a leftover child makes this fail.
		if (!directory.delete()) {
			String message = "Unable to delete directory " + directory + ".";
			throw new IOException(message);
		}
	}

	/**
	 * Cleans a directory without deleting it.
	 *
	 * @param directory directory to clean
	 * @throws IOException in case cleaning is unsuccessful
	 */
	private void cleanDirectory(Context c, File directory, AtomicBoolean deletedWhole) throws IOException {
		// Deletes every child of an existing folder; with SAF delete permission, or on Oreo and
		// later for removable storage, it deletes the folder as a whole instead and sets
		// deletedWhole.
		AppLog.logDebug(TAG, "cleanDirectory");
		if (params.cancelled.get())
			return;

		// These are IllegalArgumentExceptions, not IOExceptions; deleteQuietly catches them with
		// its general catch.
		if (!directory.exists()) {
			String message = directory + " does not exist";
			throw new IllegalArgumentException(message);
		}

		if (!directory.isDirectory()) {
			String message = directory + " is not a directory";
			throw new IllegalArgumentException(message);
		}

		if (DocumentFileUtils.isDeletePermissionAvailable() && SafStorage.deleteViaSaf(c, directory)) {
			deletedWhole.set(true);
			return;
		}

		// A failed document deletion falls through to deleting child by child.
		if (DocumentFileUtils.isAtLeastOreo()) {
			if (StorageHelper.isOnRemovableStorage(directory)) {
				if (DocumentFileUtils.deleteDocumentFile(c, directory)) {
					deletedWhole.set(true);
					return;
				}
			}
		}

		// A null listing means the folder could not be read.
		File[] files = directory.listFiles();
		if (files == null) {
			throw new IOException("Failed to list contents of " + directory);
		}

		// Every child is tried even after a failure; only the last exception is rethrown at the
		// end.
		IOException exception = null;
		for (File file : files) {
			if (params.cancelled.get())
				break;
			try {
				deleteEntry(c, file);
			} catch (IOException ioe) {
				exception = ioe;
			}
		}
		if (null != exception) {
			throw exception;
		}
	}

	/**
	 * Deletes a file or a directory tree.
	 *
	 * @param c
	 * @param file
	 * @throws IOException
	 */
	private void deleteEntry(Context c, File file) throws IOException {
		// Folders recurse through deleteDirectory; files try File.delete, then the external SD
		// route for the API level, and throw if all fail.
		if (params.cancelled.get())
			return;
		if (file.isDirectory()) {
			deleteDirectory(c, file);
		} else {
			if (!file.delete()) {
				if (Build.VERSION.SDK_INT >= 21) {
					if (ExternalStorage.isInExternalSd(c, file.getParentFile().getAbsolutePath())) {
						// ExternalStorage deletion is tried only after an earlier step of this job
						// already made the permission check.
						if (permissionRequested) {
							if (ExternalStorage.deleteFile(c, file.getParentFile(), file.getName())) {
								return;
							}
						}
					}
				} else if (ExternalStorage.isInExternalSd(c, file.getParentFile().getAbsolutePath())) {
					ContentResolverFile crf = new ContentResolverFile(c.getContentResolver(), file);
					try {

						if (crf.delete()) {
							return;
						}
					} catch (IOException ioEx) {
						AppLog.logThrowable(ioEx);
					}

				}
				String message = "Unable to delete file: " + file;
				throw new IOException(message);
			} else {
				// Only successful java.io deletions reach the scanner here.
				if (scanner != null && isMediaFile(file))
					scanner.addPath(file.getAbsolutePath());
			}
		}
	}

	/**
	 * Counter fields shared by every worker and read by updateProgress, publishState and the timer
	 * thread; statusText is the second label, usually the operation and destination.
	 */
	private String currentName;
	private long currentFileSize;
	private long currentProgress;
	private long totalCount;
	private long doneCount;
	private String statusText;

	/**
	 * Throttled publisher: the labels are rebuilt and an Update sent only if more than 1000 ms
	 * passed since the last publish. Synchronized because the timer thread also calls it.
	 */
	private synchronized void updateProgress(Long... values) {
		long now = System.currentTimeMillis();
		if (now - lastNotifyTime > 1000) {
			// Reference comparison: the label is truncated again only when currentName refers to a
			// different String object.
			if (lastCurrentName != currentName) {
				lastCurrentName = currentName;
				if (lastCurrentName == null || lastCurrentName.length() <= maxLabelLength) {
					shortCurrentName = lastCurrentName;
				} else {
					// For example a 60-character name becomes "..." followed by its last 50
					// characters.
					String end = lastCurrentName.substring(lastCurrentName.length() - maxLabelLength);
					shortCurrentName = "..." + end;
				}
			}
			String labelCurrentName = shortCurrentName;
			if (lastPath != statusText) {
				lastPath = statusText;
				if (lastPath == null || lastPath.length() <= maxLabelLength) {
					shortPath = lastPath;
				} else {
					String end = lastPath.substring(lastPath.length() - maxLabelLength);
					shortPath = "..." + end;
				}
			}
			String shortPath = this.shortPath;
			String progressText = null;
			// Deletes show "done/total"; copies and moves add a percentage, e.g. doneCount 3 and
			// totalCount 12 give "(3/12) 25%". With totalCount 0, the double division gives NaN
			// and the int cast turns it into 0%.
			if (params.type == HiddenzoneService.ActionType.DELETE_FILE) {
				progressText = String.format("%d/%d", doneCount, totalCount);
			} else {
				int progresspercentage = (int) (((double) doneCount) / ((double) totalCount) * 100);
				progressText = String.format("(%d/%d) %d%%", doneCount, totalCount, progresspercentage);
			}
			publishState(new Progress(ProgressType.Update, progressText, params.cancelled.get()), labelCurrentName, shortPath);
		}
	}

	// file operation result
	private boolean lollipopPermissionError = false;
	/**
	 * Result flags set during the work and packed into the End event by runJob.
	 */
	private boolean kitkatPermissionError = false;
	private boolean failed = false;
	private String errorMessage = "";
	private boolean finished = false;

	/**
	 * @param c
	 * @param src
	 * @param destDir
	 * @param overwriteMode 0 skip, 1 overwrite, 2 make another file
	 * @return copied enty absolute path
	 * @throws IOException
	 */
	private String copyEntry(Context c, File src, File destDir, int overwriteMode) throws IOException {
		// Copies one top-level entry into destDir and returns the absolute path of what was
		// written, or "" when cancelled or when copyFile skips a file.
		AppLog.logDebug(TAG, "copy");
		if (params.cancelled.get())
			return "";
		String copiedPath = "";
		if (src.isFile()) {
			// When destDir is not a folder it is used as the target file itself.
			if (destDir.isDirectory()) {
				String destFile = destDir.getPath() + File.separator + src.getName();
				File dest = new File(destFile);
				copiedPath = copyFile(c, src, dest, overwriteMode, true);
			} else {
				copiedPath = copyFile(c, src, destDir, overwriteMode, true);
			}
		} else if (src.isDirectory()) {
			String destDirectoryName = src.getName();
			// Only mode 2 gives the folder a new name; modes 0 and 1 merge into a folder of the
			// same name, and file conflicts are settled in copyFile.
			if (2 == overwriteMode) {
				destDirectoryName = FileUtils2.makeUniqueNameInFolder(destDirectoryName, destDir);
			}
			File dest = new File(destDir, destDirectoryName);
			copyDirectory(c, src, dest, null, overwriteMode, false, true);

			// A folder's path is returned even if some of its files were skipped.
			copiedPath = dest.getAbsolutePath();
		}
		return copiedPath;
	}

	/**
	 * @param srcDir
	 * @param destDir
	 * @param filter
	 * @param overwriteMode 0 : do not, 1 : overwrite in case of same filenames
	 *                      2 : make unique
	 * @param recursive
	 * @param preserveDate
	 * @throws IOException
	 */
	private void copyDirectory(Context c, File srcDir, File destDir, FileFilter filter, int overwriteMode, boolean recursive, boolean preserveDate) throws IOException {
		// Breadth-first copy with two queues polled in step: each source folder is paired with the
		// destination path queued with it.
		AppLog.logDebug(TAG, "copyDirectory");
		Deque<File> srcStack = new LinkedList<File>();
		srcStack.add(srcDir);

		Deque<String> dstStack = new LinkedList<String>();
		dstStack.add(destDir.getAbsolutePath());

		while (!srcStack.isEmpty()) {
			if (params.cancelled.get())
				return;

			srcDir = srcStack.poll();
			String destParent = dstStack.poll();

			if (srcDir != null && destParent != null) {
				destDir = new File(destParent);
				// Each folder raises doneCount here, and its listing below raises totalCount, so
				// folders count as items too.
				doneCount++;
				currentProgress = 0;
				currentFileSize = destDir.length();
				currentName = destDir.getName();

				updateProgress(currentFileSize, currentProgress, totalCount, doneCount);

				// Destination folders are created only when missing; existing ones are merged
				// into.
				if (destDir.exists() == false) {

					// Document-API paths resolve or create the folder as a document and rewrap it
					// as a SafFile, so the files below are written through its URI.
					if (OtgFileUtils.needsDocumentApi(destParent)) {
						DocumentFile dfDir = OtgFileUtils.getExistingDocument(c, destDir);
						if (dfDir != null)
							destDir = new SafFile(c, dfDir.getUri(), true, destDir.getName());
						boolean dirReady = false;
						try {
							if (destDir.exists() == false) {
								dirReady = OtgFileUtils.createDirectory(c, destDir);

								if (dirReady) {
									dfDir = OtgFileUtils.getExistingDocument(c, destDir);
									if (dfDir != null)
										destDir = new SafFile(c, dfDir.getUri(), true, destDir.getName());
								}
							} else {
								dirReady = true;
							}
						} catch (Exception ex) {
							AppLog.logThrowable(ex);
						}
						// Failing to get the folder aborts the copy.
						if (dirReady == false)
							throw new IOException(c.getString(R.string.msg_failed_to_copy));
					} else {
						// In safMode the directory is made through ExternalStorage.makeDirectory
						// alone, without mkdirs. A failure turns safMode off and aborts.
						if (safMode) {
							boolean canDelete = false;
							try {
								canDelete = ExternalStorage.makeDirectory(c, destDir);
							} catch (Exception ex) {
								AppLog.logThrowable(ex);
							}
							if (canDelete == false) {
								safMode = false;
								throw new IOException(c.getString(R.string.msg_failed_to_copy));
							}
						} else {
							// Plain path: mkdirs first; if it fails, the external SD routes below
							// are tried for the API level.
							boolean created = destDir.mkdirs();

							if (created == false) {
								// The IOException thrown inside this try is caught just below, so
								// canDelete stays false and msg_failed_to_copy is thrown instead,
								// with lollipopPermissionError still set.
								if (Build.VERSION.SDK_INT >= 21) {
									if (ExternalStorage.isInExternalSd(c, destDir.getParentFile().getAbsolutePath())) {
										boolean canDelete = false;
										try {
											if (!DocumentFileUtils.canCreateInDirectory(c, destDir.getParentFile())) {
												ExternalStorage.requestFileAccess(c, destDir);
												lollipopPermissionError = true;
												throw new IOException(c.getString(R.string.lollipop_file_write_permission_error));
											}
											canDelete = ExternalStorage.makeDirectory(c, destDir);
										} catch (Exception ex) {
											AppLog.logThrowable(ex);
										}
										if (canDelete == false)
											throw new IOException(c.getString(R.string.msg_failed_to_copy));
										// From here on, later folders and files of this job use
										// the ExternalStorage routes.
										safMode = true;
									}
								} else {
									// Below API 21, a failed mkdirs on the external SD card aborts
									// the copy with the kitkat flag set.
									if (ExternalStorage.isInExternalSd(c, destDir.getParentFile().getAbsolutePath())) {
										kitkatPermissionError = true;
										// lollipop forces us to at least select
										// a single folder for write request
										throw new IOException(c.getString(R.string.kitkat_file_write_permission_error));
									}
								}
							}
						}
					}
					// The date is copied only onto folders created here, not onto folders that
					// were merged into.
					if (preserveDate) {
						destDir.setLastModified(srcDir.lastModified());
					}
				}

				File[] files = srcDir.listFiles();
				if (files != null) {
					totalCount += files.length;

					for (File child : files) {
						if (params.cancelled.get())
							return;

						// Subfolders are queued with their destination path; files are copied at
						// once, so the files of one level are written before any deeper level.
						if (child.isDirectory()) {
							srcStack.add(child);
							destParent = destDir.getAbsolutePath() + File.separator + child.getName();
							dstStack.add(destParent);
						} else if (child.isFile()) {
							File dest = new File(destDir, child.getName());
							copyFile(c, child, dest, overwriteMode, preserveDate);
						}
					}
				}

			}
		}
	}

	/**
	 * @param srcFile
	 * @param destFile
	 * @param overwriteMode 0 : do not, 1 : overwrite, 2 : make unique
	 * @param preserveDate
	 * @return absolute path of the copy, or an empty string if skipped or cancelled
	 * @throws IOException
	 */
	private String copyFile(Context c, File srcFile, File destFile, int overwriteMode, boolean preserveDate) throws IOException {
		// Copies one file with a buffered loop and checks that the lengths match; overwriteMode 0
		// returns "" when the target exists, 1 overwrites it, 2 writes to a unique name.
		AppLog.logDebug(TAG, "copyFile, src=" + srcFile.getAbsolutePath());
		// Counted as done before copying, so a skipped or failed file still raises doneCount.
		doneCount++;
		currentProgress = 0;
		currentFileSize = srcFile.length();
		currentName = srcFile.getName();

		updateProgress(currentFileSize, currentProgress, totalCount, doneCount);

		FileInputStream in = null;
		InputStream input = null;

		// A plain stream is tried first; only a SafFile source falls back to a document stream.
		try {
			in = new FileInputStream(srcFile);
		} catch (Exception ex) {
			if (srcFile instanceof SafFile)
				input = OtgFileUtils.openInputStream(c, srcFile);
		}

		if (input == null && in == null) {
			throw new IOException(c.getString(R.string.msg_failed_to_copy));
		}

		// A missing target under a document-API path is rewrapped as a SafFile only when
		// getDocumentFile finds a document for it.
		if (!destFile.exists() && OtgFileUtils.needsDocumentApi(destFile.getAbsolutePath())) {
			DocumentFile dfDir = OtgFileUtils.getDocumentFile(c, destFile, false, false, OtgFileUtils.OtgOperation.GET);
			if (dfDir != null)
				destFile = new SafFile(c, dfDir.getUri(), false, destFile.getName());
		}

		// In mode 1 the existing target is kept and opened with FileOutputStream below, which
		// truncates it.
		if (destFile.exists()) {
			if (overwriteMode == 0) {
				currentProgress = currentFileSize;
				updateProgress(currentProgress, currentProgress, totalCount, doneCount);
				if (in != null)
					in.close();
				if (input != null)
					input.close();
				return "";
			} else if (2 == overwriteMode) {
				File newDestFile = new File(destFile.getParentFile(), FileUtils2.makeUniqueName(destFile.getName(), destFile.getParentFile()));
				destFile = newDestFile;
			}
		} else {
			// Parent folders are created only when the parent can be read.
			if (destFile.getParentFile() != null) {
				if (destFile.getParentFile().canRead()) {
					destFile.getParentFile().mkdirs();
				}
			}
		}

		OutputStream output = null;

		try {
			// In safMode the stream comes from ExternalStorage; the exception is swallowed, so the
			// null output is rejected below instead of reaching the fallbacks.
			if (safMode) {
				try {
					output = ExternalStorage.openOutputStream(c, destFile.getParentFile(), destFile.getName());
				} catch (Exception ex) {
					safMode = false;
					AppLog.logThrowable(ex);
				}
			} else
				output = new FileOutputStream(destFile);
		} catch (Exception ex) {
			// Fallbacks when FileOutputStream fails: the document API for OTG-style paths,
			// ExternalStorage on API 21 and later for the external SD card, and the content
			// resolver below API 21.
			if (OtgFileUtils.needsDocumentApi(destFile.getAbsolutePath())) {
				try {
					if ((destFile instanceof SafFile) && destFile.exists())
						output = OtgFileUtils.openOutputStream(c, destFile);
					else {
						// The array receives the created document so the target can be rewrapped
						// as a SafFile and the length check below reads the new document.
						DocumentFile[] df = new DocumentFile[1];
						output = OtgFileUtils.openOutputStreamCreating(c, destFile, df);
						destFile = new SafFile(c, df[0].getUri(), false, destFile.getName());
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			} else if (Build.VERSION.SDK_INT >= 21) {
				if (ExternalStorage.isInExternalSd(c, destFile.getParentFile().getAbsolutePath())) {
					try {
						// lollipop method
						// first check if we need to display our dialog
						// or it already used
						if (!permissionRequested) {
							// The permission check runs once per job; the thrown Exception is
							// caught just below and leaves output null.
							permissionRequested = true;
							if (!DocumentFileUtils.canCreateInDirectory(c, destFile.getParentFile())) {
								ExternalStorage.requestFileAccess(c, destFile);
								lollipopPermissionError = true;
								throw new Exception(c.getString(R.string.lollipop_file_write_permission_error));
							}
						}
						output = ExternalStorage.openOutputStream(c, destFile.getParentFile(), destFile.getName());
						// A working ExternalStorage stream switches later files and folders to
						// that route.
						safMode = true;
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			} else {
				ContentResolverFile crf = new ContentResolverFile(c.getContentResolver(), destFile);
				try {
					output = crf.getOutputStream();
				} catch (IOException ioEx) {
					AppLog.logThrowable(ioEx);
				} finally {
					// Below API 21, a null output for the external SD card sets the kitkat flag
					// for the End event.
					if (output == null && ExternalStorage.isInExternalSd(c, destFile.getParentFile().getAbsolutePath())) {
						kitkatPermissionError = true;
					}
				}
			}
		}

		// Both inputs are closed before failing, since neither has been handed to the copy loop.
		if (output == null) {
			if (in != null)
				in.close();
			if (input != null)
				input.close();
			throw new IOException(c.getString(R.string.msg_failed_to_copy));
		}

		int iteration = 0;
		int read = 0;
		try {
			// Reads from whichever input opened; exactly one of them is non-null here.
			while ((read = in != null ? in.read(buffer) : input.read(buffer)) != -1) {
				if (params.cancelled.get())
					break;
				output.write(buffer, 0, read);
				currentProgress += read;
				// Only every fifth chunk calls updateProgress, which is also time-throttled; with
				// a 64535-byte buffer that is roughly 315 KB between calls.
				if (iteration++ % 5 == 0) {
					updateProgress(currentFileSize, currentProgress, totalCount, doneCount);
				}
			}
		} finally {
			if (in != null)
				in.close();
			if (input != null)
				input.close();
			output.close();
			// Only files written through FileOutputStream are sent to the scanner.
			if (output instanceof FileOutputStream) {
				if (scanner != null && isMediaFile(destFile))
					scanner.addPath(destFile.getAbsolutePath());
			}
		}

		if (params.cancelled.get())
			return "";

		// A short copy throws, which fails the whole job.
		Long destLength = destFile.length();
		Long srcLength = srcFile.length();
		if (!srcLength.equals(destLength)) {
			throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destFile + "'");
		}

		currentProgress = currentFileSize;
		updateProgress(currentProgress, currentProgress, totalCount, doneCount);

		if (preserveDate) {
			destFile.setLastModified(srcFile.lastModified());
		}

		return destFile.getAbsolutePath();
	}

	/**
	 * Checks every 2000 ms after a 2000 ms delay and publishes only if more than 3000 ms passed
	 * since the last event, so long single-file copies still show activity.
	 */
	private void startProgressTimer() {
		if (progressTimer != null)
			progressTimer.cancel();
		progressTimer = new Timer();
		progressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				if (now - lastNotifyTime > 3000) {
					updateProgress(currentFileSize, currentProgress, totalCount, doneCount);
				}
			}

		}, 2000, 2000);
	}

	/**
	 * runJob does all the work; startJob, resumeJob and executeJob each call it.
	 */
	public void startJob(Context context) {
		runJob(context);
	}

	public void resumeJob(Context context) {
		runJob(context);
	}

	/**
	 * Reads the path list, runs the worker for params.type and, in finally, always publishes one
	 * End event with the result flags and a summary text; every error thrown by the workers
	 * becomes failed plus errorMessage.
	 */
	protected void runJob(Context context) {
		if (params.cancelled.get())
			return;
		try {
			startProgressTimer();
			// Cleared at the start of each run so no document lookup from an earlier run is
			// reused.
			DocumentFileUtils.documentCache.clear();
			publishState(new Progress(ProgressType.Start, "", params.cancelled.get()), "", "");

			switch (params.type) {
				case COPY_FILE:
				case MOVE_FILE: {
					// Copy and move need both a path list and a destination; without either,
					// nothing happens and End reports success.
					if (StringUtils.isNotEmpty(params.cacheFileName) && StringUtils.isNotEmpty(params.dstFolder)) {
						String[] cachedFiles = null;
						try {
							cachedFiles = CacheUtil.readStringArray(context, params.cacheFileName);
						} catch (Exception e) {
							AppLog.logThrowable(e);
							failed = true;
							errorMessage = e.getMessage();
							// Returning here still runs the finally block, so an End event is
							// published. For copy and move it reports the job as failed.
							return;
						}
						ArrayList<File> files = new ArrayList<File>();
						if (cachedFiles != null && cachedFiles.length > 0) {
							for (String s : cachedFiles) {
								files.add(new File(s));
							}
						}
						// An empty list does nothing; End reports it as finished.
						if (files.size() == 0) {
							break;
						}
						if (params.cancelled.get())
							return;
						if (SystemUtils.getAvailableMemoryMb(context) > 50)
							bufferSize = 64535;
						buffer = new byte[bufferSize];
						if (params.type == HiddenzoneService.ActionType.COPY_FILE) {
							// Only the destination and the first source decide between the
							// document-API and plain java.io methods.
							if (OtgFileUtils.needsDocumentApi(params.dstFolder) || (files.size() > 0 && OtgFileUtils.needsDocumentApi(files.get(0).getAbsolutePath())))
								copyFilesDocumentAware(context, files);
							else
								copyFiles(context, files);
						} else if (params.type == HiddenzoneService.ActionType.MOVE_FILE) {
							if (OtgFileUtils.needsDocumentApi(params.dstFolder) || (files.size() > 0 && OtgFileUtils.needsDocumentApi(files.get(0).getAbsolutePath()))) {
								copyFilesSafOnly(context, files);
							} else {
								// for the first time this job is attempted
								// using paste, we must check that we have
								// permission over the directory on which we
								// gonna perform file operations
								if (Build.VERSION.SDK_INT >= 21) {

									// Before a plain move from the external SD card on API 21 and
									// later, write access to the first source's parent is checked
									// once; without it, access is requested and the job fails with
									// the lollipop flag.
									if (files.size() > 0 && ExternalStorage.isInExternalSd(context, files.get(0).getParentFile().getAbsolutePath())) {
										if (!permissionRequested) {
											permissionRequested = true;
											// first check if we need to
											// display our dialog or it
											// already used
											if (!DocumentFileUtils.canCreateInDirectory(context, files.get(0).getParentFile())) {
												ExternalStorage.requestFileAccess(context, files.get(0));
												lollipopPermissionError = true;
												throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
											}
										}
									}
								}

								moveFiles(context, files);
							}
						}
					}
					break;
				}
				// Deletion reads the same kind of list; document-API paths are resolved one by
				// one, others go through java.io.
				case DELETE_FILE: {
					if (StringUtils.isNotEmpty(params.cacheFileName)) {
						String[] cachedFiles = null;
						try {
							cachedFiles = CacheUtil.readStringArray(context, params.cacheFileName);
						} catch (Exception e) {
							AppLog.logThrowable(e);
							// This return sets no failure flag, but the finally block reports
							// failure for deletes with nothing deleted.
							return;
						}
						List<File> files = new ArrayList<File>();
						if (cachedFiles != null && cachedFiles.length > 0) {
							for (String s : cachedFiles) {
								files.add(new File(s));
							}
						}
						if (files.size() == 0) {
							break;
						}
						if (params.cancelled.get())
							return;

						// As for copies, only the first path decides which delete method runs.
						if (files.size() > 0 && OtgFileUtils.needsDocumentApi(files.get(0).getAbsolutePath()))
							deleteDocumentFiles(context, files);
						else
							deleteFiles(context, files);
					}
					break;
				}
			}
		} catch (Exception ex) {
			failed = true;
			errorMessage = ex.getMessage();
			AppLog.logThrowable(ex);
		} catch (OutOfMemoryError err) {
			failed = true;
			errorMessage = err.getMessage();
			AppLog.logThrowable(err);
			SystemUtils.requestGarbageCollection();
		} finally {
			if (progressTimer != null)
				progressTimer.cancel();
			// Releases the copy buffer; copyFile must not run after this.
			buffer = null;
			String resultText = "";
			if (params.type == HiddenzoneService.ActionType.DELETE_FILE) {
				// A delete in which no deletion counted as success is reported as failed, e.g.
				// when every path was already gone.
				if (dirsDone == 0 && filesDone == 0) {
					failed = true;
				}
				if (failed) {
					resultText = String.format(context.getString(R.string.deleted_n_directories_and_n_files_and_failed), dirsDone, filesDone);
				} else if (params.cancelled.get()) {
					resultText = String.format(context.getString(R.string.deleted_n_directories_and_files_and_canceled), dirsDone, filesDone);
				} else {
					resultText = String.format(context.getString(R.string.deleted_n_directories_and_n_files), dirsDone, filesDone);
				}
			} else if (params.type == HiddenzoneService.ActionType.COPY_FILE || params.type == HiddenzoneService.ActionType.MOVE_FILE) {
				// A failed copy or move leaves resultText empty; the reason travels in
				// errorMessage.
				if (failed == false) {
					if (params.cancelled.get())
						resultText = context.getString(R.string.canceled2);
					else
						resultText = context.getString(R.string.finished2);
				}
			}

			// finished is set only when the job neither failed nor was cancelled.
			if (!failed) {
				if (params.cancelled.get() == false)
					finished = true;
			}

			Progress res = new Progress(ProgressType.End, resultText, params.cancelled.get());
			res.setResult(failed, errorMessage, finished, lollipopPermissionError, kitkatPermissionError);
			// The last file name and status label go out with the End event.
			publishState(res, currentName, statusText);
		}

	}

	/**
	 * Copies the counters into the event, dispatches it to the service on the calling thread, then
	 * posts the same object to the main thread for EventBusHelper; it also resets the throttle.
	 */
	private void publishState(final Progress progress, String message, String path) {
		progress.currentBytes = currentFileSize;
		progress.progress = currentProgress;
		progress.totalCount = totalCount;
		progress.doneCount = doneCount;
		progress.progressText = message;
		progress.currentPath = path;
		switch (params.type) {
			case COPY_FILE:
				service.dispatchEvent(EventBusHelper.EventType.CopyFile, progress);
				break;
			case MOVE_FILE:
				service.dispatchEvent(EventBusHelper.EventType.MoveFile, progress);
				break;
			case DELETE_FILE:
				service.dispatchEvent(EventBusHelper.EventType.DeleteFile, progress);
				break;
		}
		ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (params.type) {
					case COPY_FILE:
						EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.CopyFile, progress));
						break;
					case MOVE_FILE:
						EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.MoveFile, progress));
						break;
					case DELETE_FILE:
						EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.DeleteFile, progress));
						break;
				}
			}
		});
		// Every publish, including Start and End, restarts the 1000 ms throttle of updateProgress
		// and the 3000 ms quiet period of the timer.
		lastNotifyTime = System.currentTimeMillis();
	}

	/**
	 * Deletes each path, trying whole-folder removal first on Oreo and later when the first path
	 * is on removable storage, then deleteRecursively for the rest.
	 */
	private void deleteFiles(Context context, List<File> list) throws IOException {
		// Only the parent of the first path is checked; an empty list fails here.
		File dir = list.size() > 0 ? list.get(0).getParentFile() : null;
		if (dir == null || dir.canRead() == false) {
			throw new IOException(context.getString(R.string.msg_failed_to_delete));
		}
		if (scanner == null && FileUtils2.isAndroidMarshmallowOrLater()) {
			scanner = new MediaScanThread();
			scanner.startScanning(null);
		}
		currentFileSize = 0;
		currentProgress = 0;
		statusText = context.getString(R.string.delete_job);
		totalCount = list.size();
		doneCount = 0;
		updateProgress(currentFileSize, currentProgress, totalCount, doneCount);
		try {
			// Only the first path decides whether this bulk folder branch runs.
			if (DocumentFileUtils.isAtLeastOreo() && StorageHelper.isOnRemovableStorage(list.get(0))) {
				List<File> fallbackList = new ArrayList<File>();
				for (File directory : list) {
					if (params.cancelled.get())
						return;

					// Plain files and folders that could not be removed whole are kept for the
					// recursive pass below.
					if (directory.isDirectory() && (DocumentFileUtils.isDeletePermissionAvailable() ? SafStorage.deleteViaSaf(context, directory) : DocumentFileUtils.deleteDocumentFile(context, directory))) {
						// These whole-directory deletions raise doneCount and dirsDone; other
						// counts are made in deleteFile.
						doneCount++;
						dirsDone++;
						currentName = directory.getName();
						currentProgress = 1;
						currentFileSize = 1;
						updateProgress(currentFileSize, currentProgress, totalCount, doneCount);
						continue;
					}
					fallbackList.add(directory);
				}
				// The caller's list is emptied and the local variable then points at the
				// leftovers.
				list.clear();
				list = fallbackList;
			}
			for (File directory : list) {
				if (params.cancelled.get())
					return;
				else if (directory.exists())
					deleteRecursively(context, directory);
				else
					doneCount++;
			}
		} finally {
			if (scanner != null)
				scanner.awaitCompletionIf(false);
		}
		updateProgress(currentFileSize, currentProgress, totalCount, doneCount);
	}

	/**
	 * Deletes document-API paths by resolving each one to a SafFile and passing it to
	 * deleteRecursively.
	 */
	private void deleteDocumentFiles(Context context, List<File> list) throws IOException {
		String filePath = list.get(0).getAbsolutePath();
		// When this lookup is true for the first path, the delete is refused before any work.
		boolean isSD = OtgFileUtils.getIntPref(context, filePath);
		if (isSD)
			throw new IOException(context.getString(R.string.msg_failed_to_delete));
		currentFileSize = 0;
		currentProgress = 0;
		statusText = context.getString(R.string.delete_job);
		totalCount = list.size();
		doneCount = 0;
		updateProgress(currentFileSize, currentProgress, totalCount, doneCount);

		for (File directory : list) {
			// A path with no document ends the whole loop, leaving the later paths untouched.
			DocumentFile df = OtgFileUtils.getDocumentFile(context, directory, false, false, OtgFileUtils.OtgOperation.GET);
			if (df == null)
				return;
			SafFile dirFile = new SafFile(context, df.getUri(), df.isDirectory(), df.getName());
			if (dirFile.exists())
				deleteRecursively(context, dirFile);
			else
				doneCount++;
		}
		updateProgress(currentFileSize, currentProgress, totalCount, doneCount);

	}

	/**
	 * @param c
	 * @param f
	 * @return true if the file has been deleted, false otherwise (always false
	 * for SafFile entries)
	 * @throws IOException
	 */
	private boolean deleteFile(Context c, File f) throws IOException {
		AppLog.logDebug(TAG, "__deleteFile");
		if (f == null || params.cancelled.get())
			return false;
		boolean ret = false;

		boolean isDirectory = f.isDirectory();
		// Counted as done before trying, so failures also advance the done/total text.
		doneCount++;
		currentName = f.getName();
		currentProgress = 1;
		currentFileSize = 1;
		updateProgress(1l, currentProgress, totalCount, doneCount);

		try {
			// The return value is false, but ret holds the SafFile result, so a successful
			// document deletion still raises dirsDone or filesDone in finally.
			if (f instanceof SafFile) {
				ret = ((SafFile) f).delete();
				return false;
			} else {
				// Once safMode is on, deletion goes through ExternalStorage.deleteFile. A failure
				// switches safMode off, and this call returns false without trying File.delete.
				if (safMode) {
					try {
						if (ExternalStorage.deleteFile(c, f.getParentFile(), f.getName())) {
							ret = true;
							return true;
						}
						// A failed ExternalStorage deletion turns safMode off, so the next item
						// tries File.delete again.
						safMode = false;
					} catch (Exception ex) {
						AppLog.logThrowable(ex);
						safMode = false;
					}
				} else if (f.delete()) {
					ret = true;
					if (scanner != null && isMediaFile(f))
						scanner.addPath(f.getAbsolutePath());
					return true;
				} else if (Build.VERSION.SDK_INT >= 21) {
					if (ExternalStorage.isInExternalSd(c, f.getParentFile().getAbsolutePath())) {
						// getting parent directory
						File parent = f.getParentFile();

						// first check if we need to display our dialog or
						// it
						// already used
						if (!permissionRequested) {
							// Checked once per job; later items skip the check and go straight to
							// ExternalStorage.
							permissionRequested = true;
							if (!DocumentFileUtils.canCreateInDirectory(c, parent)) {
								ExternalStorage.requestFileAccess(c, f);
								lollipopPermissionError = true;
								throw new IOException(c.getString(R.string.lollipop_file_write_permission_error));
							}
						}
						// fullpath of file to delete in the device
						ret = ExternalStorage.deleteFile(c, f.getParentFile(), f.getName());
						// A success here switches the remaining items of the job to the
						// ExternalStorage route.
						if (ret)
							safMode = true;
						return ret;
					}
				} else {
					ContentResolverFile crf = new ContentResolverFile(c.getContentResolver(), f);
					try {
						ret = crf.delete();
					} catch (IOException ioEx) {
						AppLog.logThrowable(ioEx);
					} finally {
						// Below API 21, a failed delete on the external SD card throws from
						// finally, which ends the job with the kitkat flag set.
						if (!ret && ExternalStorage.isInExternalSd(c, f.getParentFile().getAbsolutePath())) {
							kitkatPermissionError = true;
							throw new IOException(c.getString(R.string.msg_failed_to_delete));
						}
					}
					return ret;
				}
			}
			return false;
		} finally {
			// Whether the item was a folder is read before the delete, since it cannot be asked
			// afterwards.
			if (ret) {
				if (isDirectory)
					dirsDone++;
				else
					filesDone++;
			}
		}
	}

	/**
	 * Same entry as startJob: the whole job runs again through runJob.
	 */
	public void executeJob(Context context) {
		runJob(context);
	}
}
