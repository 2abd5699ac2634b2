package editor.filter;

import android.graphics.Bitmap;

/**
 * A named colour filter of the photo editor: a 4x5 colour matrix in the layout of
 * android.graphics.ColorMatrix (rows R, G, B, A; columns R, G, B, A, offset), applied to every
 * pixel of a copy of the picture.
 */
public class ImageFilter {

    private final String name;
    private final float[] matrix;

    public ImageFilter(String name, float[] matrix) {
        this.name = name;
        this.matrix = matrix.clone();
    }

    public String getName() {
        return name;
    }

    /** A filtered copy of src; src is left as it is. */
    public Bitmap processFilter(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = apply(pixels[i]);
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }

    /** One ARGB pixel through the matrix, each channel clamped to 0..255. */
    public int apply(int color) {
        int a = (color >>> 24) & 0xFF, r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        int[] out = new int[4];
        for (int row = 0; row < 4; row++) {
            int k = row * 5;
            float v = matrix[k] * r + matrix[k + 1] * g + matrix[k + 2] * b + matrix[k + 3] * a + matrix[k + 4];
            out[row] = Math.max(0, Math.min(255, Math.round(v)));
        }
        return (out[3] << 24) | (out[0] << 16) | (out[1] << 8) | out[2];
    }
}
