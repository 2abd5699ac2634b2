/*
 * Serves as the top-level settings menu. onCreate inflates the all_setting XML, looks up eight
 * entries by key and makes this activity their click listener. onPreferenceClick then matches the
 * clicked entry by reference and starts the sub-screen activity for it. The chosen theme is
 * applied before the base onCreate so the screen inflates with it. The app language is reapplied
 * whenever the configuration changes.
 */
package org.test.flashtest.pref;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;

import app.bitmapcache.ViewerSettings;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.viewer.text.LongText.ActTextPreference;

public class AllPreferences extends CommonPreferenceActivity implements Preference.OnPreferenceClickListener {
    Preference fileOpenScreen;
    Preference textViewerScreen;
    Preference imageViewerScreen;
    Preference zipScreen;
    Preference toolsPreference;
    Preference fileBrowserScreen;

    Preference languageSet;

    Preference themeSet;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app language after each configuration change delivered to this activity,
        // so strings keep the chosen language.
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // appTheme 1 selects the black theme. It must be set before super.onCreate so the window
        // and inflated preferences use it. Values 2 and 3 are handled by the base class instead.
        final int brightness = ViewerSettings.getInstance().appTheme;
        if (brightness == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.pref_setting));

        addPreferencesFromResource(R.xml.all_setting);

        // Every key looked up here has to be present in all_setting, since each result is used
        // directly to set the listener.
        fileOpenScreen = findPreference("pref_fileopen_screen");
        fileOpenScreen.setOnPreferenceClickListener(this);

        textViewerScreen = findPreference("pref_textviewer_screen");
        textViewerScreen.setOnPreferenceClickListener(this);

        imageViewerScreen = findPreference("pref_imageviewer_screen");
        imageViewerScreen.setOnPreferenceClickListener(this);

        zipScreen = findPreference("pref_zip_screen");
        zipScreen.setOnPreferenceClickListener(this);

        toolsPreference = findPreference("pref_tools");
        toolsPreference.setOnPreferenceClickListener(this);

        fileBrowserScreen = findPreference("pref_filebrowser_screen");
        fileBrowserScreen.setOnPreferenceClickListener(this);

        languageSet = findPreference("pref_language_set");
        languageSet.setOnPreferenceClickListener(this);

        themeSet = findPreference("pref_theme_set");
        themeSet.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Entries are compared by reference against the fields stored in onCreate, so only those
        // eight start an activity and any other preference falls through.
        if (fileOpenScreen == preference) {
            startActivity(new Intent(this, MainPreferences.class));
        } else if (textViewerScreen == preference) {
            startActivity(new Intent(this, ActTextPreference.class));
        } else if (imageViewerScreen == preference) {
            startActivity(new Intent(this, AniImageviewPreferences.class));
        } else if (zipScreen == preference) {
            startActivity(new Intent(this, ZipPreference.class));
        } else if (toolsPreference == preference) {
            startActivity(new Intent(this, ToolsPreference.class));
        } else if (fileBrowserScreen == preference) {
            startActivity(new Intent(this, FileBrowserPreference.class));
        } else if (languageSet == preference) {
            startActivity(new Intent(this, LanguagePreferences.class));
        } else if (themeSet == preference) {
            startActivity(new Intent(this, ThemePreferences.class));
        }
        // Returning false reports the click as not handled, which leaves the framework's default
        // handling for the preference in place.
        return false;
    }

}
