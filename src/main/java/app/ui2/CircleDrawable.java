/*
 * Draws a filled oval that covers the drawable's bounds, with an optional one-dp outline inset
 * inside it. The outline's paint and rectangle exist only when a nonzero stroke color is given.
 * onBoundsChange keeps both rectangles matched to the bounds. Alpha, color filter, dither and
 * bitmap filtering are applied to the fill paint only.
 */
package app.ui2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.test.flashtest.util.DensityUtil;

public class CircleDrawable extends Drawable
{

    private final Paint fillPaint;
    private final RectF fillRect = new RectF();
    private final Paint strokePaint;
    private final RectF strokeRect;

    public CircleDrawable(int fillColor, int strokeColor)
    {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(android.graphics.Paint.Style.FILL);
        // A stroke color of 0 means no outline, and both stroke fields then stay null, which draw
        // and onBoundsChange check for.
        if(strokeColor != 0)
        {
            strokeRect = new RectF();
            // Flags 5 combine Paint.ANTI_ALIAS_FLAG and Paint.DITHER_FLAG.
            strokePaint = new Paint(5);
            strokePaint.setColor(strokeColor);
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(true);
            strokePaint.setStrokeWidth(DensityUtil.dpToPx(1.0F));
            strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
        } else
        {
            strokePaint = null;
            strokeRect = null;
        }
    }

    public void draw(Canvas canvas)
    {
        canvas.drawOval(fillRect, fillPaint);
        if(strokePaint != null)
            canvas.drawOval(strokeRect, strokePaint);
    }

    public int getOpacity()
    {
        // -3 is PixelFormat.TRANSLUCENT.
        return -3;
    }

    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);
        fillRect.set(bounds);
        if(strokeRect != null)
        {
            strokeRect.set(bounds);
            // Insets the outline by 2 px on every side so that the 1 dp stroke, which is centered
            // on its path, stays inside the bounds instead of being clipped.
            strokeRect.inset(2.0F, 2.0F);
        }
    }

    public void setAlpha(int alpha)
    {
        // Redraws only when the alpha actually changes. The outline keeps its own alpha.
        if(fillPaint.getAlpha() != alpha)
        {
            fillPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    public void setColorFilter(ColorFilter cf)
    {
        fillPaint.setColorFilter(cf);
    }

    public void setDither(boolean dither)
    {
        fillPaint.setDither(dither);
        invalidateSelf();
    }

    public void setFilterBitmap(boolean filter)
    {
        fillPaint.setFilterBitmap(filter);
        invalidateSelf();
    }
}
