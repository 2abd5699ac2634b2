/*
 * Adapts a Bitmap resource into a BitmapDrawable resource tied to the Android Resources supplied
 * at construction.
 */
package transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

public class ResourcesDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
    private final Resources resources;

    public ResourcesDrawableTranscoder(Resources resources) {
        // A null Resources is rejected here, so transcode can rely on always having one.
        this.resources = Preconditions.checkNotNull(resources);
    }
    @Override
    public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode, Options options) {
        // The lazy wrapper defers building the drawable until it is requested and keeps the Bitmap
        // resource it was given.
        return LazyBitmapDrawableResource.obtain(resources, toTranscode);
    }
}
