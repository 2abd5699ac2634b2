/*
 * Detaches a view from its listeners and drawables. It can null six listeners, then clears
 * drawable callbacks so the drawables stop pointing back at the view, and finally removes the
 * image and background.
 */
package app.imageutil;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public abstract class ViewCleaner {

    /**
     * view 객체의 listener와 image들을 해제한다.<br/>
     * recycling 되지 않는다.
     */
    public static void clearViewListeners(View v, boolean clearListener) {
        if (v == null) {
            return;
        }
        // Each setter has its own try, so a view that throws on one listener still has the others
        // cleared. Errors are swallowed silently.
        if (clearListener) {
            try {
                v.setOnClickListener(null);
            } catch (Throwable e) {
            }
            try {
                v.setOnCreateContextMenuListener(null);
            } catch (Throwable e) {
            }
            try {
                v.setOnFocusChangeListener(null);
            } catch (Throwable e) {
            }
            try {
                v.setOnKeyListener(null);
            } catch (Throwable e) {
            }
            try {
                v.setOnLongClickListener(null);
            } catch (Throwable e) {
            }
            try {
                v.setOnTouchListener(null);
            } catch (Throwable e) {
            }
        }

        // The background callback is cleared even when clearListener is false.
        final Drawable viewBg = v.getBackground();
        if (viewBg != null) {
            viewBg.setCallback(null);
        }
        // ImageView also loses its foreground drawable, so both its image and background are
        // released.
        if (v instanceof ImageView) {
            final ImageView iv = (ImageView) v;
            final Drawable ivd = iv.getDrawable();
            if (ivd != null) {
                ivd.setCallback(null);
            }
            iv.setImageDrawable(null);
            iv.setBackgroundDrawable(null);
        } else {
            v.setBackgroundDrawable(null);
        }
    }

}
