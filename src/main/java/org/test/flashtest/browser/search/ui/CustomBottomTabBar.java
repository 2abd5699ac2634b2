/*
 * Draws a row of tab titles along the bottom of the view, with an outline around the selected tab
 * and short divider ticks beside the others. A touch-down selects the tab whose rectangle, saved
 * by the last onDraw, contains the point, so touches only hit tabs after a draw. setTabData copies
 * the titles, resets the rectangles and selection, and starts a TabAnimationThread that steps
 * selectedIndex through 0, 1 and 2 at 200 ms intervals before restoring it. selectedIndex is
 * written by both the UI thread and that thread.
 */
package org.test.flashtest.browser.search.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import org.test.flashtest.util.AppLog;

public class CustomBottomTabBar extends View {

	public interface TabSelectedListener {
	}

	private int selectedIndex = 0;
	private String[] tabTitles;
	private Rect[] tabBounds = new Rect[0];
	private TabAnimationThread tabAnimation;
	private int frameCount = 3;

	public CustomBottomTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setWillNotDraw(false);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN changes the selection, and returning false leaves the event
				// unconsumed for other handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					for (int i = 0; i < tabBounds.length; i++) {
						if (tabBounds[i] != null) {
							if (tabBounds[i].contains((int) event.getX(), (int) event.getY())) {
								selectedIndex = i;
								invalidate();
							}
						}
					}
				}
				return false;
			}
		});
	}

	/**
	 * Truncates toward zero, so 5dp at density 2.75 gives 13.75 and returns 13.
	 */
	public static int dpToPx(Resources res, float dp) {
		float px = 0.0f;
		final float scale = res.getDisplayMetrics().density;
		px = (dp * scale);
		return (int) px;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (tabAnimation != null) {
			tabAnimation.cancel();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int canvasWidth = getWidth();
		int canvasHeight = getHeight();

		if (canvasWidth <= 0) {
			return;
		}
		// Nothing is drawn with fewer than two titles.
		if (tabTitles == null || tabTitles.length <= 1) {
			return;
		}

		int topBottomMargin = dpToPx(getResources(), 5);
		int rightEdge = canvasWidth - topBottomMargin;
		int bottomEdge = canvasHeight - topBottomMargin;

		int arcMargin = dpToPx(getResources(), 2);
		int rowHeight = dpToPx(getResources(), 30);
		int tabWidth = dpToPx(getResources(), 70);
		int tabDividerWidth = dpToPx(getResources(), 10);

		// At density 2: margin 10, row 60, tab 140, divider 20 and tabStart 50; on a 1080x120 view
		// bottomEdge is 110, end is 50 and the first tab is (50,50)-(190,110), the second
		// (190,50)-(330,110).
		int tabStart = topBottomMargin + dpToPx(getResources(), 20);

		float tabTextSize = TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
		Paint contentPaint = new Paint();
		contentPaint.setAntiAlias(true);
		contentPaint.setDither(true);
		contentPaint.setColor(Color.WHITE);

		contentPaint.setTextSize(tabTextSize);
		contentPaint.setShader(null);

		Paint linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
		linePaint.setAntiAlias(true);
		linePaint.setDither(true);
		linePaint.setStrokeWidth(4);
		linePaint.setXfermode(null);
		linePaint.setShader(null);
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeCap(Cap.BUTT);

		int start = tabStart;
		int end = bottomEdge - rowHeight;
		for (int i = 0; i < tabTitles.length; i++) {
			linePaint.setXfermode(null);
			Rect colRect = new Rect(start, end, start + tabWidth, bottomEdge);

			if (selectedIndex == i) {
				// The selected tab gets its left, bottom and right sides plus a top line running
				// out to both margins, leaving its own top edge open.
				canvas.drawLine(colRect.left, colRect.top, colRect.left, colRect.bottom, linePaint);
				canvas.drawLine(colRect.left, colRect.bottom, colRect.right, colRect.bottom, linePaint);
				canvas.drawLine(colRect.right, colRect.bottom, colRect.right, end, linePaint);
				canvas.drawLine(topBottomMargin, colRect.top, colRect.left, colRect.top, linePaint);
				canvas.drawLine(colRect.right, colRect.top, rightEdge, colRect.top, linePaint);
			} else {
				// An unselected tab gets only a vertical tick of divider length, centered on its
				// left edge.
				canvas.drawLine(start, colRect.top + (colRect.height() - tabDividerWidth) / 2, start,
						colRect.top + (colRect.height() + tabDividerWidth) / 2, linePaint);
			}
			// The last tab also gets a tick on its right edge to close the row.
			if (i == (tabTitles.length - 1)) {
				canvas.drawLine(colRect.right, colRect.top + (colRect.height() - tabDividerWidth) / 2, colRect.right,
						colRect.top + (colRect.height() + tabDividerWidth) / 2, linePaint);
			}

			String title = tabTitles[i];
			Rect bound = new Rect();
			contentPaint.getTextBounds(title, 0, title.length(), bound);
			if (selectedIndex == i) {
				contentPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			} else {
				contentPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
			}
			// Subtracting the text bounds' center centers the title on the tab rectangle both
			// ways.
			canvas.drawText(title, colRect.centerX() - bound.exactCenterX(), colRect.centerY() - bound.exactCenterY(),
					contentPaint);
			start = colRect.right;
			// A copy is saved so the touch listener can hit-test against the rectangles from this
			// draw.
			tabBounds[i] = new Rect(colRect);
		}
	}

	public void setTabData(String[] labels) {
		// Copied element by element, so later changes to the caller's array do not affect the
		// tabs.
		this.tabTitles = new String[labels.length];
		for (int i = 0; i < tabTitles.length; i++) {
			tabTitles[i] = labels[i];
		}
		tabBounds = new Rect[tabTitles.length];
		selectedIndex = 0;
		// Any running animation is cancelled before a new one starts; the old thread still
		// restores its own saved index when it exits.
		if (tabAnimation != null) {
			tabAnimation.cancel();
		}
		tabAnimation = new TabAnimationThread(selectedIndex);
		tabAnimation.start();
		invalidate();
	}

	class TabAnimationThread extends Thread {
		private final int frameTotal = 3;
		private int restoreIndex;
		private volatile boolean running = false;

		public TabAnimationThread(final int restoreIdx) {
			restoreIndex = restoreIdx;
		}

		public void cancel() {
			this.running = false;
		}

		@Override
		public void run() {
			// Sets selectedIndex to 0, 1 and 2 in turn, redrawing and waiting 200 ms after each,
			// unless cancel clears running first.
			for (int i = 0; i < frameTotal; i++) {
				if (!running) {
					break;
				}
				selectedIndex = i % frameCount;
				// postInvalidate is used because this runs off the UI thread.
				CustomBottomTabBar.this.postInvalidate();
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
			// Runs whether the loop finished or was cancelled, so the selection always ends at the
			// index saved when the thread was made.
			selectedIndex = restoreIndex;
			CustomBottomTabBar.this.postInvalidate();
		}

		@Override
		public synchronized void start() {
			// running is set before the thread starts, so the first check in run passes; it is
			// volatile so a cancel from the UI thread is seen.
			running = true;
			super.start();
		}
	}

	public CustomBottomTabBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setTabSelectedListener(TabSelectedListener tabSelectedListener) {
	}
}
