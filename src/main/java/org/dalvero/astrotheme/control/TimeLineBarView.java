/*
 * Draws a timeline marker made of an optional vertical bar and, over it, a circle near the top
 * whose diameter is the smaller view dimension. The bar is centred horizontally and spans the full
 * height. Styling comes from CircleView attributes read once at construction. A paint is created
 * only for each part that is switched on, so a null strokePaint or innerPaint means that part is
 * off. onSizeChanged computes the rectangles that onDraw later uses, and hide and show toggle only
 * the circle, leaving the bar in place.
 */
package org.dalvero.astrotheme.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.test.flashtest.util.DensityUtil;

import org.dalvero.zipperplus.R;

public class TimeLineBarView extends View {

    private Paint fillPaint;
    private Paint innerPaint;
    private Paint strokePaint;
    /**
     * Reused across draws; onSizeChanged fills both rectangles and onDraw only reads them.
     */
    private RectF outerRect = new RectF();
    private RectF innerRect = new RectF();
    /**
     * Half the smaller side of the view.
     */
    private float radius;

    private int strokeWidth;
    private int strokeColor;
    private int fillColor;
    private boolean filled;
    private int innerWidth;
    private int innerColor;

    /**
     * Controls only the circle; the inner bar is drawn whatever this holds.
     */
    private boolean shown = true;

    public TimeLineBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public TimeLineBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Indices refer to positions in R.styleable.CircleView. fillColor stays 0, which is
        // transparent, when attribute 3 is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
        strokeWidth = typedArray.getDimensionPixelSize(2, 0);
        strokeColor = typedArray.getColor(0, Color.TRANSPARENT);
        filled = typedArray.getBoolean(1, false);
        if (typedArray.hasValue(3)) {
            fillColor = typedArray.getColor(3, Color.TRANSPARENT);
        }
        innerWidth = typedArray.getDimensionPixelSize(5, 0);
        innerColor = typedArray.getColor(4, Color.TRANSPARENT);
        typedArray.recycle();

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);

        // A ring needs filled to be false and a positive stroke width; otherwise the circle is
        // drawn solid in fillColor.
        if (!filled && strokeWidth > 0) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(strokeColor);
        }

        // innerPaint exists only for a positive innerWidth, the same test onSizeChanged uses
        // before setting innerRect.
        if (innerWidth > 0) {
            innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            innerPaint.setColor(innerColor);
            innerPaint.setStyle(Paint.Style.FILL);
        }
    }

    public void hide() {
        shown = false;
        invalidate();
    }

    public void show() {
        shown = true;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        // Skips drawing before the first layout, while the rectangles are still empty.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        if (innerPaint != null) {
            canvas.drawRect(innerRect, innerPaint);
        }
        if (shown) {
            if (strokePaint != null) {
                canvas.drawOval(outerRect, strokePaint);
                // The fill oval is inset by the full strokeWidth on each side; a stroke of 4 turns
                // a 40-pixel-wide oval into a 32-pixel one.
                RectF r = new RectF(outerRect);
                r.inset(strokeWidth, strokeWidth);
                canvas.drawOval(r, fillPaint);
            } else {
                canvas.drawOval(outerRect, fillPaint);
            }
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isInEditMode()) {
            return;
        }
        // For example, w 48 and h 120 give radius 24.
        radius = Math.min(w, h) / 2.0f;

        final int paddingTop = (int) DensityUtil.dpToPx(3.0f);
        // The circle is centred horizontally, 3 dp below the top, then shrunk by 2 px on each
        // side. At density 2, width 48 and radius 24 give 0, 6, 48, 54, and the inset gives 2, 8,
        // 46, 52.
        outerRect.set(getWidth() / 2 - radius, paddingTop, getWidth() / 2 + radius, paddingTop + 2 * radius);
        outerRect.inset(2.0f, 2.0f);

        if (innerWidth > 0) {
            // Integer halving: innerWidth 5 gives halfWidth 2, so the bar is 4 px wide.
            final int halfWidth = innerWidth / 2;
            innerRect.set(getWidth() / 2 - halfWidth, 0, getWidth() / 2 + halfWidth, getHeight());
        }
    }
}
