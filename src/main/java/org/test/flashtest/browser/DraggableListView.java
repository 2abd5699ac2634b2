/*
 * A list view whose rows can be dragged by long press, shown as a floating icon-and-name window
 * that follows the finger. A long press either reports the row to the CacheCallback (dragging off)
 * or creates a DragShadow. onTouchEvent then moves the shadow, marks the row under it through
 * CachedImage.dropTarget and refreshes the adapter. On release it reports the start and end rows
 * and clears every flag. Scrolling has two paths: a 200 ms self-reposting timer started by
 * dispatchTouchEvent near the top or bottom edge, and small per-move nudges from scrollForDrag. A
 * non-null dragShadow means a drag is in progress, and no drag handling happens until
 * setDropListener has been called.
 */
package org.test.flashtest.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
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

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyHeaderListView;
import org.test.flashtest.editor.hex.control.HeaderViewListAdapterEx;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.ThemeUtils;

public class DraggableListView extends MyHeaderListView {
  private final static String TAG = "DraggableListView";

  /**
   * Receives long-press, drop and range results; while it is null, onTouchEvent behaves like a
   * plain list.
   */
  private CacheCallback dropListener;
  /**
   * Height of the top and bottom bands, in pixels, in which dispatchTouchEvent starts timed
   * auto-scrolling.
   */
  private final int scrollEdgeMargin = 64; //64px
  private GestureDetector gestureDetector;
  private Rect tempRect = new Rect();
  /**
   * Cleared by a size change; moveShadow then re-derives rawOffset from the next event's raw and
   * local y.
   */
  private AtomicBoolean dragActive = new AtomicBoolean(false);
  private boolean dragEnabled = false;

  /**
   * Flat position of the current drop target, headers included, as getItemAtPosition expects; -1
   * means no target.
   */
  private int dragPosition; //getItemAtPosition()
  /**
   * Row where the drag began, compared with dragPosition on release.
   */
  private int dragFromPosition;
  /**
   * Non-null from the long press that starts a drag until ACTION_UP or ACTION_CANCEL.
   */
  private DragShadow dragShadow;

  /**
   * Finger y limits for scrollForDrag; above the top limit or below the bottom limit the list is
   * nudged.
   */
  private int topScrollEdge;
  private int bottomScrollEdge;
  /**
   * Pixels moved per auto-scroll tick, 20 dp.
   */
  private final int autoScrollStep; // scrolling rate
  private int touchSlop;

  /**
   * Light themes get the black-bordered shadow background.
   */
  private boolean useBlackBorder;

