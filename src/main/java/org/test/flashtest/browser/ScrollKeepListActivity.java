/*
 * Keeps scroll positions for a single ListView, in the same way as the grid-capable activity. Each
 * saved entry also stores a clicked index, and popScrollPosition hands it out through
 * pendingIndex. stopRefreshIndicator ends a swipe refresh from any thread. listView and stateStack
 * must be assigned before any scroll method is called.
 */
package org.test.flashtest.browser;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.bitmapcache.ScrollState;

import java.util.Stack;

import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;

abstract public class ScrollKeepListActivity extends GalaxyMenuAppCompatActivity {

	protected ListView listView;

	protected SwipeRefreshLayout refreshLayout;

	protected Stack stateStack;

	protected int savedFirstPosition = 0;
	protected int savedTopOffset = 0;
	/**
	 * Holds the clickedIndex of the last popped entry; -1 means none, and resetScrollPosition sets
	 * it back to -1.
	 */
	public int pendingIndex = -1;

	protected Rect tempRect = new Rect();

	/**保存列表操作点的信息*/
	public void saveScrollPosition() {
		savedFirstPosition = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		if (v == null) {
			savedTopOffset = 0;
		} else {
			savedTopOffset = v.getTop();
		}
	}

	/**保存操作历史*/
	protected void pushScrollPosition(int idx) {
		int first = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		int offset;
		if (v == null) {
			offset = 0;
		} else {
			offset = v.getTop();
		}
		// The caller's idx is stored with the position, so the matching pop can return it.
		stateStack.push(new ScrollState(first, offset, idx));
	}

	/**恢复列表操作点*/
	protected void restoreScrollPosition(final Boolean skipDelayedUpdate) {
		listView.setSelectionFromTop((savedFirstPosition >= 0) ? savedFirstPosition : 0, savedTopOffset);
		// The list is set again after 100 ms, using the saved fields as they are at that time.
		// This is skipped when finishing or when skipDelayedUpdate is true.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing() && !skipDelayedUpdate) {
					listView.setSelectionFromTop((savedFirstPosition < 0) ? 0 : savedFirstPosition, savedTopOffset);
				}
			}
		}, 100);
	}

	protected void resetScrollPosition() {
		savedFirstPosition = -1;
		savedTopOffset = 0;
		pendingIndex = -1;
	}

	/**스택에서 꺼낸 위치를 복원 값으로 설정*/
	protected void popScrollPosition() {
		// An empty stack leaves all three fields, pendingIndex included, unchanged.
		if (!stateStack.isEmpty()) {
			ScrollState state = (ScrollState) stateStack.pop();
			savedFirstPosition = state.position;
			savedTopOffset = state.offset;
			pendingIndex = state.clickedIndex;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Overwrites the saved position with the current one before applying it again.
		savedFirstPosition = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		savedTopOffset = (v == null) ? 0 : v.getTop();
		listView.setSelectionFromTop(savedFirstPosition, savedTopOffset);
	}

	/**stop swipe refresh indicator*/
	protected void stopRefreshIndicator() {
		// Posted to the UI thread so background work can call this; it does nothing once the
		// activity is finishing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}
			}
		});
	}
}
