/*
 * A ListView whose rows can be long-pressed and dragged as a floating overlay window showing an
 * icon and a short name. The overlay can be dropped on another row of this list or on the peer
 * panel's list. The gesture detector's long press starts a DragView, onTouchEvent moves it,
 * highlights the row under the finger through the items' dropTarget or isDropTarget flags, and
 * resolves the drop on release. dispatchTouchEvent runs timed edge scrolling, and onSizeChanged
 * refreshes windowRect and screenX, which every screen-coordinate hit test relies on.
 * setDropListener, setFileListview and setLeftSide must be called before any drag, because the
 * drop and focus paths dereference the listener and fileBrowser.
 */
package org.test.flashtest.browser.smb.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.ListView;
import android.widget.TextView;

import app.filebrowser.copymove.CacheCallback;
import app.filebrowser.copymove.CachedImage;
import app.imageload.SmbFileItem;
import app.smb.tree.FileListView;
import app.smb.tree.SmbFileListView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.SystemUtils;

public class SmbDraggableListViewEx extends ListView {

    private CacheCallback dropListener;
    private DragView dragView;

    /**
     * Adapter position where the drag began, set on long press and passed to the listener or to
     * the peer transfer on release.
     */
    private int dragSourcePosition;
    /**
     * Adapter position currently highlighted as the drop target. ListView.INVALID_POSITION means
     * none, and it is reset to that after every release.
     */
    private int hoverPosition;

    /**
     * Local y limits beyond which scrollWhileDragging scrolls. They start near the press point and
     * widen to the thirds of the height once the finger crosses them.
     */
    private int topScrollZone;
    private int bottomScrollZone;

    /**
     * Height in pixels of the band at the top and bottom edge where dispatchTouchEvent starts the
     * 200 ms repeating scroll.
     */
    private final int scrollEdge = 64;

    private Rect scratchRect = new Rect();

    /**
     * System touch slop, used to keep the initial scroll zones just outside the press point.
     */
    private int touchSlop;
    private GestureDetector gestureDetector;

    /**
     * True while dragOffsetY is considered current. start and moveTo set it, and only
     * LocationUpdater clears it, which lets moveTo recapture the raw-minus-local y offset once.
     */
    private AtomicBoolean locationPending = new AtomicBoolean(false);

    private boolean dragEnabled = false;

    /**
     * Fixed x used for pointToPosition probes, so a row is found by y alone wherever the finger is
     * horizontally.
     */
    private final int probeX = 10;

    /**
     * Left edge of this list on screen. It is added to local x so the overlay, which is placed in
     * screen coordinates, lines up with the finger.
     */
    private int screenX = 0;
    private Rect windowRect = new Rect();

    private boolean focused;

    private boolean leftSide = false;

    /**
     * Browser that owns this list. It is required for focus changes and cross-panel drops.
     */
    private SmbFileListView fileBrowser;
    /**
     * List of the opposite panel, looked up lazily in setPeerFocus and used as the cross-panel
     * drop area.
     */
    private SmbDraggableListViewEx peerList;

