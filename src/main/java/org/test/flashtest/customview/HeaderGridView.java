package org.test.flashtest.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.GridView;

/**
 * The grid under the browser's grid mode. It carries no header rows, so positions are adapter
 * positions.
 */
public class HeaderGridView extends GridView {

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getHeaderViewCount() {
        return 0;
    }

    /** An adapter that wraps the grid's items behind its header rows. */
    public abstract static class HeaderViewGridAdapter extends BaseAdapter {
    }
}
