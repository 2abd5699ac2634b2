/*
 * Wraps a GestureDetector and also tells the listener about each finger-up event, which
 * GestureDetector does not report on its own.
 */
package org.dalvero.zipperplus.photocalendar.fastloader;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.test.flashtest.util.AppLog;

public class TouchGestureDispatcher {

	private GestureDetector detector;
	private TouchUpListener listener;
	
	public TouchGestureDispatcher(Context ctx, TouchUpListener listener) {
		this.listener = listener;
		detector = new GestureDetector(ctx, this.listener);
	}

	public boolean handleTouch(MotionEvent event) {
		boolean retVal = false;
		try {
			retVal = detector.onTouchEvent(event);
			// Runs after the detector has seen the event, and only for an unmasked ACTION_UP, so
			// secondary pointer-up events do not trigger onTouchUp.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				listener.onTouchUp(event);
			}
		} catch (Exception e) { 
			// An exception from the detector or the listener is logged, and the event counts as
			// unhandled.
			AppLog.logThrowable(e);
		}
		return retVal;
	}


	public static abstract class TouchUpListener extends GestureDetector.SimpleOnGestureListener {

		abstract public void onTouchUp(MotionEvent event);
		
	}
	
	
}
