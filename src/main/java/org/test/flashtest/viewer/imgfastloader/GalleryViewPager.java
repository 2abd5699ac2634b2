/*
 * ViewPager that also calls its page-change listener's onPageSelected when setCurrentItem asks for
 * the page that is already current. It keeps its own copy of the listener passed to
 * setOnPageChangeListener for this, so a listener must be set before either setCurrentItem
 * override runs. An IllegalArgumentException during touch interception is logged and the touch is
 * treated as not intercepted.
 */
package org.test.flashtest.viewer.imgfastloader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

import imagepage.ViewerContainer;

import org.test.flashtest.util.AppLog;

public class GalleryViewPager extends ViewPager {

    /**
     * Held weakly so the pager does not keep the container reachable.
     */
    private WeakReference<ViewerContainer> container = null;
    protected OnPageChangeListener pageChangeListener;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // If the parent throws IllegalArgumentException, the error is logged and false is
            // returned, so the touch goes on to the children.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            AppLog.logThrowable(e);
        }
        return false;
    }

    public void setContainer(ViewerContainer adp) {
        container = new WeakReference<ViewerContainer>(adp);
    }

    /**
     * 讓ViewPager停在第一頁時也會呼叫onPageSelected callback.
     */
    @Override
    public void setCurrentItem(int item) {
        // Both flags are read before the call changes the current page. The first-page case is one
        // of the equal-page cases, and both report the requested index.
        boolean end = super.getCurrentItem() == 0 && item == 0;
        boolean same = super.getCurrentItem() == item;
        super.setCurrentItem(item);
        if (end) {
            pageChangeListener.onPageSelected(0);
        } else if (same) {
            pageChangeListener.onPageSelected(item);
        }
    }

    /**
     * 讓ViewPager停在第一頁時也會呼叫onPageSelected callback.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        boolean end = super.getCurrentItem() == 0 && item == 0;
        boolean same = super.getCurrentItem() == item;
        super.setCurrentItem(item, smoothScroll);
        if (end) {
            pageChangeListener.onPageSelected(0);
        } else if (same) {
            pageChangeListener.onPageSelected(item);
        }
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
        // Kept here because the setCurrentItem overrides call the listener directly.
        pageChangeListener = listener;
    }

    public OnPageChangeListener getPageChangeListener() {
        return pageChangeListener;
    }

}
