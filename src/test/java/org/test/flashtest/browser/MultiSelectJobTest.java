package org.test.flashtest.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.dalvero.zipperplus.R;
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

    /** The long press's other answer, the bottom menu: the selection is moved into the folder opened before pasting. */
    @Test
    public void movesTheSelectionThroughTheBottomMenuAndPasteBar() throws Exception {
        File root = BrowserHost.storage("many");
        BrowserHost.file(root, "a.txt", "a");
        BrowserHost.file(root, "b.txt", "b");
        File dest = new File(root, "dest");
        dest.mkdirs();
        FileBrowserActivity browser = BrowserHost.open(root, root);

        BrowserHost.drag(browser, "a.txt", "a.txt");
        ShadowDialog.getLatestDialog().findViewById(R.id.bottomMenuLayout).performClick();
        BrowserHost.tap(browser, "b.txt");
        ViewGroup bar = browser.findViewById(R.id.menuContainer);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View item = bar.getChildAt(i);
            if (browser.getString(R.string.popup_menitem_move).contentEquals(((TextView) item.findViewById(R.id.menuText)).getText())) item.performClick();
        }
        BrowserHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.currentWindowLayout));
        BrowserHost.tap(browser, "dest");
        BrowserHost.click(browser.findViewById(R.id.copyOkBtn));
        BrowserHost.runStartedService();
        BrowserHost.waitFor(() -> new File(dest, "b.txt").exists() && !new File(root, "b.txt").exists());

        assertArrayEquals(new String[] {"dest"}, root.list());
        assertEquals(Arrays.asList("a.txt", "b.txt"), Arrays.asList(sorted(dest.list())));
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }
}
