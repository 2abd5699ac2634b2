package dranoto.giflib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The GIF player screen's view: a GifImageView whose decoded GIF is dropped when the screen goes.
 */
public class ZoomGifImageView extends GifImageView {

    public ZoomGifImageView(Context context) {
        super(context);
    }

    public ZoomGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void recycle() {
        clear();
        setOnGifImageLoadListener(null);
    }
}
