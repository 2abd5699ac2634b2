package app.ftp;

import callback.ResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.AppLog;

/**
 * Multi-file download dialog callback. It sets the shared cancel flag and aborts the client; the
 * value is ignored.
 */
class DownloadFileCallback extends ResultCallback {
	final FtpTransferThread finalT;
	final AtomicBoolean finalCancel;
	
	DownloadFileCallback(FtpTransferThread finalT, AtomicBoolean finalCancelFlag) {
		this.finalT = finalT;
		this.finalCancel = finalCancelFlag;
	}
	
	public void onFinished(Boolean isOk) {
		// The flag stops the entry loop, and cancel() stops the file being downloaded.
		finalCancel.set(true);
		try {
			finalT.client.cancel();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	@Override
	public void run(Object value) {
		onFinished((Boolean) value);
	}
}
