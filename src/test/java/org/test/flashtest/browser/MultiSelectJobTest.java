package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: in select mode two tapped files are deleted together from the toolbar; the rest stays. */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectJobTest {

    @Test
    public void deletesTheSelectedFilesTogether() throws Exception {
        File root = BrowserHost.storage("many");
        BrowserHost.file(root, "a.txt", "a");
        BrowserHost.file(root, "b.txt", "b");
        BrowserHost.file(root, "keep.txt", "k");
        FileBrowserActivity browser = BrowserHost.open(root, root);

        BrowserHost.toolbar(browser, 13);
        BrowserHost.tap(browser, "a.txt");
        BrowserHost.tap(browser, "b.txt");
        BrowserHost.toolbar(browser, 16);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BrowserHost.runStartedService();
        BrowserHost.waitFor(() -> !new File(root, "b.txt").exists());

        assertFalse(new File(root, "a.txt").exists());
        assertTrue(new File(root, "keep.txt").exists());
        BrowserHost.waitFor(() -> BrowserHost.shown(browser).size() == 1);
        assertEquals(Arrays.asList("keep.txt"), BrowserHost.shown(browser));
    }
}
