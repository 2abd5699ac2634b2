/*
 * Shows the cleaner's preference screen from an XML resource and keeps three numeric search limits
 * inside fixed ranges. onCreate registers the activity as a listener on the default shared
 * preferences, then clamps the values and writes the summaries, and onDestroy unregisters it. Each
 * later change to a limit key reruns the clamp and the summary update. A change to the hidden-file
 * option reruns the clamp so the .nomedia checkbox follows it.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.dalvero.zipperplus.R;
import org.test.flashtest.pref.CommonPreferenceActivity;

/**
 * Settings for sdcard cleaner
 */
public class SDCardOptimizerPref extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        // 5 = Window.FEATURE_INDETERMINATE_PROGRESS
        this.requestWindowFeature(5);
        // The window feature is requested before super.onCreate and before any preference content
        // is added, because window features must be set before content exists.
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.sdopt_optimizer_preferences);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Clamping runs before the summaries are built, so the summaries show the corrected values
        // rather than the stored ones.
        applyPreferenceConstraints();
        updateSummaries(prefs);
    }

    /**
     * Each limit is parsed from its stored text. A value below the floor or above the ceiling is
     * replaced by that bound. Text that is not an integer, including an unset value (parseInt
     * throws on it), is replaced by a default. Because setText persists the new value, the change
     * listener fires again, this time with an in-range value that the second pass leaves alone.
     * Example: stored "25" becomes "50", "500" becomes "300" and "abc" becomes "100".
     */
    private void applyPreferenceConstraints() {
        final EditTextPreference maxFilesToFind = (EditTextPreference) findPreference("sdopt_large_file_count_for_search");
        try {
            int val = Integer.parseInt(maxFilesToFind.getText());
            if (val < 50) {
                maxFilesToFind.setText(String.valueOf(50));
            } else if (val > 300) {
                maxFilesToFind.setText(String.valueOf(300));
            }
        } catch (NumberFormatException e) {
            maxFilesToFind.setText(String.valueOf(100));
        }

        // Zero-byte files use the range 100 to 2000 with default 1000; for example, "5000" becomes
        // "2000".
        final EditTextPreference maxZeroByteFilesToFind = (EditTextPreference) findPreference("sdopt_zero_byte_file_count_for_search");
        try {
            int val = Integer.parseInt(maxZeroByteFilesToFind.getText());
            if (val < 100) {
                maxZeroByteFilesToFind.setText(String.valueOf(100));
            } else if (val > 2000) {
                maxZeroByteFilesToFind.setText(String.valueOf(2000));
            }
        } catch (NumberFormatException e) {
            maxZeroByteFilesToFind.setText(String.valueOf(1000));
        }

        // Empty folders use the same range and default as zero-byte files.
        final EditTextPreference maxEmptyFoldersToFind = (EditTextPreference) findPreference("sdopt_empty_folder_count_for_search");
        try {
            int val = Integer.parseInt(maxEmptyFoldersToFind.getText());
            if (val < 100) {
                maxEmptyFoldersToFind.setText(String.valueOf(100));
            } else if (val > 2000) {
                maxEmptyFoldersToFind.setText(String.valueOf(2000));
            }
        } catch (NumberFormatException e) {
            maxEmptyFoldersToFind.setText(String.valueOf(1000));
        }

        // protecting hidden files also protects .nomedia files
        CheckBoxPreference showHiddenFilesPref = (CheckBoxPreference) findPreference("sdopt_protect_hidden_file");
        CheckBoxPreference showNoMediaFilesPref = (CheckBoxPreference) findPreference("sdopt_protect_nomedia_file");
        if (showHiddenFilesPref.isChecked()) {
            // force on and lock the .nomedia option
            showNoMediaFilesPref.setEnabled(false);
            showNoMediaFilesPref.setChecked(true);
        } else {
            // .nomedia option can be toggled freely
            showNoMediaFilesPref.setEnabled(true);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateSummaries(SharedPreferences prefs) {
        final Preference imageWidthPref = findPreference("sdopt_large_file_count_for_search");
        String str = getString(R.string.sdopt_pref_large_file_find_max_summary);
        imageWidthPref.setSummary(String.format(str, prefs.getString("sdopt_large_file_count_for_search", String.valueOf(100))));

        final Preference maxZeroByteFilesToFind = findPreference("sdopt_zero_byte_file_count_for_search");
        str = getString(R.string.sdopt_pref_zero_byte_file_find_max_summary);
        maxZeroByteFilesToFind.setSummary(String.format(str, prefs.getString("sdopt_zero_byte_file_count_for_search", String.valueOf(1000))));

        final Preference maxEmptyFolderToFind = findPreference("sdopt_empty_folder_count_for_search");
        str = getString(R.string.sdopt_pref_empty_folder_find_max_summary);
        maxEmptyFolderToFind.setSummary(String.format(str, prefs.getString("sdopt_empty_folder_count_for_search", String.valueOf(1000))));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener registered in onCreate, so preference changes no longer reach this
        // destroyed activity.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any of the three limits may now hold an out-of-range value, so it is clamped before its
        // summary is rewritten.
        if ("sdopt_large_file_count_for_search".equals(key) || "sdopt_zero_byte_file_count_for_search".equals(key) || "sdopt_empty_folder_count_for_search".equals(key)) {
            applyPreferenceConstraints();
            updateSummaries(prefs);
        } else if ("sdopt_protect_hidden_file".equals(key)) {
            // Only the constraints are rerun here; no summary depends on this checkbox.
            applyPreferenceConstraints();
            boolean showData = prefs.getBoolean("sdopt_protect_hidden_file", true);
            if (showData) {
                // store the protect-hidden setting explicitly
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("sdopt_protect_hidden_file", true);
                editor.apply();
            }
        }
    }
}
