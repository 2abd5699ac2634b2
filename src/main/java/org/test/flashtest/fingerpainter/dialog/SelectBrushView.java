/*
 * Shows a sample line drawn with a text style's paints. The line is rendered into an offscreen
 * bitmap that onDraw copies to the view. setBrush stores the style and repaints the bitmap. Until
 * onSizeChanged has created the bitmap and canvas, redraw does nothing, and the first sized redraw
 * uses whatever style was stored. Out-of-memory errors while drawing are logged instead of thrown.
 */
package org.test.flashtest.fingerpainter.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import org.test.flashtest.util.AppLog;

import app.paint2.TextStyle;

public class SelectBrushView extends AppCompatImageView {
    private Context context;

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint bitmapPaint;
    private int backgroundColor;

    private TextStyle brush;
    private float brushSize;


    public SelectBrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        brush = null;
        brushSize = 12;

        backgroundColor = Color.WHITE;
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    private void redraw() {
        try {
            if (canvas != null) {
                // CLEAR mode wipes the whole bitmap to transparent, so nothing from the previous
                // style remains and the view's own background shows wherever no line is drawn.
                Paint p = new Paint();
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawPaint(p);
                // A null style leaves the bitmap cleared; either paint may also be null and is
                // then skipped.
                if (brush != null) {
                    // the back paint is drawn first, the front paint on top of it
                    if (brush.fillPaint != null) {
                        canvas.drawLine(50, getHeight() / 2, getWidth() - 50, getHeight() / 2, brush.fillPaint);
                    }
                    if (brush.strokePaint != null) {
                        canvas.drawLine(50, getHeight() / 2, getWidth() - 50, getHeight() / 2, brush.strokePaint);
                    }
                }
                invalidate();
            }
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
        }
    }

    public void setBrush(TextStyle brush) {
        this.brush = brush;
        redraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // Each size change gets a new bitmap matched to the view, which loses the old content;
            // redraw regenerates it.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            redraw();
        }
    }

}
