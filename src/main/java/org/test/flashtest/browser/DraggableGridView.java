/*
 * Turns a header-capable grid into a drag-and-drop surface whose drag starts on a long press, but
 * only once a drop listener is set and dragging is enabled. onTouchEvent passes every event to the
 * gesture detector first, and its onLongPress builds a DragView, a floating window with the item's
 * icon and name. Later DOWN/MOVE events move that window and shift the CachedImage.dropTarget mark
 * to the hovered item, while dispatchTouchEvent starts or stops auto-scroll tasks near the top and
 * bottom edges. On UP/CANCEL the window is removed, the listener gets onRangeChanged or
 * onItemLoaded, and every dropTarget flag is cleared. startPosition, dragPosition, dragActive and
 * dragView are shared between the grid and its inner DragView.
 */
package org.test.flashtest.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.filebrowser.copymove.CacheCallback;
import app.filebrowser.copymove.CachedImage;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.HeaderGridView;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.ThemeUtils;

/**
 * DraggableGridView extends from {@link HeaderGridView}<br>
 * Items can be picked up with a long press and dropped onto another position.
 * The dragging functionality is implemented in onTouchEvent.
 */
public class DraggableGridView extends HeaderGridView {

    /**
     * Height in pixels of the bands at the top and bottom that start auto-scroll, measured from the
     * grid's own top and bottom edges.
     */
    private final int edgeSize = 64;
    /**
     * Milliseconds between auto-scroll ticks, also used as the duration of each smoothScrollBy
     * call.
     */
    private final int scrollDelay = 200;
    /**
     * Non-null only while a drag is in progress: created in onLongPress, and set back to null on
     * UP/CANCEL or before a new drag starts.
     */
    private DragView dragView;
    private int bottomEdge;
    private int topEdge;
    /**
     * Adapter position where the current drag began; startDrag reads it, so it must be set before
     * that call.
     */
    private int startPosition;
    /**
     * Adapter position currently marked as drop target; -1 after a drop, while -2 makes the
     * reported range run to the last item.
     */
    private int dragPosition;
    private Rect tmpRect = new Rect();
    /**
     * Becomes true once the floating view is placed; when false, moveView recomputes the screen
     * offset from the next event.
     */
    private AtomicBoolean dragActive = new AtomicBoolean(false);
    private boolean dragEnabled = false;
    private GestureDetector gestureDetector;
    private int touchSlop;
    /**
     * With no listener set, onTouchEvent hands every event to the superclass and no drag can
     * begin.
     */
    private CacheCallback dropListener;
    /**
     * Auto-scroll distance per tick, 20dp converted to pixels; for example 40px at density 2, or
     * 120px when scrolling fast.
     */
    private final int scrollStep;
    /**
     * True in a light theme, which selects the dark border drawable for the floating view.
     */
    private boolean blackBorder;

