/*
 * An image view that dims its image while touched and restores full opacity when the touch ends or
 * is cancelled. It registers itself as its own touch listener and keeps any listener set by
 * callers in a field, calling it after the alpha change.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class ClickEffectImageView extends AppCompatImageView implements View.OnTouchListener {

    public ClickEffectImageView(Context context) {
        super(context);
        init(context);
    }

    public ClickEffectImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClickEffectImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Calls the superclass setter because the overridden setOnTouchListener below only stores
        // the caller's listener.
        super.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Image alpha is on the 0 to 255 scale, so 150 dims the image to a little over
                // half opacity until the touch ends.
                setAlpha(150);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                setAlpha(255);
                break;
        }
        if (touchListener != null) {
            return touchListener.onTouch(v, event);
        }
        // Returning false when no listener is set lets the view's normal touch handling, such as
        // clicks, continue.
        return false;
    }

    private View.OnTouchListener touchListener;

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        this.touchListener = l;
    }
}
