package org.sellatec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelmelix.movemodule.ServiceHost.until;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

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

/** Job 58: the application manager (an app's APK sent) and the process manager (an app's background processes ended). */
@RunWith(RobolectricTestRunner.class)
public class AppManagersJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StartPageActivity page;

    @Before
    public void setUp() throws Exception {
        StartPageJobTest.host();
        page = StartPageJobTest.startPage();
    }

    private PackageInfo install(String pkg, String label, byte[] apk) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        File source = new File(app.getFilesDir(), pkg + ".apk");
        Files.write(source.toPath(), apk);
        info.applicationInfo.sourceDir = source.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    @Test
    public void appManagerSendsACopyOfTheAppsApk() throws Exception {
        byte[] apk = {'P', 'K', 3, 4, 42};
        install("com.example.notes", "Notes", apk);
        StartPageJobTest.tap(page.findViewById(R.id.app_layout));
        Intent open = StartPageJobTest.nextStarted(page);
        assertEquals(ApplicationManager.class.getName(), open.getComponent().getClassName());
        ApplicationManager manager = Robolectric.buildActivity(ApplicationManager.class, open).setup().get();
        ListView list = manager.findViewById(R.id.listView);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("com.example.notes".equals(((PackageInfo) list.getAdapter().getItem(i)).packageName)) row = i;
        }
        assertTrue("Notes listed", row >= 0);

        list.getAdapter().getView(row, null, list).findViewById(R.id.layout_overflow).performClick();
        ListView actions = ShadowAlertDialog.getLatestAlertDialog().getListView();
        actions.performItemClick(null, 3, 3); // send APK
        Intent[] chooser = new Intent[1];
        until("share chooser", () -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        assertTrue(stream.toString(), stream.getLastPathSegment().equals("Notes.apk"));
    }

    @Test
    public void processManagerEndsTheBackgroundProcessesOfAnApp() throws Exception {
        install("com.example.notes", "Notes", new byte[] {1});
        ActivityManager.RunningAppProcessInfo notes = new ActivityManager.RunningAppProcessInfo();
        notes.processName = "com.example.notes:sync";
        notes.pkgList = new String[] {"com.example.notes"};
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(notes));

        page.dispatchClick(R.id.processmgr_tv, page.findViewById(R.id.processmgr_tv));
        Intent open = StartPageJobTest.nextStarted(page);
        assertEquals(ProcessManager.class.getName(), open.getComponent().getClassName());
        ProcessManager manager = Robolectric.buildActivity(ProcessManager.class, open).setup().get();
        ListView list = manager.findViewById(R.id.listView);
        assertEquals("Notes (com.example.notes:sync)", list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.notes", shadowOf(am).getBackgroundPackage());
    }
}
