/*
 * Completion hook for the upload progress dialog: whatever result arrives, it sets the shared
 * cancel flag and aborts the worker's client.
 */
package app.ftp;

import callback.ResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.AppLog;

// 업로드 콜백
class UploadCallback extends ResultCallback {
	final FtpTransferThread transferThread;
	final AtomicBoolean cancelFlag;
	
	UploadCallback(FtpTransferThread transferThread, AtomicBoolean cancelFlag) {
		this.transferThread = transferThread;
		this.cancelFlag = cancelFlag;
	}
		
	/**
	 * isOk is ignored; the flag is raised first, so the upload loop stops even if cancel throws,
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
