package progress;

import app.archive.extract.ExtractListener;
import app.comic.zip.ArchivePageSource;
import decorder.scapDec.UnEgg;

/**
 * Listens to an ALZ/EGG extraction for the comic viewer and stops it once the page source has
 * been cancelled.
 */
public class ExtractProgressListener implements ExtractListener {
	private final ArchivePageSource source;

	public ExtractProgressListener(ArchivePageSource source) {
		this.source = source;
	}

	private void checkCancelled() {
		if (source.cancelled) {
			UnEgg.cancelTask();
		}
	}

	@Override
	public void onProgress(int percentage) {
		checkCancelled();
	}

	@Override
	public void onEntry(String entryName) {
		checkCancelled();
	}

	@Override
	public void onError(String errMsg) {
		checkCancelled();
	}
}
