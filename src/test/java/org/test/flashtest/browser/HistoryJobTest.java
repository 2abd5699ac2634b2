package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import app.bitmapcache.ImageInfo;

import java.io.File;
import java.util.Arrays;

import mediadb.TestMediaStore;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.ImageViewerApp;

/** Job 19: a file opened in the browser is listed on the History tab, and opens again from there. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anOpenedFileIsListedInTheHistoryAndOpensFromIt() throws Exception {
        File dir = BrowserHost.storage("seen");
        File photo = BrowserHost.file(dir, "photo.jpg", "jpeg");
        BrowserHost.file(dir, "other.jpg", "jpeg");
        FileBrowserActivity browser = BrowserHost.open(dir, dir.getParentFile());
        BrowserHost.tap(browser, "photo.jpg");
        shadowOf(app).clearNextStartedActivities();

        HistoryActivity history = (HistoryActivity) BrowserHost.toolbar(browser, 12);
        ListView list = history.findViewById(R.id.list);
        BrowserHost.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(photo.getPath(), ((ImageInfo) list.getAdapter().getItem(0)).path);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(photo.getPath(), viewer.getStringExtra("showImageFilePath"));
    }

    /** The item menu: clearing one entry keeps the others; "open file position" shows the file's folder in the explorer. */
    @Test
    public void anEntryIsClearedAloneAndAnotherOpensAtItsFolder() throws Exception {
        File dir = BrowserHost.storage("seen");
        BrowserHost.file(dir, "photo.jpg", "jpeg");
        BrowserHost.file(dir, "other.jpg", "jpeg");
        FileBrowserActivity browser = BrowserHost.open(dir, dir.getParentFile());
        BrowserHost.tap(browser, "photo.jpg");
        Thread.sleep(1000); // the browser takes one file tap a second
        BrowserHost.tap(browser, "other.jpg");
        HistoryActivity history = (HistoryActivity) BrowserHost.toolbar(browser, 12);
        ListView list = history.findViewById(R.id.list);
        BrowserHost.waitFor(() -> list.getAdapter().getCount() == 2);

        itemMenu(list, "photo.jpg", 113);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, ImageViewerApp.getCacheManager().queryRange(0, 10).size());

        itemMenu(list, "other.jpg", 27);
        FileBrowserActivity explorer = (FileBrowserActivity) ((ActivityGroup) history.getParent()).getLocalActivityManager().getCurrentActivity();
        BrowserHost.settle();
        assertEquals(Arrays.asList("..", "other.jpg", "photo.jpg"), BrowserHost.shown(explorer));
    }

    /** The "Recently added" page lists the files the media library holds. */
    @Test
    public void theRecentlyAddedPageListsTheMediaLibrarysFiles() throws Exception {
        File dir = BrowserHost.storage("seen");
        TestMediaStore.install().add(BrowserHost.file(dir, "new.jpg", "jpeg"), "seen", 0);
        FileBrowserActivity browser = BrowserHost.open(dir, dir.getParentFile());
        HistoryActivity history = (HistoryActivity) BrowserHost.toolbar(browser, 12);
        history.findViewById(R.id.recentlyFileListSelBtn).performClick();
        BrowserHost.settle();

        ListView list = ((ViewSwitcher) history.findViewById(R.id.viewswitcher)).getCurrentView().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("new.jpg", ((ImageInfo) list.getAdapter().getItem(0)).title);
    }

    private static void itemMenu(ListView list, String name, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ImageInfo) list.getAdapter().getItem(i)).path.endsWith(File.separator + name)) {
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                BrowserHost.pick(id);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }
}
