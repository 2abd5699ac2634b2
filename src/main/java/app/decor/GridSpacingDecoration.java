/*
 * Adds gaps between the cells of a RecyclerView grid. Every item below the first row gets
 * topSpacing above it, and every item past the first column gets leftSpacing to its left, so the
 * grid's outer edges stay flush.
 */
package app.decor;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount; //행당 칸수
    private int leftSpacing;
    private int topSpacing;

    public GridSpacingDecoration(int leftSpacing, int topSpacing, int spanCount) {
        this.leftSpacing = leftSpacing;
        this.topSpacing = topSpacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state)
    {
        int pos = parent.getChildLayoutPosition(view); // item position

        // Both edges are reset first so that first-row and first-column items end up with no
        // offset.
        outRect.top = 0;
        outRect.left = 0;

        // item position의 row(행)
        int row = pos / spanCount;
        if (row > 0) { // 첫번째 row가 아니면 topSpacing 셋팅
            outRect.top = topSpacing;
        }

        // item position의 col(열)
        int col = (pos % spanCount); // from 0 to (spanCount-1)
        // Example with spanCount 3: position 4 gives row 1 and col 1, so both offsets apply, while
        // position 3 gives col 0 and gets only the top offset.
        if (col != 0) {
            outRect.left = leftSpacing;
        }
    }

}
