/*
 * Loads storage totals for music, image, video and document media from MediaStoreSearch and shows
 * them as size and count labels on the search page. The background step writes four Pair results
 * straight into the page's fields, and the finishing step reads them back from there, so the page
 * is the only hand-off between the two. A stop flag, set by stopTask or by cancellation, is
 * checked before and between the queries and again before any label is touched.
 */
package org.test.flashtest.browser.search.ui.task;

import android.text.format.Formatter;
import android.util.Pair;
import android.view.View;

import org.test.flashtest.browser.search.newsearch.MediaStoreSearch;
import org.test.flashtest.browser.search.ui.SearchMediaFilePage;
import org.test.flashtest.util.CommonTask;

public class MediaUsageReadTask extends CommonTask<Void, Void, Void> {

	private final String tag = "MediaUsageReadTask";
	private final SearchMediaFilePage page;
	/**
	 * Set by stopTask, and by the background and finishing steps when they notice cancellation;
	 * once true it stays true.
	 */
	private boolean stopped = false;

	public MediaUsageReadTask(SearchMediaFilePage page) {
		this.page = page;
	}

	private boolean shouldStop() {
		return (stopped || isCancelled());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// If stopTask ran before the task started, the spinner is never shown.
		if (shouldStop())
			return;
		page.loadProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Guarded so that repeated calls cancel the task and hide the spinner only once.
	 */
	public void stopTask() {
		if (!stopped) {
			stopped = true;
			cancel(false);
			page.loadProgress.setVisibility(View.GONE);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (shouldStop())
			return null;
		MediaStoreSearch search = new MediaStoreSearch();

		// Each query is followed by a stop check, so a stop between queries leaves the earlier
		// page fields set and the later ones untouched.
		page.musicStat = search.getTotalSizeAndCount(page.activity, 2);
		if (shouldStop()) {
			stopped = true;
			return null;
		}

		page.imageStat = search.getTotalSizeAndCount(page.activity, 1);
		if (shouldStop()) {
			stopped = true;
			return null;
		}

		page.videoStat = search.getTotalSizeAndCount(page.activity, 3);
		if (shouldStop()) {
			stopped = true;
			return null;
		}

		page.docStat = search.getTotalSizeAndCount(page.activity, 0);
		if (shouldStop()) {
			stopped = true;
			return null;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// The spinner is hidden before the stop check, so it is cleared on both the normal and the
		// stopped path.
		page.loadProgress.setVisibility(View.GONE);
		if (shouldStop()) {
			stopped = true;
			return;
		}

		// Each Pair holds a Long byte total in first, which is formatted for display, and a count
		// in second; first must be a Long or the cast throws. A null Pair hides both labels of
		// that group instead of leaving stale text visible.
		Pair musicStat = page.musicStat;
		if (musicStat != null) {
			page.musicSizeText.setText(Formatter.formatFileSize(page.activity, ((Long) musicStat.first).longValue()));
			page.musicCountText.setText(String.valueOf(page.musicStat.second));
			page.musicSizeText.setVisibility(View.VISIBLE);
			page.musicCountText.setVisibility(View.VISIBLE);
		} else {
			page.musicSizeText.setVisibility(View.GONE);
			page.musicCountText.setVisibility(View.GONE);
		}

		Pair imageStat = page.imageStat;
		if (imageStat != null) {
			page.imageSizeText.setText(Formatter.formatFileSize(page.activity, ((Long) imageStat.first).longValue()));
			page.imageCountText.setText(String.valueOf(page.imageStat.second));
			page.imageSizeText.setVisibility(View.VISIBLE);
			page.imageCountText.setVisibility(View.VISIBLE);
		} else {
			page.imageSizeText.setVisibility(View.GONE);
			page.imageCountText.setVisibility(View.GONE);
		}

		Pair videoStat = page.videoStat;
		if (videoStat != null) {
			page.videoSizeText.setText(Formatter.formatFileSize(page.activity, ((Long) videoStat.first).longValue()));
			page.videoCountText.setText(String.valueOf(page.videoStat.second));
			page.videoSizeText.setVisibility(View.VISIBLE);
			page.videoCountText.setVisibility(View.VISIBLE);
		} else {
			page.videoSizeText.setVisibility(View.GONE);
			page.videoCountText.setVisibility(View.GONE);
		}

		Pair docStat = page.docStat;
		if (docStat != null) {
			page.docSizeText.setText(Formatter.formatFileSize(page.activity, ((Long) docStat.first).longValue()));
			page.docCountText.setText(String.valueOf(page.docStat.second));
			page.docSizeText.setVisibility(View.VISIBLE);
			page.docCountText.setVisibility(View.VISIBLE);
		} else {
			page.docSizeText.setVisibility(View.GONE);
			page.docCountText.setVisibility(View.GONE);
		}
	}

}
