package org.test.flashtest.viewer.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.viewer.AniImageViewerFastActivity;

/** The image viewer's thumbnail grid: a tapped picture opens in the preview, a tapped GIF in the GIF player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class GridPreviewJobTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void previewOpenedWithTheEnterTransitionNamesItsSharedImage() throws Exception {
        File png = new File(Environment.getExternalStorageDirectory(), "Pictures/a.png");
        png.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("extra_imgpath", png.getPath()).putExtra("aniTransitionOnEnter", true);
        PreviewActivity shown = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        assertEquals(shown.getString(R.string.shared_element_to_preview_act),
                shown.findViewById(R.id.image_preview).getTransitionName());
    }

    @Test
    public void tappedThumbnailsOpenThePreviewAndTheGifPlayer() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        dir.mkdirs();
        File png = new File(dir, "a.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        File gif = new File(dir, "b.gif");
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "gif", gif);

        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentUtils.openImage(browser, png, false);
        AniImageViewerFastActivity viewer = Robolectric.buildActivity(AniImageViewerFastActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        waitFor(() -> viewer.imageAdapter != null && viewer.imageAdapter.loadComplete);
        viewer.onMenuAction(R.id.menu_thumbnails);
        GridView grid = viewer.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());

        grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_item_image).performClick();
        Intent preview = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        PreviewActivity shown = Robolectric.buildActivity(PreviewActivity.class, preview).setup().visible().get();
        ImageView image = shown.findViewById(R.id.image_preview);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        Thread.sleep(600);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.grid_item_image).performClick();
        Intent player = shadowOf(viewer).getNextStartedActivity();
        assertEquals(gif.getPath(), player.getStringExtra("extra_imgpath"));
        Activity playing = Robolectric.buildActivity(GifMovieActivity.class, player).setup().get();
        assertFalse(playing.isFinishing());
    }
}
