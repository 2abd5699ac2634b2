/*
 * Previews a brush as one horizontal stroke. The stroke is painted into an offscreen bitmap, and
 * onDraw copies that bitmap onto the view over a background fill. setBrush copies the brush's
 * colour, width and optional blur into strokePaint and repaints. Before the first layout there is
 * no bitmap, so setBrush only stores the paint, and onSizeChanged draws it once the size is known.
 */
package org.test.flashtest.fingerpainter.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.paint2.ShadowEffect;

public class CustomBrushView extends AppCompatImageView {
    private int backgroundColor;

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint bitmapPaint;

    private Paint strokePaint;

    private float strokeWidth;

    public CustomBrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        strokeWidth = 2;
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.rgb(0, 0, 0));
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        backgroundColor = Color.WHITE;

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    private void redraw() {
        if (canvas != null) {
            canvas.drawColor(backgroundColor);
            // The stroke runs 50 px in from each side at half the height, so a 400 × 100 view gets
            // a line from (50, 50) to (350, 50); getHeight() / 2 is integer division.
            canvas.drawLine(50, getHeight() / 2, getWidth() - 50, getHeight() / 2, strokePaint);
            invalidate();
        }
    }

    public void setBrush(ShadowEffect brush) {
        strokePaint.setColor(brush.color);
        strokeWidth = brush.radius;
        strokePaint.setStrokeWidth(strokeWidth);
        // The blur is applied only when a style and a positive spread are both given; otherwise
        // any filter left from an earlier brush is removed.
        if (brush.blurStyle != null && brush.spread > 0) {
            strokePaint.setMaskFilter(new BlurMaskFilter(brush.spread, brush.blurStyle));
        } else {
            strokePaint.setMaskFilter(null);
        }
        redraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(backgroundColor);

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // A resize replaces the bitmap and canvas, which drops the old picture, so the stroke
            // is drawn again at the new size.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            redraw();
        }
    }

}
