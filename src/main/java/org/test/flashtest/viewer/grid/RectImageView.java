/*
 * Shows an image forced square, with its height set to its measured width, and paints a white
 * 2-pixel border over the image. It clears its bitmap when it leaves the window and draws nothing
 * while the current bitmap is recycled.
 */
package org.test.flashtest.viewer.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * draw a square image view.
 */
public class RectImageView extends AppCompatImageView {

    /**
     * Shared by every instance. The stroke is centered on the rectangle's edges, which is why
     * onDraw insets the rectangle by one pixel.
     */
    private static final Paint borderPaint;
    static {
        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
    }

    private final Rect bounds = new Rect();

    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Set when the view leaves the window and cleared when it is attached again, so the bitmap is
     * dropped at most once per detach.
     */
    public AtomicBoolean detached = new AtomicBoolean(false);

    public RectImageView(Context context) {
        super(context);
    }

    public RectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached.set(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!detached.get()) {
            detached.set(true);
            //clear to make sure that the used memory can be used by other.
            this.setImageBitmap(null);
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected final void onDraw(Canvas canvas) {

        Drawable drawable = getDrawable();

        //avoid view be drawn when bitmap is recycled.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = (BitmapDrawable)drawable;
            // Drawing a recycled bitmap makes the Android canvas throw, so in that case nothing is
            // drawn, border included.
            if (bmpDrawable.getBitmap() != null && bmpDrawable.getBitmap().isRecycled()) {
                return;
            }
        }

        //draw bitmap first, then the border on top.
        super.onDraw(canvas);

        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
        if (viewWidth == 0 || viewHeight == 0)
            return;

        bounds.set(0, 0, viewWidth, viewHeight);
        // The one-pixel inset keeps the 2-pixel stroke inside the view. For a 100x100 view the
        // rectangle runs from 1 to 99, and the stroke covers 0 to 2 and 98 to 100.
        canvas.drawRect(bounds.left+1, bounds.top+1, bounds.right-1, bounds.bottom-1, borderPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //keep the view square: height follows width
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A measured size of 120x300 becomes 120x120.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forces a redraw so the border follows the new size.
        invalidate();
    }

}
