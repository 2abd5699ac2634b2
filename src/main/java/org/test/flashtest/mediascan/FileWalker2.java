/*
 * Walks folder trees breadth-first from the given start paths and queues media files that the
 * media database lacks onto a MediaScanThread for scanning. After each walk it removes database
 * entries whose files are gone, by direct batch deletes or, on Marshmallow and later, by queueing
 * the path for scanning. onPreExecute starts the scan thread and shows the first notification,
 * doInBackground walks and then blocks until the scan thread drains, and onPostExecute shows the
 * finished notification. Scan callbacks drive progress updates, and the static current instance
 * lets MediaScanStopActivity find and stop a running walk.
 */
package org.test.flashtest.mediascan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import mediadb.MediaScanUtil;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.Toasts;

public class FileWalker2 extends CommonTask3<Void, Void, Void> {
	private final String tag = "FileWalker";

	/**
	 * Raw list of start paths; only Strings are added, which the cast in scanPaths relies on.
	 */
	private ArrayList paths = new ArrayList();

	private boolean recursive;
	private ImageViewerApp app;

	/**
	 * Starts at 1 to count a start folder; each subfolder queued during the walk adds one.
	 */
	private int folderCount = 1;
	/**
	 * Number of files handed to the scan thread; it serves as the notification's maximum and keeps
	 * growing while the walk runs.
	 */
	private int fileCount = 0;

	private MediaScanThread scanThread;
	private boolean showProgress;

	/**
	 * Minimum gap between progress notifications from scan callbacks.
	 */
	private final int updateIntervalMs = 1000;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * The notification builder is created only on the first updateNotification call and reused
	 * afterwards.
	 */
	private boolean firstNotification = true;
	private String ticker = "";
	private String title = "";

	/**
	 * Set by the constructor and cleared when the background work ends or stopTask runs, so a
	 * newer walker replaces an older one here.
	 */
	private static FileWalker2 currentInstance;

	private boolean running = false;

	/**
	 * Defaults to a recursive walk with toasts and notifications.
	 */
	public FileWalker2(String... paths) {
		this(true, true, paths);
	}

	public FileWalker2(boolean recursive, boolean showProgress,
			String... paths) {
		super();
		this.recursive = recursive;
		this.showProgress = showProgress;

		for (String path : paths) {
			this.paths.add(path);
		}
		running = true;
		currentInstance = this;
		app = ImageViewerApp.getInstance();
	}

