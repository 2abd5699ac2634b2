/*
 * Preference screen for file-open options. It mirrors changes to the three open-with checkboxes
 * into the matching ViewerSettings fields and stores the edit-with choice, inverted, under a
 * second key. The listener is registered in onCreate before the XML is loaded and removed in
 * onDestroy. All syncing happens per key in onSharedPreferenceChanged.
 */
package org.test.flashtest.pref;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;

import app.bitmapcache.ViewerSettings;

import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.FileIntentUtils;

public class MainPreferences extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private CheckBoxPreference openWithTextPref;
    private CheckBoxPreference openWithImgPref;
    private CheckBoxPreference openWithZipPref;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (ViewerSettings.getInstance().appTheme == 1) {
            this.setTheme(R.style.AppCompat_NoActionBar_Black900);    
        }
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.pref_fileopen));
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        addPreferencesFromResource(R.xml.main_setting);
        openWithTextPref = (CheckBoxPreference)findPreference("PREF_OPEN_WITH_TEXT_KEY");
        openWithImgPref = (CheckBoxPreference)findPreference("PREF_OPEN_WITH_IMG_KEY");
        openWithZipPref = (CheckBoxPreference)findPreference("PREF_OPEN_WITH_ZIP_KEY");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Each open-with key reads the new boolean with the current ViewerSettings field as the
        // fallback, so a key with no stored value leaves the field unchanged.
        if (key.equals("PREF_OPEN_WITH_TEXT_KEY")) {
            ViewerSettings.getInstance().openWithText = AppPrefs.getBooleanPrefOr(this, "PREF_OPEN_WITH_TEXT_KEY", ViewerSettings.getInstance().openWithText);
        } else if (key.equals("PREF_OPEN_WITH_IMG_KEY")) {
            ViewerSettings.getInstance().openWithImage = AppPrefs.getBooleanPrefOr(this, "PREF_OPEN_WITH_IMG_KEY", ViewerSettings.getInstance().openWithImage);
        } else if (key.equals("PREF_OPEN_WITH_ZIP_KEY")) {
            ViewerSettings.getInstance().openWithZip = AppPrefs.getBooleanPrefOr(this, "PREF_OPEN_WITH_ZIP_KEY", ViewerSettings.getInstance().openWithZip);
        } else if (key.equals("PREF_EDIT_WITH_ABCEDIT_KEY")) {
            boolean v = AppPrefs.getBooleanPref(this, "PREF_EDIT_WITH_ABCEDIT_KEY");
            AppPrefs.putBooleanPref(this, "fb_not_use_abceditor", !v);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }
}
