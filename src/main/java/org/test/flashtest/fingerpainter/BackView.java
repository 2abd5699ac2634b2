package org.test.flashtest.fingerpainter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.BitmapUtils;

/**
 * The layer under the painting: white (mode 0), the painter's backgroundColor (mode 1) or a
 * picture (mode 2, backPath) scaled to fill the view. A saved painting gets the same background
 * through drawDrawingCache.
 */
public class BackView extends View {

    public int colorMode = 0;
    public String backPath = "";
    private Bitmap backBitmap;
    private final Rect dst = new Rect();

    public BackView(Context context) {
        super(context);
    }

    public BackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** May be called off the main thread (the painter restores its settings in a task). */
    public void setBackground(int mode, String path) {
        Bitmap bitmap = null;
        if (mode == 2 && path != null && path.length() > 0) {
            try {
                bitmap = BitmapUtils.decodeUpright(getContext(), path, Math.max(1024, Math.max(getWidth(), getHeight())));
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } catch (OutOfMemoryError e) {
                AppLog.logThrowable(e);
            }
        }
        synchronized (this) {
            colorMode = mode;
            backPath = mode == 2 ? path : "";
            backBitmap = bitmap;
        }
        postInvalidate();
    }

    private int backColor() {
        if (colorMode == 1 && getContext() instanceof FingerPaint) {
            return ((FingerPaint) getContext()).backgroundColor;
        }
        return Color.WHITE;
    }

    private synchronized void drawBackground(Canvas canvas, Paint paint) {
        if (colorMode == 2 && backBitmap != null) {
            canvas.drawColor(Color.WHITE);
            dst.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(backBitmap, null, dst, paint);
        } else {
            canvas.drawColor(backColor());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas, null);
    }

    /** Draws the background onto another canvas, as the painter does when it saves a picture. */
    public void drawDrawingCache(Canvas canvas, Paint paint) {
        drawBackground(canvas, paint);
    }
}
