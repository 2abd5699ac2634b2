/*
 * Extends ViewPager so that it never intercepts touches meant for page content and survives a
 * measure failure by asking the comic adapter to refresh. It also reports page 0 as selected when
 * asked to show page 0 while already on it. setAdapter and setOnPageChangeListener keep their own
 * references so these overrides can reach the adapter and the listener.
 */
package org.test.flashtest.viewer.comic.imgfastloader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.viewer.comic.ComicPagerAdapter;

public class GalleryViewPager extends ViewPager {
	static final String TAG = GalleryViewPager.class.getSimpleName();
	protected OnPageChangeListener pageChangeListener;
	private ComicPagerAdapter comicAdapter;

	public GalleryViewPager(Context context) {
		super(context);
	}
	

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Passes only the up event to the pager and never intercepts
		int what = ev.getAction() & MotionEvent.ACTION_MASK;
		boolean isTouchUp = what == MotionEvent.ACTION_UP;
	
		// The up event still reaches the pager so that it sees the gesture end, but the result is
		// ignored.
		if (isTouchUp)
			super.onInterceptTouchEvent(ev);
		return false;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		catch (java.lang.IllegalStateException e) {
			AppLog.logErrorWithThrowable(TAG,"onMeasure error",e);
			if (comicAdapter != null) {
				// The flag makes the adapter's next getCount notify the pager again.
				comicAdapter.setRefreshPending(true);
			}
		}
	}
	
	@Override
	public void setAdapter(PagerAdapter adapter){
		super.setAdapter(adapter);
		comicAdapter = (ComicPagerAdapter)adapter;
	}


	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCurrentItem(int item) {
		setCurrentItem(item, true);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		// Computed before the move, because afterwards the current item always equals the target.
		// A move from page 0 to page 0 gets an explicit onPageSelected(0) call.
		boolean isFirst = (super.getCurrentItem() == 0) && item == 0;
		super.setCurrentItem(item, smoothScroll);
		if (isFirst) {
			pageChangeListener.onPageSelected(0);
		}
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		super.setOnPageChangeListener(listener);
		pageChangeListener = listener;
	}
}
