/*
 * Measures a RecyclerView so that it wraps its content. onMeasure asks the recycler for every
 * adapter item, measures each one through measureChild into the shared measuredDimensions array,
 * and adds up the sizes along the list's orientation. The first item's size on the other axis sets
 * the other dimension. If the total fits inside the given specs it is used; otherwise, or when an
 * item lookup throws, measuring falls back to LinearLayoutManager. Vertical scrolling is turned
 * off.
 */
package org.test.flashtest.startpage;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.test.flashtest.util.AppLog;

public class WrappableLinearLayoutManager extends LinearLayoutManager {
	/**
	 * Scratch output of measureChild, read by onMeasure right after each call: index 0 holds the
	 * last measured child's width plus its left and right margins, and index 1 holds its height
	 * plus its top and bottom margins.
	 */
	private int[] measuredDimensions = new int[2];

	protected WrappableLinearLayoutManager() {
		super(null);
	}

	/**
	 * Gets the view for position i and measures it with the given specs. It writes the decorated
	 * size plus margins into measuredDimensions, then hands the view back to the recycler.
	 */
	private void measureChild(RecyclerView.Recycler recycler, int i,
			int widthSpec, int heightSpec, int[] measuredDimensions) {
		View view = recycler.getViewForPosition(i);
		super.measureChildWithMargins(view, 0, 0);
		if (view != null) {
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view
					.getLayoutParams();

			int widthUsed = getPaddingLeft() + getPaddingRight()
					+ getDecoratedLeft(view) + getDecoratedRight(view);
			int heightUsed = getPaddingTop() + getPaddingBottom()
					+ getPaddingBottom() + getDecoratedBottom(view);

			final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
					widthUsed, params.width);
			final int childHeightSpec = ViewGroup.getChildMeasureSpec(
					heightSpec, heightUsed, params.height);

			view.measure(childWidthSpec, childHeightSpec);

			measuredDimensions[0] = getDecoratedMeasuredWidth(view)
					+ params.leftMargin + params.rightMargin;
			measuredDimensions[1] = getDecoratedMeasuredHeight(view)
					+ params.bottomMargin + params.topMargin;

			recycler.recycleView(view);
		}
	}

	@Override
	public void onMeasure(RecyclerView.Recycler recycler,
			RecyclerView.State state, int widthSpec, int heightSpec) {

		final int widthMode = View.MeasureSpec.getMode(widthSpec);
		final int heightMode = View.MeasureSpec.getMode(heightSpec);
		final int widthSize = View.MeasureSpec.getSize(widthSpec);
		final int heightSize = View.MeasureSpec.getSize(heightSpec);
		int width = 0;
		int height = 0;

		try {
			// Every item is measured, not just the visible ones, so the cost grows with
			// getItemCount. Example, vertical with three items of 200x100 each: height ends at 300
			// and width at 200.
			for (int i = 0; i < getItemCount(); i++) {
				measureChild(recycler, i,
						View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
						measuredDimensions);

				if (getOrientation() == HORIZONTAL) {
					width = width + measuredDimensions[0];
					if (i == 0) {
						height = measuredDimensions[1];
					}
				} else {
					height = height + measuredDimensions[1];
					if (i == 0) {
						width = measuredDimensions[0];
					}
				}
			}
		} catch (IndexOutOfBoundsException e) {
			AppLog.logThrowable(e);
			super.onMeasure(recycler, state, widthSpec, heightSpec);
			return;
		}

		// Both totals must be strictly below the spec sizes. With the example above and specs of
		// 400x500, the result is 200x300, or 200x500 if the height mode is EXACTLY. A spec whose
		// size is 0 fails this test and goes to super.
		if (height < heightSize && width < widthSize) {
			width = widthMode == View.MeasureSpec.EXACTLY ? widthSize : width;
			height = heightMode == View.MeasureSpec.EXACTLY ? heightSize : height;

			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(recycler, state, widthSpec, heightSpec);
		}

	}

	@Override
	public boolean canScrollVertically() {
		// Reports that the list cannot scroll vertically, so the layout never offers vertical
		// scrolling.
		return false;
	}
}
