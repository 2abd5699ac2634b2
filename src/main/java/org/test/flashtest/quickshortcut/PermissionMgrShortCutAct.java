package org.test.flashtest.quickshortcut;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import org.test.flashtest.util.AppLog;

import app.settings.AppPrefs;

/**
 * The permission manager before Android 6: a shortcut to the system's app-ops screen, where each
 * app's permissions are switched on and off, or to the app list where it is missing. The first
 * time, the tutorial that shows how is opened as well.
 */
public class PermissionMgrShortCutAct extends Activity {
	static final String PREF_TUTORIAL_SHOWN = "pref_permission_mgr_tutorial_shown";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent appOps = new Intent();
		appOps.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$AppOpsSummaryActivity"));
		Intent target = appOps.resolveActivity(getPackageManager()) != null ? appOps
				: new Intent(Settings.ACTION_APPLICATION_SETTINGS);
		try {
			if (!AppPrefs.getBooleanPrefOr(this, PREF_TUTORIAL_SHOWN, false)) {
				AppPrefs.putBooleanPref(this, PREF_TUTORIAL_SHOWN, true);
				startActivities(new Intent[] { target, new Intent(this, PermissionMgrTutorialAct.class) });
			} else {
				startActivity(target);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		finish();
	}
}
