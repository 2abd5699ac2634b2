/*
 * A ListView that, once swipe is enabled, turns horizontal flings into vertical scrolls of about
 * one visible page, with a sliding snapshot of the old page. The touch listener feeds events to a
 * GestureDetector, and when the detector reports a gesture it cancels the list's own touch
 * handling. onFling chooses scrollForward or scrollBackward from the fling direction. Each of
 * these stops any running fling, waits 100 ms, then scrolls and trims the distance so that a text
 * line cut by the edge is not skipped. Before the scroll, a SnapshotTask copies the host ActText's
 * contentView into a bitmap in slideImageView and slides it out sideways; snapshotBitmap and
 * slideAnimation are shared between tasks, and starting a task stops the previous one.
 */
package org.test.flashtest.viewer.text.LongText.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.viewer.text.LongText.ActText;

@Deprecated
public class SwipeEffectListView extends ListView {
    /**
     * Tag for the debug log written in scrollBackward's scroll listener.
     */
    private final String TAG = SwipeEffectListView.class.getSimpleName();
    private View.OnTouchListener touchListener;
    private GestureDetector gestureDetector;
    private SnapshotTask snapshotTask;
    private Bitmap snapshotBitmap;
    /**
     * Pixels taken off each computed scroll distance.
     */
    private final int edgeMargin = 5;
    private TranslateAnimation slideAnimation;

    public SwipeEffectListView(Context context) {
        super(context);
    }

