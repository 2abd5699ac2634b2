/*
 * Runs one MediaStore query on the task's background thread and hands the matches to a
 * SearchListener in onPostExecute. A searchType of -1 runs a name search through searchByName, and
 * any other value runs searchMedia with that type passed through. Once the query returns, each
 * result's fileType is set from whether it is a directory and from searchType. A stop request ends
 * the work at several checkpoints and prevents any listener call. When the query fails with an
 * invalid-column error, the listener gets onItemFound with the type and options in place of a
 * result batch.
 */
package org.test.flashtest.browser.search.newsearch;

import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.test.flashtest.ImageViewerApp;
import app.bitmapcache.ImageInfo;
import app.filesearch.DbErrors;
import app.filesearch.SearchListener;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public class DBFileSearchTask extends CommonTask<Void, Void, Void> {
	private final String TAG = "DBFileSearchTask";

	private int searchType;
	private FolderItem options;
	private SearchListener listener;
	/**
	 * Local stop flag, set by stopTask and at the end of onPostExecute; it is checked together
	 * with the task's own cancelled state.
	 */
	private boolean cancelled = false;
	private ArrayList<ImageInfo> results = new ArrayList<ImageInfo>();
	private String errorMessage;
	/**
	 * Set only when the caught exception is an invalid-column error; other failures still deliver
	 * the results, possibly empty, and show the message.
	 */
	private boolean hasError = false;

	public DBFileSearchTask(int searchType, FolderItem options, SearchListener listener) {
		this.searchType = searchType;
		this.options = options;
		this.listener = listener;
	}

	private boolean isStopRequested() {
		if (cancelled || isCancelled()) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the flag before cancel(false), so a second call does nothing; the running query is not
	 * interrupted, and the task stops at its next check.
	 */
	public void stopTask() {
		if (cancelled == false) {
			cancelled = true;
			cancel(false);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (isStopRequested())
			return null;

		if (searchType == -1) {
			try {
				// When allStorage is set, a null folder is passed and options.folder is ignored.
				File dir = options.allStorage ? null : options.folder;
				MediaStoreSearch msch = new MediaStoreSearch();
				msch.searchByName(ImageViewerApp.instance, results, options.name, dir, options.includeSubfolders, options.sortOrder, options.includeFiles,
						options.includeFolders, options.kind, options.minSize, options.maxSize);
				if (isStopRequested())
					return null;
			} catch (Exception e) {
				AppLog.logThrowable(e);
				errorMessage = e.getMessage();
				// A failure that is not an invalid-column error leaves hasError false, so
				// onPostExecute sends the results and shows errorMessage as a toast.
				hasError = DbErrors.isInvalidColumnDataError(e);
			}
		} else {
			try {
				File dir = options.allStorage ? null : options.folder;
				MediaStoreSearch msch = new MediaStoreSearch();
				msch.searchMedia(ImageViewerApp.instance, results, options.name, dir, options.includeSubfolders, options.sortOrder, searchType, options.kind,
						options.minSize, options.maxSize);
				if (isStopRequested())
					return null;
			} catch (Exception e) {
				AppLog.logThrowable(e);
				errorMessage = e.getMessage();
				hasError = DbErrors.isInvalidColumnDataError(e);
			}
		}

		if (isStopRequested())
			return null;

		for (ImageInfo fi : results) {
			if (fi.file.isDirectory()) {
				// folders always get the folder view type
				fi.fileType = 2;
			} else {
				// Maps the requested media type to a view type: 1, 2 and 3 become 18, 48 and 64.
				// The name search (-1) and any other value become -1.
				switch (searchType) {
					case 1:
						fi.fileType = 18;
						break;
					case 2:
						fi.fileType = 48;
						break;
					case 3:
						fi.fileType = 64;
						break;
					default:
						fi.fileType = -1;
						break;
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			if (isStopRequested())
				return;

			if (hasError) {
				listener.onItemFound(searchType, options);
				// Cleared so that the toast below is skipped, because the onItemFound callback
				// takes the place of the error message.
				errorMessage = null;
			} else {
				listener.onBatchReady(results);
			}
			// Cleared after the listener call, so the listener must copy the list if it keeps the
			// items.
			results.clear();
			if (StringUtils.isNotEmpty(errorMessage))
				Toasts.showToastDuration(ImageViewerApp.instance, errorMessage, Toast.LENGTH_LONG);
		} finally {
			// Marks the task finished even when the listener throws, so a later stopTask does
			// nothing.
			cancelled = true;
		}
	}

}
