/*
 * Brings a GridView to a target position and optional pixel offset. scrollTo first swaps in a
 * one-shot scroll listener for the offset, then scheduleScroll stores the target, selects it at
 * once and posts a retry 300 ms later. The retry runnable selects again while the grid still shows
 * item 0, up to three checks 100 ms apart. targetPosition, targetOffset, attempts and active are
 * shared between these calls and the posted runnable, and cancel stops both the retries and the
 * listener.
 */
package app.filebrowser.copymove;

import android.os.Handler;
import android.view.ViewTreeObserver;
import android.widget.GridView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.AppLog;

public class GridScrollRestorer
{
    private static final String TAG = "y";
    
    Runnable scrollRunnable;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this object; the runnable touches the grid, so that is the UI thread.
     */
    Handler handler = new Handler();
    private GridView gridView;
    private int targetPosition = -1;
    private int targetOffset = 0;
    private int attempts = 0;
    private AtomicBoolean active = new AtomicBoolean(false);
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    
    /**
     * Scrolls a {@link GridView} to a position, repeating the selection a few
     * times while the grid still shows its first item.
     */
    public GridScrollRestorer(GridView gridView) {
        super();
        this.gridView = gridView;

        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!active.get())
                        return;
                    final int position = targetPosition;
                    final int offset = targetOffset;

                    // attempts 0, 1 and 2 pass and 3 stops the chain, so each scheduleScroll gets
                    // at most three checks.
                    if (attempts++ > 2)
                        return;
                    // Positions 0 to 4 get no retries; only the first setSelection applies to
                    // them.
                    if (position < 5)
                        return;

                    if (gridView.getFirstVisiblePosition() == 0) {
                        gridView.setSelection(position);
                        if (targetPosition == position && targetOffset == offset) {
                            // Target unchanged, so try again
                            handler.postDelayed(scrollRunnable, 100);
                        }
                    }
                }
                catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        };
    }
    
    private void scheduleScroll(final int position, final int offset)
    {
        try {
            // Resetting attempts and removing a pending runnable starts a fresh retry chain for
            // the new target.
            attempts = 0;
            targetPosition = position;
            targetOffset = offset;
            active.set(true);
            // Perform the first scroll
            handler.removeCallbacks(scrollRunnable);
            gridView.setSelection(targetPosition);
            // Schedule the scroll in case the first one doesn't work
            handler.postDelayed(scrollRunnable, 300);
        }
        catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
    
    public void cancel() {
        try {
            active.set(false);
            handler.removeCallbacks(scrollRunnable);
            removeScrollListener();
        }
        catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
    
    private void removeScrollListener() {
        if (scrollListener != null) {
            ViewTreeObserver current = gridView.getViewTreeObserver();
            // A dead observer throws on removal, so the current one is fetched and checked first.
            if (current.isAlive())
                current.removeOnScrollChangedListener(scrollListener);
            scrollListener = null;
        }
    }
    
    public void scrollTo(final int position, final int offset) {
        removeScrollListener();
        if (offset != 0) {
            final ViewTreeObserver observer = gridView.getViewTreeObserver();
            // On the first scroll change after the selection it removes itself, then scrolls by
            // offset pixels only if offset is still the current target, so a stale request does
            // nothing.
            scrollListener = new ViewTreeObserver.OnScrollChangedListener()
            {
                @Override
                public void onScrollChanged()
                {
                    // Remove onScrollChangedListener
                    observer.removeOnScrollChangedListener(this);
                    // Clears the field only if a later scrollTo has not already replaced this
                    // listener.
                    if (scrollListener == this)
                        scrollListener = null;

                    AppLog.logDebug(TAG, "onScrollChanged");

                    // Scroll to the desired position
                    if (offset == targetOffset)
                        gridView.smoothScrollBy(offset, 0);
                }
            };
            observer.addOnScrollChangedListener(scrollListener);
        }
        scheduleScroll(position, offset);
    }
}
