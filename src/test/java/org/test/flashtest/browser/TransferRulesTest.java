package org.test.flashtest.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The browser refuses to copy or move files onto themselves: no job starts, the user is told to pick another folder. */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {

    @Test
    public void pastingIntoTheFolderTheFileCameFromIsRefused() throws Exception {
        File root = BrowserHost.storage("same");
        BrowserHost.file(root, "a.txt", "a");
        FileBrowserActivity browser = BrowserHost.open(root, root);
        BrowserHost.fileMenu(browser, "a.txt", 16);
        ShadowDialog.getLatestDialog().findViewById(R.id.currentWindowLayout).performClick();
        BrowserHost.click(browser.findViewById(R.id.copyOkBtn));
        BrowserHost.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(browser.getString(R.string.msg_paste_otherfolder), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertArrayEquals(new String[] {"a.txt"}, root.list());
    }

    @Test
    public void droppingOntoAFolderThatIsItselfSelectedIsRefused() throws Exception {
        File root = BrowserHost.storage("self");
        File box = new File(root, "box");
        box.mkdirs();
        BrowserHost.file(root, "a.txt", "a");
        FileBrowserActivity browser = BrowserHost.open(root, root);
        BrowserHost.toolbar(browser, 13);
        BrowserHost.tap(browser, "box");
        BrowserHost.drag(browser, "a.txt", "box");

        assertEquals(browser.getString(R.string.msg_paste_otherfolder), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, box.list().length);
    }
}