    public SwipeEffectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeEffectListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds the detector and listener only when none exist, so repeated calls keep the current
     * pair; setSwipeEnabled(false) clears both so the next enable builds new ones.
     */
    private void enableSwipe() {
        if (touchListener == null) {
            gestureDetector = new GestureDetector(new SwipeGestureListener());
            touchListener = new View.OnTouchListener() {
                public boolean onTouch(View v, final MotionEvent event) {
                    // With no adapter or an empty one, events pass through untouched and no swipe
                    // is possible.
                    if (getAdapter() == null || getAdapter().getCount() <= 0) {
                        return false;
                    }
                    boolean detected = gestureDetector.onTouchEvent(event);
                    if (detected) {
                        // A copy of the event with ACTION_CANCEL goes to the list so its own
                        // scroll or press handling ends; the copy is recycled because it was
                        // obtained here.
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        v.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                        return true;
                    }
                    return false;
                }
            };
            setOnTouchListener(touchListener);
        }
    }

    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float deltaY = e2.getY() - e1.getY();
                float deltaX = e2.getX() - e1.getX();
                // Only flings that move more horizontally than vertically are handled; other
                // flings go to super.onFling.
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    // Both distance and speed must exceed 100: a 150 px, 800 px/s fling scrolls,
                    // while an 80 px horizontal fling scrolls nothing but still returns true and
                    // is consumed.
                    if ((Math.abs(deltaX) > 100) && (Math.abs(velocityX) > 100)) {
                        // A rightward fling pages backward, unless the list is already at its
                        // first item with that item fully shown.
                        if (deltaX > 0) {
                            if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0) {
                                return false;
                            } else {
                                scrollBackward();
                            }
                        } else {
                            // A leftward fling pages forward, unless the last item is shown and
                            // its bottom fits inside the list.
                            if ((getLastVisiblePosition() == getAdapter().getCount() - 1) && (getChildAt(getChildCount() - 1).getBottom() <= getHeight())) {
                                return false;
                            } else {
                                scrollForward();
                            }
                        }
                    }
                    return true;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    private void scrollForward() {
        // If no fling was ended by reflection, a zero-distance smoothScrollBy is the fallback
        // stop; the same pair repeats after the delay.
        if (!cancelFling(this)) {
            smoothScrollBy(0, 0);
        }
        postDelayed(new Runnable() {
            public void run() {
                if (!cancelFling(SwipeEffectListView.this)) {
                    smoothScrollBy(0, 0);
                }
                final Rect partialLineBounds = new Rect();
                final Rect adapterBounds = new Rect();
                int scrollY = 0;
                getLocalVisibleRect(adapterBounds);

                // Children are scanned bottom-up, and each child's R.id.text lines bottom-up, for
                // the lowest line that ends inside the visible rect; setting i to -1 also ends the
                // outer loop.
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    View v = getChildAt(i);
                    final View textView = v.findViewById(R.id.text);
                    if (textView != null && textView instanceof TextView) {
                        final TextView tv = (TextView) textView;
                        int lineCount = tv.getLineCount();
                        for (int lc = lineCount - 1; lc >= 0; lc--) {
                            tv.getLayout().getLineBounds(lc, partialLineBounds);
                            // Layout line bounds are relative to the TextView, so they are shifted
                            // by the child's top plus the TextView's top into list coordinates.
                            partialLineBounds.offset(0, v.getTop() + tv.getTop());
                            if (partialLineBounds.bottom <= adapterBounds.bottom) {
                                scrollY = adapterBounds.bottom - partialLineBounds.bottom;
                                i = -1;
                                break;
                            }
                        }
                    }
                }

                // Example: height 1000 with no padding and the last whole line ending at 970 gives
                // scrollY 30, so the scroll is 1000 - 30 - 5 = 965 and the cut-off line moves to
                // the top.
                int listHeight = getHeight() - (getPaddingTop() + getPaddingBottom());
                // The snapshot is started before the scroll, so the image shows the old page.
                startSnapshotTask(true);
                smoothScrollBy(listHeight - scrollY - edgeMargin, 0);
            }
        }, 100);
    }

    private void scrollBackward() {
        if (!cancelFling(this)) {
            smoothScrollBy(0, 0);
        }
        postDelayed(new Runnable() {
            public void run() {
                if (!cancelFling(SwipeEffectListView.this)) {
                    smoothScrollBy(0, 0);
                }
                startSnapshotTask(false);
                int listHeight = getHeight() - (getPaddingTop() + getPaddingBottom());
                // Scrolls up by a full visible height first; the listener below then trims the
                // position.
                smoothScrollBy(-listHeight, 0);

                final ViewTreeObserver observer = getViewTreeObserver();
                observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    public void onScrollChanged() {
                        // The listener removes itself on its first call, so it runs once, on the
                        // first scroll change after the scroll starts.
                        observer.removeOnScrollChangedListener(this);
                        AppLog.logDebug(TAG, "onScrollChanged");

                        int scrollY = 0;
                        View adapterView = getChildAt(0);
                        final View textView = adapterView.findViewById(R.id.text);
                        final Rect partialLineBounds = new Rect();
                        final Rect adapterBounds = new Rect();
                        getLocalVisibleRect(adapterBounds);

                        if (textView != null && textView instanceof TextView) {
                            TextView tv = (TextView) textView;
                            int lineCount = tv.getLineCount();
                            for (int i = 0; i < lineCount; i++) {
                                tv.getLayout().getLineBounds(i, partialLineBounds);
                                partialLineBounds.offset(0, adapterView.getTop() + tv.getTop());
                                // Looks for the first line of the top child that straddles the top
                                // edge; scrollY is its visible part, e.g. a line from -20 to 15
                                // with top 0 gives 15 and a scroll of 15 - 5 = 10.
                                if ((partialLineBounds.top < adapterBounds.top) && (partialLineBounds.bottom >= adapterBounds.top)) {
                                    scrollY = partialLineBounds.bottom - adapterBounds.top;
                                    break;
                                }
                            }
                        }
                        if (scrollY > 0) {
                            smoothScrollBy(scrollY - edgeMargin, 0);
                        }
                    }
                });
            }
        }, 100);
    }

    /**
     * Does nothing in doInBackground: onPreExecute captures the bitmap and onPostExecute starts
     * the slide.
     */
    class SnapshotTask extends CommonTask<Void, Void, Void> {
        private boolean slideLeft;
        /**
         * Set once the slide has been started or stopTask has run; once set, the task neither
         * captures nor slides.
         */
        private boolean TAG_DONE = false;
        /**
         * Set only by stopTask; it stops onAnimationEnd from hiding an image that a newer task may
         * now own.
         */
        private boolean stopRequested = false;

        public SnapshotTask(boolean slideLeft) {
            this.slideLeft = slideLeft;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //make snapshot
            captureSnapshot();
        }

        /**
         * Needs the context to be an ActText. The drawing cache is enabled only for this read and
         * is turned off again in the finally block.
         */
        private void captureSnapshot() {
            final ActText actText = (ActText)getContext();
            actText.slideImageView.setVisibility(View.VISIBLE);
            actText.slideImageView.setImageDrawable(null);
            actText.contentView.setDrawingCacheEnabled(true);
            resetAnimation(actText.slideImageView);
            try {
                if (isStopRequested()) {
                    return;
                }
                Bitmap bitmap = actText.contentView.getDrawingCache();
                Bitmap reusedBitmap = null;
                // The previous bitmap is reused only if it is not recycled and has the same width
                // and height; otherwise, or if drawing into it fails, a fresh copy is made.
                if ((snapshotBitmap != null) && (!snapshotBitmap.isRecycled()) && (bitmap.getWidth() == snapshotBitmap.getWidth())
                        && (bitmap.getHeight() == snapshotBitmap.getHeight())) {
                    // reuse the previous snapshot bitmap when its size still matches
                    try {
                        Bitmap target = snapshotBitmap;
                        Canvas canvas = new Canvas();
                        Paint paint = new Paint();
                        paint.setFilterBitmap(true);
                        paint.setAntiAlias(true);
                        canvas.setBitmap(snapshotBitmap);
                        canvas.drawBitmap(bitmap, 0, 0, paint);
                        canvas.setBitmap(null);

                        target.setConfig(bitmap.getConfig());
                        target.setPremultiplied(bitmap.isPremultiplied());
                        target.setHasAlpha(bitmap.hasAlpha());
                        reusedBitmap = target;
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
                snapshotBitmap = reusedBitmap == null ? Bitmap.createBitmap(bitmap) : reusedBitmap;
                if ((snapshotBitmap != null) && (!snapshotBitmap.isRecycled())) {
                    actText.slideImageView.setImageBitmap(snapshotBitmap);
                }
            } catch (NullPointerException e) {
                AppLog.logThrowable(e);
            } catch (OutOfMemoryError e) {
                AppLog.logThrowable(e);
            } finally {
                actText.contentView.setDrawingCacheEnabled(false);
            }
        }

        private boolean isStopRequested() {
            // True once the task is done or cancelled.
            return TAG_DONE || isCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final ActText actText = (ActText)getContext();
            if (isStopRequested()) {
                return;
            }
            try {
                //do slide animation
                int x = actText.contentView.getWidth();
                if (slideLeft) {
                    x = -x;
                }
                slideAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, x, Animation.ABSOLUTE,
                        0, Animation.ABSOLUTE, 0);
                slideAnimation.setInterpolator(new DecelerateInterpolator(0.515f));
                slideAnimation.setDuration(100);
                slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        // When the slide ends, the snapshot is hidden and released, unless
                        // stopTask ran first.
                        if (!stopRequested) {
                            actText.slideImageView.setVisibility(View.GONE);
                            actText.slideImageView.setImageDrawable(null);
                        }
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
                actText.slideImageView.startAnimation(slideAnimation);
            } finally {
                // Marked done even if starting the animation throws, so a later stopTask will not
                // cancel or reset it.
                TAG_DONE = true;
            }

        }

        /**
         * Always sets stopRequested; it cancels and resets the animation only if the task has not
         * finished. cancel(false) does not interrupt a running step.
         */
        public void stopTask() {
            stopRequested = true;
            if (!TAG_DONE) {
                TAG_DONE = true;
                boolean cancelIfRunning = false;
                cancel(cancelIfRunning);
                resetAnimation(((ActText)getContext()).slideImageView);
            }
        }

        /**
         * Clears the view's animation and cancels the shared slideAnimation, detaching its
         * listener so that old end callback cannot hide the image.
         */
        private void resetAnimation(ImageView view) {
            view.clearAnimation();
            view.setAnimation(null);
            if (slideAnimation != null) {
                slideAnimation.cancel();
                slideAnimation.setAnimationListener(null);
            }
        }
    }

    /**
     * Only runs when the host is an ActText; the previous task is stopped before a new one takes
     * over snapshotBitmap and slideAnimation.
     */
    private void startSnapshotTask(boolean slideLeft) {
        if (getContext() instanceof ActText) {
            if (snapshotTask != null) {
                snapshotTask.stopTask();
            }
            snapshotTask = new SnapshotTask(slideLeft);
            snapshotTask.startTask((Void) null);
        }
    }

    // Stops a running fling through the list's hidden FlingRunnable
    private boolean cancelFling(AbsListView v) {
        // True only when a FlingRunnable existed and endFling was invoked; any reflection failure
        // is swallowed and returns false, so callers use their fallback.
        boolean res = false;
        try {
            Field f = AbsListView.class.getDeclaredField("mFlingRunnable");
            f.setAccessible(true);
            Object flingRunnable = f.get(v);
            if (flingRunnable != null) {
                Method m = Class.forName("android.widget.AbsListView$FlingRunnable").getDeclaredMethod("endFling");
                m.setAccessible(true);
                m.invoke(flingRunnable);
                res = true;
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Enabling keeps an existing listener; disabling detaches the listener and drops both objects.
     */
    public void setSwipeEnabled(boolean enable) {
        if (enable) {
            enableSwipe();
        } else {
            if (touchListener != null) {
                setOnTouchListener(null);
                touchListener = null;
            }
            gestureDetector = null;
        }
    }

}
