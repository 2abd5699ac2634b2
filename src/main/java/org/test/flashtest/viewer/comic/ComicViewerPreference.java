/*
 * Settings screen for the comic viewer. On creation it stores true for "pref_cv_move_lastpos" if
 * that key was never set, then registers for preference changes. It then loads the preference XML
 * and shows the selected sort order in that list's summary. The listener is removed in onDestroy.
 * Because the change callback is empty, the summary reflects the choice only as it was when the
 * screen opened.
 */
package org.test.flashtest.viewer.comic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;

import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.pref.CommonPreferenceActivity;

public class ComicViewerPreference extends CommonPreferenceActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(getString(R.string.fun_comic_viewer));

    // Written only when the key is absent, so a stored false is kept and the option defaults to
    // on.
    if (!AppPrefs.hasPref(this, "pref_cv_move_lastpos")) {
      AppPrefs.putBooleanPref(this, "pref_cv_move_lastpos", true);
    }

    // register this class as a listener for preference changes
    getPreferenceManager().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
    addPreferencesFromResource(R.xml.comic_viewer_setting);

    // Appends the current choice to the summary, e.g. entry X gives the summary text plus " (*X)".
    ListPreference pref = (ListPreference)findPreference("pref_cv_img_sorts_key");
    if (pref != null) {
      CharSequence entry = pref.getEntry();
      if (entry != null) {
        pref.setSummary(getString(R.string.pref_img_sort_summary) + " (*" + entry + ")");
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // unregister the preference change listener
    getPreferenceManager().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

  }
}
