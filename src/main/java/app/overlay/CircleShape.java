/*
 * Draws a circle centred on a given point, with a radius of half the larger side of a bounds
 * rectangle; updateSize recomputes that radius, and getHeight reports the diameter.
 */
package app.overlay;

import bounds.BoundsProvider;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class CircleShape implements Shape {

    /**
     * Only the no-argument constructor keeps this default; each other constructor sets the radius.
     */
    private int radius = 200;

    private boolean autoSize = true;

    /**
     * For a 300 by 100 rectangle this gives max(300, 100) / 2 = 150; integer division drops a half
     * pixel for odd sizes.
     */
    public static int radiusOf(Rect r) {
        return Math.max(r.width(), r.height()) / 2;
    }


    public CircleShape(Rect bounds) {
        this(radiusOf(bounds));
    }

    public CircleShape(BoundsProvider boundsProvider) {
        this(boundsProvider.getBounds());
    }

    public CircleShape(int radius) {
        this.radius = radius;
    }

    public CircleShape() {
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y, int strokeWidth) {

        // A radius of zero or less draws nothing; otherwise the stroke widens the circle, so
        // radius 150 with stroke 4 draws radius 154.
        if (radius > 0 )
            canvas.drawCircle(x, y, radius + strokeWidth, paint);
    }

    @Override
    public void updateSize(BoundsProvider boundsProvider) {
        if (autoSize) {
            radius = radiusOf(boundsProvider.getBounds());
        }
    }


    @Override
    public int getHeight() {
        return radius * 2;
    }
}
