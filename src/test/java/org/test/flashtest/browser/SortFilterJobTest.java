package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: a sort chosen for one folder orders that folder only; the name filter marks the matching rows. */
@RunWith(RobolectricTestRunner.class)
public class SortFilterJobTest {

    @Test
    public void aFoldersOwnSortOrdersItAndTheFilterMarksMatches() throws Exception {
        File root = BrowserHost.storage("sorted");
        File sub = new File(root, "sub");
        for (File dir : new File[] {root, sub}) {
            BrowserHost.file(dir, "a.txt", "1");
            BrowserHost.file(dir, "b.txt", "333");
            BrowserHost.file(dir, "c.txt", "22");
        }
        FileBrowserActivity browser = BrowserHost.open(sub, root);

        BrowserHost.toolbar(browser, 15);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        sort.findViewById(R.id.bySizeRadio).performClick();
        BrowserHost.waitFor(() -> sort.findViewById(R.id.applyFolderSwitch).isEnabled());
        sort.findViewById(R.id.applyFolderSwitch).performClick();
        sort.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        BrowserHost.settle();
        assertEquals(Arrays.asList("..", "b.txt", "c.txt", "a.txt"), BrowserHost.shown(browser));

        BrowserHost.tap(browser, "..");
        assertEquals(Arrays.asList("sub", "a.txt", "b.txt", "c.txt"), BrowserHost.shown(browser));
        BrowserHost.tap(browser, "sub");
        assertEquals(Arrays.asList("..", "b.txt", "c.txt", "a.txt"), BrowserHost.shown(browser));

        browser.findViewById(R.id.filterIv).performClick();
        ((EditText) browser.findViewById(R.id.filterEd)).setText("C.T");
        BrowserHost.settle();
        assertEquals(Arrays.asList("c.txt"), marked(browser));
    }

    /** The names of the rows shown highlighted. */
    private static List<String> marked(FileBrowserActivity browser) {
        ListView list = BrowserHost.list(browser);
        List<String> names = BrowserHost.shown(browser);
        List<String> marked = new ArrayList<>();
        int first = list.getHeaderViewsCount();
        for (int i = 0; i < names.size(); i++) {
            View row = list.getAdapter().getView(first + i, null, list);
            if (row.getBackground() instanceof ColorDrawable) marked.add(names.get(i));
        }
        return marked;
    }
}
