package org.test.flashtest.pref.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import picker.IconPickListener;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;

/**
 * Toggle switch drawn from bitmaps, with a thumb over a track. A click flips the state. Releasing
 * a drag snaps the thumb to the nearer side. Both report a state change to the listener.
 */
public class PickIconView extends View implements View.OnTouchListener {
    // Drawing stuff
    private Paint paint;

    // Toggle switch state
    public boolean checked;

    // Bitmap resources
    private Bitmap    thumbBitmap;
    private int			thumbX;
    private int			thumbY;
    private Bitmap    backgroundBitmap;

    private Bitmap    thumbNormal;
    private Bitmap    thumbOver;
    private Bitmap    trackBitmap;


    // Minimum X position for the thumb image
    private int    minThumbX;

    // Thumb width
    private int    thumbWidth;

    // Thumb height
    private int    thumbHeight;

    // Need to remember the old position to move the bitmap
    // when the user clicks, but doesn't slide
    private int    dragStartThumbX;
    // for calculating the scrolling
    private int dragStartX;

    // Thumb pressed ?
    private boolean iconPressed;
    
    // views width and height
    private int viewWidth = 0;
    private int viewHeight = 0;

    // Track width
    private int    trackWidth;

    // Thumb margin
    private int    thumbMargin = 3;

    private IconPickListener toggleListener;
    
    
    public PickIconView(Context context) {
        super(context);
        init(context);

    }

