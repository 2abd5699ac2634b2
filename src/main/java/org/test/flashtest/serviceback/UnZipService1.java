package org.test.flashtest.serviceback;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.dalvero.zipperplus.R;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.serviceback.interfaces.IUnZipCallback;
import org.test.flashtest.serviceback.interfaces.IUnZipService;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.EventBusHelper;

/**
 * Background unzip/zip service bound by UnZipServiceManager (action
 * org.test.flashtest.serviceback.UnZipService1). Works are queued on an UnZipThread and run one
 * at a time: kind 1 (UnZipWork.kind) through ExtractController, kind 2 through ZipWorker. A work's
 * workId is its id towards the clients. Progress goes to the registered IUnZipCallbacks and to a
 * notification that opens UnZipWorkingMgrActivity; an encrypted archive without a password waits
 * on a notification that opens InputPasswordActivity, which answers with updateNotice or
 * removeTask.
 */
public class UnZipService1 extends Service {
	private static final String CHANNEL_ID = "zipper_channel_id";
	private static final int NOTIFY_PROGRESS = 3001;
	private static final int NOTIFY_PASSWORD = 3002;
	private static final int NOTIFY_ERROR = 3003;

	private static final int MSG_NAME = 1;
	private static final int MSG_PROGRESS = 2;
	private static final int MSG_FILE_END = 3;

	/** Last work id handed out. */
	public static int sCounter = 0;

	public volatile UnZipWork currentWork;
	public Timer progressTimer;
	public ExtractController extractor;
	public Handler uiHandler;
	public Handler toastHandler;

	private ZipWorker archiver;
	private UnZipThread thread;
	private final RemoteCallbackList<IUnZipCallback> callbacks = new RemoteCallbackList<IUnZipCallback>();
	/** The work waiting in launchPasswordPrompt, listed by listErrors. */
	private volatile UnZipWork passwordWork;

