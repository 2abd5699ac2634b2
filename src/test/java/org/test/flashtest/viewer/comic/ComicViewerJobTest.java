package org.test.flashtest.viewer.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import app.history.ComicHistoryDao;
import decorder.scapDec.Un7Zip;
import mediadb.TestMediaStore;
import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ImageViewerApp;

/** The comic viewer as the browser's "open as comic" starts it on a zip of pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class ComicViewerJobTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static File book() throws Exception {
        return book(3);
    }

    static File book(int pages) throws Exception {
        File book = new File(Environment.getExternalStorageDirectory(), "Comics/book.cbz");
        book.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            for (int i = 1; i <= pages; i++) {
                zip.putNextEntry(new ZipEntry("p" + i + ".png"));
                ImageIO.write(new BufferedImage(300 + i, 400, BufferedImage.TYPE_INT_RGB), "png", zip);
            }
        }
        return book;
    }

    /** Opened as the browser's "open as comic" item does. */
    static ComicViewerFastActivity open(File book) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComicViewerFastActivity.class)
                .putExtra("imagepath", book.getPath());
        ComicViewerFastActivity viewer = Robolectric.buildActivity(ComicViewerFastActivity.class, intent).setup().visible().get();
        waitFor(() -> viewer.pageAdapter != null);
        return viewer;
    }

    @Test
    public void zipOfPagesIsShownPageByPageAndRemembered() throws Exception {
        File book = book();
        ComicViewerFastActivity viewer = open(book);
        assertEquals(3, viewer.pageSource.getCount());
        assertEquals(3, viewer.pageAdapter.getCount());

        ImageView page = (ImageView) ((ViewGroup) viewer.pageAdapter.getFragment(0).getView()).getChildAt(0);
        waitFor(() -> page.getDrawable() instanceof BitmapDrawable);
        assertEquals(301, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
        assertNotNull(new ComicHistoryDao(ImageViewerApp.historyDb).findIdByPath(book.getAbsolutePath()));
    }

    @Test
    public void bookLeftAfterAPageJumpReopensFromTheStartDialogAtThatPage() throws Exception {
        File book = book(4);
        ComicViewerFastActivity viewer = open(book);
        shadowOf(viewer).clickMenuItem(R.id.menu_movepage);
        AlertDialog jump = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) jump.findViewById(R.id.inputNumEd)).setText("3");
        jump.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.galleryPager)).getCurrentItem());
        viewer.onBackPressed();
        viewer.onBackPressed();
        waitFor(viewer::isFinishing);

        // The start page's comic tool starts the viewer with no book: the start dialog lists the recent one.
        ComicViewerFastActivity fresh = Robolectric.buildActivity(ComicViewerFastActivity.class).setup().visible().get();
        ListView recent = ShadowDialog.getLatestDialog().findViewById(R.id.historyList);
        waitFor(() -> recent.getAdapter().getCount() == 1);
        recent.performItemClick(null, 0, 0);
        waitFor(() -> fresh.pageAdapter != null);
        assertEquals(4, fresh.pageAdapter.getCount());
        assertEquals(2, ((ViewPager) fresh.findViewById(R.id.galleryPager)).getCurrentItem());
    }

    @Test
    public void sevenZipBookIsReadFromTheArchive() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Comics");
        File pages = new File(dir, "vol2");
        pages.mkdirs();
        for (int i = 1; i <= 2; i++) {
            ImageIO.write(new BufferedImage(200 + i, 300, BufferedImage.TYPE_INT_RGB), "png", new File(pages, "p" + i + ".png"));
        }
        File book = new File(dir, "vol2.7z");
        assertEquals(0, Un7Zip.archive7ZipPassword2("a", "-t7z", "-mx=5", "", "", book.getPath(), "vol2", dir.getPath()));
        ComicViewerFastActivity viewer = open(book);
        assertEquals(2, viewer.pageSource.getCount());
        ImageView page = (ImageView) ((ViewGroup) viewer.pageAdapter.getFragment(0).getView()).getChildAt(0);
        waitFor(() -> page.getDrawable() instanceof BitmapDrawable);
        assertEquals(201, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pictureFromTheGalleryOpensItsFolderAsABookAtThatPicture() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        File folder = new File(Environment.getExternalStorageDirectory(), "Comics/scans");
        folder.mkdirs();
        long picked = 0;
        for (int i = 1; i <= 3; i++) {
            File f = new File(folder, "s" + i + ".png");
            ImageIO.write(new BufferedImage(100 + i, 100, BufferedImage.TYPE_INT_RGB), "png", f);
            long id = store.add(f, "scans", f.lastModified());
            if (i == 2) picked = id;
        }
        ComicViewerFastActivity viewer = Robolectric.buildActivity(ComicViewerFastActivity.class).setup().visible().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOpenGallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(viewer).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picked)));
        waitFor(() -> viewer.pageAdapter != null);
        assertEquals(3, viewer.pageSource.getCount());
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.galleryPager)).getCurrentItem());
    }

    private static void tap(View area) {
        long now = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks right-to-left reading in the read-direction dialog. */
    private static void readRightToLeft(ComicViewerFastActivity viewer) {
        shadowOf(viewer).clickMenuItem(R.id.menu_read_direction);
        AlertDialog direction = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(direction).clickOnItem(1);
        direction.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rightToLeftReadingTurnsPagesTheOtherWayAndWrapsPastTheFirst() throws Exception {
        ComicViewerFastActivity viewer = open(book(4));
        ViewPager pager = viewer.findViewById(R.id.galleryPager);
        readRightToLeft(viewer);

        tap(viewer.findViewById(R.id.rightBtnLayout));
        assertEquals(3, pager.getCurrentItem());
        tap(viewer.findViewById(R.id.rightBtnLayout));
        assertEquals(2, pager.getCurrentItem());
        tap(viewer.findViewById(R.id.leftBtnLayout));
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void rightToLeftAutoMoveTurnsTowardTheFirstPage() throws Exception {
        ComicViewerFastActivity viewer = open(book(4));
        ViewPager pager = viewer.findViewById(R.id.galleryPager);
        readRightToLeft(viewer);
        tap(viewer.findViewById(R.id.rightBtnLayout));
        assertEquals(3, pager.getCurrentItem());

        viewer.autoMoveSeconds = 1;
        viewer.startAutoMove();
        waitFor(() -> pager.getCurrentItem() != 3);
        viewer.stopAutoMove();
        assertEquals(2, pager.getCurrentItem());
    }
}
