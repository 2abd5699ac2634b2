package org.test.flashtest.level;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.dalvero.zipperplus.R;
import org.test.flashtest.pref.CommonPreferenceActivity;

import bubble.Viscosity;

/**
 * Settings of the bubble level: angle display, display type, viscosity, lock and economy. The
 * level reads them when its surface is created.
 */
public class LevelPreferences extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.level_preferences);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        updateSummaries();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        updateSummaries();
    }

    @SuppressWarnings("deprecation")
    private void updateSummaries() {
        ListPreference displayType = (ListPreference) findPreference("preference_display_type");
        displayType.setSummary(displayType.getEntry());
        ListPreference viscosity = (ListPreference) findPreference("preference_viscosity");
        viscosity.setSummary(getString(Viscosity.valueOf(viscosity.getValue()).getSummaryRes()));
    }
}