    public DraggableGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DraggableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scrollStep = (int) DensityUtil.convertDpToPx(context, 20.0f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        blackBorder = ThemeUtils.isLightTheme(context);
        // Turns off this view's own haptic feedback; onLongPress calls performHapticFeedback on
        // the pressed child instead.
        this.setHapticFeedbackEnabled(false);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                int x = (int) e.getX();
                int y = (int) e.getY();
                // pointToPosition returns a negative value when the press is not over any item, so
                // such presses are ignored.
                int position = pointToPosition(x, y);
                if (position < 0)
                    return;

                // Child views are indexed from the first visible position; if the item's view is
                // not found, the grid itself gives the feedback.
                View v = getChildAt(position - getFirstVisiblePosition());
                if (v == null)
                    v = DraggableGridView.this;
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                if (dragEnabled) {
                    // A drag left over from an earlier gesture is torn down before a new one
                    // starts.
                    if (dragView != null) {
                        dragView.stopDrag();
                        dropListener.onClear();
                        dragView = null;
                    }

                    if (dropListener != null) {
                        // Only items the listener reports as cached can be dragged.
                        if (!dropListener.isItemCached(position))
                            return;
                    }

                    if (getAdapter().getItem(position) == null)
                        return;

                    dragPosition = startPosition = position;
                    View item = getChildAt(position - getFirstVisiblePosition());
                    item.setPressed(false);

                    dragView = new DragView(getContext());
                    // rawY minus y is the offset between screen and grid coordinates; for example,
                    // a grid whose top sits at screen y 300 gives 350 - 50 = 300.
                    dragView.startDrag(x, y, (int) e.getRawY() - y, item);
                    dropListener.onRelease();

                    // calculate the top and bottom edges
                    int height = getHeight();
                    // Example: height 900, y 100, slop 16 gives topEdge min(84, 300) = 84 and
                    // bottomEdge max(116, 600) = 600.
                    topEdge = Math.min(y - touchSlop, height / 3);
                    bottomEdge = Math.max(y + touchSlop, height * 2 / 3);
                } else {
                    // With dragging disabled, a long press only reports the item through
                    // onItemLoaded.
                    if (dropListener != null) {
                        dropListener.onItemLoaded(position);
                    }
                }
            }
        });

        // Consumes the AdapterView's own long-click so it has no further effect; long presses are
        // handled by the gesture detector.
        setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView< ?> parent, View view, int position, long id) {
                return true;
            }
        });
    }

    /**
     * Returns the on-screen view for an adapter position, or null when that position is scrolled
     * out of view.
     */
    private View getVisibleChild(int position) {
        int childPos = position - getFirstVisiblePosition();
        if (childPos < 0 || childPos >= getChildCount()) {
            AppLog.logTrace("DraggableGridView", "Unable to get view for desired position, because it's not being displayed on screen.");
            return null;
        }
        return getChildAt(childPos);
    }

    private void resetDragState() {
        // Casts every adapter item to CachedImage, clears its drop-target flag, then refreshes the
        // adapter once so all item views redraw.
        for (int i = 0, count = getAdapter().getCount(); i < count; i++) {
            CachedImage item = (CachedImage) getAdapter().getItem(i);
            if (item != null) {
                item.dropTarget = false;
            }
        }
        refreshAdapter();
    }

    /**
     * Moves the drop-target mark from dragPosition to position, but only when forceInvalidate is
     * set; a flag is changed only for items whose view is currently visible.
     */
    private void updateDragPosition(int y, int position, boolean forceInvalidate) {
        if (forceInvalidate) {
            AppLog.logDebug("DraggableGridView", "scrollList");
            synchronized (DraggableGridView.this) {
                if (dragPosition != -1) {
                    // remove the pin from old dragging position
                    View left = getVisibleChild(dragPosition);
                    if (left != null) {
                        AppLog.logDebug("DraggableGridView", "move2");
                        CachedImage ti = (CachedImage) getItemAtPosition(dragPosition);
                        if (ti != null) {
                            ti.dropTarget = false;
                        }
                    }
                }

                // dragPosition is updated even if the new item's view is off-screen, so the drop
                // still lands on that position.
                dragPosition = position;
                AppLog.logDebug("DraggableGridView", "position=" + dragPosition);
                // set the pin on the new dragging position
                View entered = getVisibleChild(position);
                if (entered != null) {
                    AppLog.logDebug("DraggableGridView", "move3");
                    CachedImage ti = (CachedImage) getItemAtPosition(dragPosition);
                    if (ti != null) {
                        ti.dropTarget = true;
                    }
                }

                refreshAdapter();
            }
        }
    }

    @Override
    public void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
        super.attachLayoutAnimationParameters(child, params, index, count);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Auto-scroll is checked here, before normal dispatch, so it also runs for events that
        // children may consume. Example with height 800: y < 64 scrolls up, y > 736 scrolls down,
        // and anything between stops scrolling.
        if (dragView != null && dropListener != null) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                int y = (int) ev.getY();
                AppLog.logDebug("DraggableGridView", "y=" + y + ", top=" + getTop() + ", bottom=" + getBottom());
                if (y < edgeSize) {
                    // The isScrolling check stops every move event from reposting the task; once
                    // started, the task reposts itself while scrolling stays true.
                    if (!dragView.isScrolling()) {
                        AppLog.logDebug("DraggableGridView", "start prev scroll");
                        dragView.startScrolling();
                        dragView.scrollUp();
                    }
                } else if (y > getHeight() - edgeSize) {
                    if (!dragView.isScrolling()) {
                        AppLog.logDebug("DraggableGridView", "start next scroll");
                        dragView.startScrolling();
                        dragView.scrollDown();
                    }
                } else {
                    // Clearing the flag lets an already posted task run one last tick without
                    // posting the next one.
                    dragView.stopScrolling();
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public int getHeaderCount() {
        return this.getHeaderViewCount();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When the superclass would intercept an ACTION_DOWN, a window focus loss and regain are
        // replayed on this view; false is always returned, so this method never intercepts touches
        // from children.
        if (super.onInterceptTouchEvent(event)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onWindowFocusChanged(false);
                onWindowFocusChanged(true);
            }
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        AppLog.logDebug("DraggableGridView", "onSizeChanged");
        // Clearing dragActive makes the next moveView take a fresh screen offset from the event,
        // because a resize can move the grid on screen.
        dragActive.set(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dropListener == null) {
            return super.onTouchEvent(event);
        }

        // The gesture detector sees every event first, so a long press can be noticed while the
        // grid scrolls normally.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        // Without an active drag, touches scroll and click as in a plain grid.
        if (dragView == null) {
            return super.onTouchEvent(event);
        }

        int action = event.getAction();
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragView.stopDrag();
                dropListener.onClear();
                dragView = null;

                if (dropListener != null) {
                    // Three outcomes: -2 reports start to the last item; dropping back on the
                    // start position while still over an item reports a tap via
                    // onItemLoaded(start); any other position reports onRangeChanged(start, drop),
                    // for example 3 to 7 gives onRangeChanged(3, 7).
                    if (dragPosition == -2) {
                        dropListener.onRangeChanged(startPosition, getCount() - 1);
                    } else if (dragPosition >= 0) {
                        if (startPosition == dragPosition) {
                            int x = (int) event.getX();
                            int y = (int) event.getY();
                            int p = pointToPosition(x, y);
                            if (p != -1) {
                                dropListener.onItemLoaded(startPosition);
                            }
                        } else {
                            dropListener.onRangeChanged(startPosition, dragPosition);
                        }

                        if (dragPosition != -1) {
                            View left = getVisibleChild(dragPosition);
                            if (left != null) {
                                AppLog.logDebug("DraggableGridView", "move2");
                                CachedImage ti = (CachedImage) getItemAtPosition(dragPosition);
                                if (ti != null) {
                                    ti.dropTarget = false;
                                }
                                refreshAdapter();
                            }
                        }
                    }
                }
                // Clears every remaining drop-target flag, including marks on items that were
                // off-screen.
                resetDragState();

                dragPosition = -1;
                break;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Repositions the floating view first, so getHoveredPosition reads the coordinates
                // just stored.
                dragView.moveView(x, y, (int) event.getRawY());

                int position = dragView.getHoveredPosition();
                // Negative positions (between items or outside the grid) leave the previous drop
                // target marked.
                if (position >= 0) {
                    boolean forceInvalidate = false;
                    // The adapter is refreshed only on DOWN or when the hovered cell changes, so
                    // moving inside one cell does not redraw the grid.
                    if (action == MotionEvent.ACTION_DOWN || position != dragPosition) {
                        AppLog.logDebug("DraggableGridView", "move1");
                        forceInvalidate = true;
                    }
                    updateDragPosition(y, position, forceInvalidate);
                }

                break;
        }

        // Every event is consumed while a drag is in progress.
        return true;
    }

    public void setDropListener(CacheCallback listener) {
        dropListener = listener;
    }

    /**
     * When header views exist, one full row of getNumColumns positions is subtracted and negative
     * results become -1. Example with 3 columns: position 5 maps to 2 and position 1 to -1;
     * without headers the position is returned unchanged.
     */
    public int toDataPosition(int position) {
        int headerViewsCount = getHeaderViewCount();
        if (headerViewsCount > 0) {
            int lastRowCount = this.getNumColumns();
            position -= lastRowCount;
            if (position < 0) {
                position = -1;
            }
        }
        return position;
    }

    public void refreshAdapter() {
        // The adapter must be either the header wrapper or a BaseAdapter, because any other type
        // fails the cast.
        if (getAdapter() instanceof HeaderGridView.HeaderViewGridAdapter) {
            ((HeaderGridView.HeaderViewGridAdapter) getAdapter()).notifyDataSetChanged();
        } else {
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    private int getDividerHeight() {
        return 0;
    }

    /**
     * When false, a long press reports onItemLoaded instead of starting a drag.
     */
    public void setEnableDragAndDrop(boolean value) {
        dragEnabled = value;
    }

    /**
     * Floating preview of the dragged item, shown as its own window through WindowManager between
     * startDrag and stopDrag; it also owns the auto-scroll runnables posted on the grid's handler.
     */
    class DragView {
        private LinearLayout container;
        private Context context;
        private int touchX;
        private int touchY;
        private int lastTouchY;
        private int rawOffset;
        private int itemHeight;
        /**
         * Distance from the grabbed item's top to the touch point, which keeps the preview at the
         * same height relative to the finger.
         */
        private int touchOffsetY;
        private WindowManager windowManager;
        private ImageView iconView;
        private Bitmap iconBitmap;
        private WindowManager.LayoutParams layoutParams;
        private boolean scrolling = false;

        public DragView(Context context) {
            this.context = context;
            // "window" is the string value of Context.WINDOW_SERVICE.
            windowManager = (WindowManager) context.getSystemService("window");
        }

        /**
         * entryType 1 selects an icon from fileType through FileIcons, entryType 2 a folder, any other
         * value the default file icon. Returns null when no resource id is positive.
         */
        private Bitmap createDragIcon(CachedImage ti, int sizeWidth, int sizeHeight) {
            int resId = 0;
            if (ti.entryType == 1) {
                resId = FileIcons.getIconResId(ti.fileType);
            } else if (ti.entryType == 2) {
                resId = R.drawable.folder_basic;
            } else {
                resId = R.drawable.file_default_icon;
            }

            if (resId > 0) {
                // The cast assumes each chosen resource decodes to a BitmapDrawable.
                BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(resId);
                return Bitmap.createScaledBitmap(d.getBitmap(), sizeWidth, sizeHeight, true);
            }
            return null;
        }

        public int getHoveredPosition() {
            // Uses the grid coordinates last stored by moveView or startDrag; the result is
            // negative when they are not over an item.
            int scaledX = touchX;
            int scaledY = touchY;
            int position = pointToPosition(scaledX, scaledY);
            AppLog.logDebug("DraggableGridView", "pos=" + position);
            return position;
        }

        public void moveView(int x, int y, int rawY) {
            if (dragActive.get() == false) {
                // rawOffset is recomputed only on the first move after dragActive was cleared.
                rawOffset = rawY - y;
                dragActive.set(true);
            }

            lastTouchY = touchY;
            touchX = x;
            touchY = y;
            // Centers the preview on the finger horizontally and offsets it vertically: x 200 with
            // width 80 gives 160; y 400, touchOffsetY 30 and rawOffset 300 give 670 on screen.
            layoutParams.x = x - container.getWidth() / 2;
            layoutParams.y = y - touchOffsetY + rawOffset;
            windowManager.updateViewLayout(container, layoutParams);
        }

        public boolean isScrolling() {
            return scrolling;
        }

        /**
         * @param x
         *            the X inside the grid where you grabbed the view
         * @param y
         *            the Y inside the grid where you grabbed the view
         * @param rawOffsetY
         *            the difference between the raw screen Y and the Y inside the grid
         * @param item
         *            the View you grabbed
         */
        public void startDrag(int x, int y, int rawOffsetY, View item) {
            stopScrolling();

            touchY = y;
            lastTouchY = y;
            rawOffset = rawOffsetY;

            touchOffsetY = y - item.getTop();
            itemHeight = item.getHeight();

            // Returns before any window exists when the item is null; stopDrag then skips removal,
            // because iconView stays null.
            CachedImage ti = (CachedImage) getAdapter().getItem(startPosition);
            if (ti == null) {
                return;
            }

            int paddingPx = (int) DensityUtil.dpToPx(3.0f);
            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER_HORIZONTAL);
            container.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));
            if (blackBorder)
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_black_line_border));
            else
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));

            iconView = new ImageView(context);
            int iconSize = (int) DensityUtil.convertDpToPx(context, 40.0f);
            // Icon source order: cached bitmap, then the drawable's bitmap, then a type icon from
            // createDragIcon, each scaled to a 40dp square and shown in a 60dp box.
            if (ti.bitmap != null) {
                iconBitmap = Bitmap.createScaledBitmap(ti.bitmap, iconSize, iconSize, true);
            } else if (ti.drawable != null) {
                iconBitmap = Bitmap.createScaledBitmap(ti.drawable.getBitmap(), iconSize, iconSize, true);
            } else {
                iconBitmap = createDragIcon(ti, iconSize, iconSize);
            }
            iconView.setImageBitmap(iconBitmap);
            int inputSize = (int) DensityUtil.convertDpToPx(context, 60.0f);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(inputSize, inputSize);
            container.addView(iconView, iconParams);

            TextView inputTV = new TextView(context);
            inputTV.setGravity(Gravity.CENTER_HORIZONTAL);
            inputTV.setTextSize(12);
            inputTV.setMaxWidth(inputSize);
            inputTV.setMaxLines(1);
            inputTV.setEllipsize(TextUtils.TruncateAt.END);
            if (ti.name != null && ti.name.length() > 0) {
                inputTV.setText(ti.name);
            }
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            container.addView(inputTV, nameParams);

            layoutParams = new WindowManager.LayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // Before its first layout the container's width is 0, so the icon size stands in for
            // the width when centering the first position.
            layoutParams.x = x - (container.getWidth() > 0 ? container.getWidth() : iconSize) / 2;
            layoutParams.y = y - touchOffsetY + rawOffset;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            // Not focusable and not touchable, so touches keep reaching the grid below;
            // FLAG_LAYOUT_IN_SCREEN places the window by screen coordinates.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.windowAnimations = 0;

            // The window added here must be removed through stopDrag, which is called on UP/CANCEL
            // and before any new drag.
            windowManager.addView(container, layoutParams);

            dragActive.set(true);
        }

        public void startScrolling() {
            scrolling = true;
        }

        public void scrollDown() {
            // Removing both runnables first keeps only one direction pending at a time.
            getHandler().removeCallbacks(scrollUpTask);
            getHandler().removeCallbacks(scrollDownTask);
            getHandler().postDelayed(scrollDownTask, scrollDelay);
        }

        public void scrollUp() {
            getHandler().removeCallbacks(scrollDownTask);
            getHandler().removeCallbacks(scrollUpTask);
            getHandler().postDelayed(scrollUpTask, scrollDelay);
        }

        /**
         * Each tick scrolls up by scrollStep over scrollDelay ms, three times as far when the
         * finger is over no item, then reposts itself while scrolling is true.
         */
        private Runnable scrollUpTask = new Runnable() {
            public void run() {
                // scroll faster while the finger is not over any item
                boolean fast = false;
                try {
                    if (dragView != null) {
                        int hoverPos = dragView.getHoveredPosition();
                        if (hoverPos < 0) {
                            fast = true;
                        }
                    }
                } catch (NullPointerException t) {
                    AppLog.logThrowable(t);
                }

                if (fast) {
                    smoothScrollBy(-scrollStep * 3, scrollDelay);
                } else {
                    smoothScrollBy(-scrollStep, scrollDelay);
                }

                if (scrolling) {
                    scrollUp();
                }
            }
        };

        /**
         * Scrolls down the same way, but the fast case is chosen by where the preview sits on
         * screen rather than by the hovered item.
         */
        private Runnable scrollDownTask = new Runnable() {
            public void run() {
                // scroll faster once the drag view reaches the bottom of the grid
                boolean fast = false;
                try {
                    if (dragView != null) {
                        if (dragView.container != null) {
                            int scrollValue = (int) DensityUtil.dpToPx(5.0f);
                            try {
                                // compare the bottom of the drag view with the bottom of the grid,
                                // allowing a few extra pixels of margin
                                int container_loc_x_y[] = new int[2];
                                dragView.container.getLocationOnScreen(container_loc_x_y);

                                int grid_loc_x_y[] = new int[2];
                                DraggableGridView.this.getLocationOnScreen(grid_loc_x_y);

                                // Example at density 2: grid at screen y 200 with height 800 ends
                                // at 1000; a preview at 880 with height 120, plus a 10px margin,
                                // gives 1010 >= 1000, so the scroll is fast.
                                if ((container_loc_x_y[1] + dragView.container.getHeight() + scrollValue) >= (grid_loc_x_y[1] + DraggableGridView.this.getHeight())) {
                                    fast = true;
                                }
                            } catch (NoSuchMethodError e) {
                                AppLog.logThrowable(e);
                            }
                        }
                    }
                } catch (Throwable t) {
                    AppLog.logThrowable(t);
                }

                if (fast) {
                    smoothScrollBy(scrollStep * 3, scrollDelay);
                } else {
                    smoothScrollBy(scrollStep, scrollDelay);
                }

                if (scrolling) {
                    scrollDown();
                }
            }
        };

        /**
         * Stops auto-scroll, removes the overlay window only if startDrag created it, and drops
         * the view references so the object can no longer be shown.
         */
        public void stopDrag() {
            stopScrolling();

            if (iconView != null) {
                windowManager.removeView(container);
                iconView.setImageDrawable(null);
                iconView = null;
            }

            if (iconBitmap != null) {
                iconBitmap = null;
            }

            container = null;
        }

        public void stopScrolling() {
            scrolling = false;
        }
    }

}