	@Override
	protected Void doInBackground(Void... args) {
		AppLog.logDebug(tag, "doInBackground()");

		// A stop requested before the background step begins skips the walk entirely.
		if (isStopped()) {
			return null;
		}
		try {
			scanAll();
			String msg = String
					.format(app.getString(R.string.ms_mediascan_file_folder_count), folderCount, fileCount);
			showToastText(msg);
			// Blocks this worker thread until the scan thread has emptied its queue and finished
			// its last file, or is stopped.
			if (scanThread != null) {
				scanThread.awaitCompletion();
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			// Cleared in finally so the stop activity no longer treats this walker as running,
			// even after an exception.
			running = false;
			currentInstance = null;
			stopScanThread();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		AppLog.logDebug(tag, "onPostExecute()");
		try {
			stopScanThread();
			if (isStopped()) {
				return;
			}
			try {
				if (showProgress) {
					showProgress = false;
					String msg = ImageViewerApp.instance
							.getString(R.string.ms_completed_mediascan);
					showToastText(msg);
					// The maximum is at least 100 so the bar can be drawn full: with fileCount 0
					// it shows 100 of 100, with 250 it shows 250 of 250.
					int max = Math.max(fileCount, 100);
					updateNotification(true, ticker, msg, max, max);
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		} finally {
			// Marks the task stopped once finished, whether or not the completion notification was
			// shown.
			stopRequested.set(true);
		}
	}

	private void scanAll() {
		scanPaths();
	}

	private void scanPaths() {
		try {
			for (String path : (ArrayList<String>) paths) {
				if (isStopped()) {
					return;
				}
				File startFolder = new File(path);
				// An unreadable start path is skipped; the paths after it are still scanned.
				if (!startFolder.canRead()) {
					continue;
				}
				// Folders are taken from the front and subfolders appended at the back, so the
				// walk is breadth-first.
				LinkedList<File> folderList = new LinkedList<File>();
				folderList.add(startFolder);
				Uri contentUri = MediaStore.Files.getContentUri("external");
				while (!folderList.isEmpty() && !isStopped()) {
					final File folder = folderList.get(0);
					// Hidden folders and folders containing a .nomedia marker are never listed, so
					// their subfolders are skipped as well.
					if (!folder.getName().startsWith(".")) {
						File nomediaFile = new File(folder, ".nomedia");
						if (!nomediaFile.exists()) {
							File[] files = folder.listFiles();
							if (files != null && files.length > 0) {
								HashSet hs = new HashSet();
								ArrayList<String> al = new ArrayList<String>();
								int fileCountInFolder = files.length;
								for (int i = 0; i < fileCountInFolder; i++) {
									File f = files[i];
									if (f.isDirectory()) {
										if (recursive) {
											// Any subfolder with ".thumb" in its name is left out
											// of the walk.
											if (!f.getName().contains(".thumb")) {
												folderList.add(f);
												folderCount++;
											}
										}
									} else {
										// Empty files are never queued.
										if (f.length() == 0) {
											continue;
										}
										String fpath = f.getAbsolutePath();
										String fname = f.getName();
										if (!fname.startsWith(".") && !fname.contains(".thumb")) {
											if (!isMediaFile(f)) {
												continue;
											}
											al.add(fpath);
										}
									}
									if (isStopped()) {
										break;
									}
								}
								// The folder's candidates are narrowed to the list MediaScanUtil
								// returns for this folder; only those are queued and counted.
								if (al.size() > 0 && !isStopped()) {
									hs.addAll(al);
									al.clear();
									al = MediaScanUtil.getMissingFileList(app, folder, hs);
									if (al.size() > 0 && !isStopped()) {
										if (scanThread != null) {
											scanThread.addPaths(al);
										}
										fileCount += al.size();
									}
								}
							}
						}
					}
					// Removing the folder after processing it is what lets the loop end once no
					// subfolders remain.
					folderList.remove(folder);
				}
				if (isStopped()) {
					return;
				}
				// should delete db entry when source file/folder does not exist
				ArrayList<String> al = new ArrayList<String>();
				// Second pass for this start path: collects paths to check, passing stopRequested
				// so the collection can end early on a stop.
				MediaScanUtil.addMissingFiles(app, new File(path), al, stopRequested);

				if (isStopped()) {
					return;
				}
				if (al.size() > 0) {
					if (showProgress) {
						showToastRes(R.string.msg_syncing_with_media_db_take_time);
					}
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
					int addedCount = 0;
					for (int i = 0; i < al.size(); i++) {
						if (isStopped()) {
							break;
						}
						File f = new File(al.get(i));
						// Paths that still exist on disk are left alone; only vanished files are
						// removed.
						if (f.exists()) {
							continue;
						}
						// On Marshmallow and later the vanished path is sent to the scanner rather
						// than deleted directly.
						if (scanThread != null && FileUtils2.isAndroidMarshmallowOrLater()) {
							scanThread.addPath(f.getAbsolutePath());
						} else {
							// Deletes the row whose _data column equals the file path.
							ContentProviderOperation op = ContentProviderOperation.newDelete(contentUri)
									.withSelection("_data=?", new String[] {
											f.getPath()
									}).build();
							ops.add(op);
							addedCount++;
							// Flushes once more than 200 deletes are pending, so one batch holds
							// at most 201 operations.
							if (addedCount > 200) {
								executeDeleteBatch(ops);
								ops.clear();
								addedCount = 0;
							}

						}
					}

					if (isStopped()) {
						return;
					}
					// Sends whatever is left below the flush threshold.
					if (ops.size() > 0) {
						executeDeleteBatch(ops);
						ops.clear();
					}
				}
			}
		} catch (OutOfMemoryError e) {
			AppLog.logThrowable(e);
			SystemUtils.requestGarbageCollection();
		}
	}

	/**
	 * Masks off the low four bits and accepts three categories; for example a type of 0x13 becomes
	 * 0x10, which is 16, so the file counts as media.
	 */
	private boolean isMediaFile(File f) {
		int fileType = FileUtils2.getFileTypeOfName(f.getName());
		// the upper bits of the file type hold its category
		fileType = fileType & 0xf0;
		if (fileType == 16 || fileType == 48
				|| fileType == 64) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs the deletes against the "media" authority; an exception is logged and the list is still
	 * cleared.
	 */
	private void executeDeleteBatch(ArrayList<ContentProviderOperation> ops) {
		if (ops.size() > 0) {
			AppLog.logDebug(tag, "FileWalker:executeDeleteBatchFile");
			try {
				ContentProviderResult[] res = app
						.getContentResolver()
						.applyBatch("media", ops);
				if (res != null && res.length > 0) {
					AppLog.logDebug(tag, "" + res.length);
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			ops.clear();
		}
	}

	/**
	 * Toasts are posted to the main handler because these helpers are called from the background
	 * thread.
	 */
	private void showToastRes( final int resId) {
		app.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				Toasts.showResToastDuration(app, resId, 0);
			}
		});
	}

	private void showToastText(final String msg) {
		app.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				Toasts.showToastDuration(app, msg, Toast.LENGTH_SHORT);
			}
		});
	}

	private void startScanThread() {
		AppLog.logDebug(tag, "__startFileWalkerThread()");
		if (scanThread == null) {
			scanThread = new MediaScanThread();
			// Runs on the scan thread; lastUpdateTime belongs to this listener and throttles
			// notifications to about one per second.
			MediaScanThread.ScanListener listener = new MediaScanThread.ScanListener() {
				long lastUpdateTime = 0;

				@Override
				public void onFileScanned(String path, Uri uri, int size) {
					// called from MediaScanThread
					AppLog.logDebug(tag, "scanNext: " + path);
					if (showProgress) {
						if (fileCount > 0) {
							final long curTime = System.currentTimeMillis();
							if (curTime - lastUpdateTime > updateIntervalMs) {
								lastUpdateTime = curTime;
								// Progress is files queued minus those still pending: with
								// fileCount 50 and 20 pending the bar shows 30 of 50.
								updateNotification(false, ticker, title,
										fileCount, (fileCount - size));
							}
						}
					}
				}
			};
			scanThread.startScanning(listener);
		}
	}

	private void stopScanThread() {
		AppLog.logDebug(tag, "__stopFileWalkerThread()");
		if (scanThread != null) {
			scanThread.stopScanning();
		}
	}

	/**
	 * Returns null when no walk is active.
	 */
	public static FileWalker2 getInstance() {
		return currentInstance;
	}

	private boolean isDarkMode() {
		int nightModeFlags = app.getResources().getConfiguration().uiMode
				& Configuration.UI_MODE_NIGHT_MASK;

		return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
	}

	/**
	 * Synchronized because it is called from the task's own steps and from the scan thread's
	 * callbacks; each call builds fresh RemoteViews while the builder is shared.
	 */
	public synchronized void updateNotification(
			boolean finished,
			String ticker,
			String title,
			int max,
			int progress
												   ) {
		android.app.NotificationManager notificationManager
				= (android.app.NotificationManager)
				app.getSystemService(
				Context.NOTIFICATION_SERVICE
								    );
		int layoutId = isDarkMode() ? R.layout.mediascan_notification_dark
				: R.layout.mediascan_notification;
		RemoteViews contentView
				= new RemoteViews(
				app.getPackageName(),
				layoutId
		);
		boolean firstRun = false;
		if (firstNotification) {
			int version = Build.VERSION.SDK_INT;
			// Notification channels are required from API 26, so the channel is created before the
			// first notification.
			if (version >= 26) {
				NotificationChannel channel = new NotificationChannel(
						"zipper_channel_id",
						"Zipper Channel",
						NotificationManager.IMPORTANCE_LOW
				);
				notificationManager.createNotificationChannel(channel);
			}
			long when = System.currentTimeMillis();
			notificationBuilder = new NotificationCompat.Builder(app, "zipper_channel_id")
					.setWhen(when);
			if (version >= 21) {
				notificationBuilder.setColor(0x8000);
			}
			notificationBuilder.setOnlyAlertOnce(
					true);
			notificationBuilder.setTicker(
					ticker
			);
			notificationBuilder.setSmallIcon(
					R.drawable.zipper_icon
			);
			notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(""));

			firstNotification = false;
			firstRun = true;
		}

		Notification notification = notificationBuilder.build();
		// The custom layout replaces the standard notification content.
		notification.contentView = contentView;
		try {
			// also use the custom layout for the expanded notification
			Field field = notification.getClass().getField("bigContentView");
			field.setAccessible(true);
			field.set(notification, contentView);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} catch (OutOfMemoryError e) {
			AppLog.logThrowable(e);
		}

		// Tapping the notification opens MediaScanStopActivity, which offers to stop the walk.
		Intent intent = new Intent(
				app,
				MediaScanStopActivity.class
		);
		// From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is added
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			notification.contentIntent = PendingIntent.getActivity(
					app,
					0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
			);
		} else {
			notification.contentIntent = PendingIntent.getActivity(
					app,
					0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT
			);
		}

