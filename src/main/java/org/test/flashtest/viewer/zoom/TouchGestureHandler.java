/*
 * Feeds touch events to a GestureDetector whose callbacks go to one TouchListener, and also tells
 * that listener about each finger lift. The same listener object serves as the detector's gesture
 * listener and receives onTouchUp.
 */
package org.test.flashtest.viewer.zoom;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.test.flashtest.util.AppLog;

public class TouchGestureHandler {

    private GestureDetector detector;
    private TouchListener listener;

    /**
     * Adds a lift callback to the usual SimpleOnGestureListener gesture callbacks.
     */
    public abstract static class TouchListener extends GestureDetector.SimpleOnGestureListener {
        public abstract void onTouchUp(MotionEvent e);
    }

    public TouchGestureHandler(Context context, TouchListener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, this.listener);
    }

    /**
     * The detector sees the event before onTouchUp runs. Any exception is logged, and the call
     * then returns whatever the detector had already returned, or false.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = false;
        try {
            ret = detector.onTouchEvent(ev);
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                listener.onTouchUp(ev);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return ret;
    }
}
