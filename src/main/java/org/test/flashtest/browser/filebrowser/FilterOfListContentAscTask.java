/*
 * Runs a name search over the items of whichever adapter the activity's viewMode selects: 0 means
 * the list, anything else the grid. onPostExecute clears the flags when the query is empty,
 * refreshes the adapter and scrolls to the lowest match. selectNextMatch then walks the recorded
 * positions in ascending order and wraps around at the end.
 */
package org.test.flashtest.browser.filebrowser;

import android.text.TextUtils;

import app.filebrowser.copymove.CachedImage;

import app.bitmapcache.ViewerSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.StringUtils;

/**
 * Flags items whose names match the query through their matched flag. It records their positions
 * and scrolls to the first match.
 */
public class FilterOfListContentAscTask extends CommonTask<Void, Void, Void> {

	private final FileBrowserActivity activity;

	private boolean stopped = false;

	private String query;

	/**
	 * Positions go in as adapter indexes, because the loop counts items in the adapter's order.
	 */
	private SortedSet matchIndexes = Collections.synchronizedSortedSet(new TreeSet());

	/**
	 * Stays -1 until onPostExecute or selectNextMatch picks the lowest match.
	 */
	private int currentIndex = -1;

	public FilterOfListContentAscTask(FileBrowserActivity _activity, String _query) {
		super();
		this.activity = _activity;
		// The query is lowercased once here, and all three match modes ignore case.
		this.query = _query.toLowerCase();
	}

	private boolean isAborted() {
		// Checked before the scan and again on every item, so a stop or a finishing activity ends
		// the scan early with partial results.
		return (stopped || isCancelled() || activity.isFinishing());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public void stopTask() {
		if (!stopped) {
			stopped = true;
			this.cancel(true);
			// Emptying the set makes selectNextMatch do nothing after a stop.
			matchIndexes.clear();
		}
	}

	private void scrollToPosition(final int position) {
		if (activity.viewMode == 0) {
			// The selection is applied 100 ms later, and it is skipped if the activity is
			// finishing by then.
			activity.listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (activity.isFinishing()) return;
					if (activity.listView != null) {
						activity.listView.setSelection(position);
					}
				}
			}, 100);
		} else {
			activity.gridView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (activity.isFinishing()) return;
					if (activity.gridView != null) {
						activity.gridView.setSelection(position);
					}
				}
			}, 100);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (isAborted()) return null;
		try {
			if (StringUtils.isNotEmpty(query)) {
				if (activity.viewMode == 0) {
					int count = 0;
					for (CachedImage item : activity.listAdapter.items) {
						if (isAborted()) return null;
						if (matches(item.name, query)) {
							item.matched = true;
							matchIndexes.add(count);
						} else {
							item.matched = false;
						}
						count++;
					}
				} else {
					int count = 0;
					for (CachedImage item : activity.gridAdapter.items) {
						if (isAborted()) return null;

						if (matches(item.name, query)) {
							item.matched = true;
							matchIndexes.add(count);
						} else {
							item.matched = false;
						}
						count++;
					}
				}
			}
		} catch ( Exception e ) {
			AppLog.logThrowable(e);
		}
		return null;
	}

	private boolean matches(String itemName, String query) {
		// The padding setting chooses the mode: 0 is a prefix match, 1 a substring match and 2 a
		// suffix match. Any other value matches nothing, so every item is flagged false.
		int option = ViewerSettings.getInstance().padding;
		switch (option) {
			case 0:
				return StringUtils.startsWith(itemName, query, true);
			case 1:
				return StringUtils.containsIgnoreCase(itemName, query);
			case 2:
				return StringUtils.endsWith(itemName, query, true);
			default:
				return false;
		}
	}

	public void selectNextMatch() {
		if (matchIndexes.size() > 0) {
			try {
				// Example with matches {3, 7, 12}: currentIndex 7 moves to 12, 12 wraps to 3, and
				// a value not in the set, such as -1, jumps to 3.
				if (matchIndexes.contains(currentIndex)) {
					Iterator iter = matchIndexes.iterator();
					while (iter.hasNext()) {
						if (((Integer) iter.next()).intValue() == currentIndex) {
							if (iter.hasNext()) {
								currentIndex = (Integer) iter.next();
							} else {
								currentIndex = (Integer) matchIndexes.first();
							}
							break;
						}
					}
				} else {
					currentIndex = (Integer) matchIndexes.first();
				}
				scrollToPosition(currentIndex);
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (isAborted()) return;

		// An empty query skips the scan, so matched flags left by an earlier search are reset here
		// instead.
		if (TextUtils.isEmpty(query)) {
			try {
				if (activity.viewMode == 0) {
					for (CachedImage item : activity.listAdapter.items) {
						item.matched = false;
					}
				} else {
					for (CachedImage item : activity.gridAdapter.items) {
						item.matched = false;
					}
				}
			} catch ( NullPointerException e ) {
				AppLog.logThrowable(e);
			}
		}
		synchronized( activity ) {
			try {
				if (activity.viewMode == 0) {
					activity.listAdapter.notifyDataSetChanged();
				} else {
					activity.gridAdapter.notifyDataSetChanged();
				}
				if (matchIndexes.size() > 0) {
                    currentIndex = (Integer) matchIndexes.first();
                    scrollToPosition(currentIndex);
                }
			} catch ( Exception e ) {
				AppLog.logThrowable(e);
			}
		}
	}
}
