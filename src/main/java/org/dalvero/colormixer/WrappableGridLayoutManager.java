/*
 * A GridLayoutManager that, on every measure pass, measures each item to find how large the whole
 * grid would be, and then resizes its RecyclerView to that size. onMeasure adds up groups of
 * spanCount children into rows, or into columns for horizontal orientation. It then clamps the
 * width to the incoming spec and adds the RecyclerView's vertical padding. When the result differs
 * from the last one, it posts a RemeasureRunnable that writes the size into the RecyclerView's
 * layout params and requests layout. Normal GridLayoutManager measuring still runs with the
 * original specs.
 */
package org.dalvero.colormixer;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import org.test.flashtest.util.AppLog;

/**
 * GridLayoutManager 를 상속한 Layout Manager.
 * 측정 시 자식 크기로 전체 그리드의 크기를 계산한다.
 */
public class WrappableGridLayoutManager extends GridLayoutManager {
    private final static String TAG = WrappableGridLayoutManager.class.getSimpleName();

    /**
     * The RecyclerView whose layout params the runnable rewrites.
     */
    RecyclerView recyclerView;
    private RemeasureRunnable remeasure;
    /**
     * Reused output of measureChild: [0] is width and [1] is height, each including margins and
     * decoration insets.
     */
    private int[] childSize = new int[2];

    public WrappableGridLayoutManager(Context context, int spanCount, RecyclerView r) {
        super(context, spanCount);
        recyclerView = r;
        remeasure = new RemeasureRunnable(this);
    }

    /**
     * Static with a weak reference so that a queued runnable does not keep the manager alive.
     */
    static class RemeasureRunnable implements Runnable {
        int width;
        int height;
        WeakReference managerRef;

        public RemeasureRunnable(WrappableGridLayoutManager manager) {
            managerRef = new WeakReference(manager);
        }

        /**
         * Holds the last posted size; onMeasure posts only when the size changes, so the
         * requestLayout in run does not start an endless cycle of measuring and posting.
         */
        public boolean matchesSize(int width, int height) {
            return this.width == width && this.height == height;
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            if (managerRef == null || managerRef.get() == null) {
                return;
            }

            WrappableGridLayoutManager manager = (WrappableGridLayoutManager) managerRef.get();
            RecyclerView parent = manager.recyclerView;
            // A zero dimension is written as WRAP_CONTENT instead of a size of 0.
            parent.getLayoutParams().width = width == 0.0f ? RecyclerView.LayoutParams.WRAP_CONTENT : width;
            parent.getLayoutParams().height = height == 0.0f ? RecyclerView.LayoutParams.WRAP_CONTENT : height;
            parent.requestLayout();
        }
    }

    /**
     * Gets a view for the position from the recycler and measures it with child specs derived from
     * the given specs minus this manager's padding. It stores the view's size plus margins and
     * decoration insets, then hands the view back. If no view is obtained, dimensions keeps the
     * values from the previous call.
     */
    private void measureChild(
            RecyclerView.Recycler recycler,
            int position,
            int widthSpec,
            int heightSpec,
            int[] dimensions) {

        View view = null;
        try {
            view = recycler.getViewForPosition(position);
        } catch (Exception ignored) {
        }

        if (view != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();

            int childWidthSpec = ViewGroup.getChildMeasureSpec(
                    widthSpec,
                    getPaddingLeft() + getPaddingRight(),
                    p.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(
                    heightSpec,
                    getPaddingTop() + getPaddingBottom(),
                    p.height);
            view.measure(
                    childWidthSpec,
                    childHeightSpec
            );

            dimensions[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            dimensions[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;

            Rect decorRect = new Rect();
            // Adds the item decoration insets, such as GridSpacingDecoration gaps, so the totals
            // match the space each cell actually takes.
            calculateItemDecorationsForChild(view, decorRect);

            dimensions[0] += decorRect.left;
            dimensions[0] += decorRect.right;

            dimensions[1] += decorRect.top;
            dimensions[1] += decorRect.bottom;

            recycler.recycleView(view);
        }
    }

    @Override
    public void onMeasure(
            RecyclerView.Recycler recycler,
            RecyclerView.State state,
            int widthSpec,
            int heightSpec) {

        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;
        int childrenPerStretch = getSpanCount();
        int tempHeight = 0;
        int tempWidth = 0;
        for (int i = 0; i < getItemCount(); ++i) {
            // UNSPECIFIED lets each child report its preferred size instead of being constrained.
            int w = View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED);
            measureChild(recycler, i, w, h, childSize);
            // childPos is the item's slot within its row; for example, with 7 spans item 9 is slot
            // 2 of the second row. Slot 0 starts a new row size, and later slots add along the row
            // while keeping the largest value across it.
            int childPos = i % childrenPerStretch;
            if (childPos == 0) {
                tempHeight = childSize[1];
                tempWidth = childSize[0];
            } else {
                if (getOrientation() == VERTICAL) {
                    tempWidth += childSize[0];
                    tempHeight = Math.max(tempHeight, childSize[1]);
                } else {
                    tempWidth = Math.max(tempWidth, childSize[0]);
                    tempHeight += childSize[1];
                }
            }

            // A row closes at its last slot or at the last item, so a short final row still
            // counts; vertical grids stack row heights and keep the widest row.
            if ((childPos == (childrenPerStretch - 1)) || (i == getItemCount() - 1)) {
                if (getOrientation() == VERTICAL) {
                    width = Math.max(width, tempWidth);
                    height += tempHeight;
                } else {
                    width += tempWidth;
                    height = Math.max(height, tempHeight);
                }
            }
        }

        // EXACTLY uses the given width and AT_MOST caps it; UNSPECIFIED keeps the width summed
        // from the children.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            case View.MeasureSpec.AT_MOST:
                width = Math.min(widthSize, width);
                break;
        }

        // Vertical padding is added to the height; no padding is added to the width.
        height += (recyclerView.getPaddingTop() + recyclerView.getPaddingBottom());
        AppLog.logDebug(TAG, "finalHeight= " + height);

        // 크기를 기록하고 대기 중인 재측정을 다시 예약한다
        if (!remeasure.matchesSize(width, height)) {
            remeasure.setSize(width, height);
            // Removing the runnable first keeps at most one of it queued.
            recyclerView.removeCallbacks(remeasure);
            recyclerView.post(remeasure);
        }

        // Actual measuring is left to GridLayoutManager with the original specs. The computed size
        // is applied later by remeasure.
        super.onMeasure(recycler, state, widthSpec, heightSpec);
    }

}
