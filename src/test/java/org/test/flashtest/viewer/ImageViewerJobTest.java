package org.test.flashtest.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.cropimage.CropImageAct;
import org.test.flashtest.cropimage.CropImageView;
import pelmelix.movemodule.HiddenzoneService;
import org.test.flashtest.util.FileIntentUtils;

/** The image viewer as the browser opens it for a picture: the folder's pictures paged, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class ImageViewerJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static File picture(String path) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** Opens the picture as the browser does for a tap on it, and waits for the folder's list. */
    private AniImageViewerFastActivity open(File picture) throws Exception {
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentUtils.openImage(browser, picture, false);
        Intent started = shadowOf(browser).getNextStartedActivity();
        AniImageViewerFastActivity viewer = Robolectric.buildActivity(AniImageViewerFastActivity.class, started).setup().get();
        waitFor(() -> viewer.imageAdapter != null && viewer.imageAdapter.loadComplete);
        return viewer;
    }

    @Test
    public void deleteFromTheMenuRemovesThePictureShown() throws Exception {
        File a = picture("Pictures/a.png");
        File b = picture("Pictures/b.png");
        AniImageViewerFastActivity viewer = open(b);
        assertEquals(2, viewer.pagerAdapter.getCount());
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.galleryPager)).getCurrentItem());

        viewer.onMenuAction(R.id.menu_delete);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent job = shadowOf(app).getNextStartedService();
        Robolectric.buildService(HiddenzoneService.class, job).create().startCommand(0, 1);
        waitFor(() -> !b.exists() && viewer.pagerAdapter.getCount() == 1);
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertEquals(1, viewer.pagerAdapter.getCount());
    }

    @Test
    public void cropFromTheMenuSavesTheCroppedCopy() throws Exception {
        File a = new File(Environment.getExternalStorageDirectory(), "Pictures/wide.png");
        a.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", a);
        AniImageViewerFastActivity viewer = open(a);
        viewer.onMenuAction(R.id.menu_crop);
        Intent cropIntent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        CropImageAct crop = Robolectric.buildActivity(CropImageAct.class, cropIntent).setup().get();
        waitFor(() -> !((CropImageView) crop.findViewById(R.id.image)).highlights.isEmpty());
        crop.findViewById(R.id.saveBtn).performClick();
        File out = new File(Environment.getExternalStorageDirectory(), "DCIM/Resized/wide.png");
        waitFor(() -> out.length() > 0 && ShadowDialog.getLatestDialog() != null);
        BufferedImage cropped = ImageIO.read(out);
        assertEquals(240, cropped.getWidth());
        assertEquals(240, cropped.getHeight());
    }
}
