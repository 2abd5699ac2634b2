/*
 * A ListView that lets the user long-press a FileItem row and drag a floating copy of it onto
 * another row, then reports the result to a CacheCallback. The gesture detector in onTouchEvent
 * spots the long press and builds a DragView, an overlay window holding the item's icon and
 * shortened name. Later moves reposition that window, mark the row under the finger by setting its
 * selected flag, and scroll the list near its edges. On release or cancel the overlay is removed,
 * the listener gets the start and hover positions, and every item's selected flag is cleared.
 * setDropListener must be called for any of this, and setEnableDragAndDrop(true) for a drag to
 * start rather than a single-item callback.
 */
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.filebrowser.copymove.CacheCallback;

import rootfile.FileItem;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.FileIcons;

/**
 * dragable list view
 */
public class DraggableListViewEx extends ListView {
	/**
	 * Y thresholds in list coordinates: above upperScrollBound or below lowerScrollBound,
	 * updateDragPosition scrolls the list. They start near the long-press point and widen to the
	 * list's thirds once the finger has passed them.
	 */
	private int upperScrollBound;
	private int lowerScrollBound;
	private final int edgeSize = 64;
	
	/**
	 * Adapter position of the row the drag began on; it is the first argument of the drop
	 * callbacks.
	 */
	private int dragPosition;
	/**
	 * Adapter position of the row under the finger and shown as selected, or INVALID_POSITION
	 * after a drag ends.
	 */
	private int hoverPosition;
	private Rect tempRect = new Rect();

    /**
     * Set by a long press that starts a drag and nulled on ACTION_UP or ACTION_CANCEL; while set,
     * onTouchEvent and dispatchTouchEvent run their drag handling.
     */
    private DragView dragView;
    /**
     * When null, onTouchEvent hands every event to ListView, so no long-press drag can begin.
     */
    private CacheCallback dropListener;
	
	/**
	 * Set by DragView.start and cleared by onSizeChanged; while false, the next DragView.moveTo
	 * recomputes the list's screen offset.
	 */
	private AtomicBoolean dragActive = new AtomicBoolean(false);

	// 드래그앤드롭 기능 활성화(디폴트값은 false)
    private boolean enableDragAndDrop = false;
    /**
     * System touch slop scaled to the display, used to keep the first scroll bounds a little away
     * from the long-press point.
     */
    private int touchSlop;
	
    private View getChildForPosition(int position) {
    	// Turns an adapter position into an index among the on-screen children; returns null when
    	// the row is out of view, so callers only change rows they can see.
    	int locationY = position - (getFirstVisiblePosition() - getHeaderViewsCount());
	    if (locationY >= 0 && locationY < getChildCount()) {
			return getChildAt(locationY);
	    }
	
	    AppLog.logTrace("DraggableListViewEx", "Unable to get view for desired position, because it's not being displayed on screen.");
	    return null;
	}
    
    /**
     * Clears the selected flag on every adapter item, then refreshes the list. The casts require a
     * BaseAdapter holding FileItem objects.
     */
    private void resetItemStates() {
		int count = getAdapter().getCount();
		for (int i=0;i<count;i++) {
			FileItem item = (FileItem)getAdapter().getItem(i);
			if (item!=null) {
				item.selected = false;
			}
		}
		((BaseAdapter)getAdapter()).notifyDataSetChanged();
    }
    
	/**
	 * Moves each bound out to the list's thirds only once the finger reaches it. With height 900,
	 * upper keeps its start value until y is at least 300, then becomes 300; lower becomes 600
	 * once y is at most 600.
	 */
	private void updateScrollBounds(int y){
		int list_height = getHeight();
		
		int upper = list_height/3;
		if (y >= upper){
			upperScrollBound = upper;
		}
		
		int lower = (list_height * 2)/3;
		if (y <= lower){
			lowerScrollBound = lower;
		}
	}
	
