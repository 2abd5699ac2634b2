package org.dalvero.astrotheme.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid whose column count follows the list's width and the wished cell width, and that lays
 * out one extra screen of cells beyond the visible ones.
 */
public class PreCachingGridLayoutManager extends GridLayoutManager {
    private final RecyclerView recyclerView;
    private final int cellWidth;

    public PreCachingGridLayoutManager(Context context, RecyclerView recyclerView, int cellWidth) {
        super(context, 1);
        this.recyclerView = recyclerView;
        this.cellWidth = cellWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = recyclerView.getWidth();
        if (width > 0 && cellWidth > 0) {
            setSpanCount(Math.max(1, width / cellWidth));
        }
        super.onLayoutChildren(recycler, state);
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        return getHeight();
    }
}
