/*
 * Encodes a Bitmap resource into a byte array using a compress format and quality fixed at
 * construction. The no-argument constructor uses JPEG at quality 100.
 */
package transcode;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

public class BitmapToBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {
    private final Bitmap.CompressFormat format;
    private final int quality;

    public BitmapToBytesTranscoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapToBytesTranscoder(Bitmap.CompressFormat compressFormat, int quality) {
        this.format = compressFormat;
        this.quality = quality;
    }

    @Override
    public Resource<byte[]> transcode(Resource<Bitmap> toTranscode, Options options) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Bitmap bitmap = toTranscode.get();
        // The boolean result of compress is ignored, so a failed encode still returns whatever
        // bytes reached the stream, possibly none.
        bitmap.compress(format, quality, os);
        // The input is recycled once encoded, so callers must not touch the Bitmap after transcode
        // returns.
        toTranscode.recycle();
        return new SimpleResource<byte[]>(os.toByteArray());
    }
}
