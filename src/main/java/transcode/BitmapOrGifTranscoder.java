/*
 * Converts a Drawable resource to R by checking its runtime type and passing it to one of two
 * delegate transcoders given at construction. A BitmapDrawable has its Bitmap wrapped in a
 * pool-backed resource for the bitmap transcoder. A GifDrawable reaches the GIF transcoder with
 * only its declared type changed. Any other drawable produces null, so callers must handle a null
 * result.
 */
package transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public final class BitmapOrGifTranscoder<R> implements ResourceTranscoder<Drawable, R> {
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder<Bitmap, R> bitmapDrawableTranscoder;
    private final ResourceTranscoder<GifDrawable, R> gifDrawableTranscoder;

    public BitmapOrGifTranscoder(
            BitmapPool bitmapPool,
            ResourceTranscoder<Bitmap, R> bitmapDrawableTranscoder,
            ResourceTranscoder<GifDrawable, R> gifDrawableTranscoder
    ) {
        this.bitmapPool = bitmapPool;
        this.bitmapDrawableTranscoder = bitmapDrawableTranscoder;
        this.gifDrawableTranscoder = gifDrawableTranscoder;
    }

    // The resource already holds a GifDrawable; only its declared type changes.
    @SuppressWarnings("unchecked")
    private static Resource<GifDrawable> passThrough(Resource<Drawable> toTranscode) {
        return (Resource<GifDrawable>) (Resource<?>) toTranscode;
    }

    @Override public Resource<R> transcode(Resource<Drawable> toTranscode, Options options) {
        Drawable drawable = toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // Wrapping with bitmapPool means recycling the new resource hands the Bitmap back to
            // the pool; the incoming Drawable resource itself is not recycled here.
            Resource<Bitmap> bitmapResource = BitmapResource.obtain(bitmap, bitmapPool);
            return bitmapDrawableTranscoder.transcode(bitmapResource, options);
        }
        if (drawable instanceof GifDrawable) {
            return gifDrawableTranscoder.transcode(passThrough(toTranscode), options);
        }
        // A drawable of neither type falls through to here, and so does a null from get(), because
        // instanceof is false for null.
        return null;
    }
}
