// Stand-in for a bitmap helper of the PhotoEditor library (burhanrashid52) under its shrunk name;
// no published build has it: the bitmap an ImageView shows, from its drawable or else from the
// drawing cache the caller built.
package ja.burhanrashid52.photoeditor;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class t_2 {
    public static Bitmap a(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return imageView.getDrawingCache();
    }
}
