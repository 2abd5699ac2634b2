/*
 * Sets the spinner's dropdown popup background from ViewUtil.getPopupBackground in each
 * constructor. A null drawable keeps the AppCompatSpinner default.
 */
package org.test.flashtest.customview.roundcorner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ViewUtil;

/**
 * simple sub class of {@link AppCompatSpinner}<br>
 * just apply popup background for spinner
 */
public class RoundCornerSpinner extends AppCompatSpinner {

    public RoundCornerSpinner(Context context) {
        super(context);
        applyPopupBackground(context);
    }

    public RoundCornerSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyPopupBackground(context);
    }

    public RoundCornerSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyPopupBackground(context);
    }

    /**
     * Runs after the superclass constructor has set the spinner up. Any exception is logged rather
     * than thrown, so construction still completes with the default popup background.
     */
    private void applyPopupBackground(Context context){
        try {
            Drawable painted = ViewUtil.getPopupBackground(context);
            if(painted != null) {
                setPopupBackgroundDrawable(painted);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
}
