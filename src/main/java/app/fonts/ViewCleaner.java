/*
 * Detaches a View from its listeners and drawables so that they stop holding references to each
 * other. When removeListener is set, each listener setter runs in its own try block, so one that
 * throws does not skip the rest. Drawable callbacks are cleared before the drawables themselves
 * are removed from the view.
 */
package app.fonts;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public abstract class ViewCleaner {
    @SuppressWarnings("deprecation")
    public static void clearView(View v, boolean removeListener) {
        if (removeListener) {
            // Remove Listeners
            try {
                v.setOnClickListener(null);
            } catch (Throwable ign) {
            }
            try {
                v.setOnCreateContextMenuListener(null);
            } catch (Throwable ign) {
            }
            try {
                v.setOnFocusChangeListener(null);
            } catch (Throwable ign) {
            }
            try {
                v.setOnKeyListener(null);
            } catch (Throwable ign) {
            }
            try {
                v.setOnLongClickListener(null);
            } catch (Throwable ign) {
            }
            try {
                v.setOnClickListener(null);
            } catch (Throwable ign) {
            }
        }

        // Bgd & Fgd are inside the view
        Drawable bd = v.getBackground();
        if (bd != null) {
            // Clearing the callback stops the background drawable from invalidating or referencing
            // this view.
            bd.setCallback(null);
        }

        if (v instanceof ImageView) {
            // Cancel Callbacks
            ImageView iv = (ImageView) v;
            Drawable d = iv.getDrawable();
            if (d != null) {
                d.setCallback(null);
            }
            // An ImageView loses both its image and its background, while any other view loses
            // only its background.
            iv.setImageDrawable(null);
            iv.setBackgroundDrawable(null);
        } else {
            v.setBackgroundDrawable(null);
        }
    }
}