    public PickIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

    }

    public PickIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Reloads the bitmaps and places the thumb from checked. setState calls it again, which also
     * adds a fresh click listener.
     */
    public void init(Context context) {

        // Thumb not pressed
        iconPressed = false;
        // Draw text color
        paint = new Paint();
        paint.setColor(Color.rgb(0,0,0));
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        // Set drawing options
        BitmapFactory.Options dfactoryOptions = new BitmapFactory.Options();
        // Decodes full bitmaps at ARGB_8888, not just their bounds.
        dfactoryOptions.inJustDecodeBounds = false;
        dfactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        dfactoryOptions.inDither = true;

        Resources r = context.getResources();

        // Get the bitmap resources
        InputStream bis = null;
        try {
            bis = r.openRawResource(R.drawable.pref_switch_bottom);
            trackBitmap = BitmapFactory.decodeStream(bis, null, dfactoryOptions);
            bis.close();

            InputStream tis = r.openRawResource(R.drawable.pref_switch_btn_normal);
            thumbNormal = BitmapFactory.decodeStream(tis, null, dfactoryOptions);
            tis.close();

            InputStream tis2 = r.openRawResource(R.drawable.pref_switch_btn_over);
            thumbOver = BitmapFactory.decodeStream(tis2, null, dfactoryOptions);
            tis2.close();
        } catch (IOException e) {
            AppLog.logThrowable(e);
        }
        setClickable(true);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // setToggleListener must be called before the first click, since the listener is
                // used with no null check.
                checked = !checked;
                if (checked) {
                    // Checked position is half the track minus the margin. With trackWidth 100 and
                    // margin 3, thumbX is 47.
                    thumbX = trackWidth / 2 - thumbMargin;
                } else {
                    thumbX = 0;
                }
                toggleListener.onIconPicked(PickIconView.this, checked);
                invalidate();
            }
        });

        // Remember thumb width
        thumbWidth = thumbNormal.getWidth();

        // Remember thumb height
        thumbHeight = thumbNormal.getHeight();

        // Set the thumb bitmap
        thumbBitmap = thumbNormal;

        // Store a reference to the track bitmap
        backgroundBitmap = trackBitmap;

        // Store a referene to track width
        trackWidth = backgroundBitmap.getWidth();

        // Dragging keeps the thumb between minThumbX and trackWidth - thumbWidth. Clicks and
        // releases snap it to minThumbX or trackWidth / 2 - thumbMargin.
        minThumbX = 0;

        // set the thumb position
        if (checked) {
            // checked survives setState, so the thumb starts at the matching end.
            thumbX = trackWidth / 2 - thumbMargin;
        } else {
            thumbX = 0;
        }

        // Don't move the thumb vertically
        thumbY = trackBitmap.getHeight() - thumbNormal.getHeight();

        // Initial old position
        dragStartThumbX = 0;

        // Initial drag start position
        dragStartX = thumbX;

    }

    public void setToggleListener(IconPickListener listener) {
        toggleListener = listener;
    }

    @Override
    public void onDraw(Canvas canvas) {

        viewWidth = getWidth();
        viewHeight = getHeight();
        
        final Rect src = new Rect();
        // src and dst are the same size, so the track is drawn unscaled at the top-left corner.
        src.set(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
        final Rect dst = new Rect();
        dst.set(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
        // First draw background
        canvas.drawBitmap(backgroundBitmap, src, dst, null);

        // Then draw thumb image
        canvas.drawBitmap(thumbBitmap, thumbX, thumbY, null);
    }

    /**
     * Handles drags only when the view is registered through setOnTouchListener. init registers
     * only a click listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        try {
            // View-relative coordinates, in the same space as thumbX and thumbY.
            int rawX = (int) event.getX();
            int rawY = (int) event.getY();

            int action = event.getAction();
            switch(action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    Rect rect = new Rect();
                    v.getDrawingRect(rect);

                    // The x position must be higher than Thumb X
                    // The x position must be lower than Thumb X + Thumb Width
                    // The y position must be higher than Thumb Y
                    // The y position must be lower than Thumb Y + Thumb Height
                    if (rawX >= thumbX && rawX <= thumbX + thumbWidth && rawY >= thumbY && rawY <= thumbY + thumbHeight) {
                        // Thumb pressed
                        setIconPressed(true);
                        // Saves the press point and the thumb start, so a move shifts the thumb by
                        // the finger's offset and it does not jump under the finger.
                        dragStartX = rawX;
                        dragStartThumbX = thumbX;

                    } else {
                        // Thumb not pressed
                        setIconPressed(false);
                    }
                    // Refresh the image
                    invalidate();

                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    break;

                case MotionEvent.ACTION_MOVE:

                    // Only if thumb was pressed
                    if (isIconPressed()) {
                        // With a press at x 20, thumb at 0 and the finger at 35, thumbX becomes
                        // 15. The result is then clamped to the drag range.
                        thumbX = dragStartThumbX + (rawX - dragStartX);
                        AppLog.logDebug("PickIconView", "mOldX=" + dragStartThumbX + ",mX=" + thumbX);

                        // The x position must be higher than thumb minimal x
                        if (thumbX < minThumbX) {
                            thumbX = minThumbX;
                        } else if (thumbX >= (trackWidth - thumbWidth)) {
                            // The x position must be lower than track width minus thumb width
                            thumbX = trackWidth - thumbWidth;
                        }

                        invalidate();
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // Returns true only when the state changed. That consumes the event, so the
                    // view's own click handling cannot flip the state a second time.
                    return finishDrag();

                case MotionEvent.ACTION_UP:
                    return finishDrag();

                case MotionEvent.ACTION_CANCEL:
                    return finishDrag();

            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        // Down and move return false, so the view's normal touch and click handling still sees the
        // gesture.
        return false;
    }

        /**
         * Snaps on the thumb's center, which counts as checked at or past half the track. With
         * trackWidth 100, thumbWidth 40 and thumbX 35, the center is 55, so it is checked and
         * thumbX becomes 47. The listener fires only on a real change.
         */
        private boolean finishDrag() {
    	boolean bFired = false;
    	if (isIconPressed()) {
            int centerX = thumbX + thumbWidth / 2;
            boolean newstate = false;
            if (centerX >= (trackWidth / 2)) { // newstate=true
                // Thumb state changed
                newstate = true;
                // The thumb is on the right position
                thumbX = trackWidth / 2 - thumbMargin;
            } else { // newstate=false
                newstate = false;
                thumbX = minThumbX;
            }
            // Thumb not pressed
            setIconPressed(false);
            // Refresh the bitmap
            invalidate();

            if (checked != newstate) {
                checked = newstate;
                    toggleListener.onIconPicked(PickIconView.this, newstate);
                bFired = true;
            }
        }
    	return bFired;
    }
    
    public boolean isIconPressed() {
        return iconPressed;
    }

    /**
     * Swaps the thumb image between pressed and normal. Callers invalidate to show it.
     */
    public void setIconPressed(boolean state) {
        iconPressed = state;
        if (state) {
            thumbBitmap = thumbOver;
        } else {
            thumbBitmap = thumbNormal;
        }
    }

    /**
     * Sets the state without notifying the listener, then reruns init to reposition the thumb.
     */
    public void setState(boolean state) {
        this.checked = state;
        init(getContext());
    }
}
