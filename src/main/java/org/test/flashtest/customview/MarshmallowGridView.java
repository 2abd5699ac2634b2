package org.test.flashtest.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The thumbnail grid of the image viewer and the image browser.
 */
public class MarshmallowGridView extends GridView {

    public MarshmallowGridView(Context context) {
        super(context);
    }

    public MarshmallowGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarshmallowGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
