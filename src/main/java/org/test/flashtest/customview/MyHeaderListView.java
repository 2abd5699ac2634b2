package org.test.flashtest.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list under the browser's list mode.
 */
public class MyHeaderListView extends ListView {

    public MyHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
