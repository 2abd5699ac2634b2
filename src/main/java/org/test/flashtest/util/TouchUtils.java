package org.test.flashtest.util;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class TouchUtils {

    /**
     * Simulates a long press at the center of the view: a down event, a small move
     * within the touch slop, and an up event after the long-press timeout.
     *
     * @param view View to long-press
     */
	public static void simulateLongPress(final View view) {
		int width = view.getWidth();
		int height = view.getHeight();
		
		// Coordinates are view-local: the center, e.g. (50, 30) for a 100×60 view.
		final float x = width / 2.0f;
		final float y = height / 2.0f;
		
		final long downTime = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
		long eventTime = SystemClock.uptimeMillis();
		// Half the touch slop keeps the move inside the slop, so it is not taken as a drag that
		// cancels the press.
		int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop() / 2;
		view.onTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, x + slop, y + slop, 0));
    	// pause for long-press
    	view.postDelayed(new Runnable() {
    		public void run() {
    			
    			long upTime = SystemClock.uptimeMillis();
    			MotionEvent event = MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, x, y, 0);
    			view.onTouchEvent(event);
    		}
    		
    	}, (long)(ViewConfiguration.getLongPressTimeout() * 1.5f));
    	
	}

    /**
     * Dispatches a single down or up event at the given location.
     *
     * @param view   View to receive the event
     * @param touch  true for a down event, false for an up event
     * @param x      X coord of the event
     * @param y      Y coord of the event
     */
    public static void simulateTouch(final View view, final boolean touch, final float x, final float y) {
		// The event time lies 100 ms after the down time for both down and up events.
		view.dispatchTouchEvent(MotionEvent.obtain(
				SystemClock.uptimeMillis(), 
				SystemClock.uptimeMillis() + 100, 
				touch ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
				x, 
				y, 
				0)
		); 	
	}
	
	
}
