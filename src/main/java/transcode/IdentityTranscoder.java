/*
 * Returns its input resource unchanged and is shared through one static instance;
 * TranscoderRegistry returns it whenever no conversion is needed.
 */
package transcode;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

public class IdentityTranscoder implements ResourceTranscoder {
    private static final IdentityTranscoder instance = new IdentityTranscoder();

    public static ResourceTranscoder getInstance() {
        return instance;
    }

    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        return toTranscode;
    }
}