	private void updateDragPosition(int y, int newPos, boolean bChange){
    	int scroll = 0;
        updateScrollBounds(y);

    	int listHeight = getHeight();
    	// Speed depends on how far past a bound the finger is. With height 900 and lower bound 600
    	// the fast threshold is (600+900)/2 = 750, so y = 800 scrolls 16 px and y = 650 scrolls 4;
    	// with upper bound 300, y below 150 gives -16, otherwise -4.
    	if(y > lowerScrollBound){
    		int diff = (lowerScrollBound + listHeight)/2;
			scroll = (y > diff ? 16 : 4);
    	} else if (y < upperScrollBound){
    		int diff = upperScrollBound/2;
    		scroll = (y < diff ? -16 : -4);
    	} 
    	
    	if(scroll != 0){
	    	int v = listHeight/2;
	    	// Scrolls by re-anchoring the row at the list's vertical centre; if the centre falls
	    	// on a divider, a point a divider plus 64 px lower is tried.
	    	int p = pointToPosition(0,v);
	    	if (p == INVALID_POSITION){
	    		p = pointToPosition(0, v + getDividerHeight() + 64);
	    	}
	    	View child = getChildAt(p - getFirstVisiblePosition());
	    	if(child != null) {
		    	int t = child.getTop();
		    	// Pulling that row's top up by a positive amount shifts content upward; a negative
		    	// amount shifts it downward.
		    	setSelectionFromTop(p, t - scroll);
	    	}
    	}
    	
        if (bChange) {
        	// 현재 드래그되고 있는 위치이동
        	AppLog.logDebug("DraggableListViewEx", "scrollList");
            // Only when the hovered position changed: the old row loses its mark and the new one
            // gains it, each only if its view is on screen, then the adapter redraws.
            synchronized (this) {
            	// 마지막hover되는 위치 원복
				int oldPosition = hoverPosition;
				if (oldPosition != AdapterView.INVALID_POSITION && this.getChildForPosition(oldPosition) != null) {
	                AppLog.logDebug("DraggableListViewEx", "move2");
					FileItem item = (FileItem)this.getItemAtPosition(hoverPosition);
					item.selected = false;
				}

				AppLog.logDebug("DraggableListViewEx", "position="+newPos);
                hoverPosition = newPos;

                if (this.getChildForPosition(newPos) != null) {
	                AppLog.logDebug("DraggableListViewEx", "move3");	                
					FileItem item = (FileItem)this.getItemAtPosition(newPos);
					item.selected = true;
				}

                ((BaseAdapter)getAdapter()).notifyDataSetChanged();
            }
        }
    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// 아이템이 드래깅되고 있는 상태에서 이벤트를 가로채서 Scroll 처리 확인
		if (dragView!=null && dropListener!=null) {
			// Only ACTION_MOVE is inspected, and the event always goes on to super, so
			// onTouchEvent still moves the overlay.
			switch(event.getAction()) {
			case MotionEvent.ACTION_MOVE:
			{
				AppLog.logDebug("DraggableListViewEx", "y1="+event.getY());
				int eventY = (int)event.getY();
				// A finger within 64 px of the top or bottom starts repeated auto-scrolling that
				// way; isScrolling stops later moves from posting again. Moving back to the middle
				// calls endScroll, which ends the runnable's re-posting.
				if (eventY < 64) {
					if (!dragView.isScrolling()) {
						AppLog.logDebug("DraggableListViewEx", "start prev scroll");
						dragView.beginScroll();
						dragView.scrollUp();
					}
				} else if (eventY > this.getHeight() - 64) {
					if (!dragView.isScrolling()) {
						AppLog.logDebug("DraggableListViewEx", "start next scroll");
						dragView.beginScroll();
						dragView.scrollDown();
					}
				} else {
					dragView.endScroll();
				}
			}	
			break;
			}
		}
		
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		AppLog.logDebug("DraggableListViewEx", "onSizeChanged");
		// A resize can move the list on screen, so the next moveTo must recompute the overlay's
		// screen offset.
		dragActive.set(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.dropListener!=null) {
			// The gesture detector sees every event first so it can report a long press; if it
			// consumes the event, nothing else runs.
			if (gestureDetector.onTouchEvent(event)) {
				return true;
			}
		} else {
			return super.onTouchEvent(event);
		}
		
		// Without an active drag, normal ListView scrolling and clicking apply.
		if (dragView == null) {
			return super.onTouchEvent(event);
		}
		
		boolean bPosChange = false;
		int action = event.getAction(); 
		// DOWN and MOVE fall through to move the overlay below the switch; UP and CANCEL end the
		// drag; other actions, such as a second pointer, are swallowed.
		switch (action & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_MOVE:
			break;

		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
    		// Tears down the overlay and auto-scroll before reporting the drop, and nulls dragView
    		// so later events go back to ListView.
    		dragView.dismiss();
        	dropListener.onClear();
        	dragView = null;
        	
        	if (dropListener!=null) {
	        	// A hover value of -2 reports the range from the start row to the last item,
	        	// getCount()-1. Dropping on the start row calls onItemLoaded; any other row calls
	        	// onRangeChanged with start and hover positions.
	        	if (hoverPosition==-2) {
	        		// 드롭 콜백(끝범위)
	        		dropListener.onRangeChanged(dragPosition, this.getCount()-1);
	        	} else if (hoverPosition>=0) {
	        		// 드롭시작
	        	    if (dragPosition==hoverPosition)
	        	    	dropListener.onItemLoaded(dragPosition);
	        		else 
	        			// 드롭 콜백
	        			dropListener.onRangeChanged(dragPosition, hoverPosition);

	        	    int oldPosition = hoverPosition;
	        	    if (oldPosition != AdapterView.INVALID_POSITION && this.getChildForPosition(oldPosition) != null) {
		                AppLog.logDebug("DraggableListViewEx", "move2");
			        	FileItem item = (FileItem)this.getItemAtPosition(hoverPosition);
			        	item.selected = false;
			        	((BaseAdapter)getAdapter()).notifyDataSetChanged();
		        	}
	        	}
        	}

        	// Whatever the outcome, every highlight is cleared and the hover position reset.
        	resetItemStates();
        	hoverPosition = AdapterView.INVALID_POSITION;
			return true;

		default:
			return true;
		}

		int eventX = (int)event.getX();
		int eventY = (int)event.getY();
		// Raw Y lets moveTo derive the list's screen offset; the hover position is then read from
		// the stored local Y.
		dragView.moveTo(eventX, eventY, (int)event.getRawY());
		int pos = dragView.getPositionAtY();

		// A finger over a divider or empty space gives a negative position, leaving hover and
		// scrolling as they were. ACTION_DOWN forces a highlight update even on the same row.
		if (pos>=0) {
			if (action == MotionEvent.ACTION_DOWN || pos != hoverPosition) {
			    // 위치가 변한 경우
				AppLog.logDebug("DraggableListViewEx", "move1");
			    bPosChange = true;
			}
			updateDragPosition(eventY, pos, bPosChange);
		}

		return true;
	}
	
