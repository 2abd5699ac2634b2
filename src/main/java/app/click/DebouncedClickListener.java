/*
 * Wraps a click handler so that clicks arriving too soon after the last accepted click are logged
 * and dropped; an accepted click records its time and is passed to the wrapped listener.
 */
package app.click;

import android.os.SystemClock;
import android.view.View;

import org.test.flashtest.util.AppLog;

public class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime = 0L;
    private int intervalMs;
    private OnSafeClickListener listener;

    public interface OnSafeClickListener {
        void onSafeClick(View v);
    }

    public DebouncedClickListener(OnSafeClickListener listener) {
        this(2000, listener);
    }

    @Override
    public void onClick(View v) {
        // The interval is measured with the monotonic elapsedRealtime clock. With the default 2000
        // ms, a click 1500 ms after the last accepted one is dropped, and a click 2000 ms after it
        // is accepted.
        if ((SystemClock.elapsedRealtime() - lastClickTime) < intervalMs) {
            AppLog.logInfo("Duplicate Click");
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        listener.onSafeClick(v);
    }

    public DebouncedClickListener(int intervalMs, OnSafeClickListener listener) {
        this.intervalMs = intervalMs;
        this.listener = listener;
    }
}
