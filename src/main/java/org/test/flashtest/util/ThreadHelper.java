package org.test.flashtest.util;

import android.os.SystemClock;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs click handlers once per tap, after the click, or off the main thread.
 */
public abstract class ThreadHelper {

    /** Taps closer together than this count as one. */
    static final long CLICK_INTERVAL_MS = 1000;

    private static long lastClickTime = 0;

    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    /**
     * Passes v on unless another click was passed on less than a second ago.
     */
    public static void debounceClick(View v, View.OnClickListener handler) {
        long now = SystemClock.elapsedRealtime();
        synchronized (ThreadHelper.class) {
            if (lastClickTime != 0 && now - lastClickTime < CLICK_INTERVAL_MS) {
                return;
            }
            lastClickTime = now;
        }
        handler.onClick(v);
    }

    /**
     * Runs the handler with v once the current click has been handled.
     */
    public static void post(final View v, final View.OnClickListener handler) {
        v.post(new Runnable() {
            @Override
            public void run() {
                handler.onClick(v);
            }
        });
    }

    public static void runInBackground(Runnable task) {
        background.execute(task);
    }
}