    public SmbDraggableListViewEx(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    /**
     * Returns the on-screen rectangle of this list, updated after each size change.
     *
     * @return Rectangle representing DraggableListView bounds.
     */
    public Rect getWindowRect() {
        return windowRect;
    }

    public void setEnableDragAndDrop(boolean enable) {
        this.dragEnabled = enable;
    }

    /**
     * Makes a best guess effort to return a visible child view that corresponds
     * to a position in the list. Returns null if the view isn't found.
     */
    private View getVisibleChildAt(int position) {
        // Map the absolute position to the visible one.
        int vposition = position - (getFirstVisiblePosition() - getHeaderViewsCount());
        // Rows scrolled off screen have no child view, so callers must handle the null result and
        // skip highlighting them.
        if (vposition >= 0 && vposition < getChildCount()) {
            return getChildAt(vposition);
        } else {
            AppLog.logTrace("DraggableListView", "Unable to get view for desired position, because it's not being displayed on screen.");
            return null;
        }
    }

    /**
     * Recomputes the on-screen rectangle and horizontal offset of this list.
     */
    class LocationUpdater implements Runnable {
        @Override
        public void run() {
            try {
                // getLocalVisibleRect gives a rectangle relative to this view, so it is moved to
                // the on-screen origin. windowRect then compares directly with raw event
                // coordinates.
                int[] xy = new int[2];
                getLocationOnScreen(xy);
                getLocalVisibleRect(windowRect);
                windowRect.offsetTo(xy[0], xy[1]);
                screenX = xy[0];
                // Clearing the flag lets the next moveTo recompute dragOffsetY against the new
                // position.
                locationPending.set(false);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    private LocationUpdater locationUpdater = new LocationUpdater();

    public SmbDraggableListViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Touch slop scales with screen density, so it is read from the context's
        // ViewConfiguration.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                // Long-press coordinates are local to the list, so they are passed to
                // pointToPosition as they are. A negative result means no row was under the
                // finger, and nothing starts.
                int xd = (int) e.getX();
                int yd = (int) e.getY();
                int position = pointToPosition(xd, yd);
                if (position < 0) {
                    return;
                }

                if (dragEnabled) {
                    // A leftover drag is torn down before a new one starts, so only one overlay
                    // window exists at a time.
                    if (dragView != null) {
                        dragView.stop();
                        dropListener.onClear();
                        dragView = null;
                    }
                    if (dropListener != null) {
                        // The listener can veto the drag: items it does not report as cached
                        // cannot be dragged.
                        if (!dropListener.isItemCached(position)) {
                            return;
                        }
                    }

                    hoverPosition = position;
                    dragSourcePosition = hoverPosition;
                    // Visible children are indexed from the first visible position, so the
                    // absolute position is shifted. The row was just hit-tested, so its view is
                    // expected to be on screen.
                    View v = getChildAt(position - getFirstVisiblePosition());
                    v.setPressed(false);
                    dragView = new DragView(getContext());
                    // x gets screenX to become a screen x. rawY - yd is the list's on-screen top
                    // offset, which DragView adds back to local y values.
                    dragView.start(xd + screenX, yd, (int) e.getRawY() - yd, v);
                    dropListener.onRelease();
                    int height = getHeight();
                    // Example: height 900, press at y 100, slop 16 gives a top zone of min(84,
                    // 300) = 84 and a bottom zone of max(116, 600) = 600. A press near an edge
                    // therefore does not scroll at once.
                    topScrollZone = Math.min(yd - touchSlop, height / 3);
                    bottomScrollZone = Math.max(yd + touchSlop, height * 2 / 3);
                } else {
                    if (dropListener != null) {
                        // With dragging disabled, a long press is reported to the listener as an
                        // item action instead of starting a drag.
                        dropListener.onItemLoaded(position);
                    }
                }
            }
        });

        // Returning true marks every long click as handled, so the list's default long-click
        // handling does not run alongside the drag.
        setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                return true;
            }
        });

    }

    /**
     * Lazily resolves the opposite panel: a left-side list pairs with the right panel's list and
     * the reverse. fileBrowser must already be set.
     */
    private void setPeerFocus(boolean focused) {
        if(peerList == null) {
            if(leftSide) {
                peerList = fileBrowser.getPanelController().getRightPanel().getListView();
            } else {
                peerList = fileBrowser.getPanelController().getLeftPanel().getListView();
            }
        }
        peerList.setFocus(focused);
    }

    /**
     * Forwards to the browser only when the state actually changes, so repeated move events do not
     * call setFocused each time.
     */
    public void setFocus(boolean focused) {
        if(this.focused != focused) {
            this.focused = focused;
            fileBrowser.setFocused(focused);
        }
    }

    /**
     * Floating copy of the dragged row, added as its own window through WindowManager. Its fields
     * keep the finger-to-row offsets so the overlay follows the touch without jumping.
     */
    class DragView {
        private WindowManager.LayoutParams layoutParams;
        private ImageView icon;
        private Bitmap bitmap;
        private Context context;
        private int lastX;
        private int lastY;
        private int prevY;
        private int itemHeight;
        /**
         * Difference between raw and local y, i.e. the list's top on screen, added to local y to
         * place the window.
         */
        private int dragOffsetY;
        /**
         * Distance from the row's top to the press point, subtracted so the overlay keeps the grab
         * point under the finger.
         */
        private int grabOffsetY;
        private WindowManager windowManager;
        private LinearLayout container;


        /**
         * Guards the self-reposting scroll tasks. disableScroll clears it and removes any pending
         * post.
         */
        private boolean scrolling = false;

        /**
         * Posted while the finger is in the top band. It moves the row at the middle of the list
         * 50 pixels lower, which brings earlier rows into view. A gap between rows at the centre
         * is handled by probing a second point below it.
         */
        private Runnable scrollDownTask = new Runnable() {
            @Override
            public void run() {
                int height = getHeight();
                int position = pointToPosition(probeX, height / 2);
                if (position == ListView.INVALID_POSITION) {
                    position = pointToPosition(probeX, (height / 2) + getDividerHeight() + 64);
                }
                View v = getChildAt(position - getFirstVisiblePosition());
                if (v != null) {
                    int pos = v.getTop();
                    setSelectionFromTop(position, pos + 50);
                }
                // Reposts itself; disableScroll() ends the loop.
                if (scrolling) {
                    scrollDown();
                }
            }
        };

        /**
         * Posted while the finger is in the bottom band. It moves the middle row 50 pixels higher
         * to bring later rows into view, and reposts itself every 200 ms while scrolling stays
         * true.
         */
        private Runnable scrollUpTask = new Runnable() {
            public void run() {
                int height = getHeight();
                int position = pointToPosition(probeX, height / 2);
                if (position == ListView.INVALID_POSITION) {
                    position = pointToPosition(probeX, (height / 2) + getDividerHeight() + 64);
                }
                View v = getChildAt(position - getFirstVisiblePosition());
                if (v != null) {
                    int pos = v.getTop();
                    setSelectionFromTop(position, pos - 50);
                }
                if (scrolling) {
                    scrollUp();
                }
            }
        };

        public DragView(Context context) {
            this.context = context;
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        /**
         * Only used when the cached item has neither a bitmap nor a drawable. A non-positive
         * resource id yields null, and start then shows the default drag icon.
         */
        private Bitmap createFileIcon(CachedImage item, int iconWidth, int iconHeight) {
            Drawable dw = null;
            int iconResId = -1;
            Bitmap iconBitmap = null;
            // An entryType of 1 picks an icon by fileType, 2 the folder icon, and anything else the
            // unknown-file icon. The resource must be a BitmapDrawable, or the cast throws and the
            // caller falls back.
            if (item.entryType == 1) {
                iconResId = FileIcons.getIconResId(item.fileType);
            } else if (item.entryType == 2) {
                iconResId = R.drawable.fc_folder;
            } else {
                iconResId = R.drawable.file_unknow_icon;
            }
            if (iconResId > 0) {
                dw = getResources().getDrawable(iconResId);
                iconBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) dw).getBitmap(), iconWidth, iconHeight, true);
            }
            return iconBitmap;
        }

        /**
         * Same icon choice as createFileIcon, driven by kind and type of a network file item
         * instead of entryType and fileType.
         */
        private Bitmap createSmbIcon(SmbFileItem item, int iconWidth, int iconHeight) {
            Drawable dw = null;
            int iconResId = -1;
            Bitmap iconBitmap = null;
            if (item.kind == 1) {
                iconResId = FileIcons.getIconResId(item.type);
            } else if (item.kind == 2) {
                iconResId = R.drawable.fc_folder;
            } else {
                iconResId = R.drawable.file_unknow_icon;
            }
            if (iconResId > 0) {
                dw = getResources().getDrawable(iconResId);
                iconBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) dw).getBitmap(), iconWidth, iconHeight, true);
            }
            return iconBitmap;
        }

        /**
         * Uses the last local y given to moveTo, so the target row is the one under the finger,
         * not under the overlay.
         */
        public int getTargetPosition() {
            return pointToPosition(probeX, lastY);
        }

        public void moveTo(int x, int y, int rawY) {
            // dragOffsetY is recaptured only when LocationUpdater has cleared the flag, otherwise
            // the value from start or the previous capture is kept.
            if (!locationPending.get()) {
                dragOffsetY = rawY - y;
                locationPending.set(true);
            }
            prevY = lastY;
            lastX = x;
            lastY = y;
            // Centers the overlay horizontally on x. Example: y 300, grabOffsetY 20, dragOffsetY
            // 150 place its top at screen y 430.
            layoutParams.x = x - (container.getWidth() / 2);
            layoutParams.y = y - grabOffsetY + dragOffsetY;
            windowManager.updateViewLayout(container, layoutParams);
        }

        public boolean isScrolling() {
            return scrolling;
        }

        /**
         * x is a screen x, y a list-local y, and dragOffsetY the list's on-screen top. Any pending
         * scroll from a previous drag is cancelled first.
         */
        public void start(int x, int y, int dragOffsetY, View item) {
            disableScroll();
            lastX = x;
            lastY = y;
            prevY = y;
            this.dragOffsetY = dragOffsetY;
            grabOffsetY = y - item.getTop();
            itemHeight = item.getHeight();
            Object itemObj = getAdapter().getItem(dragSourcePosition);
            // Without an item no window is added, and stop finds icon null and removes nothing.
            if (itemObj == null) {
                return;
            }
            float dragItemSize;
            if (itemObj instanceof CachedImage) {
                CachedImage itemImg = (CachedImage) itemObj;

                container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setGravity(Gravity.CENTER_HORIZONTAL);
                container.setPadding(6, 6, 6, 6);
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));

                icon = new ImageView(context);
                // Thumbnails are scaled to a square of 40 dp, and the same size is used below as
                // the overlay width before it has been measured.
                dragItemSize = (int) DensityUtil.dpToPx(context, 40.0F);

                // Scaling can fail on a bad drawable cast or run out of memory. Either way the
                // bitmap is dropped and the bundled drag icon is shown instead.
                try {
                    if (itemImg.bitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(itemImg.bitmap, (int) dragItemSize, (int) dragItemSize, true);
                    } else if (itemImg.drawable != null) {
                        bitmap = Bitmap.createScaledBitmap(itemImg.drawable.getBitmap(), (int) dragItemSize, (int) dragItemSize, true);
                    } else {
                        bitmap = createFileIcon(itemImg, (int) dragItemSize, (int) dragItemSize);
                    }

                    icon.setImageBitmap(bitmap);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                    bitmap = null;
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                    SystemUtils.requestGarbageCollection();
                    bitmap = null;
                }
                if (bitmap == null) {
                    icon.setImageResource(R.drawable.drag_icon_60);
                }
                LinearLayout.LayoutParams icll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                container.addView(icon, icll);

                TextView ntxt = new TextView(context);
                ntxt.setGravity(Gravity.CENTER_HORIZONTAL);
                // Names longer than five characters are cut to five and followed by an ellipsis,
                // e.g. "report.pdf" shows as "repor...". Empty names leave the label blank.
                int labelSize = 5;
                ntxt.setTextSize(15f);
                if (itemImg.name != null && itemImg.name.length() > 0) {
                    if (itemImg.name.length() > labelSize) {
                        ntxt.setText(itemImg.name.substring(0, labelSize) + "...");
                    } else {
                        ntxt.setText(itemImg.name);
                    }
                }
                LinearLayout.LayoutParams ntxtl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                container.addView(ntxt, ntxtl);

            } else if (itemObj instanceof SmbFileItem) {
                // Same overlay layout as above, built from a network file item's thumbnail,
                // drawable or type icon.
                SmbFileItem itemImg = (SmbFileItem) itemObj;

                container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setGravity(Gravity.CENTER_HORIZONTAL);
                container.setPadding(6, 6, 6, 6);
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));

                icon = new ImageView(context);
                dragItemSize = (int) DensityUtil.dpToPx(context, 40);

                try {
                    if (itemImg.thumbnail != null) {
                        bitmap = Bitmap.createScaledBitmap(itemImg.thumbnail, (int) dragItemSize, (int) dragItemSize, true);
                    } else if (itemImg.drawable != null) {
                        bitmap = Bitmap.createScaledBitmap(itemImg.drawable.getBitmap(), (int) dragItemSize, (int) dragItemSize, true);
                    } else {
                        bitmap = createSmbIcon(itemImg, (int) dragItemSize, (int) dragItemSize);
                    }

                    icon.setImageBitmap(bitmap);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                    bitmap = null;
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                    SystemUtils.requestGarbageCollection();
                    bitmap = null;
                }
                if (bitmap == null) {
                    icon.setImageResource(R.drawable.drag_icon_60);
                }
                LinearLayout.LayoutParams icll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                container.addView(icon, icll);

                TextView ntxt = new TextView(context);
                ntxt.setGravity(Gravity.CENTER_HORIZONTAL);
                int labelSize = 5;
                ntxt.setTextSize(15f);
                if (itemImg.name != null && itemImg.name.length() > 0) {
                    if (itemImg.name.length() > labelSize) {
                        ntxt.setText(itemImg.name.substring(0, labelSize) + "...");
                    } else {
                        ntxt.setText(itemImg.name);
                    }
                }
                LinearLayout.LayoutParams ntxtl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                container.addView(ntxt, ntxtl);

            } else {
                dragItemSize = 0.0F;
            }
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The container has not been laid out yet, so its width is usually 0 and the icon size
            // stands in. Example: x 500 and size 120 place the window at x 440.
            layoutParams.x = x - (container.getWidth() > 0 ? container.getWidth() : (int) dragItemSize) / 2;
            layoutParams.y = y - grabOffsetY + this.dragOffsetY;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            // The window neither takes focus nor touches, so the gesture keeps reaching this list.
            // It also keeps the screen on and is positioned in full screen coordinates.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.windowAnimations = 0;
            windowManager.addView(container, layoutParams);
            // Marks the offset just passed in as current, so moveTo keeps it until a location
            // update clears the flag.
            locationPending.set(true);
        }

        public void enableScroll() {
            scrolling = true;
        }

        /**
         * Posting goes through the view's handler with a 200 ms delay. Each task reposts itself
         * while scrolling is true, which gives a steady repeat.
         */
        public void scrollUp() {
            SmbDraggableListViewEx.this.getHandler().postDelayed(scrollUpTask, 200);
        }

        public void scrollDown() {
            SmbDraggableListViewEx.this.getHandler().postDelayed(scrollDownTask, 200);
        }

        /**
         * Removes the overlay window only when an icon was built, which start does together with
         * the container. The bitmap reference is dropped with it.
         */
        public void stop() {
            disableScroll();
            if (icon != null) {
                windowManager.removeView(container);
                icon.setImageDrawable(null);
                icon = null;
            }
            if (bitmap != null) {
                bitmap = null;
            }
            container = null;

        }

        public void disableScroll() {
            scrolling = false;
            SmbDraggableListViewEx.this.removeCallbacks(scrollUpTask);
            SmbDraggableListViewEx.this.removeCallbacks(scrollDownTask);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Edge scrolling is handled here, before ListView processes the move, and only during an
        // active drag with a listener. Local y decides the band, and the raw point must lie inside
        // this list's screen rectangle.
        if (dragView != null && dropListener != null && ev.getAction() == MotionEvent.ACTION_MOVE) {

            final int item = (int) ev.getY();
            int eventx = (int) ev.getRawX();
            int eventy = (int) ev.getRawY();
            if (item < scrollEdge) {
                if (windowRect.contains(eventx, eventy)) {
                    // The isScrolling check keeps repeated move events from posting the task again
                    // while a loop is already running.
                    if (!dragView.isScrolling()) {
                        AppLog.logDebug("DraggableListView", "start prev scroll");
                        dragView.enableScroll();
                        dragView.scrollDown();
                    }

                }
            } else if (item > (getHeight() - scrollEdge)) {
                if (windowRect.contains(eventx, eventy)) {
                    if (!dragView.isScrolling()) {
                        AppLog.logDebug("DraggableListView", "start next scroll");
                        dragView.enableScroll();
                        dragView.scrollUp();
                    }

                }
            } else {
                // Leaving both edge bands stops the timed loop. scrollWhileDragging then applies
                // only its per-move scrolling.
                dragView.disableScroll();
            }
        }

        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            return true;
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        AppLog.logDebug("DraggableListView", "onSizeChanged");
        // Recomputing right away would read stale positions, so any pending update is dropped and
        // a new one is posted to run after the layout pass.
        removeCallbacks(locationUpdater);
        post(new Runnable() {
            @Override
            public void run() {
                locationUpdater.run();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a listener the list behaves as a plain ListView and drag never starts.
        if (dropListener == null) {
            return super.onTouchEvent(ev);
        }
        // First test whether the gesture is a long press.
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }

        // Until a long press creates a DragView, events go to normal list handling such as
        // scrolling and clicks.
        if (dragView == null) {
            return super.onTouchEvent(ev);
        }

        final int action = ev.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            final int xd = (int) ev.getX();
            final int yd = (int) ev.getY();
            int eventx = (int) ev.getRawX();
            int eventy = (int) ev.getRawY();
            dragView.moveTo(screenX + xd, yd, (int) ev.getRawY());
            // Only the horizontal range is tested, so a finger left or right of this list counts
            // as outside it and gives the peer panel focus.
            if (eventx >= windowRect.left && eventx <= windowRect.right) {
                int target = dragView.getTargetPosition();
                if (target >= 0) {
                    boolean doCall = false;
                    // The highlight is refreshed on the first event or when the finger reaches a
                    // different row, not on every move within the same row.
                    if (action == MotionEvent.ACTION_DOWN || target != hoverPosition) {
                        doCall = true;
                        AppLog.logDebug("DraggableListView", "move1");
                    }
                    scrollWhileDragging(yd, target, doCall);
                }
                setPeerFocus(false);
            } else {
                setPeerFocus(true);
            }

            break;

        // Cancel is treated the same as up, so a cancelled gesture also resolves a drop. The
        // overlay is removed and the listener cleared before the drop is handled.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragView.stop();
            dropListener.onClear();
            dragView = null;
            if (dropListener != null) {
                eventx = (int) ev.getRawX();
                eventy = (int) ev.getRawY();
                // When hoverPosition holds -2, a release over this list reports a range from the
                // source to the last item. A release on the peer list runs the same cross-panel
                // transfer as below.
                if (hoverPosition == -2) {
                    if (eventx >= windowRect.left && eventx <= windowRect.right) {
                        dropListener.onRangeChanged(dragSourcePosition, getCount() - 1);
                    } else if (peerList != null && peerList.getWindowRect().contains(eventx, eventy)) {
                        // The left panel sends the item to the peer's current path as a local
                        // File. The right panel pastes it into the peer's current directory item.
                        if (leftSide) {
                            File file = new File(peerList.fileBrowser.getCurrentPathText());
                            ((FileListView) fileBrowser).transferSelection(file, dragSourcePosition);
                        } else {
                            SmbFileItem file = ((FileListView) peerList.fileBrowser).getCurrentDir();
                            fileBrowser.pasteSelected(file, dragSourcePosition);
                        }
                    }

                } else if (hoverPosition >= 0) {
                    if (eventx >= windowRect.left && eventx <= windowRect.right) {
                        // Dropping a row on itself is reported like a tap through onItemLoaded.
                        // Any other row reports the source and target as a range.
                        if (dragSourcePosition == hoverPosition) {
                            dropListener.onItemLoaded(dragSourcePosition);
                        } else {
                            dropListener.onRangeChanged(dragSourcePosition, hoverPosition);
                        }
                    } else if (peerList != null && peerList.getWindowRect().contains(eventx, eventy)) {
                        if (leftSide) {
                            File file = new File(peerList.fileBrowser.getCurrentPathText());
                            ((FileListView) fileBrowser).transferSelection(file, dragSourcePosition);
                        } else {
                            SmbFileItem file = ((FileListView) peerList.fileBrowser).getCurrentDir();
                            fileBrowser.pasteSelected(file, dragSourcePosition);
                        }
                    }
                    // Clears the flag on the hover row when it is visible. clearDragHighlights
                    // then resets every item anyway.
                    if (hoverPosition != ListView.INVALID_POSITION) {
                        View v = getVisibleChildAt(hoverPosition);
                        if (v != null) {
                            AppLog.logDebug("DraggableListView", "move2");
                            Object itemObj = getItemAtPosition(hoverPosition);
                            if (itemObj != null) {
                                if (itemObj instanceof CachedImage) {
                                    ((CachedImage) itemObj).dropTarget = false;
                                } else if (itemObj instanceof SmbFileItem) {
                                    ((SmbFileItem) itemObj).isDropTarget = false;
                                }
                            }
                            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                        }
                    }
                }

            }
            clearDragHighlights();
            hoverPosition = ListView.INVALID_POSITION;
            setPeerFocus(false);
            break;

        }
        return true;
    }

    /**
     * Clears dropTarget or isDropTarget on every adapter item, not just the hover row, then refreshes
     * once. The adapter must be a BaseAdapter.
     */
    private void clearDragHighlights() {
        // Needed because rows scrolled off screen keep their flags: the per-row clearing in
        // scrollWhileDragging only reaches visible rows.
        int count = getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            Object obj = getAdapter().getItem(i);
            if (obj instanceof CachedImage) {
                ((CachedImage) obj).dropTarget = false;
            } else if (obj instanceof SmbFileItem) {
                ((SmbFileItem) obj).isDropTarget = false;
            }
        }
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    /**
     * Widens the scroll zones back to the thirds once the finger has moved past them. Example
     * height 900: y 350 sets top to 300, and y 350 is also ≤ 600, so bottom becomes 600.
     */
    private void updateScrollZones(int eventy) {
        int height = getHeight();
        int zone = height / 3;
        if (eventy >= zone) {
            topScrollZone = zone;
        }
        zone = height * 2 / 3;
        if (eventy <= zone) {
            bottomScrollZone = zone;
        }
    }

    /**
     * Called on each move over a valid row. It first scrolls by an amount that depends on depth
     * into a zone, then, if doCall is set, moves the drop highlight to position.
     */
    private void scrollWhileDragging(int eventy, int position, boolean doCall) {
        updateScrollZones(eventy);

        final int height = getHeight();
        final int bottomY = bottomScrollZone;
        int scrollAmount = 0;
        if (eventy > bottomY) {
            // Example height 900, bottom zone 600: y 800 passes the midpoint 750 and scrolls 16, y
            // 700 scrolls 4. With a top zone of 300, y 100 gives -16 and y 200 gives -4.
            if (eventy > (bottomY + height) / 2) {
                scrollAmount = 16;
            } else {
                scrollAmount = 4;
            }
        } else {
            final int topY = topScrollZone;
            if (eventy < topY) {
                if (eventy < topY / 2) {
                    scrollAmount = -16;
                } else {
                    scrollAmount = -4;
                }
            }
        }
        if (scrollAmount != 0) {
            int ptp_position = pointToPosition(probeX, height / 2);
            if (ptp_position == ListView.INVALID_POSITION) {
                ptp_position = pointToPosition(probeX, (height / 2) + getDividerHeight() + 64);
            }
            final View child = getChildAt(ptp_position - getFirstVisiblePosition());
            if (child != null) {
                final int pos = child.getTop();
                // Subtracting a positive amount moves the middle row up, showing later rows. A
                // negative amount moves it down, showing earlier rows.
                setSelectionFromTop(ptp_position, pos - scrollAmount);
            }
        }
        if (doCall) {
            AppLog.logDebug("DraggableListView", "scrollList");
            synchronized (this) {

                // The old hover row is unflagged only when still visible. Its flag otherwise stays
                // until clearDragHighlights runs on release.
                if (hoverPosition != ListView.INVALID_POSITION) {
                    View v = getVisibleChildAt(hoverPosition);
                    if (v != null) {
                        AppLog.logDebug("DraggableListView", "move2");
                        Object itemObj = getItemAtPosition(hoverPosition);
                        if (itemObj instanceof CachedImage) {
                            ((CachedImage) itemObj).dropTarget = false;
                        } else if (itemObj instanceof SmbFileItem) {
                            ((SmbFileItem) itemObj).isDropTarget = false;
                        }
                    }
                }
                AppLog.logDebug("DraggableListView", "position=" + position);
                // The new row is flagged only if visible, and one notifyDataSetChanged redraws
                // both rows. The adapter must be a BaseAdapter.
                hoverPosition = position;
                View v = getVisibleChildAt(hoverPosition);
                if (v != null) {
                    AppLog.logDebug("DraggableListView", "move3");
                    Object itemObj = getItemAtPosition(hoverPosition);
                    if (itemObj instanceof CachedImage) {
                        ((CachedImage) itemObj).dropTarget = true;
                    } else if (itemObj instanceof SmbFileItem) {
                        ((SmbFileItem) itemObj).isDropTarget = true;
                    }
                }
                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Decides both which panel is the peer and which cross-panel transfer runs on drop.
     */
    public void setLeftSide(boolean leftSide) {
        this.leftSide = leftSide;
    }

    /**
     * Passing null turns off drag handling entirely and makes touch handling that of a plain list.
     */
    public void setDropListener(CacheCallback l) {
        dropListener = l;
    }

    /**
     * Must be set before any drag or focus change, because setPeerFocus, setFocus and the drop
     * paths use it without a null check.
     */
    public void setFileListview(SmbFileListView fileBrowser) {
        this.fileBrowser = fileBrowser;
    }
}
