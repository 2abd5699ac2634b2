/*
 * Completion hook for the multi-entry download dialog: on any result it sets the shared cancel
 * flag and aborts the worker's client.
 */
package app.ftp;

import callback.ResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.AppLog;

class DownloadFileCallback extends ResultCallback {
	final FtpTransferThread transferThread;
	final AtomicBoolean cancelFlag;
	
	DownloadFileCallback(FtpTransferThread transferThread, AtomicBoolean cancelFlag) {
		this.transferThread = transferThread;
		this.cancelFlag = cancelFlag;
	}
	
	/**
	 * isOk is not inspected; the flag is set before the cancel, and a failing cancel, null client
	 * included, is only logged.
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
