package bounds;

import android.graphics.Rect;

/**
 * Gives the on-screen rectangle a shape is fitted to.
 */
public interface BoundsProvider {

    Rect getBounds();
}
