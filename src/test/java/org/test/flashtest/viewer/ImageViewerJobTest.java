package org.test.flashtest.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import imagepage.ViewerPage;
import media.GifEncoder;
import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.cropimage.CropImageAct;
import org.test.flashtest.cropimage.CropImageView;
import pelmelix.movemodule.HiddenzoneService;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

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
        waitFor(() -> out.length() > 0 && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        BufferedImage cropped = ImageIO.read(out);
        assertEquals(240, cropped.getWidth());
        assertEquals(240, cropped.getHeight());
        assertEquals("a PNG stays a PNG", "PNG", new String(java.nio.file.Files.readAllBytes(out.toPath()), 1, 3, "US-ASCII"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(crop.isFinishing());
    }

    @Test
    public void recreatedViewerEndsItsDecodeWorkers() throws Exception {
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentUtils.openImage(browser, picture("Pictures/a.png"), false);
        ActivityController<AniImageViewerFastActivity> viewer = Robolectric.buildActivity(
                AniImageViewerFastActivity.class, shadowOf(browser).getNextStartedActivity()).setup();
        Thread worker = viewer.get().getDecodeWorker();
        viewer.recreate();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    /** A GIF of two frames, 100 ms each: dark, then red. */
    private static File gif(String path) throws Exception {
        File dark = picture("Frames/1.png");
        File red = new File(dark.getParent(), "2.png");
        BufferedImage redImage = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) redImage.setRGB(x, y, 0xff0000);
        ImageIO.write(redImage, "png", red);
        File gif = new File(Environment.getExternalStorageDirectory(), path);
        gif.getParentFile().mkdirs();
        CountDownLatch made = new CountDownLatch(1);
        new GifEncoder().encode(new ArrayList<>(Arrays.asList(dark, red)), 100, gif, new GifEncoder.Listener() {
            public void onProgress(int i, int total) {
            }

            public void onComplete(boolean success) {
                made.countDown();
            }

            public void onError() {
            }
        });
        assertTrue(made.await(10, TimeUnit.SECONDS));
        return gif;
    }

    private static int shownPixel(ViewTouchImage page) {
        Bitmap shown = page.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) page.getDrawable()).getBitmap() : null;
        return shown != null ? shown.getPixel(5, 5) : 0; // none while a frame is being swapped in
    }

    @Test
    public void gifSwipedToIsPlayedFrameByFrame() throws Exception {
        gif("Pictures/anim.gif");
        AniImageViewerFastActivity viewer = open(picture("Pictures/a.png"));
        ((ViewPager) viewer.findViewById(R.id.galleryPager)).setCurrentItem(1, false);
        ViewTouchImage page = ((ViewerPage) viewer.pagerAdapter.getFragment(1)).getTouchImage();
        waitFor(() -> shownPixel(page) == Color.RED);
        assertTrue(page.isAniGifMode());
        assertEquals(Color.RED, shownPixel(page));
    }

    @Test
    public void gifAloneInItsFolderPlaysWhenOpened() throws Exception {
        AniImageViewerFastActivity viewer = open(gif("Animated/anim.gif"));
        ViewTouchImage page = ((ViewerPage) viewer.pagerAdapter.getFragment(0)).getTouchImage();
        waitFor(() -> shownPixel(page) == Color.RED);
        assertEquals(Color.RED, shownPixel(page));
        waitFor(() -> shownPixel(page) == Color.BLACK);
        assertEquals(Color.BLACK, shownPixel(page));
    }
}