	/**
	 * Built in a field initializer, which runs after the ListView constructor has stored the
	 * context, so getContext() works here.
	 */
	private GestureDetector gestureDetector = new GestureDetector(this.getContext() , new GestureDetector.SimpleOnGestureListener() {
		@Override
		public void onLongPress(MotionEvent e) {
			// 롱클릭이 드래그 시작
	        int eventX = (int) e.getX();
	        int eventY = (int) e.getY();
	        
	        // A long press outside any row is ignored.
	        int position = pointToPosition(eventX, eventY);
	        if(position < 0) {
	            return;
	        }
	
	        if (enableDragAndDrop) {
		        // An overlay that was never dismissed is removed before a new drag starts.
		        if (dragView != null) {
		        	dragView.dismiss();
		        	dropListener.onClear();
		        	dragView = null;
		        }
		
		        // When isItemCached returns false for the pressed row, no drag starts.
		        if (dropListener!=null && !dropListener.isItemCached(position)) {
		        	return;
		        }
		        
		        hoverPosition = position;
		        dragPosition = hoverPosition;

				// 드래그 시작 옵션
		        View item = getChildAt(position - getFirstVisiblePosition());
		        item.setPressed(false);
		        dragView = new DragView(getContext());
		        // The offset is rawY minus local Y, the list's top on screen, so the overlay
		        // window can be placed in screen coordinates.
		        dragView.start(eventX, eventY, (int)e.getRawY() - eventY, item);
	
		        dropListener.onRelease();
		
		        int height = getHeight();
				// With height 900, slop 16 and a press at y = 100: upper = min(84, 300) = 84 and
				// lower = max(116, 600) = 600, so the list won't scroll up until the finger goes
				// above 84.
				upperScrollBound = Math.min(eventY - touchSlop, height / 3);
		
				lowerScrollBound = Math.max(eventY + touchSlop, height * 2 / 3);
	        } else {
	        	// With drag and drop off, a long press only reports its position through
	        	// onItemLoaded.
	        	if (dropListener!=null) {
	        		dropListener.onItemLoaded(position);
	        	}
	        }
		}
	
	});

