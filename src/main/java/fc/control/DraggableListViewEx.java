/*
 * Turns a long press on a row into a drag that can reorder rows in this list or drop files onto
 * the other panel's list. The GestureDetector's long press creates a DragShadow, which is a
 * floating window showing the item's icon and shortened name. onTouchEvent moves the shadow, marks
 * the row under it as the drop target and scrolls near the edges, while dispatchTouchEvent runs a
 * timed scroll chain when the touch sits in the top or bottom margin. On release the shadow is
 * removed and the result goes to the CacheCallback, or the selection is pasted into the other
 * panel's directory. windowRect and screenOffsetX come from LocationUpdater after each size change
 * and place the shadow and drop tests in screen coordinates.
 */
package fc.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.filebrowser.copymove.CacheCallback;
import app.filebrowser.copymove.CachedImage;
import app.filebrowser.ui.FileListView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MarshmallowListView;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.SystemUtils;

/**
 * A ListView whose items can be long-pressed and dragged, either to another
 * position in the same list or onto the list of the other panel.
 */
public class DraggableListViewEx extends MarshmallowListView {
    private final static String TAG = "DraggableListView";

    /**
     * Height in raw pixels of the top and bottom bands that start the timed scroll chain in
     * dispatchTouchEvent; it is not scaled for density.
     */
    private final int edgeMargin = 64;
    /**
     * Chooses which panel setDropTargetFocus resolves as the other list: true picks the right
     * holder's list, false the left holder's list.
     */
    private boolean leftSide = false;
    /**
     * This list's visible area in screen coordinates, set by LocationUpdater; drop tests compare
     * raw touch points against it, and the other list reads it through getWindowRect.
     */
    private Rect windowRect = new Rect();
    private Rect tempRect = new Rect();
    private int dragPosition; // position of the item being dragged
    private int hoverPosition; // position currently under the drag shadow

    /**
     * While false, the next updatePosition recomputes the shadow's vertical screen offset from the
     * event; LocationUpdater clears it after a size change, and show and updatePosition set it
     * again.
     */
    private AtomicBoolean locationPending = new AtomicBoolean(false);
    private LocationUpdater locationRunnable = new LocationUpdater();
    private CacheCallback dropListener;
    /**
     * Resolved lazily by setDropTargetFocus; until then it is null, so a release outside this list
     * cannot paste anywhere.
     */
    private DraggableListViewEx otherList;
    private boolean enableDragAndDrop = false;
    private GestureDetector gestureDetector;
    private DragShadow dragShadow;
    private int touchSlop;
    private int scrollUpBound;
    private int scrollDownBound;
    /**
     * Fixed x just inside the list used for every pointToPosition probe, so row lookups depend
     * only on y.
     */
    private final int probeX = 10;

    /**
     * Screen x of the list's left edge, added to local x so the shadow window is placed in screen
     * coordinates.
     */
    private int screenOffsetX = 0;
    private FileListView fileListView;
    private boolean focused;


