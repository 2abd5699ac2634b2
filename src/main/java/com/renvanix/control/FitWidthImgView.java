/*
 * Measures an image view so that its height follows the drawable's aspect ratio at the width the
 * parent offers, and draws a light grey border over the image. onMeasure runs only the default
 * measuring when there is no drawable or its intrinsic width is zero; onDraw draws the image first
 * and then strokes the border on top of it.
 */
package com.renvanix.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class FitWidthImgView extends AppCompatImageView {
    private Paint borderPaint = new Paint();
    private Rect borderRect = new Rect();

    public FitWidthImgView(Context context) {
        super(context);
        initPaint(context);
    }

    public FitWidthImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public FitWidthImgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context);
    }

    private void initPaint(Context context) {
        borderPaint = new Paint();
        // STROKE draws only the outline, so the image inside the border stays visible.
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setDither(true);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.parseColor("#d2d2d2"));
        borderPaint.setStrokeWidth(5.0F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // The rectangle is rebuilt on each draw from the current size, so it follows any resize
        // without its own size tracking.
        borderRect.set(0, 0, w, h);
        canvas.drawRect(borderRect, borderPaint);
    }

    @Override
    protected void onMeasure(int wMeaSpec, int hMeaSpec) {
        Drawable bg = getDrawable();
        if (bg == null) {
            super.onMeasure(wMeaSpec, hMeaSpec);
            return;
        }
        int imgWidth = bg.getIntrinsicWidth();
        if (imgWidth == 0) {
            super.onMeasure(wMeaSpec, hMeaSpec);
            return;
        }

        // Scale the height so the drawable keeps its aspect ratio at the given width
        int width = View.MeasureSpec.getSize(wMeaSpec);
        int imgHeight = bg.getIntrinsicHeight();
        // Example: a 400x300 drawable offered a width of 1080 gives 300 * 1080 / 400 = 810 as the
        // measured height.
        int p = imgHeight * width / imgWidth;

        setMeasuredDimension(width, p);
    }
}
