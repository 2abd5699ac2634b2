package org.test.flashtest.cropimage;

import android.graphics.Bitmap;

/**
 * A picture handed to CropImageView: the bitmap, already turned the way it is to be shown.
 */
public class BitmapHolder {
    private final Bitmap bitmap;

    public BitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }
}
