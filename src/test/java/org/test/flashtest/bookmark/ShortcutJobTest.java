package org.test.flashtest.bookmark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.BrowserHost;
import org.test.flashtest.browser.FileBrowserActivity;

/** A folder's launcher shortcut (browser menu) and the trampoline behind it: the browser opens at that folder (job 3). */
@RunWith(RobolectricTestRunner.class)
public class ShortcutJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aFoldersLauncherShortcutOpensTheBrowserThere() throws Exception {
        File root = BrowserHost.storage("home");
        BrowserHost.file(new File(root, "Trips"), "map.txt", "m");
        FileBrowserActivity browser = BrowserHost.open(root, root);
        BrowserHost.fileMenu(browser, "Trips", 28);

        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Trips", pinned.get(0).getShortLabel().toString());

        Robolectric.buildActivity(ShortcutActivity.class, pinned.get(0).getIntent()).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ScrollMain.class.getName(), next.getComponent().getClassName());
        FileBrowserActivity opened = BrowserHost.open(next);
        assertEquals(Arrays.asList("..", "map.txt"), BrowserHost.shown(opened));
    }
}
