/*
 * Builds the list of media folders for one mode and publishes it as the page's search results,
 * keeping a copy in page.mediaItems. A non-empty page.mediaItems short-circuits the search, so
 * later runs reuse the stored entries as they are. Freshly searched folder entries are each marked
 * with the mode, a folder flag and a per-mode media type. Progress counts arriving during the
 * search rewrite the dialog message, and stopTask or cancellation keeps the results from reaching
 * the page.
 */
package org.test.flashtest.browser.search.ui.task;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;

import app.bitmapcache.ImageInfo;

import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.browser.search.newsearch.MediaStoreSearch;
import org.test.flashtest.browser.search.ui.SearchMediaFilePage;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FormatUtil;
import org.test.flashtest.util.ProgressDialogs;

public class ReadMediaFolderList extends CommonTask<Void, Object, Void> {

	private final SearchMediaFilePage page;

	private ProgressDialog progressDialog;
	private ArrayList resultList = new ArrayList<>();
	private int mode;
	private boolean stopped;

	public ReadMediaFolderList(SearchMediaFilePage page, int mode) {
		this.page = page;
		this.mode = mode;
	}

	private boolean shouldStop() {
		return (stopped || isCancelled());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialogs.showProgressDialog(page.activity, "", page.activity.getString(R.string.msg_wait_a_moment));
		progressDialog.setMessage(page.activity.getString(R.string.msg_wait_a_moment));
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		super.onProgressUpdate(progress);
		if (progress == null || progress.length == 0)
			return;

		SearchActivity act = page.activity;
		if (ActivityUtils.isActivityGone(act))
			return;

		int searchdedCount = 0;
		Object arg = progress[0];
		if (arg instanceof Number) {
			searchdedCount = ((Number) arg).intValue();
		}

		String strFile = FormatUtil.formatNumber(searchdedCount);
		String strMsg = String.format("%s %s %s...", act.getString(R.string.file), strFile, act.getString(R.string.searching));
		progressDialog.setMessage(strMsg);

	}

	public void stopTask() {
		if (!stopped) {
			stopped = true;
			cancel(false);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Cached entries are copied as they are, without the stop check or the tagging below.
		if (page.mediaItems != null && page.mediaItems.size() > 0) {
			resultList.addAll(page.mediaItems);
			return null;
		}
		if (shouldStop())
			return null;

		MediaStoreSearch mediaStoreSearch = new MediaStoreSearch();
		MediaStoreSearch.SortOrder sortOrder = page.sortOrder;
		int result = 0;
		try {
			// Only mode 0 hands this task to the search, and it logs how long the search took. An
			// unknown mode returns before tagging, leaving an empty list.
			switch (mode) {
				case 1:
					result = mediaStoreSearch.searchImageFolders(page.activity, resultList, sortOrder);
					break;
				case 2:
					result = mediaStoreSearch.searchAudioFolders(page.activity, resultList, sortOrder);
					break;
				case 3:
					result = mediaStoreSearch.searchVideoFolders(page.activity, resultList, sortOrder);
					break;
				case 0:
					long st = System.currentTimeMillis();
					result = mediaStoreSearch.searchAllFolders(page.activity, resultList, sortOrder, this);
					AppLog.logDebug("ListingAudios", "Consume Time: " + (System.currentTimeMillis() - st));
					break;
				default:
					return null;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

		// Tagging runs only when the search reports a positive result.
		if (result > 0) {
			for (int i = 0; i < resultList.size(); i++) {
				ImageInfo info = (ImageInfo) resultList.get(i);

				info.searchMode = mode;
				if (info.file.isDirectory()) {
					info.fileType = 2;
					info.mediaFolder = true;
					// With restoreIndex 3, only the fourth entry gets failed set, and only if it
					// is a directory; a negative restoreIndex flags none.
					if (page.restoreIndex >= 0 && i == page.restoreIndex) {
						info.failed = true;
					}
					switch (mode) {
						case 1:
							info.mediaType = 26;
							break;
						case 2:
							info.mediaType = 58;
							break;
						case 3:
							info.mediaType = 74;
							break;
						default:
							break;
					}
				} else {
					info.fileType = -1;
				}
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (shouldStop()) {
			stopped = true;
			return;
		}

		page.searchResults.clear();
		page.searchResults.addAll(resultList);
		// resultList is a separate list, so clearing the old cache does not empty the entries just
		// copied into searchResults or into the new cache.
		if (page.mediaItems != null) {
			page.mediaItems.clear();
		}
		page.mediaItems = new ArrayList<>(resultList);
		Message msg = page.uiHandler.obtainMessage(13);
		Bundle resultMsg = new Bundle();
		msg.setData(resultMsg);
		page.uiHandler.sendMessage(msg);
		page.setPageMode(SearchMediaFilePage.PageMode.SEARCH);
		page.listState = SearchMediaFilePage.ListState.MEDIA_FOLDER_LIST;
		page.listView.setTag(mode);
	}

}
