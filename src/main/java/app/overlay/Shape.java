/*
 * Contract for overlay outlines: draw at x, y, resize from a BoundsProvider, and report height.
 */
package app.overlay;

import bounds.BoundsProvider;
import android.graphics.Canvas;
import android.graphics.Paint;

public interface Shape {

    void draw(Canvas canvas, Paint paint, int x, int y, int strokeWidth);

    void updateSize(BoundsProvider boundsProvider);

    int getHeight();

}