		contentView.setTextViewText(
				R.id.notificationTitleText,
				title
		);

		// The first call ignores max and progress and shows the "reading" text with an
		// indeterminate bar.
		if (firstRun) {
			contentView.setTextViewText(
					R.id.notificationFileOneInfo,
					app.getString(R.string.reading)
			);
			contentView.setViewVisibility(
					R.id.notificationFileOneProgressBar,
					View.VISIBLE
			);
			contentView.setProgressBar(
					R.id.notificationFileOneProgressBar,
					100,
					0,
					true
			);
		} else {
			// The finished view auto-cancels on tap, fills the bar, puts a fixed title on top and
			// moves the passed title to the info line.
			if (finished) {
				notification.flags |= NotificationCompat.FLAG_AUTO_CANCEL;
				contentView.setProgressBar(
						R.id.notificationFileOneProgressBar,
						max,
						max,
						false
				);
				// set the text for the notification
				contentView.setTextViewText(
						R.id.notificationTitleText,
						ImageViewerApp.instance.getString(R.string.tooltip_media_scan)
				);

				// set the text for the notification
				contentView.setTextViewText(
						R.id.notificationFileOneInfo,
						title
				);
			} else {
				contentView.setProgressBar(
						R.id.notificationFileOneProgressBar,
						max,
						progress,
						false
				);
				// Shows counts such as "30/50" beside the bar.
				contentView.setTextViewText(
						R.id.notificationFileOneInfo,
						progress + "/" + max
				);
			}
		}

