package editor.catalog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus.R;

import editor.filter.ImageFilter;

/**
 * The filters the photo editor offers, in the order of its filter strip.
 */
public class FilterCatalog {

    private static float[] saturation(float s) {
        float ir = 0.213f * (1 - s), ig = 0.715f * (1 - s), ib = 0.072f * (1 - s);
        return new float[]{
                ir + s, ig, ib, 0, 0,
                ir, ig + s, ib, 0, 0,
                ir, ig, ib + s, 0, 0,
                0, 0, 0, 1, 0};
    }

    private static float[] scale(float r, float g, float b, float offset) {
        return new float[]{
                r, 0, 0, 0, offset,
                0, g, 0, 0, offset,
                0, 0, b, 0, offset,
                0, 0, 0, 1, 0};
    }

    public static List<ImageFilter> getFilters(Context context) {
        List<ImageFilter> filters = new ArrayList<ImageFilter>();
        filters.add(new ImageFilter(context.getString(R.string.filter_grayscale), saturation(0f)));
        float[] sepia = saturation(0f);
        for (int col = 0; col < 3; col++) {
            sepia[5 + col] *= 0.88f;
            sepia[10 + col] *= 0.69f;
        }
        filters.add(new ImageFilter(context.getString(R.string.filter_sepia), sepia));
        filters.add(new ImageFilter(context.getString(R.string.filter_invert), new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0}));
        filters.add(new ImageFilter(context.getString(R.string.filter_bright), scale(1f, 1f, 1f, 40f)));
        filters.add(new ImageFilter(context.getString(R.string.filter_contrast), scale(1.4f, 1.4f, 1.4f, -51f)));
        filters.add(new ImageFilter(context.getString(R.string.filter_vivid), saturation(1.6f)));
        filters.add(new ImageFilter(context.getString(R.string.filter_warm), scale(1.12f, 1.0f, 0.88f, 0f)));
        filters.add(new ImageFilter(context.getString(R.string.filter_cool), scale(0.88f, 1.0f, 1.12f, 0f)));
        return filters;
    }
}
