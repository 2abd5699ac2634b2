package org.test.flashtest.mediascan;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;

/**
 * Sends queued paths to the system media scanner one at a time. After each send it waits for the
 * completion callback, or 10 seconds, before taking the next.
 */
public class MediaScanThread extends Thread implements
		MediaScannerConnection.MediaScannerConnectionClient {

	private static final String logTag = "a";

	public interface ScanListener {
		void onFileScanned(String path, Uri uri, int pendingItemSize);
	}

	private boolean running = false;
	private boolean finishing = false;
	private MediaScannerConnection connection = null;
	private LinkedBlockingQueue pendingPaths = new LinkedBlockingQueue();
	private Object waitLock = new Object();
	// Set by a callback that came before run() reached its wait, so that wake-up is not lost.
	private boolean woken = false;
	// A file handed to the scanner whose completion has not come yet; the run does not end on it.
	private boolean scanning = false;

	private ScanListener listener;

	private boolean isConnected() {
		return connection != null ? connection.isConnected() : false;
	}

	public void addPath(String path) {
		AppLog.logDebug(logTag, "addItem");
		// Paths added before startScanning or after stopScanning are dropped.
		if (running) {
			pendingPaths.add(path);
		}
	}

	public void addPaths(List pathList) {
		AppLog.logDebug(logTag, "addItemList");
		if (running) {
			pendingPaths.addAll(pathList);
		}
	}

	public boolean hasPending() {
		return running && pendingPaths.size() > 0;
	}

	public void startScanning(ScanListener listener) {
		AppLog.logDebug(logTag, "startThread");
		this.listener = listener;
		running = true;
		start();
	}

	public void stopScanning() {
		AppLog.logDebug(logTag, "stopThread");
		running = false;
		// Clears the queue and wakes both the run loop and any awaitCompletion caller, so neither
		// stays blocked.
		pendingPaths.clear();
		synchronized (this) {
			notifyAll();
		}
		synchronized (waitLock) {
			waitLock.notify();
		}
		interrupt();
	}

	public void awaitCompletion() {
		awaitCompletionIf(true);
	}

	public void awaitCompletionIf(boolean doScan) {
		AppLog.logDebug(logTag, "waitComplete");
		// With finishing set, run exits once the queue is empty and the last scan is done. The caller waits on waitLock
		// until run exits or stopScanning is called. It returns at once if the thread is not
		// running.
		finishing = true;
		if (doScan) {
			synchronized (waitLock) {
				try {
					// Checked under the lock, so an exit of run() between check and wait is not missed.
					if (running)
						waitLock.wait();
				} catch (InterruptedException e) {
					AppLog.logThrowable(e);
				}
			}
		}
	}

	@Override
	public void onMediaScannerConnected() {
		AppLog.logDebug(logTag, "onMediaScannerConnected");
		synchronized (this) {
			woken = true;
			notify();
		}
	}

	@Override
	public void onScanCompleted(final String path, final Uri uri) {
		AppLog.logDebug(logTag, "onScanCompleted");
		if (listener != null) {
			// The pending size is taken after this path left the queue.
			listener.onFileScanned(path, uri, pendingPaths.size());
		}
		synchronized (this) {
			scanning = false;
			woken = true;
			notify();
		}
	}

	@Override
	public void run() {
		AppLog.logDebug(logTag, "run() enter");
		while (running) {
			if (isInterrupted()) {
				break;
			}

			if (finishing && pendingPaths.size() == 0) {
				break;
			}
			if (isConnected()) {
				try {
					// Waits up to 10 seconds for work. Null means nothing was queued in that time.
					String path = (String) pendingPaths.poll(10,
							TimeUnit.SECONDS);
					if (path != null) {
						File f = new File(path);
						scanning = true;
						connection.scanFile(path, FileUtils2.getMimeType(f
																				 .getName()));
					}
				} catch (InterruptedException e) {
					AppLog.logThrowable(e);
					continue;
				} catch (IllegalStateException e) {
					AppLog.logThrowable(e);
					boolean shouldReconnect = false;
					String message = e.getMessage();
					// Reconnects when the message reports a lost connection, or when the
					// connection has actually dropped.
					if (StringUtils.isNotEmpty(message) && message.contains("not") && message.contains("connected")) {
						shouldReconnect = true;
					} else if (isConnected()) {
						shouldReconnect = false;
					} else {
						shouldReconnect = true;
					}

					if (shouldReconnect) {
						if (connection != null) {
							connection.disconnect();
						}
						connection = new MediaScannerConnection(ImageViewerApp
								.getInstance(), this);
						connection.connect();
					}
				}

			} else {
				// Any old connection is dropped before reconnecting. onMediaScannerConnected then
				// wakes the wait below.
				if (connection != null) {
					connection.disconnect();
				}
				connection = new MediaScannerConnection(ImageViewerApp
						.getInstance(), this);
				connection.connect();
			}

			synchronized (this) {
				try {
					if (!running) {
						break;
					}
					if (finishing && pendingPaths.size() == 0 && !scanning) {
						break;
					}
					// Woken by a scan completion or a connection callback. The 10 second timeout
					// keeps one lost callback from stalling the queue.
					if (!woken) {
						wait(10000);
					}
					woken = false;
					// A completion that has not come within the wait counts as lost.
					scanning = false;
				} catch (InterruptedException e) {
					AppLog.logThrowable(e);
				}
			}
		}
		running = false;
		AppLog.logDebug(logTag, "run() exit");
		// Releases any thread blocked in awaitCompletion.
		synchronized (waitLock) {
			waitLock.notify();
		}
		if (connection != null) {
			connection.disconnect();
		}
	}

}
