package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mediadb.TestMediaStore;
import java.util.Arrays;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.browser.copy.ShortCutItem;

/** Job 17: the folder tree, the recent folders and the shortcut spinner's folder-name search each open their folder in the browser. */
@RunWith(RobolectricTestRunner.class)
public class FolderNavigationJobTest {

    @Test
    public void theTreeRecentFoldersAndFolderSearchOpenTheirFolder() throws Exception {
        File root = BrowserHost.storage("tree");
        TestMediaStore.install().add(BrowserHost.file(new File(root, "docs/deepest"), "d.txt", "d"), "deepest", 0);
        BrowserHost.file(new File(root, "pics"), "p.txt", "p");
        FileBrowserActivity browser = BrowserHost.open(root, root);
        Activity host = browser.getParent();

        host.findViewById(R.id.folderTreeLayout).performClick();
        BrowserHost.settle();
        tapRow(host.findViewById(R.id.treeList), "pics");
        assertEquals(Arrays.asList("..", "p.txt"), BrowserHost.shown(browser));

        BrowserHost.tap(browser, "..");
        BrowserHost.tap(browser, "docs");
        BrowserHost.tap(browser, "..");
        ((ViewPager) host.findViewById(R.id.viewPager)).setCurrentItem(2);
        host.findViewById(R.id.recentFolderLayout).performClick();
        BrowserHost.settle();
        tapRow(host.findViewById(R.id.recentFolderList), "docs");
        assertEquals(Arrays.asList("..", "deepest"), BrowserHost.shown(browser));

        Spinner shortcuts = browser.findViewById(R.id.shortCutSpinner);
        for (int i = 0; i < shortcuts.getCount(); i++) {
            if (((ShortCutItem) shortcuts.getItemAtPosition(i)).storageType == ShortCutItem.StorageType.SEARCH_FOLDER) shortcuts.setSelection(i);
        }
        BrowserHost.settle();
        AutoCompleteTextView search = browser.findViewById(R.id.folderSearchEd);
        search.setText("deepe");
        BrowserHost.waitFor(() -> search.getAdapter() != null && search.getAdapter().getCount() == 1);
        search.setListSelection(0);
        search.performCompletion();
        BrowserHost.settle();
        assertEquals(Arrays.asList("..", "d.txt"), BrowserHost.shown(browser));
    }

    @Test
    public void aFolderFoldedInTheTreeKeepsTheSiblingNamedLikeIt() throws Exception {
        File root = BrowserHost.storage("fold");
        BrowserHost.file(new File(root, "ab/inner"), "i.txt", "i");
        BrowserHost.file(new File(root, "abc"), "c.txt", "c");
        FileBrowserActivity browser = BrowserHost.open(root, root);
        Activity host = browser.getParent();
        host.findViewById(R.id.folderTreeLayout).performClick();
        BrowserHost.settle();
        ListView tree = host.findViewById(R.id.treeList);
        tapRow(tree, "ab");
        BrowserHost.waitFor(() -> names(tree).contains("inner"));
        assertEquals(Arrays.asList("fold", "ab", "inner", "abc"), names(tree));

        tapRow(tree, "ab");
        BrowserHost.waitFor(() -> !names(tree).contains("inner"));
        assertEquals(Arrays.asList("fold", "ab", "abc"), names(tree));
    }

    /** The closed shortcut spinner shows the icon of the shortcut it stands on: the phone for internal storage, the search glass for search. */
    @Test
    public void eachShortcutShowsItsOwnIcon() throws Exception {
        File root = BrowserHost.storage("icons");
        FileBrowserActivity browser = BrowserHost.open(root, root);
        Spinner shortcuts = browser.findViewById(R.id.shortCutSpinner);
        for (int i = 0; i < shortcuts.getCount(); i++) {
            ImageView shown = (ImageView) shortcuts.getAdapter().getView(i, null, shortcuts);
            assertEquals(((ShortCutItem) shortcuts.getItemAtPosition(i)).iconRes, shadowOf(shown.getDrawable()).getCreatedFromResId());
        }
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.nameTv)).getText().toString());
        }
        return names;
    }

    /** Taps the panel row that shows the folder. */
    private static void tapRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(R.id.nameTv);
            String shown = label.getText().toString();
            if (shown.equals(name) || shown.endsWith(File.separator + name)) { // the tree shows names, the recent list paths
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                BrowserHost.settle();
                return;
            }
        }
        throw new AssertionError(name + " is not in the panel");
    }
}