	@Override
	public void onCreate() {
		super.onCreate();
		uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				UnZipWork work = (UnZipWork) msg.obj;
				if (work != null) {
					broadcast(msg.what, work);
				}
			}
		};
		toastHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0 && msg.obj != null) {
					Toast.makeText(UnZipService1.this, String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
				}
			}
		};
		extractor = new ExtractController(this, this);
		archiver = new ZipWorker(this, this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Zipper Channel", NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		if (thread != null) {
			thread.endWorker();
		}
		if (progressTimer != null) {
			progressTimer.cancel();
		}
		callbacks.kill();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFY_PROGRESS);
		nm.cancel(NOTIFY_PASSWORD);
		super.onDestroy();
	}

	/** The worker thread, started anew when the last one has run out of work. */
	private synchronized UnZipThread worker() {
		if (thread == null || !thread.isWorking() || (thread.getState() == Thread.State.TERMINATED)) {
			thread = new UnZipThread(this);
		}
		return thread;
	}

	private synchronized void startWorker(UnZipThread t) {
		if (t.getState() == Thread.State.NEW) {
			t.start();
		}
	}

	/**
	 * Queues a work on the worker, under the worker's lock: one that has just run out of work
	 * (it decides so under that lock) takes no more, and a new worker gets the work.
	 */
	private interface WorkMaker {
		UnZipWork make(UnZipThread t);
	}

	private UnZipWork enqueue(WorkMaker create) {
		UnZipThread t;
		UnZipWork work;
		synchronized (this) {
			t = worker();
			synchronized (t) {
				if (!t.isWorking()) {
					t = new UnZipThread(this);
					thread = t;
				}
				work = create.make(t);
			}
		}
		startWorker(t);
		return work;
	}

	public void startExtract(UnZipWork work) {
		currentWork = work;
		// An extract request carries the charset, not a password; the password entered at the
		// prompt goes to tempPath.
		if (TextUtils.isEmpty(work.label)) {
			work.label = work.charset;
		}
		work.running = false;
		showProgressNotification(work, false);
		extractor.start(work);
		complete(work, work.status, EventBusHelper.EventType.UnZipCompleted, work.destPath);
	}

	public void startArchive(UnZipWork work) {
		currentWork = work;
		work.running = false;
		showProgressNotification(work, true);
		archiver.start(work);
		File parent = work.sourceFile.getParentFile();
		complete(work, work.tempPath, EventBusHelper.EventType.ArchiveCompleted, parent != null ? parent.getAbsolutePath() : work.destPath);
	}

	/** Result codes of onComplete: 1 done, 2 cancelled, 3 failed with a message. */
	private void complete(final UnZipWork work, String error, EventBusHelper.EventType doneEvent, String folder) {
		final int code;
		final String message;
		if (work.deleted) {
			code = 1;
			message = work.destPath;
			EventBusHelper.post(new EventBusHelper.Event(doneEvent, folder));
		} else if (work.finished) {
			code = 2;
			message = "";
		} else {
			code = 3;
			message = TextUtils.isEmpty(error) ? getString(R.string.failed_to_extract) : error;
			work.paused = true;
		}
		work.running = true;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				int n = callbacks.beginBroadcast();
				for (int i = 0; i < n; i++) {
					try {
						callbacks.getBroadcastItem(i).onComplete(work.workId, code, message);
					} catch (RemoteException e) {
						AppLog.logThrowable(e);
					}
				}
				callbacks.finishBroadcast();
			}
		});
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFY_PROGRESS);
	}

	public void releaseResources() {
		if (extractor != null) {
			extractor.cancel();
		}
		cancelPasswordNotification();
	}

	public void sendNameUpdate() {
		post(MSG_NAME);
	}

	public void sendErrorUpdate() {
		post(MSG_FILE_END);
	}

	public void sendFinishUpdate() {
		post(MSG_PROGRESS);
	}

	public void sendProgressUpdate() {
		post(MSG_PROGRESS);
	}

	private void post(int what) {
		UnZipWork work = currentWork;
		if (work != null && uiHandler != null) {
			uiHandler.removeMessages(what);
			uiHandler.sendMessage(uiHandler.obtainMessage(what, work));
		}
	}

	private void broadcast(int what, UnZipWork work) {
		int n = callbacks.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				IUnZipCallback cb = callbacks.getBroadcastItem(i);
				if (what == MSG_NAME) {
					cb.onFileStart(work.fileName, work.workId);
				} else if (what == MSG_FILE_END) {
					cb.onFileError(work.fileName, work.workId);
				} else {
					cb.onProgress(work.workId, work.currentSize, work.totalSize, work.currentCount, work.totalCount, work.errorCode);
				}
			} catch (RemoteException e) {
				AppLog.logThrowable(e);
			}
		}
		callbacks.finishBroadcast();
	}

	/**
	 * Called on the worker thread when an encrypted archive has no password. Shows the password
	 * notification and waits until updateNotice or removeTask answers.
	 */
	public void launchPasswordPrompt() {
		UnZipWork work = currentWork;
		if (work == null || thread == null) {
			return;
		}
		passwordWork = work;
		UnZipThread t = thread;
		// The answer's notifyWaiter takes the worker's lock, so it cannot slip in before the wait.
		synchronized (t) {
			showPasswordNotification();
			t.setIdleTimerEnabled(true);
			t.waitForWork();
		}
		passwordWork = null;
		cancelPasswordNotification();
	}

	private PendingIntent activityIntent(Class<?> cls, int requestCode) {
		Intent intent = new Intent(this, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void showProgressNotification(UnZipWork work, boolean archive) {
		NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(work.sourceFile.getName())
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setProgress(0, 0, true)
				.setContentIntent(activityIntent(UnZipWorkingMgrActivity.class, NOTIFY_PROGRESS));
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_PROGRESS, b.build());
	}

	public void showPasswordNotification() {
		UnZipWork work = passwordWork;
		NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_lock_lock)
				.setContentTitle(getString(R.string.msg_archive_file_is_protected_password))
				.setContentText(work != null ? work.sourceFile.getName() : getString(R.string.msg_inputpassword))
				.setAutoCancel(true)
				.setContentIntent(activityIntent(InputPasswordActivity.class, NOTIFY_PASSWORD));
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_PASSWORD, b.build());
	}

	public void cancelPasswordNotification() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_PASSWORD);
	}

	public void showErrorNotification(String msg) {
		NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_error)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(msg)
				.setAutoCancel(true)
				.setContentIntent(activityIntent(UnZipWorkingMgrActivity.class, NOTIFY_ERROR));
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ERROR, b.build());
	}

	private UnZipWork findWork(int id) {
		UnZipWork work = currentWork;
		if (work != null && work.workId == id) {
			return work;
		}
		if (thread != null) {
			synchronized (thread) {
				for (UnZipWork w : thread.getAllWorks()) {
					if (w.workId == id) {
						return w;
					}
				}
			}
		}
		return null;
	}

	private final IUnZipService.Stub binder = new IUnZipService.Stub() {

		@Override
		public int extractEntry(String zipFile, String destFolder, int archiveType, String charset) {
			return enqueue(t -> t.createWork(1, zipFile, destFolder, archiveType, charset)).workId;
		}

		/**
		 * Archives itemList into zipFile: cmd 80 zip, 81 jar, 86 7z; level is the compression
		 * level, splitSize the part size (0 for one file).
		 */
		@Override
		public int startUnzip(String zipFile, String folder, List itemList, int cmd, String charset, String password,
							  int level, long splitSize, boolean fastMode) {
			return enqueue(t -> t.createWorkWithEntries(2, zipFile, folder, itemList, cmd, charset, password, level, splitSize, fastMode)).workId;
		}

		@Override
		public void updateNotice(int fid, String notice) {
			UnZipWork work = findWork(fid);
			if (work != null) {
				work.tempPath = notice == null ? "" : notice;
			}
			cancelPasswordNotification();
			if (thread != null) {
				thread.notifyWaiter();
			}
		}

		@Override
		public void removeTask(int fid) {
			cancelPasswordNotification();
			if (thread != null) {
				thread.removeWork(fid);
				thread.notifyWaiter();
			}
		}

		/**
		 * The clients call unregisterCallback to let go of their callback and registerCallback to
		 * receive events (the job lists call both on connect, unregisterCallback on disconnect).
		 */
		@Override
		public void unregisterCallback(IUnZipCallback cb) {
			if (cb != null) {
				callbacks.unregister(cb);
			}
		}

		@Override
		public void registerCallback(IUnZipCallback cb) {
			if (cb != null) {
				callbacks.register(cb);
			}
		}

		@Override
		public List listErrors() {
			ArrayList<UnZipWork> list = new ArrayList<UnZipWork>();
			UnZipWork work = passwordWork;
			if (work != null) {
				list.add(work);
			}
			return list;
		}

		@Override
		public List listTasks() {
			if (thread == null) {
				return new ArrayList<UnZipWork>();
			}
			synchronized (thread) {
				return new ArrayList<UnZipWork>(thread.getAllWorks());
			}
		}

		@Override
		public List listFiles() {
			if (thread == null) {
				return new ArrayList<UnZipWork>();
			}
			synchronized (thread) {
				return new ArrayList<UnZipWork>(thread.getWorks());
			}
		}

		/** Drops the work from the queue, stopping it if it is running. */
		@Override
		public void setPriority(int id) {
			if (thread != null) {
				thread.removeWork(id);
				thread.removeInactiveWorks();
			}
		}

		@Override
		public void cancelTask() {
			if (thread != null) {
				thread.removeAllWork();
			}
			releaseResources();
		}

		/** Cancels every work (the job list's "cancel all"). */
		@Override
		public void cancelAllWorks() {
			cancelTask();
		}

		/** Clears the finished works from the job list. */
		@Override
		public void clearHistory() {
			if (thread != null) {
				thread.removeInactiveWorks();
			}
		}

		@Override
		public boolean isPaused() {
			UnZipWork work = currentWork;
			return work != null && work.paused;
		}

		@Override
		public boolean isFinished() {
			UnZipWork work = currentWork;
			return work == null || work.completed;
		}

		/** Whether the worker still has works to run (the archive previews wait until it has none). */
		@Override
		public boolean isRunning() {
			UnZipThread t = thread;
			return t != null && t.isWorking();
		}

		@Override
		public void clearCache() {
			cancelTask();
		}
	};
}
