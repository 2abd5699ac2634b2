/*
 * Renders a saturation/value square for one hue into an offscreen bitmap. A horizontal
 * white-to-hue gradient is multiplied by a vertical white-to-black gradient, so the top-left is
 * white, the top-right is the pure hue and the bottom edge is black. setHue changes the hue and
 * repaints. Before onSizeChanged has made the bitmap, the hue is only stored.
 */
package org.test.flashtest.fingerpainter.dialog.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import org.test.flashtest.util.AppLog;

public class ColorPickerView extends View {
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint bitmapPaint;

    /**
     * HSV triple with the hue in degrees, starting at 1, and full saturation and value; setHue
     * writes only the hue.
     */
    final float[] hsv = new float[]{1f, 1f, 1f};
    Shader valueShader;
    Paint huePaint;

    public ColorPickerView(Context context) {
        // Each constructor in the chain calls init, so the one-argument form runs it three times;
        // init only recreates bitmapPaint.
        this(context, null);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    private void redraw() {
        try {
            if (canvas != null) {
                Paint p = new Paint();
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawPaint(p);

                // The paint and the vertical shader are built once, on the first redraw that has a
                // canvas, using the measured height at that moment. Later redraws reuse them and
                // rebuild only the hue gradient.
                if (huePaint == null) {
                    huePaint = new Paint();
                    valueShader = new LinearGradient(0, 0, 0, getMeasuredHeight(), Color.WHITE, Color.BLACK,
                            Shader.TileMode.CLAMP);
                }

                int rgb = Color.HSVToColor(hsv);
                Shader hueShader = new LinearGradient(0, 0, getMeasuredWidth(), 0, Color.WHITE, rgb,
                        Shader.TileMode.CLAMP);
                // MULTIPLY scales each pixel of the hue gradient by the brightness of the value
                // gradient, darkening rows toward black at the bottom.
                ComposeShader shader = new ComposeShader(valueShader, hueShader, PorterDuff.Mode.MULTIPLY);
                huePaint.setShader(shader);
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), huePaint);

                invalidate();
            }
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
        }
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
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            redraw();
        }
    }

    public void setHue(float hue) {
        hsv[0] = hue;
        redraw();
    }
}