  public DraggableListView(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.listViewStyle);
  }

  public DraggableListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    autoScrollStep = (int) DensityUtil.dpToPx(context, 20);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    useBlackBorder = ThemeUtils.isLightTheme(context);

    // The list's own haptic feedback is off; onLongPress triggers it explicitly on the pressed
    // row.
    setHapticFeedbackEnabled(false);

    gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
      public void onLongPress(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // pointToPosition gives a negative value when no row is under the point, and then the long
        // press is ignored.
        int itemPos = pointToPosition(x, y);

        if (itemPos < 0) {
          return;
        }

        // Child index is the flat position minus the first visible position; row 12 with row 10
        // first visible is child 2.
        View hapticView = getChildAt(itemPos - getFirstVisiblePosition());
        if (hapticView == null) {
          hapticView = DraggableListView.this;
        }
        hapticView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        // With dragging off, a long press only reports the row to the callback.
        if (dragEnabled == false) {
          if (dropListener != null) {
            dropListener.onItemLoaded(itemPos);
          }
          return;
        }

        // A shadow left from an unfinished drag is removed before a new one starts.
        if (dragShadow != null) {
          dragShadow.removeShadow();
          dropListener.onClear();
          dragShadow = null;
        }

        // Rows the callback does not report as cached cannot be dragged.
        if (dropListener != null) {
          if (!dropListener.isItemCached(itemPos)) {
            return;
          }
        }

        dragPosition = itemPos;
        dragFromPosition = dragPosition;

        View item = getChildAt(itemPos - getFirstVisiblePosition());
        item.setPressed(false);

        dragShadow = new DragShadow(getContext());
        // rawY minus y is the list's top offset on screen, needed because the shadow window is
        // placed in screen coordinates.
        dragShadow.startDrag(x, y, ((int) ev.getRawY()) - y, item);

        dropListener.onRelease();

        // Edges start at the list's thirds but are kept at least the touch slop from the press
        // point, so holding still does not scroll. Height 900, slop 24, press at y=100 gives top
        // edge 76 and bottom edge 600.
        int height = getHeight();
        topScrollEdge = Math.min(y - touchSlop, height / 3);
        bottomScrollEdge = Math.max(y + touchSlop, height * 2 / 3);
      }
    });

    // Returning true marks the long click handled, so the list's default long-click handling does
    // not run; the gesture detector drives the drag.
    setOnItemLongClickListener(new OnItemLongClickListener() {
      public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        return true;
      }
    });
  }

  /**
   * Only chooses what a long press does; a drag already under way is unaffected.
   */
  public void setEnableDragAndDrop(boolean enable) {
    this.dragEnabled = enable;
  }

  public int getHeaderCount() {
    return getHeaderViewsCount();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    AppLog.logDebug(TAG, "onSizeChanged");
    // The list may have moved on screen, so the next moveShadow must recompute rawOffset.
    dragActive.set(false);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Runs before onTouchEvent, and only during a drag.
    if (dragShadow != null && dropListener != null) {
      if (event.getAction() == MotionEvent.ACTION_MOVE) {
        AppLog.logDebug(TAG, "y1=" + event.getY());
        final int y = (int) event.getY();
        // Each band posts its runnable once; later moves see isScrolling true and post nothing, so
        // one chain runs at a time.
        if (y < scrollEdgeMargin) {
          if (dragShadow.isScrolling() == false) {
            AppLog.logDebug(TAG, "start prev scroll");
            dragShadow.enableScrolling();
            dragShadow.schedulePrevScroll();
          }
        } else if (y > getHeight() - scrollEdgeMargin) {
          if (dragShadow.isScrolling() == false) {
            AppLog.logDebug(TAG, "start next scroll");
            dragShadow.enableScrolling();
            dragShadow.scheduleNextScroll();
          }
        } else {
          // Leaving both bands stops the chain: a runnable already posted scrolls once more but
          // does not repost.
          dragShadow.disableScrolling();
        }
      }
    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (dropListener == null) {
      return super.onTouchEvent(event);
    }
    // The detector sees every event so it can time a long press; an event it consumes never
    // reaches the list.
    if (gestureDetector.onTouchEvent(event)) {
      return true;
    }
    // With no drag, normal list handling runs; its exceptions are logged and the event counted as
    // handled.
    if (dragShadow == null) {
      try {
        return super.onTouchEvent(event);
      } catch (Exception e) {
        AppLog.logThrowable(e);
        return true;
      }
    }

    int action = event.getAction();
    switch (event.getAction()) {
      // The shadow is removed before the callback learns the result.
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        dragShadow.removeShadow();
        dropListener.onClear();
        dragShadow = null;
        if (dropListener != null) {
          // A dragPosition of -2 reports a range from the start row to the last row, getCount() -
          // 1.
          if (dragPosition == -2) {
            dropListener.onRangeChanged(dragFromPosition, getCount() - 1);
          } else if (dragPosition >= 0) {
            // Dropping back on the start row counts as a plain selection of it; otherwise the
            // start and target rows go out as a range.
            if (dragFromPosition == dragPosition) {
              notifyDropInPlace(dragFromPosition);
            } else {
              dropListener.onRangeChanged(dragFromPosition, dragPosition);
            }
            if (dragPosition != -1) {
              if (getViewForPosition(toDataPosition(dragPosition)) != null
                  && getItemAtPosition(dragPosition) instanceof CachedImage) {
                AppLog.logDebug(TAG, "move2");
                ((CachedImage) getItemAtPosition(dragPosition)).dropTarget = false;
                refreshAdapter();
              }
            }
          }
        }
        // Every dropTarget flag is cleared, and dragPosition is reset, so the next drag starts with no
        // highlighted row.
        clearDragFlags();
        dragPosition = -1;
        return true;
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        // DOWN and MOVE both move the shadow; the target is the row at the shadow's last y.
        dragShadow.moveShadow(x, y, (int) event.getRawY());
        final int position = dragShadow.findTargetPosition();
        // Over a gap or outside all rows the position is negative, and neither scrolling nor the
        // target changes.
        if (position >= 0) {
          // ACTION_DOWN always counts as a new position. Otherwise the dropTarget row and the adapter
          // refresh change only when the row under the finger changes, not on every move.
          boolean isNewPos = (action == MotionEvent.ACTION_DOWN) || (position != dragPosition);
          if (isNewPos) {
            AppLog.logDebug(TAG, "move1");
          }
          scrollForDrag(y, position, isNewPos);
        }
        break;
    }
    return true;
  }

  private void clearDragFlags() {
    // Each adapter item is treated as a CachedImage, null items are skipped, and one refresh
    // follows the loop.
    final int count = getAdapter().getCount();
    for (int i = 0; i < count; i++) {
      final CachedImage item = (CachedImage) getAdapter().getItem(i);
      if (item != null)
        item.dropTarget = false;
    }
    refreshAdapter();
  }

  private void notifyDropInPlace(int position) {
    // Clears the list's pressed look, then reports the row through onItemLoaded, the same callback
    // a long press uses when dragging is off.
    setPressed(false);

    CacheCallback dropListener = this.dropListener;
    if (dropListener != null) {
      dropListener.onItemLoaded(position);
    }
  }

  /**
   * With 2 headers, flat position 5 becomes 3 and flat position 1 becomes -1; without headers the
   * value passes through unchanged.
   */
  public int toDataPosition(int selectionPosition) {
    int headerCount = getHeaderViewsCount();
    if (headerCount > 0) {
      selectionPosition -= headerCount;
      if (selectionPosition < 0) {
        selectionPosition = -1;
      }
    }
    return selectionPosition;
  }

  /**
   * Takes a data position, headers excluded. With first visible flat position 3 and one header,
   * firstPosition is 2, so data position 4 is child 2. Off-screen rows give null, which callers
   * use to skip flag changes.
   */
  private View getViewForPosition(int position) {
    int firstPosition = getFirstVisiblePosition() - getHeaderViewsCount();
    int wantedChild = position - firstPosition;
    if (wantedChild < 0 || wantedChild >= getChildCount()) {
      AppLog.logTrace(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
      return null;
    }
    return getChildAt(wantedChild);
  }

  /**
   * Once the finger enters the middle third, an edge set at long press is reset to the third
   * boundary, so edges only move outward to the thirds. Height 900, top edge 76: finger at 350
   * sets the top edge to 300.
   */
  private void updateScrollEdges(int y) {
    final int parentHeight = getHeight();
    final int refHeight = parentHeight / 3;

    if (y >= refHeight) {
      topScrollEdge = refHeight;
    }

    final int refBottom = parentHeight * 2 / 3;
    if (y <= refBottom) {
      bottomScrollEdge = refBottom;
    }
  }

  /**
   * Called on every DOWN or MOVE over a row; scrolls a few pixels per event and, when
   * newPosInvalidate is set, moves the drop-target flag.
   */
  private void scrollForDrag(int y, int newPos, boolean newPosInvalidate) {
    updateScrollEdges(y);

    int scrollOffset = 0;
    int listHeight = getHeight();
    if (y > bottomScrollEdge) {
      // The halfway point between the bottom edge and the list bottom splits slow from fast.
      // Height 900, edge 600: divider 750, so y=800 scrolls 16 px and y=700 scrolls 4 px.
      int divider = (listHeight + bottomScrollEdge) / 2;
      if (y > divider) {
        scrollOffset = 16;
      } else {
        scrollOffset = 4;
      }

    } else if (y < topScrollEdge) {
      // Halfway between the list top and the top edge; an edge of 300 gives divider 150, so y=100
      // scrolls 16 px up.
      int divider = topScrollEdge / 2;
      if (y < divider) {
        scrollOffset = -16;
      } else {
        scrollOffset = -4;
      }
    }

    if (scrollOffset != 0) {
      // The middle row anchors the scroll; if the midpoint hits a divider or gap, a point 64 px
      // plus divider height lower is tried. If both miss, getChildAt returns null and this event
      // does not scroll.
      int position = pointToPosition(0, listHeight / 2);
      if (position == AdapterView.INVALID_POSITION) {
        position = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
      }
      View selectedView = getChildAt(position - getFirstVisiblePosition());
      if (selectedView != null) {
        // The same row is placed offset pixels higher, so a positive offset reveals later rows and
        // a negative one earlier rows.
        setSelectionFromTop(position, selectedView.getTop() - scrollOffset);
      }
    }
    if (newPosInvalidate) {
      AppLog.logDebug(TAG, "scrollList");
      // The dropTarget flag moves from the old target row to the new one, and then the adapter
      // redraws.
      synchronized (DraggableListView.this) {
        if (dragPosition != -1) {
          if (getViewForPosition(toDataPosition(dragPosition)) != null
              && getItemAtPosition(dragPosition) instanceof CachedImage) {
            AppLog.logDebug(TAG, "move2");
            ((CachedImage) getItemAtPosition(dragPosition)).dropTarget = false;
          }
        }
        AppLog.logDebug(TAG, "position=" + newPos);
        dragPosition = newPos;
        // As with clearing, the flag is set only on a visible CachedImage row; an off-screen
        // target is still recorded in dragPosition.
        if (getViewForPosition(toDataPosition(dragPosition)) != null
            && getItemAtPosition(dragPosition) instanceof CachedImage) {
          AppLog.logDebug(TAG, "move3");
          ((CachedImage) getItemAtPosition(dragPosition)).dropTarget = true;
        }
        refreshAdapter();
      }
    }
  }

  /**
   * A null listener turns off all drag handling in onTouchEvent.
   */
  public void setDropListener(CacheCallback l) {
    dropListener = l;
  }

  /**
   * Owns the floating shadow window and the two scroll runnables; its scrolling flag decides
   * whether they repost.
   */
  class DragShadow {
    /**
     * List-relative coordinates of the finger; lastY picks the drop target.
     */
    private int lastX, lastY; // current drag position
    /**
     * Distance from the dragged row's top to the press point, kept constant so the shadow does not
     * jump under the finger.
     */
    private int grabOffset; // finger's offset in selected view
    /**
     * Finger's screen y minus its list y, used to turn list coordinates into window coordinates.
     */
    private int rawOffset;
    private int itemHeight;
    private boolean scrolling = false;
    private Context context;
    private LinearLayout shadowLayout;
    private ImageView iconView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Bitmap dragBitmap;
    private int prevY;

    public DragShadow(Context context) {
      this.context = context;
      windowManager = (WindowManager) context.getSystemService("window");
    }

    /**
     * When item.entryType is 1, the icon comes from FileIcons using item.fileType. When it is 2, the
     * folder icon is used. Any other value uses the unknown-file icon. The result is null when no
     * drawable id is found.
     */
    private Bitmap createDragBitmap(CachedImage item, int dragImageWidth, int dragImageHeight) {
      int drawableId = 0;
      if (item.entryType == 1) {
        drawableId = FileIcons.getIconResId(item.fileType);
      } else if (item.entryType == 2) {
        drawableId = R.drawable.folder_basic;
      } else {
        drawableId = R.drawable.file_unknow_icon;
      }

      Bitmap dragBitmap = null;
      if (drawableId > 0) {
        dragBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(drawableId)).getBitmap(),
            dragImageWidth, dragImageHeight, true);
      }
      return dragBitmap;
    }

    public int findTargetPosition() {
      // x is fixed at 0, so only the vertical position chooses the row.
      return pointToPosition(0, lastY);
    }

    public void moveShadow(int x, int y, int rawY) {
      if (shadowLayout != null) {
        // After a size change the offset is taken afresh from this event.
        if (dragActive.get() == false) {
          rawOffset = rawY - y;
          dragActive.set(true);
        }
        prevY = lastY;
        lastX = x;
        lastY = y;

        layoutParams.x = lastX - shadowLayout.getWidth() / 2;
        // Press 30 px below the row top gives grabOffset 30; with rawOffset 150 and the finger at
        // y=400 the window top is at 520 on screen.
        layoutParams.y = lastY - grabOffset + rawOffset;
        windowManager.updateViewLayout(shadowLayout, layoutParams);
      }
    }

    public boolean isScrolling() {
      return scrolling;
    }

    /**
     * Early returns leave shadowLayout null, so moveShadow does nothing and removeShadow skips the
     * window while the drag state still runs.
     */
    public void startDrag(int lastX, int lastY, int rawOffset, View item) {
      disableScrolling();
      this.lastX = lastX;
      this.lastY = lastY;
      prevY = lastY;
      this.rawOffset = rawOffset;
      this.grabOffset = lastY - item.getTop();
      itemHeight = item.getHeight();

      // dragFromPosition must already be set, as onLongPress does before calling this.
      CachedImage entry = (CachedImage) getAdapter().getItem(dragFromPosition);
      if (entry == null) {
        return;
      }

      // Do not create the shadow when the activity is already finishing.
      if (context != null && context instanceof Activity && ((Activity) context).isFinishing()) {
        return;
      }

      int padding = (int) DensityUtil.dpToPx(3);
      shadowLayout = new LinearLayout(context);
      shadowLayout.setOrientation(LinearLayout.VERTICAL);
      shadowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
      shadowLayout.setPadding(padding, padding, padding, padding);
      if (useBlackBorder) {
        shadowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_black_line_border));
      } else {
        shadowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));
      }
      iconView = new ImageView(context);
      // The picture is scaled to 40 dp and shown inside a 60 dp image view.
      float dragImageScale = (int) DensityUtil.dpToPx(context, 40);
      try {
        // Order of preference: the item's bitmap, then its drawable, then an icon chosen from its
        // type.
        if (entry.bitmap != null) {
          this.dragBitmap = Bitmap.createScaledBitmap(entry.bitmap, (int) dragImageScale, (int) dragImageScale, true);
        } else if (entry.drawable != null) {
          this.dragBitmap = Bitmap.createScaledBitmap(entry.drawable.getBitmap(), (int) dragImageScale, (int) dragImageScale,
              true);
        } else {
          this.dragBitmap = createDragBitmap(entry, (int) dragImageScale, (int) dragImageScale);
        }
        iconView.setImageBitmap(this.dragBitmap);
      } catch (Exception e) {
        AppLog.logThrowable(e);
        this.dragBitmap = null;
      } catch (OutOfMemoryError e) {
        AppLog.logThrowable(e);
        SystemUtils.requestGarbageCollection();
        this.dragBitmap = null;
      }
      if (this.dragBitmap == null) {
        iconView.setImageResource(R.drawable.drag_icon_60);
      }

      int iconSize = (int) DensityUtil.dpToPx(context, 60);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
      shadowLayout.addView(iconView, lp);

      TextView textView = new TextView(context);
      textView.setGravity(Gravity.CENTER_HORIZONTAL);
      textView.setTextSize(12);
      // The name is one ellipsized line no wider than the icon.
      textView.setMaxWidth(iconSize);
      textView.setMaxLines(1);
      textView.setEllipsize(TextUtils.TruncateAt.END);
      if (entry.name != null && entry.name.length() > 0) {
        textView.setText(entry.name);
      }
      LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      shadowLayout.addView(textView, lp2);

      layoutParams = new WindowManager.LayoutParams();
      layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

      // Before layout the width is 0, so the 40 dp size estimates it; moveShadow later centres
      // with the real width.
      layoutParams.x = lastX - ((shadowLayout.getWidth() > 0) ? shadowLayout.getWidth() : (int) dragImageScale) / 2;
      layoutParams.y = lastY - grabOffset + rawOffset;

      layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
      layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
      // A non-touchable window lets every touch fall through to the list, which keeps receiving
      // the drag moves.
      layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
          | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
          | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
          | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
      layoutParams.format = PixelFormat.TRANSLUCENT;
      layoutParams.windowAnimations = 0;
      try {
        // On failure iconView becomes null, so a non-null iconView marks an added window, which
        // removeShadow relies on.
        windowManager.addView(shadowLayout, layoutParams);
      } catch (Exception e) {
        AppLog.logThrowable(e);
        shadowLayout = null;
        iconView = null;
      }
      dragActive.set(true);
    }

    public void enableScrolling() {
      scrolling = true;
    }

    Runnable scrollUpRunnable = new Runnable() {
      @Override
      public void run() {
        int pos = 0;
        try {
          if (dragShadow != null) {
            pos = dragShadow.findTargetPosition();
          }
        } catch (NullPointerException npe) {
          AppLog.logThrowable(npe);
        }

        // Tripled when the shadow's y is over no row, for example above the first row; negative
        // moves content down toward earlier rows.
        int scrollOffset = -autoScrollStep;
        if (pos < 0) {
          scrollOffset = -autoScrollStep * 3;
        }

        int listHeight = getHeight();
        int position = pointToPosition(0, listHeight / 2);
        if (position == AdapterView.INVALID_POSITION) {
          position = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
        }
        View selectedView = getChildAt(position - getFirstVisiblePosition());
        if (selectedView != null) {
          int top = selectedView.getTop();
          // Below API 21 the tick moves nothing but still reposts while scrolling.
          if (Build.VERSION.SDK_INT >= 21) {
            setSelectionFromTop(position, top - scrollOffset);
          }
        }

        if (scrolling)
          schedulePrevScroll();
      }
    };

    Runnable scrollDownRunnable = new Runnable() {
      @Override
      public void run() {
        boolean isShadowViewTouchBottom = false;
        try {
          if (dragShadow != null && dragShadow.shadowLayout != null) {
            // Speed triples once the shadow's bottom plus 5 dp reaches the list's bottom on
            // screen; a list bottom at 1000 and shadow bottom at 992 triggers it when 5 dp is more
            // than 8 px.
            int margin = (int) DensityUtil.dpToPx(5);
            try {
              int[] shadowLocation = new int[2];
              dragShadow.shadowLayout.getLocationOnScreen(shadowLocation);
              int[] listLocation = new int[2];
              DraggableListView.this.getLocationOnScreen(listLocation);
              if (shadowLocation[1] + dragShadow.shadowLayout.getHeight() + margin >= listLocation[1]
                  + DraggableListView.this.getHeight()) {
                isShadowViewTouchBottom = true;
              }
            } catch (NoSuchMethodError e) {
              AppLog.logThrowable(e);
            }
          }
        } catch (Throwable th) {
          AppLog.logThrowable(th);
        }

        int scrollOffset = autoScrollStep;
        if (isShadowViewTouchBottom) {
          scrollOffset = autoScrollStep * 3;
        }

        int listHeight = getHeight();
        int position = pointToPosition(0, listHeight / 2);
        if (position == AdapterView.INVALID_POSITION) {
          position = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
        }
        View selectedView = getChildAt(position - getFirstVisiblePosition());
        if (selectedView != null) {
          int top = selectedView.getTop();
          if (Build.VERSION.SDK_INT >= 21) {
            setSelectionFromTop(position, top - scrollOffset);
          }
        }
        if (scrolling)
          scheduleNextScroll();
      }
    };

    public void scheduleNextScroll() {
      // Each run reposts itself while scrolling is true, giving one step every 200 ms.
      DraggableListView.this.getHandler().postDelayed(scrollDownRunnable, 200);
    }

    public void schedulePrevScroll() {
      DraggableListView.this.getHandler().postDelayed(scrollUpRunnable, 200);
    }

    public void removeShadow() {
      // Stopping scrolling first ends any pending chain after its current run.
      disableScrolling();
      if (iconView != null) {
        windowManager.removeView(shadowLayout);
        iconView.setImageDrawable(null);
        iconView = null;
      }
      if (dragBitmap != null) {
        dragBitmap = null;
      }
      shadowLayout = null;
    }

    public void disableScrolling() {
      scrolling = false;
    }
  }

  public void refreshAdapter() {
    // A list with headers wraps the adapter, so the wrapper's notifyWrappedChanged is used;
    // otherwise the adapter is treated as a BaseAdapter.
    if (getAdapter() instanceof HeaderViewListAdapterEx) {
      ((HeaderViewListAdapterEx) getAdapter()).notifyWrappedChanged();
    } else {
      ((BaseAdapter)getAdapter()).notifyDataSetChanged();
    }
  }
}
