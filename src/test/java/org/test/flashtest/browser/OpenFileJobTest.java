package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import belviren.ChooserActivityEx;
import belviren.ResolverListAdapter;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.viewer.AniImageViewerFastActivity;
import org.test.flashtest.viewer.LocalWebViewActivity;

/** Job 10: a tapped file opens in the built-in viewer of its type, or through the in-app chooser. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensAPictureInTheViewerAndAPageThroughTheInAppChooser() throws Exception {
        File dir = BrowserHost.storage("open");
        File photo = BrowserHost.file(dir, "photo.jpg", "jpeg");
        BrowserHost.file(dir, "page.html", "<html>hi</html>");
        ComponentName web = new ComponentName("com.example.web", "com.example.web.Browser");
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addDataType("text/html");
        PackageManager pm = app.getPackageManager();
        ActivityInfo browserApp = new ActivityInfo();
        browserApp.packageName = web.getPackageName();
        browserApp.name = web.getClassName();
        browserApp.exported = true;
        browserApp.applicationInfo = new ApplicationInfo();
        browserApp.applicationInfo.packageName = web.getPackageName();
        shadowOf(pm).addOrUpdateActivity(browserApp);
        shadowOf(pm).addIntentFilterForActivity(web, pages);

        FileBrowserActivity browser = BrowserHost.open(dir, dir.getParentFile());
        BrowserHost.tap(browser, "photo.jpg");
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(AniImageViewerFastActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photo.getPath(), viewer.getStringExtra("showImageFilePath"));

        Thread.sleep(1000); // the browser takes one file tap a second
        BrowserHost.tap(browser, "page.html");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(ChooserActivityEx.class.getName(), chooser.getComponent().getClassName());
        ChooserActivityEx screen = Robolectric.buildActivity(ChooserActivityEx.class, chooser).setup().get();
        RecyclerView grid = screen.findViewById(R.id.resolverListRv);
        BrowserHost.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        int builtIn = -1;
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            Intent target = ((ResolverListAdapter) grid.getAdapter()).intentForPosition(i);
            if (target.getComponent().getClassName().equals(LocalWebViewActivity.class.getName())) builtIn = i;
        }
        assertTrue("the built-in web viewer is offered", builtIn >= 0);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        grid.findViewHolderForAdapterPosition(builtIn).itemView.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LocalWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getData().toString().endsWith("page.html"));
    }
}
