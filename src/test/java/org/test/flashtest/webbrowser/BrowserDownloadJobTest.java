package org.test.flashtest.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.pref.ToolsPreference;

/** A web browser hands a downloaded file to the app: the file is shown in the file browser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class BrowserDownloadJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static File download() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "Download/report.zip");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        return f;
    }

    @Test
    public void downloadedFileIsShownInTheFileBrowser() throws Exception {
        File f = download();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(WebBrowserDownloadActivity.class.getName(), handler.activityInfo.name);

        view.setClassName(app, handler.activityInfo.name);
        WebBrowserDownloadActivity handOff = Robolectric.buildActivity(WebBrowserDownloadActivity.class, view).setup().get();
        Intent browser = shadowOf(handOff).getNextStartedActivity();
        assertEquals(ScrollMain.class.getName(), browser.getComponent().getClassName());
        assertEquals(f.getParent(), browser.getStringExtra("startpath"));
        assertEquals("report.zip", browser.getStringExtra("lauchfile"));
        assertTrue(handOff.isFinishing());
    }

    @Test
    public void theToolsSettingTurnsTheHandOffOff() throws Exception {
        File f = download();
        ToolsPreference settings = Robolectric.buildActivity(ToolsPreference.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("pref_enable_all_filedownload", false).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)), PackageManager.MATCH_DEFAULT_ONLY));
    }
}
