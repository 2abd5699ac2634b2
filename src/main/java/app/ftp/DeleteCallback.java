package app.ftp;

import callback.ResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.AppLog;

//딜리트 콜백
class DeleteCallback extends ResultCallback {
	final FtpTransferThread finalT;
	final AtomicBoolean finalCancelFlag;
	
	DeleteCallback(FtpTransferThread finalT, AtomicBoolean finalCancelFlag) {
		this.finalT = finalT;
		this.finalCancelFlag = finalCancelFlag;
	}
	
	public void onFinished(Boolean isOk) {
		// The flag stops the loop between entries, and cancel() stops the transfer in progress.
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
