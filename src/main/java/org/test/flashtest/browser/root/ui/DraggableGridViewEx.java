package org.test.flashtest.browser.root.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.filebrowser.copymove.CacheCallback;

import rootfile.FileItem;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIcons;

/**
 * A {@link GridView} that allows initiation of a drag and drop
 * operation.
 */
public class DraggableGridViewEx extends GridView {
	private static final String TAG = "DraggableGridViewEx";

	/**
	 * If the user drags within 64 pixels from the top or bottom
	 * edges, begin scrolling the grid.
	 */
	private final int edgeMargin = 64;
	/**
	 * Amount of pixels to scroll by on each scroll step while the user
	 * is dragging near an edge of the grid.
	 */
	private final int scrollStep = 50;

	/**
	 * Duration of a scroll step and delay before it is run.
	 */
	private final int scrollDelay = 200;

	private Rect tempRect;
	/**
	 * Whether the drag shadow's vertical screen offset is known.
	 * Reset when the size of this view changes.
	 */
	private AtomicBoolean sizeChangePending;
	/**
	 * {@link DragShadow} for the current drag, or null if a drag
	 * isn't in progress.
	 */
	private DragShadow dragShadow;

	/**
	 * Listens to drag events.
	 */
	private CacheCallback dropListener;

	/**
	 * The position that the user was at when the currently active drag
	 * began. This matters when a drag ends, so that you can know where the
	 * user first started dragging.
	 */
	private int dragOriginPosition;

	/**
	 * The current position of the item being dragged over.
	 */
	private int dragPosition;

	private boolean dragEnabled;
	private int touchSlop;
	private int upperBound;
	private int lowerBound;
	public int markedPosition = -1;

