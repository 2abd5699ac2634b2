package gifimage;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * The still first frame of a GIF as the image viewer shows it before playback starts. First
 * frames are kept by path, so paging back to a GIF does not decode it again.
 */
public class GifDrawable extends BitmapDrawable {
    private static final LruCache<String, Bitmap> firstFrames = new LruCache<String, Bitmap>(8);

    public GifDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public static Bitmap getCachedFrame(String path) {
        return firstFrames.get(path);
    }

    public static void cacheFrame(String path, Bitmap bitmap) {
        firstFrames.put(path, bitmap);
    }

    public static void clearCache() {
        firstFrames.evictAll();
    }
}
