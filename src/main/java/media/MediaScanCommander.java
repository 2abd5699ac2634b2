/*
 * Static entry points that queue files for media scanning on one background MediaScanThread, owned
 * by the Commander singleton. A listener is tracked only for the first path of a request, and only
 * one pending listener exists at a time, so a newer request with a listener replaces the older
 * one. Completion callbacks are matched to the pending path under the Commander lock and delivered
 * once. scanFileBlocking waits on a latch fed by such a listener.
 */
package media;

import android.net.Uri;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.test.flashtest.mediascan.MediaScanThread;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;

public abstract class MediaScanCommander {

	public interface ScanListener {
		void onScanCompleted(String path, Uri uri);
	}

	public static boolean isAvailable() {
		return Commander.instance.isAvailable();
	}

	public static void scanFile(String path) {
		scanFiles(new String[] {
			path
		}, null);
	}

	public static void scanFiles(String[] paths, ScanListener listener) {
		Commander.instance.addScan(paths, listener);
	}

	public static Uri scanFileBlocking(final File file) throws InterruptedException {
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicReference<Uri> result = new AtomicReference<>();
		scanFiles(new String[] {
			file.getPath()
		}, new ScanListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				AppLog.logDebug("MediaScanCommander", "onScanCompleted path=" + path + " uri=" + uri);
				result.set(uri);
				latch.countDown();
			}
		});
		// Waits at most 6 seconds; it returns null on timeout, if the scan reports no URI, or if a
		// later request replaced this listener.
		latch.await(6, TimeUnit.SECONDS);
		return result.get();
	}

	static class PendingScan {
		String path;
		String mimeType;
		ScanListener listener;

		public PendingScan(String path, String mimeType, ScanListener listener) {
			this.path = path;
			this.mimeType = mimeType;
			this.listener = listener;
		}
	}

	/**
	 * Singleton that forwards scan requests to the scan thread.
	 */
	private static class Commander {
		/**
		 * Created on first use of Commander, whose constructor starts the scan thread.
		 */
		private static volatile Commander instance = new Commander();
		private PendingScan pendingScan = null;
		private MediaScanThread mediaScanThread = new MediaScanThread();

		private Commander() {
			mediaScanThread.startScanning(new MediaScanThread.ScanListener() {
				@Override
				public void onFileScanned(String path, Uri uri, int status) {
					AppLog.logDebug("MediaScanCommander", "onScanCompleted");
					// Only one pending scan is held; a completion notifies its listener only when the
					// scanned path matches. Clearing it makes that listener fire at most once.
					PendingScan scan;
					synchronized (Commander.this) {
						scan = pendingScan;
						if (scan != null && path != null && path.equals(scan.path)) {
							pendingScan = null;
						} else {
							scan = null;
						}
					}
					// The listener runs after the lock is released, on whatever thread
					// MediaScanThread reports from.
					if (scan != null) {
						if (scan.listener != null) {
							scan.listener.onScanCompleted(path, uri);
							scan.listener = null;
						}
						scan.path = null;
						scan.mimeType = null;
					}
				}
			});
		}

		public void addScan(String paths[], ScanListener listener) {
			AppLog.logDebug("MediaScanCommander", "addScan");
			if (paths != null && paths.length > 0) {
				// Without a listener pendingScan stays as it was, so scanFile does not displace a
				// waiting scanFileBlocking.
				if (listener != null) {
					String mimeType = FileUtils2.getMimeType(new File(paths[0]).getName());
					synchronized (this) {
						pendingScan = new PendingScan(paths[0], mimeType, listener);
					}
				}
				for (int i = 0; i < paths.length; ++i) {
					mediaScanThread.addPath(paths[i]);
				}
			}
		}

		public boolean isAvailable() {
			// True while the scan thread is alive.
			return mediaScanThread.isAlive();
		}
	}
}