	public DraggableGridViewEx(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.gridViewStyle);
	}

	/**
	 * Returns the view at the given position in the grid.
	 */
	private View getViewForPosition(int position) {
		// Converts an adapter position to a child index. Positions scrolled off screen have no
		// child view and yield null.
		int index = position - getFirstVisiblePosition();
		if ((index < 0) || (index >= getChildCount())) {
			AppLog.logTrace(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
			return null;
		} else {
			return getChildAt(index);
		}
	}

	/**
	 * Clears item selection by iterating through all items
	 * and unselecting them.
	 */
	private void clearItemSelection() {
		// Assumes every adapter item is a FileItem and the adapter is a BaseAdapter; null items
		// are skipped.
		int size=getAdapter().getCount();
		for (int i=0;i<size;i++) {
			FileItem item=(FileItem)getAdapter().getItem(i);
			if (item!=null) item.selected=false;
		}
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Does nothing unless boundReached is true. The highlight moves from the old dragPosition to
	 * hoverPosition, and the old item is cleared only while its view is still on screen.
	 */
	private void updateDragPosition(int eventY, int hoverPosition, boolean boundReached) {
		if (boundReached) {
			AppLog.logDebug(TAG, "scrollList");
			synchronized (this) {
				if (dragPosition != -1 && getViewForPosition(dragPosition) != null) {
					AppLog.logDebug(TAG, "move2");
					FileItem item=(FileItem)getItemAtPosition(dragPosition);
					item.selected=false;
				}
				AppLog.logDebug(TAG, "position="+hoverPosition);
				dragPosition = hoverPosition;
				if (getViewForPosition(dragPosition) != null) {
					AppLog.logDebug(TAG, "move3");
					FileItem item=(FileItem)getItemAtPosition(dragPosition);
					item.selected=true;
				}
				((BaseAdapter) getAdapter()).notifyDataSetChanged();
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
		super.attachLayoutAnimationParameters(child, params, index, count);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only matters during a drag. Moves within edgeMargin of the top or bottom post a delayed
		// scroll step; the event is always passed on to super afterwards.
		if (dragShadow != null && dropListener != null) {
			int action = ev.getAction();
			switch (action) {
				case MotionEvent.ACTION_MOVE:
					int y = (int) ev.getY();
					AppLog.logDebug(TAG, "y=" + y +
							", top=" + getTop() +
							", bottom=" + getBottom());
					if (y < edgeMargin) {
						// User is near top of the list--scroll the
						// list up.
						if (!dragShadow.isScrolling()) {
							AppLog.logDebug(TAG, "start prev scroll");
							dragShadow.scheduleScrollUp();
						}
					} else if (y > getHeight() - edgeMargin) {
						// User is near bottom of list--scroll the
						// list down.
						if (!dragShadow.isScrolling()) {
							AppLog.logDebug(TAG, "start next scroll");
							dragShadow.scheduleScrollDown();
						}
					} else {
						// Cancel any scrolling that may have been
						// happening.
						dragShadow.resetScrolling();
					}
					break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Always returns false, so this view never takes events away from its children; super is
		// still consulted on every event.
		boolean superWantsIt = super.onInterceptTouchEvent(ev);

		int action = ev.getAction();
		if (superWantsIt) {
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					onWindowFocusChanged(false);
					onWindowFocusChanged(true);
					break;
			}
		}

		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		AppLog.logDebug(TAG, "onSizeChanged");
		// Forces the next moveShadow to recompute the screen offset, because a resize can shift
		// the view on screen.
		sizeChangePending.set(false);
	}

	private GestureDetector gestureDetector;
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dropListener == null) {
			return super.onTouchEvent(ev);
		}

		// The detector sees every event first so a long press can start a drag. Events it consumes
		// never reach the grid.
		if (gestureDetector.onTouchEvent(ev)) {
			return true;
		}

		if (dragShadow == null) {
			return super.onTouchEvent(ev);
		}

		int action = ev.getAction();
		switch (ev.getAction()) {

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragShadow.stopDrag();
				// The listener is cleared before the drop is reported below.
				dropListener.onClear();
				dragShadow = null;
				// Notify the drop listener that we've finished
				// dragging and where the item was dropped.
				if (dropListener != null) {
					// A dragPosition of -2 is reported as a drop after the last item.
					if (dragPosition == -2 ) {
						dropListener.onRangeChanged(dragOriginPosition, getCount()-1);
					} else if (dragPosition >= 0 ) {
						// Releasing on the starting item counts as a tap, and is reported only if
						// the finger is still over an item.
						if (dragOriginPosition == dragPosition) {
							int pos = this.pointToPosition((int)ev.getX(), (int)ev.getY());
							if (pos != INVALID_POSITION) {
								dropListener.onItemLoaded(dragOriginPosition);
							}
						} else {
							dropListener.onRangeChanged(dragOriginPosition, dragPosition);
						}
						if (dragPosition != -1 && getViewForPosition(dragPosition) != null) {
							AppLog.logDebug(TAG, "move2");
							FileItem item=(FileItem)getItemAtPosition(dragPosition);
							item.selected=false;
							((BaseAdapter) getAdapter()).notifyDataSetChanged();
						}
					}
				}
				// Every item is unselected on release, whatever the drop outcome.
				clearItemSelection();
				dragPosition = -1;
				return true;

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				int eventX = (int) ev.getX();
				int eventY = (int) ev.getY();
				int eventRawY = (int) ev.getRawY();
				dragShadow.moveShadow(eventX, eventY, eventRawY);
				int hoverPosition = dragShadow.getHoverPosition();
				// pointToPosition gives INVALID_POSITION (-1) between or outside items, and the
				// last valid dragPosition is then kept.
				if (hoverPosition >= 0) {
					// ACTION_DOWN always counts as a change so the first hovered item gets
					// highlighted.
					boolean changed = action == MotionEvent.ACTION_DOWN || hoverPosition != dragPosition;
					updateDragPosition(eventY, hoverPosition, changed);
				}

				return true;
		}
		return true;
	}

	//--------------------------------------------------
	class DragShadow {
		private boolean scrolling = false;
		private Context context;
		private int lastY;
		private int previousY;
		private int touchOffsetY;
		private int lastX;
		private int offsetY;

		private int itemHeight;
		private WindowManager windowManager;
		private WindowManager.LayoutParams shadowParams;
		private LinearLayout shadowLayout;
		private ImageView shadowImage;
		private Bitmap shadowBitmap;

		/**
		 * Re-posts itself only while scrolling is true; resetScrolling also drops the pending step.
		 */
		private Runnable scrollUpTask = new Runnable() {
			@Override
			public void run() {
				DraggableGridViewEx.this.smoothScrollBy(-scrollStep, scrollDelay);
				if (scrolling) {
					scheduleScrollUp();
				}
			}
		};

		private Runnable scrollDownTask = new Runnable() {
			@Override
			public void run() {
				DraggableGridViewEx.this.smoothScrollBy(scrollStep, scrollDelay);
				if (scrolling) {
					scheduleScrollDown();
				}
			}
		};

		public DragShadow(Context context) {
			this.context = context;
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}

		/**
		 * Returns null when no icon id is found. The drawable must be a BitmapDrawable for the
		 * cast to succeed.
		 */
		private Bitmap createItemBitmap(FileItem fi, int cx, int cy) {
			int idx = -1;
			if (fi.directory == false)
				idx = FileIcons.getIconResId(fi.fileType);
			else
				idx = R.drawable.folder_basic;

			Bitmap retBmp = null;
			if (idx > 0) {
				retBmp = Bitmap.createScaledBitmap(((BitmapDrawable)DraggableGridViewEx.this.getResources().getDrawable(idx)).getBitmap(), cx, cy, true);
			}

			return retBmp;
		}

		public int getHoverPosition() {
			int pos = DraggableGridViewEx.this.pointToPosition(lastX, lastY);
			AppLog.logDebug(TAG, "pos="+pos);
			return pos;
		}

		public void moveShadow(int itemX, int itemY, int itemRawY) {
			if (!sizeChangePending.get()) {
				// Screen offset is raw Y minus view Y, e.g. raw 500 at view y 300 gives 200. It is
				// recomputed once after each size change.
				offsetY = itemRawY - itemY;
				sizeChangePending.set(true);
			}

			previousY = lastY;

			lastX = itemX;
			lastY = itemY;
			// The shadow is centred horizontally on the finger and keeps the original grab point
			// vertically: touchOffsetY 20, y 300, offsetY 200 puts the window at 480.
			if (shadowParams != null && shadowLayout != null) {
				shadowParams.x = lastX - shadowLayout.getWidth() / 2;
				shadowParams.y = lastY - touchOffsetY + offsetY;
				windowManager.updateViewLayout(shadowLayout, shadowParams);
			}
		}

		public boolean isScrolling() {
			return scrolling;
		}

		/**
		 * Starts a drag operation to move the item that was at the
		 * drag origin position.
		 *
		 * @param x The initial X-coordinate.
		 * @param y The initial Y-coordinate.
		 * @param screenOffsetY The offset between screen and view Y-coordinates.
		 * @param view The view of the dragged item.
		 */
		public void startDrag(int x, int y, int screenOffsetY, View view) {
			resetScrolling();

			// Remember where the motion event started within the view we're
			// dragging.
			lastY = y;
			previousY = y;

			offsetY = screenOffsetY;

			touchOffsetY = y - view.getTop();
			itemHeight = view.getHeight();

			// For a null item, startDrag returns before any shadow window is added.
			FileItem fi=(FileItem)getAdapter().getItem(dragOriginPosition);
			if (fi == null) {
				return;
			}

			// Build an on-screen image for the dragged item.
			shadowLayout = new LinearLayout(context);
			shadowLayout.setOrientation(LinearLayout.VERTICAL);
			shadowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			shadowLayout.setPadding(6, 6, 6, 6);
			shadowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));

			shadowImage = new ImageView(context);
			// 40dp in pixels, rounded; at density 2 this is 80.
			float convertDp = (int) ((DensityUtil.dpToPx(context, 40.0F) + 0.5F) * 10.0F / 10.0F);

			if (fi.thumbnail != null) { //From thumbnail
				int cx = (int)convertDp;
				int cy = (int)convertDp;

				shadowBitmap = Bitmap.createScaledBitmap(fi.thumbnail, cx, cy, true);
			} else if (fi.iconDrawable != null) { //From BitmapDrawable
				int cx = (int)convertDp;
				int cy = (int)convertDp;

				shadowBitmap = Bitmap.createScaledBitmap(fi.iconDrawable.getBitmap(), cx, cy, true);
			} else { //From the default folder or file icon
				int cx = (int)convertDp;
				int cy = (int)convertDp;
				shadowBitmap = createItemBitmap(fi, cx, cy);
			}

			shadowImage.setImageBitmap(shadowBitmap);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			shadowLayout.addView(shadowImage, layoutParams);

			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTextSize(15);
			if (fi.name != null && fi.name.length() > 0) {
				// Names longer than five characters are cut, e.g. "document" becomes "docum...".
				if (fi.name.length() > 5) {
					tv.setText(fi.name.substring(0, 5) + "...");
				} else {
					tv.setText(fi.name);
				}
			}

			layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			shadowLayout.addView(tv, layoutParams);

			shadowParams = new WindowManager.LayoutParams();
			shadowParams.gravity = Gravity.TOP | Gravity.LEFT;
			// The layout is not measured yet, so its width is usually 0 and the icon size is used
			// for centring.
			int cx = shadowLayout.getWidth() > 0 ? shadowLayout.getWidth() : (int)convertDp;
			shadowParams.x = x - cx/ 2;
			shadowParams.y = y - touchOffsetY + offsetY;
			shadowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			shadowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// Not touchable or focusable, so move events keep reaching the grid underneath. Layout
			// in screen lets y be a screen coordinate.
			shadowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			shadowParams.format = PixelFormat.TRANSLUCENT;
			shadowParams.windowAnimations = 0;

			windowManager.addView(shadowLayout, shadowParams);
			// The offset passed to startDrag is used until the next size change.
			sizeChangePending.set(true);
		}

		public void scheduleScrollDown() {
			scrolling = true;
			DraggableGridViewEx.this.getHandler().postDelayed(scrollDownTask, scrollDelay);
		}

		public void scheduleScrollUp() {
			scrolling = true;
			DraggableGridViewEx.this.getHandler().postDelayed(scrollUpTask, scrollDelay);
		}

		/**
		 * Ends the drag operation and removes the shadow view.
		 */
		public void stopDrag() {
			resetScrolling();
			// The window is removed only when an image was built, which matches the cases where
			// addView ran.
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

		public void resetScrolling() {
			scrolling = false;
			DraggableGridViewEx.this.removeCallbacks(scrollUpTask);
			DraggableGridViewEx.this.removeCallbacks(scrollDownTask);
		}
	}

	/**
	 * Sets the listener that is notified of drag and drop events.
	 *
	 * @param dropListener The callback to associate with this grid view.
	 */
	public void setDropListener(CacheCallback dropListener) {
		this.dropListener = dropListener;
	}

	/**
	 * Creates a new instance.
	 */
	public DraggableGridViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		tempRect = new Rect();
		sizeChangePending = new AtomicBoolean(false);
		dragEnabled = false;
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				int x = (int)e.getX();
				int y = (int)e.getY();
				int position = pointToPosition(x, y);
				// Long presses that are not over an item are ignored.
				if (position < 0) return;
				if (dragEnabled) {
					if (dragShadow != null) {
						dragShadow.stopDrag();
						dropListener.onClear();
						dragShadow = null;
					}

					// Items the listener has not cached cannot be dragged.
					if (dropListener != null) {
						if (dropListener.isItemCached(position) == false)
							return;
					}

					dragPosition = position;
					dragOriginPosition = dragPosition;

					// Create the drag shadow
					View selectedView = DraggableGridViewEx.this.getChildAt(position - DraggableGridViewEx.this.getFirstVisiblePosition());
					selectedView.setPressed(false);
					dragShadow = new DragShadow(DraggableGridViewEx.this.getContext());
					dragShadow.startDrag(x, y, (int)e.getRawY() - y, selectedView);
					dropListener.onRelease();

					int bottom = DraggableGridViewEx.this.getHeight();
					// Height 900, y 400 and slop 16 give upperBound min(384, 300) = 300 and
					// lowerBound max(416, 600) = 600.
					upperBound = Math.min(y - touchSlop, bottom / 3);
					lowerBound = Math.max(y + touchSlop, bottom * 2 / 3);
				} else {
					// With dragging off, a long press is reported as an item load instead.
					if (dropListener != null) dropListener.onItemLoaded(position);
				}
			}
		});
		this.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Consumes the framework's item long click; long presses are handled only through
				// the gesture detector.
				return true;
			}
		});
	}

	private int getDividerHeight() {
		return 0;
	}

	public void setEnableDragAndDrop(boolean bool) {
		dragEnabled = bool;
	}
}
