package org.dalvero.astrotheme.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical list that lays out one extra screen of rows beyond the visible ones, so that
 * their thumbnails start loading before they scroll in.
 */
public class PreCachingLinearLayoutManager extends LinearLayoutManager {

    public PreCachingLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        return getHeight();
    }
}
