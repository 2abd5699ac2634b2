package org.sellatec.appmgr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pelmelix.movemodule.ServiceHost.until;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageJobTest;
import org.test.flashtest.browser.BrowserHost;
import org.test.flashtest.browser.FileBrowserActivity;

import tasks.Ui;

/** Job 57: the default-app manager, opened from the start page: an app assigned to an extension opens its files; apps holding defaults are listed. */
@RunWith(RobolectricTestRunner.class)
public class DefaultAppJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StartPageJobTest.host();
        Ui.allowEmbeddedActivities();
    }

    /** An installed app whose activity takes ACTION_VIEW of the given type. */
    private ComponentName install(String pkg, String label, String type) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ComponentName player = new ComponentName(pkg, pkg + ".Player");
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);
        return player;
    }

    private DefaultAppTabActivity openManager() {
        StartPageActivity page = StartPageJobTest.startPage();
        StartPageJobTest.tap(page.findViewById(R.id.defaultapp_tv));
        Intent open = StartPageJobTest.nextStarted(page);
        assertEquals(DefaultAppTabActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(DefaultAppTabActivity.class, open).setup().get();
    }

    @Test
    public void anAppAssignedToMp3OpensMp3Files() throws Exception {
        install("com.example.one", "Player One", "audio/*");
        ComponentName two = install("com.example.two", "Player Two", "audio/*");
        DefaultAppManager categories = (DefaultAppManager) openManager().getLocalActivityManager().getActivity("tag0");
        ExpandableListView groups = categories.findViewById(R.id.categoryListView);
        until("categories", () -> groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() > 0);
        groups.expandGroup(0); // Audio
        int mp3 = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        groups.performItemClick(groups.getExpandableListAdapter().getChildView(0, 0, false, null, groups), mp3, 0);
        ListView apps = categories.findViewById(R.id.detListView);
        until("both players listed", () -> apps.getAdapter().getCount() == 2);

        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); // the hint
        categories.findViewById(R.id.manualAssignSwitch).performClick();
        ListView choice = ShadowAlertDialog.getLatestAlertDialog().getListView();
        choice.performItemClick(choice.getAdapter().getView(1, null, choice), 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        BrowserHost.file(music, "song.mp3", "ID3");
        FileBrowserActivity browser = BrowserHost.open(music, Environment.getExternalStorageDirectory());
        BrowserHost.tap(browser, "song.mp3");
        Intent played = shadowOf(app).getNextStartedActivity();
        while (played != null && !two.equals(played.getComponent())) played = shadowOf(app).getNextStartedActivity();
        assertEquals(two, played.getComponent());
    }

    @Test
    public void appsHoldingDefaultsAreListedWithTheirSettings() throws Exception {
        ComponentName one = install("com.example.one", "Player One", "audio/*");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("audio/*");
        app.getPackageManager().addPreferredActivity(filter, android.content.IntentFilter.MATCH_CATEGORY_TYPE,
                new ComponentName[] {one}, one);
        DefaultAppTabActivity tabs = openManager();
        tabs.getTabHost().setCurrentTab(1);
        DefaultSetAppList held = (DefaultSetAppList) tabs.getLocalActivityManager().getActivity("tag1");
        ListView list = held.findViewById(R.id.appListView);
        until("the app listed", () -> list.getAdapter().getCount() == 1);

        list.getAdapter().getView(0, null, list).findViewById(R.id.clearButton).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.example.one", settings.getDataString());
    }
}
