package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;

import app.bitmapcache.ViewerSettings;
import app.settings.AppPrefs;
import callback.ResultCallback;

/**
 * The in-process progress dialogs the SMB local pane, the SD-card cleaner and the map screens start:
 * copy and move with the copy option for a name that is taken, delete, and the move to the recycle bin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class ProgressDialogsTest {
    private Activity host;
    private File src;
    private File dst;
    private final Object[] result = new Object[1];
    private final ResultCallback done = new ResultCallback() {
        @Override
        public void run(Object value) {
            result[0] = value;
        }
    };

    @Before
    public void files() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        host.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        src = new File(Environment.getExternalStorageDirectory(), "src");
        dst = new File(Environment.getExternalStorageDirectory(), "dst");
        src.mkdirs();
        dst.mkdirs();
        write(new File(src, "a.txt"), "new a");
        write(new File(dst, "a.txt"), "old a");
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private ArrayList<String> paths(File... files) {
        ArrayList<String> list = new ArrayList<>();
        for (File f : files) list.add(f.getPath());
        return list;
    }

    /** Copy option 2 ("keep both"): the taken name stays, the copy goes under a new one. */
    @Test
    public void copyKeepsTheExistingFileAndWritesTheCopyUnderANewName() throws Exception {
        AppPrefs.putIntPref(host, "sel_file_browser_copytype_key", 2); // the app's start loads it off the main thread
        ViewerSettings.getInstance().copyType = 2;
        CmdProgressDialog dialog = CmdProgressDialog.createAndShow(host, 1, "copy", dst.getPath(), paths(new File(src, "a.txt")), done);
        until("copied", () -> dst.list().length == 2 && dialog.findViewById(org.dalvero.zipperplus.R.id.openBtn).isEnabled());
        assertEquals("old a", read(new File(dst, "a.txt")));
        String[] names = dst.list();
        Arrays.sort(names);
        assertEquals("new a", read(new File(dst, names[0].equals("a.txt") ? names[1] : names[0])));
        assertTrue(new File(src, "a.txt").exists());
    }

    /** Copy option 0 ("skip"): a move leaves a source whose name is taken where it is and moves the rest. */
    @Test
    public void moveSkipsATakenNameAndMovesTheRest() throws Exception {
        AppPrefs.putIntPref(host, "sel_file_browser_copytype_key", 0); // the app's start loads it off the main thread
        ViewerSettings.getInstance().copyType = 0;
        write(new File(src, "b.txt"), "b");
        CmdProgressDialog dialog = CmdProgressDialog.createAndShow(host, 2, "move", dst.getPath(),
                paths(new File(src, "a.txt"), new File(src, "b.txt")), done);
        until("moved", () -> dialog.findViewById(org.dalvero.zipperplus.R.id.openBtn).isEnabled());
        assertEquals("b", read(new File(dst, "b.txt")));
        assertFalse(new File(src, "b.txt").exists());
        assertEquals("old a", read(new File(dst, "a.txt")));
        assertEquals("new a", read(new File(src, "a.txt")));
    }

    /** A copied folder tree keeps each folder's own time: the (empty) subfolder gets its source's, not the top folder's. */
    @Test
    public void copiedSubfolderKeepsItsOwnTime() throws Exception {
        File deep = new File(src, "deep");
        deep.mkdirs();
        deep.setLastModified(1000000000000L);
        CmdProgressDialog dialog = CmdProgressDialog.createAndShow(host, 1, "copy", dst.getPath(), paths(src), done);
        until("copied", () -> dialog.findViewById(org.dalvero.zipperplus.R.id.openBtn).isEnabled());
        assertEquals(1000000000000L, new File(dst, "src/deep").lastModified());
    }

    @Test
    public void deleteRemovesAFolderWithItsContentAndReportsSuccess() throws Exception {
        CmdProgressDialog.createAndShow(host, 3, "delete", "", paths(src), done);
        until("deleted", () -> Boolean.TRUE.equals(result[0]));
        assertFalse(src.exists());
        assertTrue(new File(dst, "a.txt").exists());
    }

    @Test
    public void trashDialogMovesTheFileIntoTheRecycleBin() throws Exception {
        MoveTrashCanProgressDialog.showDialog(host, "trash", new File[]{new File(src, "a.txt")}, done);
        until("trashed", () -> Boolean.TRUE.equals(result[0]));
        assertFalse(new File(src, "a.txt").exists());
        File bin = new File(Environment.getExternalStorageDirectory(), ".RecycleBin");
        assertTrue(Files.walk(bin.toPath()).anyMatch(p -> p.getFileName().toString().contains("a.txt") && Files.isRegularFile(p)));
    }
}