	/**
	 * Floating preview of the dragged item, shown in its own window and moved with the finger; it
	 * also runs the timed edge scrolling through two runnables posted on the list's handler.
	 */
	class DragView
	{
		private Context context;
	    private int lastX;
	    private int lastY;
	    private int previousY;
	
	    private WindowManager.LayoutParams layoutParams;
	    private LinearLayout dragLayout;
	    private ImageView iconView;
	    private WindowManager windowManager;
	    private Bitmap dragBitmap;
	    private boolean scrolling = false;
	
	    private int itemHeight;
	    /**
	     * touchOffsetY is the list's top in screen coordinates; itemOffsetY is the touch's
	     * distance below the dragged row's top, so the overlay keeps that gap from the finger.
	     */
	    private int touchOffsetY;
	    private int itemOffsetY;
	
	    /**
		 * Constructor
		 * 
		 * @param context
		 */
	    public DragView(Context context) {
	        this.context = context;
	        this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    }
	    
	    /**
	     * Used when the item has neither thumbnail nor icon drawable: the folder drawable for
	     * directories, else the type icon from FileIcons. A resource id of zero or less gives
	     * null, which start replaces with the default drag icon.
	     */
	    private Bitmap createDragBitmap(FileItem item, int width, int height) {
	        int resId = -1;
	        // 아이템이 Directory 일때
	        if (!item.directory){
	        	resId = FileIcons.getIconResId(item.fileType);
	        } else {
	        	resId = R.drawable.folder_basic;
	        }
	        if (resId > 0) {
	        	Bitmap bm = ((BitmapDrawable)getResources().getDrawable(resId)).getBitmap();
	        	return Bitmap.createScaledBitmap(bm, width, height, true);
	        } else {
	        	return null;
	        }
	    }
	
	    public int getPositionAtY() {
	        // Uses x = 0 so only the finger's vertical position picks the row.
	        return pointToPosition(0, lastY);
	    }
	
	    /**
		 * 드래그시 move 이벤트 처리
		 * 
		 * @param x
		 * @param y
		 * @param pointY
		 * 
		 *            void
		 */
	    public void moveTo(int x, int y, int pointY){
    		// Recomputed only after onSizeChanged cleared dragActive, as rawY minus local Y.
    		if (!dragActive.get()) {
			    touchOffsetY = pointY - y;
			    dragActive.set(true);
    		}
	    	previousY = lastY;
	        lastX = x;
	        lastY = y;
	
	        // No overlay exists after dismiss or when start returned early for a null item; only
	        // the coordinates are kept.
	        if (layoutParams == null || dragLayout == null) {
	        	return;
	        }
	        // Centres the overlay on the finger and keeps its top where the dragged row's top
	        // would be. With the list top at 200 on screen, a touch 30 px below the row top and y
	        // = 400, the window y is 400 - 30 + 200 = 570.
	        layoutParams.x = x - dragLayout.getWidth() / 2;
	        layoutParams.y = y - itemOffsetY + touchOffsetY;
	        windowManager.updateViewLayout(dragLayout, layoutParams);
	    }
	
