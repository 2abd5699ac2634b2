/*
 * Completion hook for the delete progress dialog: whatever result arrives, it raises the shared
 * cancel flag and aborts the worker's current client operation.
 */
package app.ftp;

import callback.ResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.AppLog;

//딜리트 콜백
class DeleteCallback extends ResultCallback {
	final FtpTransferThread transferThread;
	final AtomicBoolean cancelFlag;
	
	DeleteCallback(FtpTransferThread transferThread, AtomicBoolean cancelFlag) {
		this.transferThread = transferThread;
		this.cancelFlag = cancelFlag;
	}
	
	/**
	 * isOk is ignored; the flag is set before the cancel, so a null client or a failing cancel is
	 * only logged and the loop still stops.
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
