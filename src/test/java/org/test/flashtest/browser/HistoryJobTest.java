package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import app.bitmapcache.ImageInfo;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
