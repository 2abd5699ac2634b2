/*
 * Searches the file system on the task's background thread by handing options, scan roots and a
 * shared cancel flag to FileSearcher. It then delivers the collected results to the SearchListener
 * in onPostExecute. The roots are either every storage path or the single chosen folder. A stop
 * request suppresses delivery.
 */
package org.test.flashtest.browser.search.newsearch;

import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.ImageViewerApp;
import app.bitmapcache.ImageInfo;
import app.filesearch.FileSearcher;
import app.filesearch.SearchListener;
import app.mount.StorageHelper;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public class FastLocalFileSearchTask extends CommonTask<Void, Void, Void> {
	private final String TAG = FastLocalFileSearchTask.class.getSimpleName();

	/**
	 * An AtomicBoolean because the same instance is passed to FileSearcher, which can read it from
	 * the worker thread while stopTask sets it.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	private SearchListener listener;
	private ArrayList<ImageInfo> results = new ArrayList<ImageInfo>();
	private String errorMessage;
	private FolderItem options;
	private int searchType;

	public FastLocalFileSearchTask(int searchType, FolderItem options, SearchListener listener) {
		this.searchType = searchType;
		this.options = options;
		this.listener = listener;

	}

	private boolean isStopRequested() {
		if (cancelled.get() || isCancelled()) {
			return true;
		}
		return false;
	}

	public void stopTask() {
		if (cancelled.get() == false) {
			cancelled.set(true);
			cancel(false);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (isStopRequested())
			return null;

		List<File> scanRoots = new ArrayList<File>();
		try {
			// With allStorage set, every storage path from StorageHelper is scanned instead of
			// options.folder.
			if (options.allStorage) {
				List<String> sts = StorageHelper.getStoragePaths(false);
				for (String s : sts) {
					scanRoots.add(new File(s));
				}
			} else {
				scanRoots.add(options.folder);
			}

			FileSearcher fileSearcher = new FileSearcher();
			// Passes a limit of 1000 and the cancel flag along with the roots and the result list
			// that FileSearcher fills.
			fileSearcher.searchFilesByDb(options, scanRoots, results, 1000, searchType, true, true, cancelled);

			if (isStopRequested())
				return null;

		} finally {
			// Runs even when the search throws; such an exception is not caught here and ends
			// doInBackground.
			scanRoots.clear();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			if (isStopRequested())
				return;

			// Sends the whole list in one batch and clears it right after, so the listener must
			// copy anything it keeps.
			listener.onBatchReady(results);

			results.clear();
			if (StringUtils.isNotEmpty(errorMessage))
				Toasts.showToastDuration(ImageViewerApp.instance, errorMessage, Toast.LENGTH_LONG);
		} finally {
			// Set in finally, so any later stopTask call does nothing once results have been
			// delivered.
			cancelled.set(true);
		}
	}

}