		// The id 1000 must match the one cancelNotification cancels.
		notificationManager.notify(1000, notification);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		AppLog.logDebug(tag, "onPreExecute()");
		if (isStopped()) {
			return;
		}
		try {
			if (showProgress) {
				String msg = ImageViewerApp.instance
						.getString(R.string.ms_started_mediascan);
				showToastText(msg);
				updateNotification(false, ticker, msg, 0, 0);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		// The scan thread starts even without progress display, so it exists before the walk
		// queues paths.
		startScanThread();
	}

	public void cancelNotification() {
		// Cancelled on the main handler, as stopTask may be called from any thread.
		ImageViewerApp.instance.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				android.app.NotificationManager notificationManager
						= (android.app.NotificationManager)
						app.getSystemService(
						Context.NOTIFICATION_SERVICE
											    );
				notificationManager.cancel(1000);
			}
		});
	}

	@Override
	public void stopTask() {
		AppLog.logDebug(tag, "stopTask()");
		// The base stop and notification cancel run only once, but instance cleanup and stopping
		// the scan thread happen on every call.
		if (!isStopped()) {
			super.stopTask();
			cancelNotification();
		}
		running = false;
		currentInstance = null;
		stopScanThread();
	}

	public boolean isRunning() {
		return running;
	}
}
