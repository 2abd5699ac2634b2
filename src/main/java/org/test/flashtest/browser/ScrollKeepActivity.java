/*
 * Saves and restores the scroll position of a list or grid. A position is the first visible row
 * plus a pixel offset, and viewMode picks which view is read. saveScrollPosition writes the
 * position into savedFirstPosition/savedTopOffset. pushScrollPosition keeps a history of positions
 * in stateStack, and popScrollPosition copies the top entry back into the saved fields.
 * restoreScrollPosition then applies those fields. runDelayed posts work on a main-thread handler
 * that onDestroy clears.
 */
package org.test.flashtest.browser;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.bitmapcache.ScrollState;
import app.filebrowser.copymove.GridScrollRestorer;

import java.util.Stack;

import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.util.ActivityUtils;

abstract public class ScrollKeepActivity extends GalaxyMenuAppCompatActivity {

	public DraggableListView listView;
	public DraggableGridView gridView;
	public GridScrollRestorer scrollSaver = null;
	public int viewMode;
	public Stack stateStack;

	public int savedFirstPosition = 0;
	public int savedTopOffset = 0;

	public Rect tempRect = new Rect();

	/**
	 * Bound to the main looper, so tasks posted by runDelayed run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Checked again when the task runs, because the activity may have gone during the delay.
	 */
	private void runIfAlive(Runnable task) {
		if (!ActivityUtils.isActivityGone(this)) {
			task.run();
		}
	}

	/**保存列表操作点的信息*/
	protected void saveScrollPosition() {
		// viewMode 0 reads the list; any other value reads the grid.
		if (viewMode == 0) {
			if (listView != null) {
				savedFirstPosition = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				// getTop of the first child is negative when that row is partly scrolled off, for
				// example -12.
				savedTopOffset = (v == null) ? 0 : v.getTop();
			}
		} else {
			scrollSaver.cancel();
			if (gridView != null) {
				savedFirstPosition = gridView.getFirstVisiblePosition();
				View v = gridView.getChildAt(0);
				if (v != null) {
					// For the grid, the offset is the top of the child's visible rectangle. That
					// is the clipped height, a positive number such as 12, not a negative getTop.
					v.getLocalVisibleRect(tempRect);
					savedTopOffset = tempRect.top;
				} else {
					savedTopOffset = 0;
				}
			}
		}
	}

	/**保存操作历史*/
	protected void pushScrollPosition() {
		if (viewMode == 0) {
			if (listView != null) {
				int idx = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				int offset = (v == null) ? 0 : v.getTop();
				// Pushes onto the history only; savedFirstPosition and savedTopOffset are left
				// unchanged.
				stateStack.push(new ScrollState(idx, offset));
			}
		} else {
			if (gridView != null) {
				scrollSaver.cancel();
				int idx = gridView.getFirstVisiblePosition();
				View v = gridView.getChildAt(0);
				if (v != null) {
					v.getLocalVisibleRect(tempRect);
					stateStack.push(new ScrollState(idx, tempRect.top));
				} else {
					stateStack.push(new ScrollState(idx, 0));
				}
			}
		}
	}

	/**恢复列表操作点*/
	public void restoreScrollPosition(final boolean selectListView, final Boolean skipDelayedUpdate) {
		// selectListView picks the list path on its own, without looking at viewMode.
		if (selectListView) {
			if (listView != null) {
				final DraggableListView list = listView;
				// The selection is applied now and again 100 ms later. The later pass reads the
				// saved fields at that time and is skipped if the activity is finishing or
				// skipDelayedUpdate is true. A position of -1 is clamped to 0.
				listView.setSelectionFromTop(
						savedFirstPosition >= 0 ? savedFirstPosition : 0, savedTopOffset);
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing() && !skipDelayedUpdate) {
							list.setSelectionFromTop(savedFirstPosition < 0 ? 0 : savedFirstPosition, savedTopOffset);
						}
					}
				}, 100);
			}

		} else {
			// With no restorer set, the grid path does nothing.
			if (scrollSaver != null) {
				scrollSaver.scrollTo(
						savedFirstPosition >= 0 ? savedFirstPosition : 0, savedTopOffset);
			}
		}
	}

	protected void resetScrollPosition() {
		// -1 means no position is saved; restoreScrollPosition turns it into row 0.
		savedFirstPosition = -1;
		savedTopOffset = 0;
	}

	/**스택에서 꺼낸 위치를 복원 값으로 설정*/
	protected void popScrollPosition() {
		// An empty stack leaves the saved fields as they were, so the next restore reuses them.
		if (!stateStack.isEmpty()) {
			ScrollState state = (ScrollState) stateStack.pop();
			savedFirstPosition = state.position;
			savedTopOffset = state.offset;
		}
	}

	protected void runDelayed(final Runnable task, long delayTime) {
		if (!ActivityUtils.isActivityGone(this)) {
			handler.postDelayed(()-> runIfAlive(task), delayTime);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reads the current position and applies it again at once, replacing any value saved
		// earlier.
		if (viewMode == 0) {
			if (listView != null) {
				savedFirstPosition = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				savedTopOffset = (v == null) ? 0 : v.getTop();
				listView.setSelectionFromTop(savedFirstPosition, savedTopOffset);
			}
		} else {
			if (gridView != null && scrollSaver != null) {
				savedFirstPosition = gridView.getFirstVisiblePosition();
				View v = gridView.getChildAt(0);
				if (v != null) {
					v.getLocalVisibleRect(tempRect);
					savedTopOffset = tempRect.top;
				} else {
					savedTopOffset = 0;
				}
				scrollSaver.scrollTo(savedFirstPosition, savedTopOffset);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null token removes every pending runnable, so tasks delayed by runDelayed never run
		// after destroy.
		handler.removeCallbacksAndMessages(null);
	}
}
