/*
 * Completion hook for the single-file download dialog: on any result it sets the shared cancel
 * flag and cancels the worker's client.
 */
package app.ftp;

import callback.ResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.AppLog;

class DownloadCallback extends ResultCallback {
	final FtpTransferThread transferThread;
	final AtomicBoolean cancelFlag;
	
	DownloadCallback(FtpTransferThread transferThread, AtomicBoolean cancelFlag) {
		this.transferThread = transferThread;
		this.cancelFlag = cancelFlag;
	}
	
	/**
	 * The flag is raised first, so the worker sees the cancel even when client.cancel() throws,
	 * for example on a null client.
	 */
	public void onFinished(Boolean isOk) {
		cancelFlag.set(true);
		try {
			transferThread.client.cancel();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	@Override
	public void run(Object value) {
		onFinished((Boolean) value);
	}
}
