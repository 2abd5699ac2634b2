package org.sellatec.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Intents for the system settings' own screens.
 */
public class PackageUtil {

    private static final String SETTINGS_PACKAGE = "com.android.settings";

    /**
     * The intent that opens the given activity of the Settings app, or null when this device has
     * no such activity.
     */
    public static Intent getActivityIntent(PackageManager packageManager, String className) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(SETTINGS_PACKAGE, className));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (packageManager.resolveActivity(intent, 0) == null) {
            return null;
        }
        return intent;
    }
}
