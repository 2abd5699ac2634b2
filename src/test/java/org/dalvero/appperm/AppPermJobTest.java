package org.dalvero.appperm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pelmelix.movemodule.ServiceHost.until;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 58: the permission manager counts the apps holding each permission, lists them, and opens an app's settings. */
@RunWith(RobolectricTestRunner.class)
public class AppPermJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String pkg, String... granted) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        info.requestedPermissions = granted;
        info.requestedPermissionsFlags = new int[granted.length];
        java.util.Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The menu row of the permission named so. */
    private static View row(AppPermActivity screen, String name) {
        ViewGroup menu = screen.findViewById(R.id.layout_menu);
        for (int i = 0; menu != null && i < menu.getChildCount(); i++) {
            TextView label = menu.getChildAt(i).findViewById(R.id.text_name);
            if (label != null && name.contentEquals(label.getText())) return menu.getChildAt(i);
        }
        return null;
    }

    @Test
    public void cameraHoldersAreCountedListedAndOpenTheirSettings() throws Exception {
        install("com.example.cam", Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        install("com.example.map", Manifest.permission.ACCESS_FINE_LOCATION);
        AppPermActivity screen = Robolectric.buildActivity(AppPermActivity.class, new Intent(app, AppPermActivity.class)).setup().get();
        String camera = screen.getString(R.string.appperm_camera);
        until("menu built", () -> row(screen, camera) != null);
        assertEquals("1", ((TextView) row(screen, camera).findViewById(R.id.text_count)).getText().toString());
        assertEquals("1", ((TextView) row(screen, screen.getString(R.string.appperm_location)).findViewById(R.id.text_count)).getText().toString());

        row(screen, camera).performClick();
        ListView holders = screen.findViewById(R.id.packageList);
        until("holders listed", () -> holders.getVisibility() == View.VISIBLE);
        assertEquals(2, holders.getAdapter().getCount()); // the header and one app
        PackageInfo cam = (PackageInfo) holders.getAdapter().getItem(1);
        assertEquals("com.example.cam", cam.packageName);

        holders.getAdapter().getView(1, null, holders).findViewById(R.id.layout_overflow).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.cam", settings.getDataString());
    }
}