	    /**
		 * return scrolling
		 * 
		 * @return scrolling Value
		 * 
		 *         boolean
		 */
	    public boolean isScrolling()
	    {
	        return scrolling;
	    }
	
	    /**
		 * 
		 * 드래그뷰의 시작
		 * 
		 * @param touchX
		 * @param touchY
		 * @param offsetY
		 * @param item
		 * 
		 *            void
		 */
	    public void start(int touchX, int touchY, int offsetY, View item)
	    {
	        // Stops auto-scroll left from an earlier drag before recording the new start point.
	        endScroll();
	
	        lastX = touchX;
	        lastY = touchY;
	        previousY = touchY;
	        touchOffsetY = offsetY;
	        itemOffsetY = touchY - item.getTop();
	        itemHeight = item.getHeight();
	
	        // Reads the item by dragPosition, so dragPosition must be set before start is called.
	        FileItem itemInfo = (FileItem)getAdapter().getItem(dragPosition);
			if(itemInfo == null) {
				return;
			}
	
	        dragLayout = new LinearLayout(context);
	        dragLayout.setOrientation(LinearLayout.VERTICAL);// LinearLayout in drag
	        // View
	        dragLayout.setGravity(Gravity.CENTER_HORIZONTAL);
	        dragLayout.setPadding(6, 6, 6, 6);
	        dragLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));
	        iconView = new ImageView(context);
	        // Icon side is 40 dp in pixels, rounded to the nearest pixel; at a scale of 2 that is
	        // 80.
	        float density = DensityUtil.dpToPx(context, 40.0f);
	        float width = (int) ((density + 0.5f) * 10 / 10f);
	        float height = width;
	        try {
	        	// Prefers the thumbnail, then the icon drawable, then a resource icon; an
	        	// exception or OutOfMemoryError leaves dragBitmap null so the default drag icon is
	        	// shown.
	        	if (itemInfo.thumbnail!=null)
	        		dragBitmap = Bitmap.createScaledBitmap(itemInfo.thumbnail, (int)width, (int)height, true);
	        	else if (itemInfo.iconDrawable!=null)
	        		dragBitmap = Bitmap.createScaledBitmap(itemInfo.iconDrawable.getBitmap(), (int)width, (int)height, true);
	        	else
	        		dragBitmap = createDragBitmap(itemInfo, (int)width, (int)height);

	        	iconView.setImageBitmap(dragBitmap);
	        } catch (Exception e) {
				AppLog.logThrowable(e);
				dragBitmap = null;
			} catch (OutOfMemoryError e) {
				AppLog.logThrowable(e);
				SystemUtils.requestGarbageCollection();
				dragBitmap = null;
			}

	        if (dragBitmap==null) {
	        	iconView.setImageResource(R.drawable.drag_icon_60);
	        }
	        LinearLayout.LayoutParams iconLayoutParams = null;
	        iconLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        dragLayout.addView(iconView, iconLayoutParams);
	
	        TextView dragTextView = new TextView(context);
	        dragTextView.setGravity(Gravity.CENTER_HORIZONTAL);
	        dragTextView.setTextSize(15);
	        // Names longer than five characters become the first five plus "...", so
	        // "document.txt" shows as "docum...".
	        if (itemInfo.name!=null && itemInfo.name.length()>0) {
	        	if (itemInfo.name.length()>5)
	        		dragTextView.setText(itemInfo.name.substring(0, 5)+"...");
	        	else
	        		dragTextView.setText(itemInfo.name);
	        }
	        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        dragLayout.addView(dragTextView, textViewLayoutParams);
	
	        layoutParams = new WindowManager.LayoutParams();
	        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
	        // The layout is not yet measured, so getWidth() is usually 0 and the icon width is
	        // used for centring.
	        layoutParams.x = touchX - (dragLayout.getWidth() > 0 ? dragLayout.getWidth() : (int)width ) / 2;
	        layoutParams.y = touchY - itemOffsetY + touchOffsetY;
	        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
	        // FLAG_NOT_TOUCHABLE lets touches pass through the overlay to the list, which keeps
	        // receiving the move and up events that steer the drag.
	        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
	            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
	            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
	            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
	        layoutParams.format = PixelFormat.TRANSLUCENT;
	        layoutParams.windowAnimations = 0;
	
