/*
 * Tools screen that keeps the download-activity switch and the hidden-menu vibration setting in
 * step across the app component, ViewerSettings and the stored prefs. onCreate reads the
 * component's actual enabled state into ViewerSettings and the stored checkbox before the listener
 * is registered, so that write does not reach onSharedPreferenceChanged. Later changes to the
 * checkbox enable or disable WebBrowserDownloadActivity through PackageManager.
 */
package org.test.flashtest.pref;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import app.bitmapcache.ViewerSettings;

import app.settings.AppPrefs;

import components.ComponentUtils;

import org.dalvero.zipperplus.R;
import org.test.flashtest.pref.tools.CustomHiddenMenuPreference;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.webbrowser.WebBrowserDownloadActivity;

public class ToolsPreference extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private CustomHiddenMenuPreference hiddenMenuPref;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (ViewerSettings.getInstance().appTheme == 1) {
            this.setTheme(R.style.AppCompat_NoActionBar_Black900);    
        }
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.pref_tools));
        addPreferencesFromResource(R.xml.tools_setting);
        // The cast requires the XML to declare this key with CustomHiddenMenuPreference, and
        // setChecked below uses the result without a null check, so the key must exist.
        hiddenMenuPref = (CustomHiddenMenuPreference)findPreference("pref_use_vibrate_hidden_menu_click");
        // At startup the component's state wins over the stored value; writing it back makes the
        // checkbox show what the component currently is.
        ViewerSettings.getInstance().downloadActivityEnabled = ComponentUtils.isDownloadActivityEnabled(this);
        AppPrefs.putBooleanPref(this, "pref_enable_all_filedownload", ViewerSettings.getInstance().downloadActivityEnabled);
        hiddenMenuPref.setChecked(ViewerSettings.getInstance().vibrateOnHiddenMenuClick);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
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
        if ("pref_enable_all_filedownload".equals(key)) {
            PackageManager pm = getPackageManager();
            ComponentName urlComponent = new ComponentName(this, WebBrowserDownloadActivity.class);
            // The new stored checkbox value decides whether the download activity component is
            // enabled or disabled.
            ComponentUtils.setEnabled(pm, urlComponent, AppPrefs.getBooleanPref(this, "pref_enable_all_filedownload"));
        } else if ("pref_use_vibrate_hidden_menu_click".equals(key)) {
            // Falls back to the current field when no value is stored, leaving it unchanged.
            ViewerSettings.getInstance().vibrateOnHiddenMenuClick = AppPrefs.getBooleanPrefOr(this, "pref_use_vibrate_hidden_menu_click", ViewerSettings.getInstance().vibrateOnHiddenMenuClick);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }
}
