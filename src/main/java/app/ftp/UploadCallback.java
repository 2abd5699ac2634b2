package app.ftp;

import callback.ResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.AppLog;

// 업로드 콜백
class UploadCallback extends ResultCallback {
	final FtpTransferThread finalT;
	final AtomicBoolean finalCancelFlag;
	
	UploadCallback(FtpTransferThread finalT, AtomicBoolean finalCancelFlag) {
		this.finalT = finalT;
		this.finalCancelFlag = finalCancelFlag;
	}
		
	public void onFinished(Boolean isOk) {
		// The flag stops the loop between entries, and cancel() stops the upload in progress.
		finalCancelFlag.set(true);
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
