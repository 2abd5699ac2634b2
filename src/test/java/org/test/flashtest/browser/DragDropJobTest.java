package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 13: a file dragged onto a folder's row and dropped there is moved into that folder. */
@RunWith(RobolectricTestRunner.class)
public class DragDropJobTest {

    @Test
    public void aFileDroppedOnAFolderIsMovedThere() throws Exception {
        File root = BrowserHost.storage("dnd");
        BrowserHost.file(root, "a.txt", "alpha");
        File dest = new File(root, "dest");
        dest.mkdirs();
        FileBrowserActivity browser = BrowserHost.open(root, root);

        BrowserHost.drag(browser, "a.txt", "dest");
        ShadowDialog.getLatestDialog().findViewById(R.id.moveBtn).performClick();
        BrowserHost.runStartedService();
        BrowserHost.waitFor(() -> !new File(root, "a.txt").exists());

        assertFalse(new File(root, "a.txt").exists());
        assertEquals("alpha", new String(Files.readAllBytes(new File(dest, "a.txt").toPath()), "UTF-8"));
    }
}
