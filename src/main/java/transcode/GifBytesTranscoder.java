/*
 * Extracts the raw bytes of a GIF by copying the GifDrawable's backing ByteBuffer into a new
 * array, which is wrapped in a simple resource.
 */
package transcode;

import java.nio.ByteBuffer;

import com.bumptech.glide.util.ByteBufferUtil;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

public class GifBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {

    @Override
    public Resource<byte[]> transcode(Resource<GifDrawable> toTranscode, Options options) {
        GifDrawable gifData = toTranscode.get();
        ByteBuffer byteBuffer = gifData.getBuffer();
        // Unlike the bitmap encoder, this leaves the input resource unrecycled.
        return new SimpleResource<byte[]>(ByteBufferUtil.toBytes(byteBuffer));
    }
}
