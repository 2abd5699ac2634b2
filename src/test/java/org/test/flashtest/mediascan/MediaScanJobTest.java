package org.test.flashtest.mediascan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mediadb.MediaScanUtil;
import mediadb.TestMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The media scanner as the tools start it: new media files reach the media library, rows of files
 * that are gone leave it, and the scan's notification opens the stop screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class MediaScanJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();

    private File file(String path, int size) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void scanAllAddsNewMediaAndDropsRowsOfVanishedFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestMediaStore store = TestMediaStore.install();
        File known = file("DCIM/known.jpg", 10);
        store.add(known, "DCIM", 1L);
        File gone = file("DCIM/gone.jpg", 10);
        store.add(gone, "DCIM", 2L);
        gone.delete();
        File photo = file("DCIM/Camera/new.jpg", 10);
        File song = file("Music/song.mp3", 10);
        File hidden = file("DCIM/.thumbs/h.jpg", 10);
        file("Private/.nomedia", 0);
        File privatePhoto = file("Private/p.jpg", 10);
        File empty = file("DCIM/empty.jpg", 0);
        File text = file("notes.txt", 10);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        MediaScanUtil.confirmMediaScan(host);
        Dialog choice = ShadowDialog.getLatestDialog();
        ((RadioButton) choice.findViewById(org.dalvero.zipperplus.R.id.byNewRadio)).setChecked(true);
        ((AlertDialog) choice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        waitFor(() -> FileWalker2.getInstance() == null && store.has(photo.getPath()) && !store.has(gone.getPath()));
        assertTrue(store.has(photo.getPath()));
        assertTrue(store.has(song.getPath()));
        assertTrue(store.has(known.getPath()));
        assertFalse(store.has(gone.getPath()));
        assertFalse(store.has(hidden.getPath()));
        assertFalse(store.has(privatePhoto.getPath()));
        assertFalse(store.has(empty.getPath()));
        assertFalse(store.has(text.getPath()));

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
        assertEquals(MediaScanStopActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** The scan notification's screen asks, then stops the walker that is running. */
    @Test
    public void stopScreenStopsTheRunningScan() {
        FileWalker2 walker = new FileWalker2(root.getPath());
        assertTrue(walker.isRunning());

        MediaScanStopActivity screen = Robolectric.buildActivity(MediaScanStopActivity.class).setup().get();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(walker.isRunning());
        assertEquals(null, FileWalker2.getInstance());
        assertTrue(screen.isFinishing());
    }

    /** The older walker, built with a folder, hands that folder's new media to the media library. */
    @Test
    public void olderWalkerScansItsFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestMediaStore store = TestMediaStore.install();
        File photo = file("Pictures/old.jpg", 10);

        new FileWalker(true, true, root.getPath()).startTask(new Void[]{null});

        waitFor(() -> store.has(photo.getPath()));
        assertTrue(store.has(photo.getPath()));
    }
}
