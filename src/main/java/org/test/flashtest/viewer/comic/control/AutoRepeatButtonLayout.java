/*
 * Turns a press-and-hold into repeated clicks: ACTION_DOWN clicks once and schedules
 * repeatRunnable after initialDelay, which then clicks every repeatDelay until release, cancel,
 * disabling, or stopRepeating clears the shared repeating flag.
 */
package org.test.flashtest.viewer.comic.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class AutoRepeatButtonLayout extends LinearLayout {
	private long initialDelay = 1000;
	private long repeatDelay = 1000;
	private boolean repeating = false;
	
	public AutoRepeatButtonLayout(Context context) {
		super(context);
		init();
	}
	
	public AutoRepeatButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		repeating = true;
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					repeating = true;
					// Dropping any pending run first keeps a second press from starting a parallel
					// click chain.
					removeCallbacks(repeatRunnable);
					performClick();
					postDelayed(repeatRunnable, initialDelay);
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
					removeCallbacks(repeatRunnable);
				}
				// Consuming every event, ACTION_DOWN included, is what lets the later UP or CANCEL
				// reach this listener.
				return true;
			}
		});
	}
	
	// Clicks and reschedules itself while repeating is on and the view is enabled
	private Runnable repeatRunnable = new Runnable() {
		public void run() {
			if (!isEnabled())
				repeating = false;
			if (!repeating)
				return;
			removeCallbacks(repeatRunnable);
			performClick();
			postDelayed(repeatRunnable, repeatDelay);
		}
	};
	
	public void startRepeating() {
		repeating = true;
	}
	
	public void stopRepeating() {
		// A run already scheduled then returns without clicking; the next ACTION_DOWN sets the
		// flag back on.
		repeating = false;
	}
	
}
