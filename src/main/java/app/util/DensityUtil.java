/*
 * Converts dp to pixels with the app-wide display density factor.
 */
package app.util;

import org.test.flashtest.ImageViewerApp;

public abstract class DensityUtil {
    public static final float dpToPx(float dp) {
        return dp * ImageViewerApp.instance.getResources().getDisplayMetrics().density;
    }
}
