package sevenzip;

import app.comic.zip.SevenZipCache;
import decorder.scapDec.Un7Zip;
import org.test.flashtest.zip.seven.ISevenNotify;

/**
 * Listens to a 7-Zip extraction for the comic viewer and stops it once the page source has been
 * cancelled.
 */
public class SevenNotifyAdapter implements ISevenNotify {
	private final SevenZipCache cache;

	public SevenNotifyAdapter(SevenZipCache cache) {
		this.cache = cache;
	}

	private void checkCancelled() {
		if (cache.cancelled) {
			Un7Zip.cancelTask();
		}
	}

	@Override
	public void onProgress(int progress) {
		checkCancelled();
	}

	@Override
	public void onFileStart(String fileName) {
		checkCancelled();
	}

	@Override
	public void onFileEnd(String fileName) {
		checkCancelled();
	}

	@Override
	public void onTotalFileCnt(int totalCount) {
		checkCancelled();
	}

	@Override
	public void onFileInfoList(String[] fileList) {
		checkCancelled();
	}
}
