package editor.filter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import editor.catalog.FilterCatalog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The photo editor's filters change every pixel of a copy and leave the picture itself alone. */
@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {

    private static ImageFilter named(List<ImageFilter> filters, String name) {
        for (ImageFilter f : filters) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void grayInvertAndBrightMapEachChannelAndClampIt() {
        Context context = RuntimeEnvironment.getApplication();
        List<ImageFilter> filters = FilterCatalog.getFilters(context);
        Bitmap picture = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        picture.setPixel(0, 0, Color.RED);
        picture.setPixel(1, 0, Color.rgb(250, 10, 128));

        Bitmap inverted = named(filters, "Invert").processFilter(picture);
        assertEquals(Color.CYAN, inverted.getPixel(0, 0));
        assertEquals(Color.rgb(5, 245, 127), inverted.getPixel(1, 0));
        assertEquals(Color.RED, picture.getPixel(0, 0));

        assertEquals(Color.rgb(54, 54, 54), named(filters, "Gray").apply(Color.RED));
        assertEquals(Color.rgb(255, 50, 168), named(filters, "Bright").apply(Color.rgb(250, 10, 128)));
        assertEquals(0x80FFFFFF, named(filters, "Bright").apply(0x80F0F0F0));
    }
}
