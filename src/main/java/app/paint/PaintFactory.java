/*
 * Builds configured android.graphics.Paint objects for fills, strokes, blurred strokes and paired
 * stroke paints. Each call creates new Paint instances. The pair builders write into a
 * caller-supplied array, which needs at least two slots. Two private helpers hold the shared
 * stroke setup: createConfiguredStroke builds a round-joined stroke with an optional blur, and
 * applyStrokeStyle configures an existing paint, including its alpha and SRC_OVER blending.
 */
package app.paint;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Paint creation utilities
 */
public abstract class PaintFactory {

    /**
     * createFillPaint, createRoundPaint and createSolidPaint set identical properties, so they
     * give equivalent paints.
     */
    public static Paint createFillPaint(int color) {
        Paint p = new Paint();
        p.setDither(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setAntiAlias(true);
        return p;
    }

    public static Paint createBlurPaint(int color) {
        // The blur radius is the stroke width plus 3, which here is 15 + 3 = 18.
        return createConfiguredStroke(15, color, BlurMaskFilter.Blur.NORMAL, 3 + 15);
    }

    public static Paint createBlurPaintWithWidth(int color, int strokeWidth) {
        return createConfiguredStroke(strokeWidth, color, BlurMaskFilter.Blur.NORMAL, 3 + strokeWidth);
    }

    public static Paint createRoundPaint(int color) {
        Paint p = new Paint();
        p.setDither(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setAntiAlias(true);
        return p;
    }

    public static void createShadowPaints(int color, int strokeWidth, Paint[] outPaints) {
        Paint p = new Paint();
        // The first paint is a white stroke at alpha 235 of 255. The second uses the given color
        // at double width with a radius-15 blur.
        applyStrokeStyle(p, Color.WHITE, strokeWidth, 235);
        // On Android a shadow radius of 0 removes any shadow layer.
        p.setShadowLayer(0, 0, 0, Color.GRAY);
        p.setShader(null);

        Paint p2 = new Paint();
        applyStrokeStyle(p2, color, strokeWidth * 2, 255);
        p2.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        outPaints[0] = p;
        outPaints[1] = p2;
    }

    public static Paint createSquareCapPaint(int color, int strokeWidth) {
        Paint paint = new Paint();
        // Alpha 120 of 255 makes this stroke about half transparent. The helper sets a ROUND cap,
        // which is then replaced by SQUARE.
        applyStrokeStyle(paint, color, strokeWidth, 120);
        paint.setShadowLayer(0, 0, 0, Color.GRAY);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setShader(null);
        return paint;
    }

    public static void createPaintPair(int color, int strokeWidth, Paint[] outPaints) {
        Paint p = new Paint();
        applyStrokeStyle(p, color, strokeWidth, 255);
        p.setShadowLayer(0, 0, 0, Color.GRAY);
        p.setShader(null);

        // The second paint is twice as wide and uses light gray when the color is exactly
        // Color.BLACK, and black for any other color.
        int contrastingColor = (color == Color.BLACK) ? Color.LTGRAY : Color.BLACK;
        Paint p2 = new Paint();
        applyStrokeStyle(p2, contrastingColor, strokeWidth * 2, 255);
        p2.setMaskFilter(null);

        outPaints[0] = p;
        outPaints[1] = p2;
    }

    // Thin stroke paint
    public static Paint createThinStrokePaint(int color) {
        return createConfiguredStroke(2, color, null, 0);
    }

    public static Paint createSolidPaint(int color) {
        Paint p = new Paint();
        p.setDither(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setAntiAlias(true);
        return p;
    }

    private static Paint createConfiguredStroke(float strokeWidth, int color, BlurMaskFilter.Blur filter, int radius) {
        Paint p = new Paint();
        p.setDither(true);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(strokeWidth);
        p.setAntiAlias(true);

        // A mask filter is set only when a blur style is given and the radius is positive.
        // createThinStrokePaint passes null and 0, so it gets no filter.
        if (filter != null && radius > 0) {
            p.setMaskFilter(new BlurMaskFilter(radius, filter));
        }
        return p;
    }

    private static void applyStrokeStyle(Paint paint, int color, int strokeWidth, int alpha) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setDither(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        // setAlpha must come after setColor, because setColor replaces the alpha with the color's
        // own. Swapping the two lines would lose the requested alpha.
        paint.setAlpha(alpha);
    }
}
