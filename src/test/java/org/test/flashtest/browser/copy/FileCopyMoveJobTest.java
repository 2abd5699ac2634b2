package org.test.flashtest.browser.copy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import app.filebrowser.copymove.CachedImage;

import java.io.File;
import java.nio.file.Files;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.browser.BrowserHost;
import org.test.flashtest.browser.FileBrowserActivity;

/** Job 11 with the target-folder picker: a file copied "in a new window" lands in the folder picked there. */
@RunWith(RobolectricTestRunner.class)
public class FileCopyMoveJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void copiesAFileIntoTheFolderPickedInThePicker() throws Exception {
        File root = BrowserHost.storage("pick");
        BrowserHost.file(root, "a.txt", "alpha");
        File dest = new File(root, "dest");
        dest.mkdirs();
        FileBrowserActivity browser = BrowserHost.open(root, root);
        BrowserHost.fileMenu(browser, "a.txt", 16);
        ShadowDialog.getLatestDialog().findViewById(R.id.popupWindowLayout).performClick();

        Intent start = shadowOf(app).getNextStartedActivity();
        FileCopyMoveActivity picker = Robolectric.buildActivity(FileCopyMoveActivity.class, start).setup().get();
        ListView folders = picker.findViewById(R.id.fileListView);
        open(folders, "dest");
        BrowserHost.click(picker.findViewById(R.id.copyOkBtn));
        BrowserHost.runStartedService();
        BrowserHost.waitFor(() -> new File(dest, "a.txt").length() == 5);

        assertEquals("alpha", new String(Files.readAllBytes(new File(dest, "a.txt").toPath()), "UTF-8"));
        assertTrue(new File(root, "a.txt").exists());
    }

    @Test
    public void aFolderIsNotCopiedIntoItsOwnSubFolder() throws Exception {
        File root = BrowserHost.storage("pick");
        File inner = new File(root, "box/inner");
        inner.mkdirs();
        FileBrowserActivity browser = BrowserHost.open(root, root);
        BrowserHost.fileMenu(browser, "box", 16);
        ShadowDialog.getLatestDialog().findViewById(R.id.popupWindowLayout).performClick();
        FileCopyMoveActivity picker = Robolectric.buildActivity(FileCopyMoveActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView folders = picker.findViewById(R.id.fileListView);
        open(folders, "box");
        open(folders, "inner");
        BrowserHost.click(picker.findViewById(R.id.copyOkBtn));

        assertEquals(picker.getString(R.string.msg_paste_otherfolder), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, inner.list().length);
    }

    /** Taps the folder's row in the picker and waits until the picker lists its content. */
    private static void open(ListView folders, String name) {
        BrowserHost.waitFor(() -> position(folders, name) >= 0);
        int at = position(folders, name);
        folders.performItemClick(null, at, at);
        BrowserHost.waitFor(() -> position(folders, name) < 0);
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof CachedImage && name.equals(((CachedImage) o).name)) return i;
        }
        return -1;
    }
}
