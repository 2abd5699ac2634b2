package org.test.flashtest.webbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.viewer.text.LongText.ActText;

/** A file shared or viewed from another app is copied in, then shown in the browser or opened. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class OpenFromOtherAppJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Another app's files, as its FileProvider hands them out: name, size and content. */
    public static class OtherAppFiles extends ContentProvider {
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{file.getName(), file.length()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private Uri otherAppFile(String name, byte[] content) throws Exception {
        File dir = new File(app.getCacheDir(), "other");
        dir.mkdirs();
        OtherAppFiles.file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(OtherAppFiles.file)) {
            out.write(content);
        }
        Robolectric.setupContentProvider(OtherAppFiles.class, "com.example.mail.files");
        return Uri.parse("content://com.example.mail.files/attachments/17");
    }

    @After
    public void startPageGone() {
        StartPageActivity.alive = false;
    }

    @Test
    public void sharedStreamIsCopiedInAndShownInTheBrowser() throws Exception {
        byte[] zip = {'P', 'K', 3, 4, 0, 0};
        Uri shared = otherAppFile("photos.zip", zip);
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, shared)
                .setClass(app, UnArchiveOpenActivity.class);
        ActivityController<UnArchiveOpenActivity> c = Robolectric.buildActivity(UnArchiveOpenActivity.class, send).setup();
        waitFor(() -> c.get().isFinishing());
        Intent browser = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(ScrollMain.class.getName(), browser.getComponent().getClassName());
        assertEquals("photos.zip", browser.getStringExtra("lauchfile"));
        File copy = new File(browser.getStringExtra("startpath"), "photos.zip");
        assertArrayEquals(zip, Files.readAllBytes(copy.toPath()));
    }

    /** A name over 200 characters whose dot comes early is copied in whole and shown too. */
    @Test
    public void sharedStreamWithLongNameAndEarlyDotIsCopiedIn() throws Exception {
        String name = "a." + new String(new char[210]).replace('\0', 'x');
        Uri shared = otherAppFile(name, new byte[]{'P', 'K', 3, 4});
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, shared)
                .setClass(app, UnArchiveOpenActivity.class);
        ActivityController<UnArchiveOpenActivity> c = Robolectric.buildActivity(UnArchiveOpenActivity.class, send).setup();
        waitFor(() -> c.get().isFinishing());
        Intent browser = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(name, browser.getStringExtra("lauchfile"));
        assertEquals(4, new File(browser.getStringExtra("startpath"), name).length());
    }

    @Test
    public void viewedTextOpensInTheTextViewerWhileTheAppRuns() throws Exception {
        StartPageActivity.alive = true;
        Uri viewed = otherAppFile("notes.txt", "first line\nsecond line\n".getBytes("UTF-8"));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(viewed, "text/plain").setClass(app, TextViewerOpenActivity.class);
        ActivityController<TextViewerOpenActivity> c = Robolectric.buildActivity(TextViewerOpenActivity.class, view).setup();
        waitFor(() -> c.get().isFinishing());
        Intent text = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(ActText.class.getName(), text.getComponent().getClassName());
        assertEquals("first line\nsecond line\n", new String(Files.readAllBytes(new File(text.getStringExtra("orgfile")).toPath()), "UTF-8"));
    }
}