            windowManager.addView(dragLayout, layoutParams);

            // 드래깅 시작
	        dragActive.set(true);
	    }
	
	    public void beginScroll(){
	    	// Removes both pending runnables so only one direction runs at a time.
	    	getHandler().removeCallbacks(scrollUpRunnable);
	    	getHandler().removeCallbacks(scrollDownRunnable);
	    	scrolling = true;
	    }
	    public void scrollDown(){
	    	// Each run scrolls 50 px and posts itself again after 200 ms while scrolling is true.
	    	getHandler().postDelayed(scrollDownRunnable, 200);
	    }
	    public void scrollUp(){
	    	getHandler().postDelayed(scrollUpRunnable, 200);
	    }
	    
	    /**
		 * 드래그완료 화면에서 삭제
		 * 
		 *            void
		 */
	    public void dismiss()
	    {
	        endScroll();
	
	        // iconView is only set once start got past its null-item check, so the window is
	        // removed only if it was added.
	        if (iconView != null) {
	            windowManager.removeView(dragLayout);
	            iconView.setImageDrawable(null);
	            iconView = null;
	        }
	
	        if (dragBitmap != null) {
	            dragBitmap = null;
	        }
	
	        dragLayout = null;
	    }
	
	    /**
		 * 끝 스크롤
		 * 
		 * 
		 *            void
		 */
	    public void endScroll()
	    {
	        scrolling = false;
	    }
	
	    private Runnable scrollUpRunnable = new Runnable() {
	        public void run() {
	        	int listHeight = getHeight();
	        	// Pushes the row at the list's centre down by 50 px, bringing earlier rows into
	        	// view; retries below a divider like updateDragPosition.
	        	int p = pointToPosition(0, listHeight/2);
	        	if (p == INVALID_POSITION){
	        		p = pointToPosition(0, (listHeight/2) + getDividerHeight() + 64);
	        	}
	        	
	        	View child = getChildAt(p - getFirstVisiblePosition());
	        	int scroll = 0;
	        	if(child != null) {
		        	int t = child.getTop();
		        	scroll = 50;
		        	setSelectionFromTop(p, t+scroll);
	        	}
	        	
	        	// Re-posting depends on scrolling, so endScroll or dismiss stops the loop after at
	        	// most one more step.
	        	if (scrolling) {
	        		scrollUp();
	        	}
	        }
	    };
	
	    private Runnable scrollDownRunnable = new Runnable() {
	        public void run() {
	        	int listHeight = getHeight();
	        	int p = pointToPosition(0, listHeight/2);
	        	if (p == INVALID_POSITION){
	        		p = pointToPosition(0, (listHeight/2) + getDividerHeight() + 64);
	        	}
	        	
	        	View child = getChildAt(p - getFirstVisiblePosition());
	        	int scroll = 0;
	        	if(child != null) {
		        	int t = child.getTop();
		        	scroll = 50;
		        	// Pulls the centre row up by 50 px, bringing later rows into view.
		        	setSelectionFromTop(p, t-scroll);
	        	}
	
	        	if (scrolling) {
	        		scrollDown();
	        	}
	        }
	    };
	}

	/**
	 * Drop 리스너 설정
	 * 
	 * @param listener
	 * void
	 */
	public void setDropListener(CacheCallback listener) {
		this.dropListener = listener;
	}

	public DraggableListViewEx(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}
	
	public DraggableListViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		
		// Consuming item long clicks keeps ListView's own long-click handling from running; drags
		// are started by the gesture detector instead.
		this.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return true;
			}
		});
	}
	
	/**
	 * 드래그앤드롭 기능 사용 여부 설정(디폴트값은 false)
	 * @param enable
	 */
	public void setEnableDragAndDrop(boolean enable) {
		// Read at long-press time, so a change affects only drags not yet begun.
		enableDragAndDrop = enable;
	}
}
