/*
 * Draws a divider drawable between the items of a RecyclerView laid out by a LinearLayoutManager.
 * getItemOffsets reserves a gap before every item except adapter position 0. The gap is the
 * drawable's intrinsic height in vertical lists or its intrinsic width in horizontal ones.
 * onDrawOver then paints the drawable into exactly that gap for each visible child. Both paths
 * read the orientation from the layout manager on every call, so any other layout manager throws
 * IllegalStateException, and a null drawable turns off both the gap and the drawing.
 */
package org.dalvero.astrotheme.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Shared by the offset and drawing code; it is null when the theme has no listDivider, and
     * then nothing is reserved or drawn.
     */
    private Drawable drawable;

    public DividerItemDecoration(Context context, AttributeSet attributeSet) {
        // Resolves android:listDivider from the given attributes and the context's theme; index 0
        // below is the only entry of this one-element array.
        TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.listDivider});
        drawable = styledAttributes.getDrawable(0);
        // The drawable must be read before recycling, since the TypedArray cannot be used
        // afterwards.
        styledAttributes.recycle();
    }

    public DividerItemDecoration(Drawable drawable) {
        this.drawable = drawable;
    }

    /**
     * Returns LinearLayoutManager.VERTICAL or HORIZONTAL; it is queried fresh on each call, so a
     * changed orientation takes effect on the next layout and draw.
     */
    private int getOrientation(RecyclerView parent) {
        //IllegalStateException will only be thrown when we attach this ItemDecoration to a RecyclerView which doesn't use a LinearLayoutManager.

        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
        return ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
    }

    @Override public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(rect, view, parent, state);
        if (drawable == null) {
            return;
        }
        // Positions below 1, including RecyclerView.NO_POSITION (-1), get no offset, so dividers
        // appear only between items and never before the first.
        if (parent.getChildPosition(view) < 1) {
            return;
        }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            // Only the leading edge is set: the gap sits above a child in vertical lists and to
            // its left in horizontal ones, which is where onDrawOver paints.
            rect.top = drawable.getIntrinsicHeight();
        } else {
            rect.left = drawable.getIntrinsicWidth();
        }
    }

    /**
     * Runs after the children are drawn, so the divider is painted on top of them.
     */
    @Override public void onDrawOver(Canvas c, RecyclerView parent) {
        if (drawable == null) {
            super.onDrawOver(c, parent);
            return;
        }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            // Vertical dividers span the parent's width inside its horizontal padding; for
            // example, width 1080 with padding 16 on each side gives 16 to 1064.
            int dividerLeft = parent.getPaddingLeft();
            int dividerRight = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            // Skips adapter position 0, which has no reserved gap.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildPosition(child) < 1) {
                    continue;
                }

                // This cast relies on RecyclerView giving its children RecyclerView.LayoutParams,
                // which carry the margins used below.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider fills the reserved gap just outside the child's margin. For example,
                // top 120, topMargin 8 and intrinsic height 2 give bounds 110 to 112.
                int dividerBottom = child.getTop() - params.topMargin;
                int dividerTop = dividerBottom - drawable.getIntrinsicHeight();

                drawable.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                drawable.draw(c);
            }
        } else {
            // Horizontal dividers span the parent's height inside its vertical padding.
            int dividerTop = parent.getPaddingTop();
            int dividerBottom = parent.getHeight() - parent.getPaddingBottom();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildPosition(child) < 1) {
                    continue;
                }

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // This mirrors the vertical case: left 200, leftMargin 4 and intrinsic width 2
                // give bounds 194 to 196.
                int dividerRight = child.getLeft() - params.leftMargin;
                int dividerLeft = dividerRight - drawable.getIntrinsicWidth();

                drawable.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                drawable.draw(c);
            }
        }
    }
}
