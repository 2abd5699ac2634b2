/*
 * Lists the media entries of one folder for one media mode and installs them as the page's search
 * results. A blocking progress dialog opens first. The background step fills a private list
 * through the MediaStoreSearch method chosen by mode and tags each entry, and the finishing step
 * swaps that list into the page and notifies its handler. stopTask and cancellation share one stop
 * flag, which keeps a stopped run from publishing anything.
 */
package org.test.flashtest.browser.search.ui.task;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;

import app.bitmapcache.ImageInfo;

import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.search.newsearch.MediaStoreSearch;
import org.test.flashtest.browser.search.ui.SearchMediaFilePage;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogs;

public class ReadFileListInFolder extends CommonTask<Void, Void, Void> {

	private final SearchMediaFilePage page;
	private ProgressDialog progressDialog;
	/**
	 * Filled and tagged in the background step, then copied into page.searchResults.
	 */
	private ArrayList fileList = new ArrayList<>();
	private boolean stopped;
	private int mode;
	private String folderPath;

	public ReadFileListInFolder(SearchMediaFilePage page, int mode, String folderPath) {
		this.page = page;
		this.mode = mode;
		this.folderPath = folderPath;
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
		// The user cannot dismiss the dialog; only stopTask or the finishing step closes it.
		progressDialog.setCancelable(false);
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
		if (shouldStop())
			return null;

		MediaStoreSearch mediaStoreSearch = new MediaStoreSearch();

		MediaStoreSearch.SortOrder sortOrder = page.sortOrder;

		// Modes 0 to 3 pick documents, images, audio or video. Any other mode leaves fileList
		// empty, and that empty list is then published as the result.
		switch (mode) {
			case 0:
				mediaStoreSearch.searchDocumentsInFolder(page.activity, fileList, folderPath, sortOrder);
				break;
			case 1:
				mediaStoreSearch.searchImagesByName(page.activity, fileList, folderPath, sortOrder);
				break;
			case 2:
				mediaStoreSearch.searchAudioByName(page.activity, fileList, folderPath, sortOrder);
				break;
			case 3:
				mediaStoreSearch.searchVideosByName(page.activity, fileList, folderPath, sortOrder);
				break;
			default:
				break;
		}

		// A stop here leaves the entries untagged; the finishing step also sees the stop and
		// publishes nothing.
		if (shouldStop())
			return null;
		// Directories always get fileType 2. Files get a per-mode value, or -1 for mode 0 and
		// unknown modes.
		for (ImageInfo info : (ArrayList<ImageInfo>) fileList) {
			if (info.file.isDirectory()) {
				info.fileType = 2;
			} else {
				switch (mode) {
					case 1:
						info.fileType = 18;
						break;
					case 2:
						info.fileType = 48;
						break;
					case 3:
						info.fileType = 64;
						break;
					default:
						info.fileType = -1;
						break;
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

		// Results are replaced rather than appended. Message 13 with an empty Bundle is then sent
		// to the page handler, and the mode is stored as the list view tag.
		page.searchResults.clear();
		page.searchResults.addAll(fileList);
		Message msg = page.uiHandler.obtainMessage(13);
		Bundle resultMsg = new Bundle();
		msg.setData(resultMsg);
		page.uiHandler.sendMessage(msg);
		page.listState = SearchMediaFilePage.ListState.FILES_IN_MEIDA_FOLDER_LIST;
		page.listView.setTag(mode);
	}

}
