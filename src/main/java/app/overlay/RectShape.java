/*
 * Draws a rectangle centred on a point, sized from a bounds rectangle at construction and again on
 * each updateSize. The corners are kept as a Rect relative to the centre and rebuilt by
 * updateBounds after every width or height change; in unbounded mode the width is
 * Integer.MAX_VALUE.
 */
package app.overlay;

import bounds.BoundsProvider;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class RectShape implements Shape {

    private Rect bounds;    // relatively to center

    private int width = 0;
    private int height = 0;

    private boolean autoUpdate = true;

    private boolean unbounded;


    public RectShape(Rect bounds, boolean unbounded) {

        this.unbounded = unbounded;
        this.height = bounds.height();
        if (unbounded) {
            // Half of Integer.MAX_VALUE becomes the half-width, so the box spans about a billion
            // pixels either side of the centre.
            this.width = Integer.MAX_VALUE;
        } else {
            this.width = bounds.width();
        }

        updateBounds();
    }

    /**
     * Integer halving: 101 by 51 gives left -50, top -25, right 50, bottom 25, so odd sizes lose
     * one pixel.
     */
    private void updateBounds() {
        bounds = new Rect(
                -width/2, -height/2, width/2, height/2
        );
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y, int strokeWidth) {
        // A zero height or a width under 2 leaves the Rect empty, so nothing is drawn; otherwise
        // the stroke pads each side.
        if (!bounds.isEmpty())
            canvas.drawRect(bounds.left + x - strokeWidth,
                    bounds.top + y - strokeWidth,
                    bounds.right + x + strokeWidth,
                    bounds.bottom + y + strokeWidth,
                    paint);
    }

    @Override
    public void updateSize(BoundsProvider boundsProvider) {
        if (autoUpdate) {
            Rect boundsBox = boundsProvider.getBounds();
            this.height = boundsBox.height();
            if (unbounded) {
                this.width = Integer.MAX_VALUE;
            } else {
                this.width = boundsBox.width();
            }

            updateBounds();
        }
    }

    @Override
    public int getHeight() {
        return height;
    }
}
