package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the browser lists a folder, goes into a sub folder and back up through the ".." row or the back key. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserJobTest {

    @Test
    public void listsAFolderGoesIntoASubFolderAndBackUp() throws Exception {
        File root = BrowserHost.storage("walk");
        BrowserHost.file(new File(root, "docs"), "a.txt", "a");
        BrowserHost.file(root, "b.txt", "b");

        FileBrowserActivity browser = BrowserHost.open(root, root.getParentFile());
        assertEquals(Arrays.asList("..", "docs", "b.txt"), BrowserHost.shown(browser));

        BrowserHost.tap(browser, "docs");
        assertEquals(Arrays.asList("..", "a.txt"), BrowserHost.shown(browser));
        BrowserHost.tap(browser, "..");
        assertEquals(Arrays.asList("..", "docs", "b.txt"), BrowserHost.shown(browser));

        BrowserHost.tap(browser, "docs");

        browser.getParent().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.getParent().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        BrowserHost.settle();
        assertEquals(Arrays.asList("..", "docs", "b.txt"), BrowserHost.shown(browser));
    }
}