    public DraggableListViewEx(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    @SuppressWarnings ("deprecation")
    public DraggableListViewEx(final Context context, final AttributeSet attrs, final int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // The slop widens the initial scroll bounds around the press point so a small finger
        // movement does not start scrolling.
        touchSlop = configuration.getScaledTouchSlop();

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent ev) {
                int x = (int)ev.getX();
                int y = (int)ev.getY();
                final int itemnum = pointToPosition(x, y);
                // pointToPosition gives INVALID_POSITION (-1) when the press is not over a row,
                // for example on a divider or below the last item.
                if (itemnum < 0) {
                    return;
                }

                if (enableDragAndDrop) {
                    // A leftover shadow from an unfinished drag is removed and the callback
                    // cleared before a new drag begins.
                    if (dragShadow != null) {
                        dragShadow.removeShadow();
                        dropListener.onClear();
                        dragShadow = null;
                    }
                    if (dropListener != null) {
                        // A drag begins only for a row that the listener reports as cached.
                        if (!dropListener.isItemCached(itemnum)) return;
                    }
                    hoverPosition = itemnum;
                    dragPosition = hoverPosition;
                    // The child index is the adapter position minus the first visible position;
                    // the pressed row is on screen, so the child exists.
                    final View selectedView = getChildAt(itemnum - getFirstVisiblePosition());
                    selectedView.setPressed(false);

                    dragShadow = new DragShadow(getContext());
                    // Raw y minus local y is the list's top on screen, e.g. rawY 500 and y 200
                    // give 300, which later shifts the shadow into screen space.
                    int dragOffsetY = (int)ev.getRawY() - y;
                    dragShadow.show(x + screenOffsetX, y, dragOffsetY, selectedView);

                    dropListener.onRelease();

                    final int height = getHeight();
                    // Starting bounds keep a press in the top or bottom third from scrolling at
                    // once: with height 900, y 200 and slop 16, the up bound is min(184, 300) =
                    // 184 and the down bound is max(216, 600) = 600.
                    scrollUpBound = Math.min(y - touchSlop, height / 3);
                    scrollDownBound = Math.max(y + touchSlop, height * 2 / 3);
                } else {
                    // With drag disabled, a long press only reports the row to the listener
                    // through onItemLoaded.
                    if (dropListener != null) {
                        dropListener.onItemLoaded(itemnum);
                    }
                }
            }
        });

        // The long click is reported as handled, so the list takes no default long-click action
        // such as opening a context menu; drags come only from the gesture detector.
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                return true;
            }
        });
    }

    /**
     * Returns the live Rect rather than a copy, so callers see later updates from LocationUpdater.
     */
    public Rect getWindowRect() {
        return windowRect;
    }

    public void setEnableDragAndDrop(boolean enableDragAndDrop) {
        this.enableDragAndDrop = enableDragAndDrop;
    }

    public void setDropListener(CacheCallback listener) {
        dropListener = listener;
    }

    public void setLeftSide(boolean leftSide) {
        this.leftSide = leftSide;
    }

    public void setFileListview(FileListView listview) {
        this.fileListView = listview;
    }

    /**
     * Forwards to the border only when the state changes; fileListView must already be set.
     */
    public void setFocus(boolean focus) {
        if (focused != focus) {
            focused = focus;
            fileListView.setBorderFocused(focus);
        }
    }

    /**
     * Converts the local visible rect to screen space: a view at screen (540, 120) with a visible
     * rect of 0,0,540,900 gives windowRect 540,120,1080,1020. Clearing locationPending makes the
     * next updatePosition refresh dragOffsetY. Any exception is logged, and locationPending then
     * keeps its old value.
     */
    class LocationUpdater implements Runnable {
        @Override
        public void run() {
            try {
                final int[] xy = new int[2];
                getLocationOnScreen(xy);
                getLocalVisibleRect(windowRect);
                windowRect.offsetTo(xy[0], xy[1]);
                screenOffsetX = xy[0];

                locationPending.set(false);
            }
            catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * Floating drag image added straight to the WindowManager, outside the list's view tree; it
     * also owns the timed scroll chain posted on the list's handler.
     */
    class DragShadow {
        private Context shadowContext;
        private WindowManager windowManager;
        private WindowManager.LayoutParams layoutParams;
        private ImageView shadowImage;
        private LinearLayout shadowLayout;
        /**
         * dragOffsetY is the list's top on screen (raw y minus local y); touchOffsetY is the
         * distance from the row's top to the touch point.
         */
        private int dragOffsetY;
        private int touchOffsetY;

        private int lastX;
        private int lastY;
        private int itemHeight;
        private int previousY;
        private boolean scrolling = false;
        private Bitmap shadowBitmap;

        public DragShadow(Context context) {
            shadowContext = context;
            windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        }

        private Bitmap createDragIcon(CachedImage details, int w, int h) {
            int resID = 0;
            // details.entryType selects the icon: 1 looks it up from details.fileType, 2 gives the
            // folder icon, anything else the unknown-file icon. A resource id of 0 or less returns
            // null.
            if (details.entryType == 1) {
                resID = FileIcons.getIconResId(details.fileType);
            } else if (details.entryType == 2) {
                resID = R.drawable.fc_folder;
            } else {
                resID = R.drawable.file_unknow_icon;
            }

            // The resource must resolve to a BitmapDrawable; its bitmap is scaled to w by h with
            // filtering.
            return (resID > 0) ? Bitmap.createScaledBitmap(((BitmapDrawable)getResources().getDrawable(resID)).getBitmap(), w, h, true) : null;
        }

        /**
         * Returns the index of the item at the current location of the
         * dragged view.
         */

        public int getTargetPosition() {
            // Uses the last local y given to updatePosition; the result is -1 when that y falls on
            // a divider or past the last row.
            return pointToPosition(probeX, lastY);
        }

        /**
         * Moves the drag shadow so that it follows the touch point.
         */
        public void updatePosition(int x, int y, int rawY) {
            // The offset is refreshed only once after show or after a location update, not on
            // every move.
            if (!locationPending.get()) {
                dragOffsetY = rawY - y;
                locationPending.set(true);
            }
            previousY = lastY;
            lastX = x;
            lastY = y;
            if (shadowLayout == null) {
                return;
            }
            // Centres the shadow on x and keeps the touch's offset into the row: y 250,
            // touchOffsetY 30 and dragOffsetY 300 give a window y of 520.
            layoutParams.x = x - shadowLayout.getWidth() / 2;
            layoutParams.y = y - touchOffsetY + dragOffsetY;
            windowManager.updateViewLayout(shadowLayout, layoutParams);
        }

        public boolean isScrolling() {
            return scrolling;
        }

        public void show(int x, int y, int dragOffsetY, View selectedView) {
            // A scroll chain left over from an earlier drag is cancelled before the new shadow
            // appears.
            stopScrolling();

            lastX = x;
            lastY = previousY = y;
            this.dragOffsetY = dragOffsetY;
            touchOffsetY = y - selectedView.getTop();

            itemHeight = selectedView.getHeight();
            // Adapter items must be CachedImage. A null item returns before any window is created,
            // so updatePosition and removeShadow then find no layout and do nothing to the window.
            CachedImage details = (CachedImage)getAdapter().getItem(dragPosition);

            if (details == null) {
                return;
            }

            // floating layout with the item's icon above its shortened name
            shadowLayout = new LinearLayout(shadowContext);
            shadowLayout.setOrientation(LinearLayout.VERTICAL);
            shadowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            shadowLayout.setPadding(6, 6, 6, 6); // left, top, right, bottom
            shadowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));

            shadowImage = new ImageView(shadowContext);

            float iconw = DensityUtil.dipToPixels(shadowContext, 40);
            try {
                // Tries the item's bitmap first, then its drawable's bitmap, then a type icon,
                // each scaled to 40 dp; a failure or OutOfMemoryError falls back to drag_icon_60
                // below.
                if (details.bitmap != null) {
                    shadowBitmap = Bitmap.createScaledBitmap(details.bitmap, (int)iconw, (int)iconw, true);
                } else if (details.drawable != null) {
                    shadowBitmap = Bitmap.createScaledBitmap(details.drawable.getBitmap(), (int)iconw, (int)iconw, true);
                } else {
                    shadowBitmap = createDragIcon(details, (int)iconw, (int)iconw);
                }
                shadowImage.setImageBitmap(shadowBitmap);
            }
            catch (Exception e) {
                AppLog.logThrowable(e);
                shadowBitmap = null;
            }
            catch (OutOfMemoryError e) {
                AppLog.logThrowable(e);
                SystemUtils.requestGarbageCollection();
                shadowBitmap = null;
            }
            if (shadowBitmap == null) {
                shadowImage.setImageResource(R.drawable.drag_icon_60);
            }
            LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            shadowLayout.addView(shadowImage, iparams);

            TextView shadowText = new TextView(shadowContext);
            shadowText.setGravity(Gravity.CENTER_HORIZONTAL);
            shadowText.setTextSize(15.0f);
            if (details.name != null && details.name.length() > 0) {
                // Names longer than five characters are cut to five plus "...", so "Documents"
                // shows as "Docum..."; a null or empty name leaves the text blank.
                if (details.name.length() > 5) {
                    shadowText.setText(details.name.substring(0, 5) + "...");
                }
                else {
                    shadowText.setText(details.name);
                }
            }

            LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            shadowLayout.addView(shadowText, tparams);

            layoutParams = new WindowManager.LayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            // The layout has not been measured yet, so its width is usually 0 and the icon width
            // is used to centre it.
            layoutParams.x = x - (shadowLayout.getWidth() > 0 ? shadowLayout.getWidth() : (int)iconw) / 2;
            layoutParams.y = y - touchOffsetY + this.dragOffsetY;

            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;

            // Not focusable and not touchable, so every touch still reaches the list below; screen
            // layout makes x and y screen coordinates, and the screen stays on while the drag
            // lasts.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                     | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.windowAnimations = 0;

            windowManager.addView(shadowLayout, layoutParams);
            // Marks the offset passed to show as current, so the first move does not recompute it.
            locationPending.set(true);
        }

        public void startScrolling() {
            // Only sets the flag; the caller must also post the first step with scheduleNextScroll
            // or schedulePrevScroll.
            scrolling = true;
        }

        public void scheduleNextScroll() {
            // Each step runs 200 ms later on the list's handler, which exists only while the view
            // is attached.
            getHandler().postDelayed(nextScrollTask, 200);
        }

        public void schedulePrevScroll() {
            getHandler().postDelayed(prevScrollTask, 200);
        }

        public void removeShadow() {
            stopScrolling();
            // The window exists only when show got past the null item check, and shadowImage is
            // set only in that case, so it guards removeView.
            if (shadowImage != null) {
                windowManager.removeView(shadowLayout);
                shadowImage.setImageDrawable(null);
                shadowImage = null;
            }
            if (shadowBitmap != null) {
                shadowBitmap = null;
            }
            shadowLayout = null;
        }

        /**
         * Each step finds the row at mid-height, or probes 64 px plus a divider lower if the
         * middle is a divider, then raises it 50 px: a top of 400 becomes 350, scrolling toward
         * later items. It repeats every 200 ms while scrolling is true.
         */
        private Runnable nextScrollTask = new Runnable() {
            @Override
            public void run() {
                final int height = getHeight();
                final int halfHeight = height / 2;
                int position = pointToPosition(probeX, halfHeight);
                if (position == INVALID_POSITION) {
                    position = pointToPosition(probeX, halfHeight + getDividerHeight() + 64);
                }
                // If both probes miss, the negative index makes getChildAt return null and the
                // step does nothing.
                View child = getChildAt(position - getFirstVisiblePosition());
                if (child != null) {
                    int top = child.getTop();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Below Lollipop the chain keeps running but never moves the list.
                        setSelectionFromTop(position, top - 50);
                    }
                }

                if(scrolling)
                    scheduleNextScroll();
            }
        };


        /**
         * Mirror of nextScrollTask: the middle row is lowered 50 px, scrolling toward earlier
         * items.
         */
        private Runnable prevScrollTask = new Runnable() {
            @Override
            public void run() {
                final int height = getHeight();
                final int halfHeight = height / 2;
                int position = pointToPosition(probeX, halfHeight);
                if (position == INVALID_POSITION) {
                    position = pointToPosition(probeX, halfHeight + getDividerHeight() + 64);
                }
                View child = getChildAt(position - getFirstVisiblePosition());
                if (child != null) {
                    int top = child.getTop();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        setSelectionFromTop(position, top + 50);
                    }
                }

                if(scrolling)
                    schedulePrevScroll();
            }
        };

        /**
         * Stops the chain and drops any task that is already posted.
         */
        public void stopScrolling() {
            // Removing from the list's queue drops any pending step, so nothing posted earlier can
            // restart the chain after scrolling becomes false.
            scrolling = false;
            removeCallbacks(nextScrollTask);
            removeCallbacks(prevScrollTask);
        }
    }

    private View getViewForPosition(int position) {
        // Header views occupy child slots, so they are subtracted before the offset to the wanted
        // row is computed.
        int firstPosition = getFirstVisiblePosition() - getHeaderViewsCount();
        int wantedChild = position - firstPosition;

        // Say, first visible position is 8, you want position 10, wantedChild will now be 2
        if (wantedChild < 0 || wantedChild >= getChildCount()) {
            AppLog.logTrace(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
            return null;
        }

        return getChildAt(wantedChild);
    }

    private void clearItemFlags() {
        // Resets dropTarget on every adapter item, not just the visible ones, then redraws the
        // rows once.
        final int numItems = getAdapter().getCount();
        for (int i = 0; i < numItems; i++) {
            CachedImage item = (CachedImage)getAdapter().getItem(i);
            if (item != null) {
                item.dropTarget = false;
            }
        }
        ((BaseAdapter)getAdapter()).notifyDataSetChanged();
    }

    private void setDropTargetFocus(boolean focus) {
        // The other panel is found once through the listener's holders and then cached.
        if (otherList == null) {
            if (leftSide) {
                otherList = fileListView.getListener().getRightHolder().getListView();
            } else {
                otherList = fileListView.getListener().getLeftHolder().getListView();
            }
        }
        otherList.setFocus(focus);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before onTouchEvent and acts only during a drag. A move in the top band starts the
        // previous-page chain and one in the bottom band the next-page chain; a move in between
        // stops both. The chain starts only when the raw point is inside windowRect and none is
        // already running, so only one chain runs at a time.
        if (dragShadow != null && dropListener != null) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                int y = (int)event.getY();
                int rawX = (int)event.getRawX();
                int rawY = (int)event.getRawY();
                if (y < edgeMargin) {
                    if (windowRect.contains(rawX, rawY)) {
                        if (!dragShadow.isScrolling()) {
                            AppLog.logDebug(TAG, "start prev scroll");
                            dragShadow.startScrolling();
                            dragShadow.schedulePrevScroll();
                        }
                    }
                }
                else if (y > getHeight() - edgeMargin) {
                    if (windowRect.contains(rawX, rawY)) {
                        if (!dragShadow.isScrolling()) {
                            AppLog.logDebug(TAG, "start next scroll");
                            dragShadow.startScrolling();
                            dragShadow.scheduleNextScroll();
                        }
                    }
                }
                else {
                    dragShadow.stopScrolling();
                }
            }
        }

        try {
            // Exceptions from normal dispatch are logged, and the event is then reported as
            // handled.
            return super.dispatchTouchEvent(event);
        }
        catch (Exception e) {
            AppLog.logThrowable(e);
            return true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        AppLog.logDebug(TAG, "onSizeChanged");
        // The update is posted so it runs after the current layout pass, when the screen position
        // reflects the new size.
        removeCallbacks(locationRunnable);
        post(new Runnable() {
            @Override
            public void run() {
                locationRunnable.run();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener the list behaves as a plain ListView and never drags.
        if (dropListener == null) {
            return super.onTouchEvent(event);
        }

        // Every event reaches the long-press detector first; whatever it consumes goes no further.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        // With no drag in progress, events get normal list handling.
        if (dragShadow == null) {
            return super.onTouchEvent(event);
        }

        final int action = event.getAction();
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // remove shadow
                dragShadow.removeShadow();
                dropListener.onClear();
                dragShadow = null;

                if (dropListener != null) {
                    int rawX = (int)event.getRawX();
                    int rawY = (int)event.getRawY();
                    if (hoverPosition == -2) {
                        // Released within this list's horizontal span, the drag becomes a range
                        // from dragPosition to the last item; outside it, a release inside the
                        // other list's window pastes into that list's displayed path.
                        if (rawX >= windowRect.left && rawX <= windowRect.right) {
                            dropListener.onRangeChanged(dragPosition, getCount() - 1);
                        }
                        else if (otherList != null) {
                            Rect oRect = otherList.getWindowRect();
                            if (oRect.contains(rawX, rawY)) {
                                File dst = new File(otherList.fileListView.getDisplayPath());
                                fileListView.pasteSelectedTo(dst, dragPosition);
                            }
                        }
                    }
                    else if (hoverPosition >= 0) {
                        // Released over this list: the same row counts as an item action through
                        // onItemLoaded, and a different row as a range from dragPosition to
                        // hoverPosition.
                        if (rawX >= windowRect.left && rawX <= windowRect.right) {
                            if (dragPosition == hoverPosition) {
                                dropListener.onItemLoaded(dragPosition);
                            }
                            else {
                                dropListener.onRangeChanged(dragPosition, hoverPosition);
                            }
                        }
                        else if (otherList != null) {
                            Rect oRect = otherList.getWindowRect();
                            if (oRect.contains(rawX, rawY)) {
                                File dst = new File(otherList.fileListView.getDisplayPath());
                                fileListView.pasteSelectedTo(dst, dragPosition);
                            }
                        }

                        // The hovered row's flag is cleared only when it is on screen;
                        // clearItemFlags below resets every item anyway.
                        if (hoverPosition != INVALID_POSITION && getViewForPosition(hoverPosition) != null) {
                            AppLog.logDebug(TAG, "move2");
                            CachedImage item = (CachedImage)getItemAtPosition(hoverPosition);
                            item.dropTarget = false;
                            ((BaseAdapter)getAdapter()).notifyDataSetChanged();
                        }
                    }
                }

                clearItemFlags();
                // -1 equals INVALID_POSITION, so the next drag starts with no dropTarget row.
                hoverPosition = -1;
                // The other panel's highlight is turned off whatever the drop result was.
                setDropTargetFocus(false);
                return true;
            case MotionEvent.ACTION_MOVE:
            // DOWN is handled like MOVE, and it always refreshes the dropTarget row.
            case MotionEvent.ACTION_DOWN:
                int x = (int)event.getX();
                int y = (int)event.getY();
                int rawX = (int)event.getRawX();

                // Local x is shifted by screenOffsetX into screen space for the shadow, while y
                // stays local for the row lookup.
                dragShadow.updatePosition(screenOffsetX + x, y, (int)event.getRawY());
                // Only the horizontal span is tested: inside it the row under the shadow is
                // tracked, outside it the other panel is highlighted as a target.
                if (rawX >= windowRect.left && rawX <= windowRect.right) {
                    int position = dragShadow.getTargetPosition();
                    if (position >= 0) {
                        // Rows are redrawn only when the hovered row changes, or on DOWN, rather
                        // than on every move.
                        boolean doDrag = (action == MotionEvent.ACTION_DOWN || position != hoverPosition);
                        if (doDrag) {
                            AppLog.logDebug(TAG, "move1");
                        }
                        updateDragPosition(y, position, doDrag);
                    }
                    setDropTargetFocus(false);
                }
                else {
                    setDropTargetFocus(true);
                }

                return true;
        }

        // During a drag every other action is consumed as well.
        return true;
    }

    private void updateDragPosition(final int y, final int position, final boolean doDrag) {
        // Bounds are relaxed first so the speed is chosen against the current thirds.
        updateScrollBounds(y);

        final int height = getHeight();
        int delta = 0;
        // Scroll speed per move event: with height 900 and a down bound of 600, y 700 is below the
        // midpoint (600+900)/2 = 750 and gives 4 px, while y 800 gives 16 px. Going up with a
        // bound of 300, y 100 is below 150 and gives -16, while y 200 gives -4.
        if (y > scrollDownBound) {
            if (y > (scrollDownBound + height) / 2) {
                delta = 16;
            }
            else {
                delta = 4;
            }
        }
        else if (y < scrollUpBound) {
            if (y < scrollUpBound / 2) {
                delta = -16;
            }
            else {
                delta = -4;
            }
        }
        if (delta != 0) {
            final int halfHeight = height / 2;
            final int position2 = pointToPosition(probeX, halfHeight);
            final int positionStart = (position2 == -1) ? pointToPosition(probeX, halfHeight + getDividerHeight() + 64) : position2;
            final View tv = getChildAt(positionStart - getFirstVisiblePosition());
            if (tv != null) {
                // Shifting the middle row's top by -delta scrolls the content by delta pixels;
                // positive delta scrolls toward later items.
                final int newTop = tv.getTop() - delta;
                setSelectionFromTop(positionStart, newTop);
            }
        }

        if (doDrag) {
            AppLog.logDebug(TAG, "scrollList");
            // Moves the dropTarget flag from the old hovered row (if it is on screen) to the new
            // one, then redraws so the highlight follows the shadow.
            synchronized (this) {
                if (hoverPosition != INVALID_POSITION && getViewForPosition(hoverPosition) != null) {
                    AppLog.logDebug(TAG, "move2");
                    CachedImage item = (CachedImage)getItemAtPosition(hoverPosition);
                    item.dropTarget = false;
                }

                AppLog.logDebug(TAG, "position="+position);
                hoverPosition = position;
                if (getViewForPosition(position) != null) {
                    AppLog.logDebug(TAG, "move3");
                    CachedImage item = (CachedImage)getItemAtPosition(position);
                    item.dropTarget = true;
                }
                ((BaseAdapter)getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Bounds only ever move back to the thirds: after a press at y 200 on a height of 900, the up
     * bound stays 184 until y reaches 300, and from then on it is 300.
     */
    private void updateScrollBounds(int y) {
        final int height = getHeight();
        final int oneThird = height / 3;
        if (y >= oneThird) {
            scrollUpBound = oneThird;
        }

        final int twoThirds = height * 2 / 3;
        if (y <= twoThirds) {
            scrollDownBound = twoThirds;
        }
    }
}
