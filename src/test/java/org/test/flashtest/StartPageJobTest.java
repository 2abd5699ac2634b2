package org.test.flashtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.dalvero.zipperplus.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter.PopupItem;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ThreadHelper;

import app.mount.StorageHelper;
import app.settings.AppPrefs;
import favorite.FavoriteDao;

/** Jobs 1-3 of the start page: first-run theme pick, the storage dashboard, opening the browser. */
@RunWith(RobolectricTestRunner.class)
public class StartPageJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        host();
    }

    @After
    public void tearDown() {
        dropVolumes();
    }

    /** Takes out the volumes a test added, from the device and from the lists the app keeps of them. */
    public static void dropVolumes() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(StorageManager.class)).resetStorageVolumeList();
        StorageHelper.refresh();
    }

    /** The device: a storage volume for the all-files check, the uid's package, a fresh tap debounce. */
    public static void host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The debounce's last tap time stays from an earlier test, whose clock ran ahead.
        Field last = ThreadHelper.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    public static void waitFor(BooleanSupplier done) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // a task the looper just handed to an idle pool thread shows as active only once that thread runs
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (done.getAsBoolean() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) break;
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The start page after the first run, once its start-up task has drawn the dashboard. */
    public static StartPageActivity startPage() {
        AppPrefs.putBooleanPref(RuntimeEnvironment.getApplication(), "checked_theme", true);
        StartPageActivity page = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        waitFor(() -> page.findViewById(R.id.sdcard_tv) != null);
        return page;
    }

    /** A tap, a second after the last one (the start page drops taps less than a second apart). */
    public static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        v.performClick();
    }

    public static Intent nextStarted(StartPageActivity page) {
        waitFor(() -> true);
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void firstRunPicksThemeThenShowsTheStartPage() {
        StartPageActivity first = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent pick = shadowOf(first).getNextStartedActivity();
        assertEquals(PickThemeActivity.class.getName(), pick.getComponent().getClassName());

        PickThemeActivity picker = Robolectric.buildActivity(PickThemeActivity.class, pick).setup().get();
        picker.findViewById(R.id.light1ThemeLayout).performClick();
        picker.findViewById(R.id.okBtn).performClick();
        assertEquals("2", AppPrefs.getStringPrefOr(app, "APP_THEME", ""));
        Intent back = shadowOf(picker).getNextStartedActivity();
        assertEquals(StartPageActivity.class.getName(), back.getComponent().getClassName());

        StartPageActivity page = Robolectric.buildActivity(StartPageActivity.class, back).setup().get();
        waitFor(() -> page.findViewById(R.id.sdcard_tv) != null);
        assertFalse(page.isFinishing());
        assertTrue(ThemeUtils.isLightTheme(page));
        assertNotNull(page.findViewById(R.id.download_tv));
    }

    @Test
    public void dashboardShowsTheUsageOfStorageAndAppData() {
        // 4 KiB blocks: a quarter of the storage and three quarters of the data partition used.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 750, 750);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);
        StartPageActivity page = startPage();
        waitFor(() -> ((TextView) page.findViewById(R.id.sdcard_tv)).getText().toString().endsWith("%"));

        assertTrue(((TextView) page.findViewById(R.id.sdcard_tv)).getText().toString().endsWith(" 25%"));
        assertEquals(25, ((ProgressBar) page.findViewById(R.id.sdcard_pb)).getProgress());
        assertTrue(((TextView) page.findViewById(R.id.app_tv)).getText().toString().endsWith(" 75%"));
        assertEquals(75, ((ProgressBar) page.findViewById(R.id.app_pb)).getProgress());
    }

    @Test
    public void storageListOpensTheBrowserAtInternalStorage() {
        StartPageActivity page = startPage();
        tap(page.findViewById(R.id.dropdownIv));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView storages = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        storages.performItemClick(storages.getAdapter().getView(0, null, storages), 0, 0);

        Intent open = nextStarted(page);
        String internal = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(ScrollMain.class.getName(), open.getComponent().getClassName());
        assertEquals(internal, open.getStringExtra("startpath"));
        assertEquals(internal, open.getStringExtra("browserroot"));
    }

    @Test
    public void systemAndDownloadOpenTheirFolders() throws Exception {
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        StartPageActivity page = startPage();

        tap(page.findViewById(R.id.system_tv));
        Intent system = nextStarted(page);
        assertEquals("/", system.getStringExtra("startpath"));
        assertEquals("/", system.getStringExtra("browserroot"));

        tap(page.findViewById(R.id.download_tv));
        Intent open = nextStarted(page);
        assertEquals(download.getAbsolutePath(), open.getStringExtra("startpath"));
    }

    @Test
    public void favouritesOpenTheirFolderAndPhotosTheDcimFolder() {
        File work = new File(Environment.getExternalStorageDirectory(), "Work");
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        work.mkdirs();
        dcim.mkdirs();
        new FavoriteDao(ImageViewerApp.thumbnailCache).add("Work", work.getPath());
        StartPageActivity page = startPage();

        String[] picks = {"Work", page.getString(R.string.photo)};
        for (String pick : picks) {
            tap(page.findViewById(R.id.favoriate_tv));
            ListView rows = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
            int i = 0;
            while (!pick.equals(((PopupItem) rows.getAdapter().getItem(i)).text)) i++;
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            Intent open = nextStarted(page);
            File folder = pick.equals("Work") ? work : dcim;
            assertEquals(folder.getPath(), open.getStringExtra("startpath"));
            assertEquals((pick.equals("Work") ? Environment.getExternalStorageDirectory() : dcim).getPath(),
                    open.getStringExtra("browserroot"));
        }
    }

    @Test
    public void startWaitsForAllFilesAccessAndGoesOnOnceGranted() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        int uid = app.getApplicationInfo().uid;
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        AppPrefs.putBooleanPref(app, "checked_theme", true);
        StartPageActivity page = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertNull(page.findViewById(R.id.sdcard_tv));
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        waitFor(() -> page.findViewById(R.id.sdcard_tv) != null);
        assertNotNull(page.findViewById(R.id.sdcard_tv));
    }

    @Test
    public void leavingTheThemePickerStillOpensTheStartPage() {
        PickThemeActivity picker = Robolectric.buildActivity(PickThemeActivity.class).setup().get();
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(StartPageActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", AppPrefs.getStringPrefOr(app, "APP_THEME", ""));
    }

    @Test
    public void photosOnBothStoragesAskWhichAndRememberTheAnswer() throws Exception {
        File card = RuntimeEnvironment.getTempDirectory().create("card").toFile();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("sd", card,
                "SD card", UserHandle.getUserHandleForUid(Process.myUid()), Environment.MEDIA_MOUNTED)
                .setIsPrimary(false).setIsRemovable(true).build());
        new File(card, Environment.DIRECTORY_DCIM).mkdirs();
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
        StartPageActivity page = startPage();

        tap(page.findViewById(R.id.favoriate_tv));
        ListView rows = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0); // Photos
        ListView where = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        where.performItemClick(where.getAdapter().getView(1, null, where), 1, 1); // SD card

        assertEquals(new File(card, Environment.DIRECTORY_DCIM).getPath(), nextStarted(page).getStringExtra("startpath"));
        assertEquals(1, AppPrefs.getIntPrefOr(app, "fb_choosed_dcim_folder", -1));
    }
}
