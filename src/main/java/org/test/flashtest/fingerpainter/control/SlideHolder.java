package org.test.flashtest.fingerpainter.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * Holds a side menu over the content: its first child is the menu, shown from the left edge by
 * open and hidden by close; the other children are the content.
 */
public class SlideHolder extends FrameLayout {

    private boolean opened;
    private View menu;

    public SlideHolder(Context context) {
        super(context);
    }

    public SlideHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        menu = getChildCount() > 0 ? getChildAt(0) : null;
        if (menu != null) {
            menu.setVisibility(View.GONE);
            menu.bringToFront();
        }
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animate) {
        if (menu == null || opened) {
            return;
        }
        opened = true;
        menu.setVisibility(View.VISIBLE);
        if (animate) {
            TranslateAnimation slide = new TranslateAnimation(-menu.getWidth() - 1f, 0f, 0f, 0f);
            slide.setDuration(250);
            menu.startAnimation(slide);
        }
    }

    public void close() {
        if (menu == null || !opened) {
            return;
        }
        opened = false;
        menu.clearAnimation();
        menu.setVisibility(View.GONE);
    }
}
