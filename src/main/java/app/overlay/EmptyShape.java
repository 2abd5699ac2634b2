/*
 * A Shape that draws nothing, ignores size updates and reports zero height, for callers that need
 * a Shape with no visible outline.
 */
package app.overlay;

import bounds.BoundsProvider;
import android.graphics.Canvas;
import android.graphics.Paint;

public class EmptyShape implements Shape {


    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y, int strokeWidth) {
        // just do nothing at all
    }

    @Override
    public void updateSize(BoundsProvider boundsProvider) {
        // nothing
    }


    @Override
    public int getHeight() {
        return 0;
    }
}
