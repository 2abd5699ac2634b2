package org.test.flashtest.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.bitmapcache.ViewerSettings;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageJobTest;
import org.test.flashtest.browser.BrowserHost;
import org.test.flashtest.webbrowser.WebBrowserDownloadActivity;

/** Job 6: the settings hub and its screens, opened from the start page's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Before
    public void setUp() throws Exception {
        StartPageJobTest.host();
    }

    /** Taps the settings row of the key. */
    static void tap(PreferenceActivity screen, String key) {
        Preference pref = screen.findPreference(key);
        ListView list = screen.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == pref) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                StartPageJobTest.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError(key + " is not shown");
    }

    static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void toolsSettingTurnsTheBrowserDownloadHandOffOff() {
        StartPageActivity page = StartPageJobTest.startPage();
        shadowOf(page).clickMenuItem(R.id.preference);
        AllPreferences hub = open(page, AllPreferences.class);
        tap(hub, "pref_tools");
        ToolsPreference tools = open(hub, ToolsPreference.class);

        PackageManager pm = tools.getPackageManager();
        ComponentName handOff = new ComponentName(tools, WebBrowserDownloadActivity.class);
        tap(tools, "pref_enable_all_filedownload");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(handOff));
        tap(tools, "pref_enable_all_filedownload");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(handOff));
    }

    @Test
    public void browserAsStartScreenOpensTheBrowserAndLeavesWithIt() {
        AllPreferences hub = Robolectric.buildActivity(AllPreferences.class).setup().get();
        tap(hub, "pref_filebrowser_screen");
        FileBrowserPreference browserSettings = open(hub, FileBrowserPreference.class);
        tap(browserSettings, "fb_start_screen");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        StartPageJobTest.waitFor(() -> true);

        shadowOf(browserSettings.getApplication()).clearNextStartedActivities();
        StartPageActivity page = StartPageJobTest.startPage();
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(ScrollMain.class.getName(), browser.getComponent().getClassName());
        shadowOf(page).receiveResult(browser, Activity.RESULT_CANCELED, null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void everyRowOfTheHubOpensAScreenOfSettings() throws Exception {
        AllPreferences hub = Robolectric.buildActivity(AllPreferences.class).setup().get();
        for (int i = 0; i < hub.getListView().getAdapter().getCount(); i++) {
            tap(hub, ((Preference) hub.getListView().getAdapter().getItem(i)).getKey());
            Intent next = shadowOf(hub).getNextStartedActivity();
            String name = next.getComponent().getClassName();
            PreferenceActivity screen = Robolectric.buildActivity(
                    Class.forName(name).asSubclass(PreferenceActivity.class), next).setup().get();
            assertTrue(name, screen.getListView().getAdapter().getCount() > 0);
        }
    }

    @Test
    public void showHiddenFilesSettingHidesAndListsDotFiles() throws Exception {
        File folder = BrowserHost.storage("dots");
        BrowserHost.file(folder, "visible_one.txt", "a");
        BrowserHost.file(folder, ".secret_hidden.txt", "b");
        boolean before = ViewerSettings.getInstance().showHiddenFiles;
        try {
            AllPreferences hub = Robolectric.buildActivity(AllPreferences.class).setup().get();
            tap(hub, "pref_filebrowser_screen");
            FileBrowserPreference browserSettings = open(hub, FileBrowserPreference.class);
            for (boolean shown : new boolean[] {false, true}) {
                tap(browserSettings, "fb_show_hidden");
                assertEquals(shown ? Arrays.asList("..", ".secret_hidden.txt", "visible_one.txt") : Arrays.asList("..", "visible_one.txt"),
                        BrowserHost.shown(BrowserHost.open(folder, Environment.getExternalStorageDirectory())));
            }
        } finally {
            ViewerSettings.getInstance().showHiddenFiles = before; // the setting lives on in the settings singleton
        }
    }

    @Test
    public void pickedLanguageIsTheStartPagesLanguage() {
        Locale before = Locale.getDefault();
        try {
            LanguagePreferences languages = Robolectric.buildActivity(LanguagePreferences.class).setup().get();
            tap(languages, "pref_language_setting");
            ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            rows.performItemClick(rows.getAdapter().getView(13, null, rows), 13, 13); // Español
            StartPageJobTest.waitFor(() -> true);

            StartPageActivity page = StartPageJobTest.startPage();
            assertEquals("es", page.getResources().getConfiguration().locale.getLanguage());
        } finally {
            Locale.setDefault(before);
            ViewerSettings.getInstance().languageIndex = 0; // the picked language lives on in the settings singleton
        }
    }
}
