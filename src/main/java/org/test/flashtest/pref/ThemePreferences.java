/*
 * Theme screen that first repairs the stored APP_THEME and APP_ICON_PACK strings, then loads one
 * of two preference XMLs and shows each list's current entry as its summary. The repairs run
 * before addPreferencesFromResource, so the lists bind to values that are already fixed. Changes
 * to either key are parsed back into ViewerSettings. A theme change also rewrites the text and
 * background colors, both in ViewerSettings and in the stored int prefs, then shows a restart
 * toast.
 */
package org.test.flashtest.pref;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.widget.Toast;

import app.bitmapcache.ViewerSettings;

import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.Toasts;

public class ThemePreferences extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate for it to apply; appTheme 1 selects the
        // black theme.
        if (ViewerSettings.getInstance().appTheme == 1) {
            this.setTheme(R.style.AppCompat_NoActionBar_Black900);    
        }
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.pref_theme));
        // An empty or missing theme is stored as "0". A numeric theme is kept unless custom themes
        // are unsupported and the number is 2 or more; for example, "3" is reset to "0" only in
        // that case. A non-numeric string is logged and left as it is.
        String theme = AppPrefs.getStringPrefOr(this, "APP_THEME", "");
        if (TextUtils.isEmpty(theme)) {
            AppPrefs.putStringPref(this, "APP_THEME", "0");
        } else {
            try {
                int t = Integer.parseInt(theme);
                if (!supportsCustomTheme() && t >= 2) {
                    AppPrefs.putStringPref(this, "APP_THEME", "0");
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            
        }
        // Same repair for the icon pack, except that when custom themes are unsupported any pack
        // other than 0 is reset to "0".
        theme = AppPrefs.getStringPrefOr(this, "APP_ICON_PACK", "");
        if (TextUtils.isEmpty(theme)) {
            AppPrefs.putStringPref(this, "APP_ICON_PACK", "0");
        } else {
            try {
                int t = Integer.parseInt(theme);
                if (!supportsCustomTheme() && t != 0) {
                    AppPrefs.putStringPref(this, "APP_ICON_PACK", "0");
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            
        }
        // Registered after the repairs, so those writes do not reach onSharedPreferenceChanged and
        // show no restart toast.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        if (supportsCustomTheme()) {
            addPreferencesFromResource(R.xml.theme_setting);
        } else {
            addPreferencesFromResource(R.xml.theme_setting_pre_kitkat);
        }
        // getEntry returns the label of the stored value, or null when the value is not among the
        // entry values, in which case the XML summary stays. The " *" prefix goes before the
        // label.
        ListPreference themePref = (ListPreference)findPreference("APP_THEME");
        if (themePref != null) {
            CharSequence value = themePref.getEntry();
            if (value != null) {
                themePref.setSummary(" *" + value);
            }
        }
        // The icon pack list is looked up only when the full theme XML was loaded.
        if (supportsCustomTheme()) {
            ListPreference iconPref = (ListPreference)findPreference("APP_ICON_PACK");
            if (iconPref != null) {
                CharSequence value = iconPref.getEntry();
                if (value != null) {
                    iconPref.setSummary(" *" + value);
                }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if ("APP_THEME".equals(key)) {
            // appTheme holds the theme number; a non-numeric stored value throws here.
            ViewerSettings.getInstance().appTheme = Integer.parseInt(AppPrefs.getStringPrefOr(this, "APP_THEME", "0"));
            ListPreference themePref = (ListPreference)findPreference("APP_THEME");
            if (themePref != null) {
                CharSequence value = themePref.getEntry();
                if (value != null) {
                    themePref.setSummary(" *" + value);
                }
            }
            // themes 0 and 1 use light text on black, themes 2 and 3 dark text on white
            switch (ViewerSettings.getInstance().appTheme) {
                // A theme number outside 0 to 3 matches no case and leaves both colors unchanged.
                case 0:
                case 1:
                    ViewerSettings.getInstance().textBackgroundColor = Color.BLACK;
                    AppPrefs.putIntPref(this, "pref_back_textcolor", 0xff000000);
                    ViewerSettings.getInstance().textColor = Color.WHITE;
                    AppPrefs.putIntPref(this, "pref_font_textcolor", 0xffffffff);
                    break;
                case 2:
                case 3:
                    ViewerSettings.getInstance().textBackgroundColor = Color.WHITE;
                    AppPrefs.putIntPref(this, "pref_back_textcolor", 0xffffffff);
                    ViewerSettings.getInstance().textColor = Color.BLACK;
                    AppPrefs.putIntPref(this, "pref_font_textcolor", 0xff000000);
                    break;
            }
            // The toast is shown for every theme change, including one that keeps the same colors.
            Toasts.showToastDuration(this, getString(R.string.pref_primary_back_available_after_restarting), Toast.LENGTH_SHORT);
        } else if ("APP_ICON_PACK".equals(key)) {
            // Only icon pack 1 sets altIconPack; any other number clears it.
            ViewerSettings.getInstance().altIconPack = Integer.parseInt(AppPrefs.getStringPrefOr(this, "APP_ICON_PACK", "0")) == 1 ? true:false;
            ListPreference themePref = (ListPreference)findPreference("APP_ICON_PACK");
            if (themePref != null) {
                CharSequence value = themePref.getEntry();
                if (value != null) {
                    themePref.setSummary(" *" + value);
                }
            }
            Toasts.showToastDuration(this, getString(R.string.pref_primary_back_available_after_restarting), Toast.LENGTH_SHORT);
        }
    }
    
    /**
     * Returns a fixed true. onCreate consults it to choose the theme XML and to decide whether
     * stored theme and pack numbers are reset.
     */
    public static boolean supportsCustomTheme()
    {
        return true;
    }

    @Override
    protected void onDestroy()
    {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }
}
