/*
 * Computes the largest rectangle with a target's aspect ratio that fits an available area, given
 * either directly or as the window's display height minus the top of its visible frame.
 */
package app.imagebrowser;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

public abstract class RectFitter {
    /**
     * Scales by the smaller ratio so both sides fit, then derives the height from the width.
     * Example: area 1080x1920, target 400x300 gives scales 2.7 and 6.4, so the scale is 2.7, the
     * width 1080 and the height 1080 / 1.333 = 810.
     */
    public static Rect fitToAspect(Rect availableArea, Rect target) {
        float scalex = (float) availableArea.width() / target.width();
        float scaley = (float) availableArea.height() / target.height();
        float scale = Math.min(scalex, scaley);

        float aspect = ((float) target.width()) / target.height();

        int width = Math.round(target.width() * scale);
        int height = Math.round(width / aspect);

        return new Rect(0, 0, width, height);
    }

    public static Rect fitToWindow(Window window, Rect target) {
        WindowManager windowMgr = window.getWindowManager();

        DisplayMetrics metrics = new DisplayMetrics();

        windowMgr.getDefaultDisplay().getMetrics(metrics);
        return fitToVisibleFrame(window, metrics, target);
    }

    private static Rect fitToVisibleFrame(Window window,
            DisplayMetrics metrics, Rect target) {
        Rect displayRect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRect);

        // The height leaves out the space above the visible frame's top, such as a status bar.
        return fitToAspect(new Rect(0, 0, metrics.widthPixels,
                metrics.heightPixels - displayRect.top), target);

    }
}
