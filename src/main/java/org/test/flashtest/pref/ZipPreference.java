/*
 * Zip settings screen that shows the chosen encoding and compression level as list summaries. It
 * mirrors changes to those two lists and to the media-scan checkbox into ViewerSettings. On open
 * it writes the live mediaScanAfterExtract value into the stored checkbox before registering the
 * listener, so the screen starts from that value without triggering a callback. stripParentheses
 * is a standalone string helper.
 */
package org.test.flashtest.pref;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;

import app.bitmapcache.ViewerSettings;

import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.FileIntentUtils;

public class ZipPreference extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (ViewerSettings.getInstance().appTheme == 1) {
            this.setTheme(R.style.AppCompat_NoActionBar_Black900);    
        }
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.pref_zip));
        addPreferencesFromResource(R.xml.zip_setting);
        ListPreference encoding = (ListPreference)findPreference("pref_zip_encoding2");
        if (encoding != null) {
            CharSequence value = encoding.getEntry();
            // The " *" prefix goes before the selected label; a null entry, meaning the stored
            // value is not among the entry values, leaves the XML summary.
            if (value != null) {
                encoding.setSummary(" *" + value);
            }
        }
        
        ListPreference compressPref = (ListPreference)findPreference("pref_compress_level_key");
        if (compressPref != null) {
            CharSequence value = compressPref.getEntry();
            if (value != null) {
                compressPref.setSummary(" *" + value);
            }
        }
        
        AppPrefs.putBooleanPref(this, "pref_start_media_scan_extracted", ViewerSettings.getInstance().mediaScanAfterExtract);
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
        if ("pref_zip_encoding2".equals(key)) {
            // The encoding is read through AppPrefs with "UTF-8" as the fallback, then the summary
            // is refreshed to the selected label.
            ViewerSettings.getInstance().encoding = AppPrefs.getInstance().getZipEncoding(this, "UTF-8");
            ListPreference encoding = (ListPreference)findPreference("pref_zip_encoding2");
            if (encoding != null) {
                CharSequence value = encoding.getEntry();
                if (value != null) {
                    encoding.setSummary(" *" + value);
                }
            }
        } else if ("pref_compress_level_key".equals(key)) {
            // The stored level string is parsed to an int, with "-1" used when nothing is stored;
            // a non-numeric string throws NumberFormatException.
            ViewerSettings.getInstance().compressLevel = Integer.parseInt(AppPrefs.getStringPrefOr(this, "pref_compress_level_key", String.valueOf(-1)));
            ListPreference compressPref = (ListPreference)findPreference("pref_compress_level_key");
            if (compressPref != null) {
                CharSequence value = compressPref.getEntry();
                if (value != null) {
                    compressPref.setSummary(" *" + value);
                }
            }
        } else if ("pref_start_media_scan_extracted".equals(key)) {
            // Falls back to the current field when no value is stored.
            ViewerSettings.getInstance().mediaScanAfterExtract = AppPrefs.getBooleanPrefOr(this, "pref_start_media_scan_extracted", ViewerSettings.getInstance().mediaScanAfterExtract);
        }
    }
    
    /**
     * Returns the text between the first '(' and the last ')' when the '(' is past index 0 and a
     * ')' follows it; otherwise the input comes back unchanged, and null or empty gives "". For
     * example, "Western (ISO-8859-1)" gives "ISO-8859-1", "(abc)" stays "(abc)", and "a(b)c(d)"
     * gives "b)c(d".
     */
    public static String stripParentheses(String str)
    {
        if (str == null || str.length() == 0) return "";
        int idx1 = str.indexOf('(');
        int idx2 = str.lastIndexOf(')');
        if (idx1 > 0 && idx2 > idx1) {
            return str.substring(idx1 + 1, idx2);
        }
        return str;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }
}
