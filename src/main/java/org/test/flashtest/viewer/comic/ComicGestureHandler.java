/*
 * Wraps a platform GestureDetector around a caller-supplied listener so that touch events can be
 * fed through a single method. Any exception thrown while detecting is logged, and the event is
 * then reported as not handled.
 */
package org.test.flashtest.viewer.comic;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.test.flashtest.util.AppLog;

public class ComicGestureHandler {

	private GestureDetector detector;
	private GestureListener listener;

	public ComicGestureHandler(Context context, GestureListener listener) {
		this.listener = listener;
		detector = new GestureDetector(context, this.listener);
	}

	public boolean onTouch(MotionEvent event) {
		boolean handled = false;
		try {
			handled = detector.onTouchEvent(event);

			event.getAction();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return handled;
	}

	public static abstract class GestureListener extends GestureDetector.SimpleOnGestureListener {
	}
}
