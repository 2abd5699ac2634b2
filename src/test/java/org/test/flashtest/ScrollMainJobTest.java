package org.test.flashtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.filebrowser.copymove.CachedImage;
import app.filetree2.FileTreeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.browser.FileBrowserActivity;

/** Job 20: another app picks a file through the browser and reads it through the content provider. */
@RunWith(RobolectricTestRunner.class)
public class ScrollMainJobTest {

    @Before
    public void setUp() throws Exception {
        StartPageJobTest.host();
    }

    /** The browser tab ScrollMain opens for the intent, once its list is loaded. */
    public static FileBrowserActivity browser(Intent start) {
        ScrollMain host = Robolectric.buildActivity(ScrollMain.class, start).setup().get();
        FileBrowserActivity browser = (FileBrowserActivity) host.getLocalActivityManager().getCurrentActivity();
        StartPageJobTest.waitFor(() -> ((ListView) browser.findViewById(R.id.list)).getAdapter() != null
                && ((ListView) browser.findViewById(R.id.list)).getAdapter().getCount() > 0);
        return browser;
    }

    /** Taps the row showing the name. */
    static void tap(FileBrowserActivity browser, String name) {
        ListView list = browser.findViewById(R.id.list);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof CachedImage && name.equals(((CachedImage) a.getItem(i)).name)) {
                list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
                StartPageJobTest.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void pickedFileIsReturnedAndReadThroughTheProvider() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Ringtones");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "bell.ogg"))) {
            out.write("RIFF-bell".getBytes("UTF-8"));
        }
        Intent pick = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .setClass(RuntimeEnvironment.getApplication(), ScrollMain.class)
                .putExtra("startpath", dir.getPath());
        FileBrowserActivity browser = browser(pick);
        tap(browser, "bell.ogg");

        Activity host = browser.getParent();
        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        Intent result = shadowOf(host).getResultIntent();
        Uri uri = result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI); // what the ringtone caller reads
        assertEquals(result.getData(), uri);
        assertEquals("org.dalvero.zipperplus", uri.getAuthority());
        try (InputStream in = host.getContentResolver().openInputStream(uri)) {
            assertEquals("RIFF-bell", new String(in.readAllBytes(), "UTF-8"));
        }
        try (Cursor c = host.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("bell.ogg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(9, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void sidePanelDownloadShowsTheDownloadFolder() throws Exception {
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        new FileOutputStream(new File(download, "got.zip")).close();
        File root = Environment.getExternalStorageDirectory();
        FileBrowserActivity browser = browser(new Intent(RuntimeEnvironment.getApplication(), ScrollMain.class)
                .putExtra("startpath", root.getPath()).putExtra("browserroot", root.getPath()));
        Activity host = browser.getParent();
        host.findViewById(R.id.downloadTv).performClick();
        StartPageJobTest.waitFor(() -> names(browser).contains("got.zip"));
        assertTrue(names(browser).contains("got.zip"));
    }

    @Test
    public void closingTheBrowserEndsItsFolderTreeLoader() throws Exception {
        ActivityController<ScrollMain> host = Robolectric.buildActivity(ScrollMain.class,
                new Intent(RuntimeEnvironment.getApplication(), ScrollMain.class)).setup();
        StartPageJobTest.waitFor(() -> {
            FileTreeView panel = ReflectionHelpers.getField(host.get(), "leftPanelHelper");
            return panel != null && ReflectionHelpers.getField(panel, "loader") != null;
        });
        Thread thread = ReflectionHelpers.getField(ReflectionHelpers.getField(host.get(), "leftPanelHelper"), "loader");
        host.pause().stop().destroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    public static java.util.List<String> names(FileBrowserActivity browser) {
        ListAdapter a = ((ListView) browser.findViewById(R.id.list)).getAdapter();
        java.util.List<String> n = new java.util.ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) if (a.getItem(i) instanceof CachedImage) n.add(((CachedImage) a.getItem(i)).name);
        return n;
    }
}
