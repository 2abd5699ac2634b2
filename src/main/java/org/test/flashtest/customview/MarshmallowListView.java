package org.test.flashtest.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the folder-compare panels (base of fc.control.DraggableListViewEx).
 */
public class MarshmallowListView extends ListView {

    public MarshmallowListView(Context context) {
        super(context);
    }

    public MarshmallowListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarshmallowListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
