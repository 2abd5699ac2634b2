package transcode;

import java.nio.ByteBuffer;

import util.ByteBufferUtils;
import gif.GifDrawable;
import load.Options;
import engine.Resource;
import bytes.SimpleResource;

public class GifBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {

    @Override
    public Resource<byte[]> transcode(Resource<GifDrawable> toTranscode, Options options) {
        // Copies the GIF's backing buffer into a new byte array. The source resource is not
        // recycled here.
        GifDrawable gifData = toTranscode.get();
        ByteBuffer byteBuffer = gifData.getBuffer();
        return new SimpleResource<byte[]>(ByteBufferUtils.toBytes(byteBuffer));
    }
}
