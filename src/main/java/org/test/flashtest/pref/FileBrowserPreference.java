/*
 * Holds the file-browser settings screen and copies each handled change into the shared
 * ViewerSettings singleton. onCreate applies the theme, seeds the copy-type key from
 * ViewerSettings, inflates filebrowser_setting, fills list summaries and wires the home-folder
 * picker. Only then does it register the change listener. onSharedPreferenceChanged parses the
 * changed value into the matching ViewerSettings field and refreshes the summary, and onDestroy
 * unregisters. The system-folder check box stays disabled until a posted runnable finds
 * PermissionReader available and copies its state.
 */
package org.test.flashtest.pref;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import permission.PermissionReader;

import app.bitmapcache.ViewerSettings;

import java.io.File;

import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import callback.ResultCallback;

public class FileBrowserPreference extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned in onCreate before the updater is posted, because the runnable reads it.
     */
    private CheckBoxPreference modifySystemFolderPref;
    /**
     * Created while the activity is constructed on the main thread, so posted work runs there and
     * may touch the preference views.
     */
    private Handler handler = new Handler();
    private Runnable systemFolderUpdater = new Runnable() {
        @Override
        public void run() {
            // Skips the work if the activity is already finishing, since the post can run after
            // the user has left.
            if (isFinishing()) {
                return;
            }

            try {
                // The box is enabled and its check state copied from PermissionReader only when it
                // is available. Otherwise it stays disabled as set in onCreate, and any exception
                // is logged with the box left unchanged.
                if (PermissionReader.isAvailable()) {
                    modifySystemFolderPref.setEnabled(true);
                    if (PermissionReader.isModifyEnabled()) {
                        modifySystemFolderPref.setChecked(true);
                    } else {
                        modifySystemFolderPref.setChecked(false);
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    };


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        final int brightness = ViewerSettings.getInstance().appTheme;
        // appTheme 1 selects the black theme before super.onCreate. The base class applies the
        // white theme only for 2 or 3.
        if (brightness == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.file_browser));

        // Must run before addPreferencesFromResource so the list loads the copy type held in
        // copyType. It also runs before the listener is registered, so it triggers no change
        // handling.
        AppPrefs.putStringPref(FileBrowserPreference.this, "overwrite_when_copy_file", String.valueOf(ViewerSettings.getInstance().copyType));

        addPreferencesFromResource(R.xml.filebrowser_setting);

        modifySystemFolderPref = (CheckBoxPreference) findPreference("fb_enable_modify_systemfolder");
        // Kept disabled until systemFolderUpdater finds PermissionReader available.
        modifySystemFolderPref.setEnabled(false);
        // The updater is posted only when lastTitle equals the app package. Otherwise the entry's
        // title and summary are blanked, leaving an empty, disabled row.
        if ("org.dalvero.zipperplus".equals(ViewerSettings.lastTitle)) {
            // Runs the updater through the handler, so it executes only after onCreate has
            // returned.
            handler.postAtTime(systemFolderUpdater, 1000L);
        } else {
            modifySystemFolderPref.setTitle("");
            modifySystemFolderPref.setSummary("");
        }

        {
            final ListPreference pref = (ListPreference) findPreference("fb_viewtype");
            if (pref != null) {
                // getEntry gives the label for the stored value, or null when the value matches no
                // entry, in which case the summary from the XML stays.
                CharSequence csSelValue = pref.getEntry();
                if (csSelValue != null) {
                    String selValue = csSelValue.toString();
                    pref.setSummary(getString(R.string.pref_fb_viewtype_summary) + " (*" + selValue + ")");
                }
            }
        }

        {
            final ListPreference pref = (ListPreference) findPreference("fb_start_screen");
            if (pref != null) {
                CharSequence csSelValue = pref.getEntry();
                if (csSelValue != null) {
                    String selValue = csSelValue.toString();
                    pref.setSummary(getString(R.string.pref_fb_start_screen_summary) + " (*" + selValue + ")");
                }
            }
        }

        {
            final Preference pref = findPreference("fb_home_dir");
            if (pref != null) {
                final Preference homedirPref = pref;

                // homeDir holds the home directory path on this screen. It is shown as the
                // summary and passed to the dialog as the start folder.
                homedirPref.setSummary(ViewerSettings.getInstance().homeDir);
                homedirPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Picks the folder the picker opens in. If the saved home folder no longer
                        // exists, the external storage root is used when present. With no storage
                        // the saved path is kept, and an empty one becomes "/".
                        String name = ViewerSettings.getInstance().homeDir;
                        File file = new File(name);
                        if (!file.exists()) {
                            if (Environment.getExternalStorageDirectory() != null && Environment.getExternalStorageDirectory().exists()) {
                                name = Environment.getExternalStorageDirectory().getAbsolutePath();
                            }

                            if (TextUtils.isEmpty(name)) {
                                name = "/";
                            }
                        }

                        // Opens the folder picker rooted at "/" and starting in the chosen folder.
                        // The callback below receives its result.
                        CmdBrowserDialog.createDialogWithRoot(FileBrowserPreference.this, getString(R.string.fb_start_screen_homedir), name,
                                4, "", new File("/"), false, new ResultCallback<String[]>() {

                                    @Override
                                    public void run(String[] result) {
                                        // Only a non-empty result is used. Its first element
                                        // becomes homeDir, the summary and the stored fb_home_dir
                                        // value.
                                        if (result != null && result.length >= 1) {
                                            ViewerSettings.getInstance().homeDir = result[0];
                                            homedirPref.setSummary(ViewerSettings.getInstance().homeDir);
                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FileBrowserPreference.this);
                                            SharedPreferences.Editor editor = prefs.edit();
                                            // Writing this key also fires
                                            // onSharedPreferenceChanged, which reloads
                                            // homeDir from the same value.
                                            editor.putString("fb_home_dir", ViewerSettings.getInstance().homeDir);
                                            editor.apply();
                                        }
                                    }

                                });

                        // Returning true marks the click as handled, so no default handling
                        // follows.
                        return true;
                    }
                });
            }
        }

        {
            final ListPreference pref = (ListPreference) findPreference("fb_how_copy_display_key");
            if (pref != null) {
                CharSequence csSelValue = pref.getEntry();
                if (csSelValue != null) {
                    String selValue = csSelValue.toString();
                    pref.setSummary(getString(R.string.pref_fb_how_copy_summary) + " (*" + selValue + ")");
                }
            }
        }

        {
            final ListPreference pref = (ListPreference) findPreference("overwrite_when_copy_file");
            if (pref != null) {
                CharSequence csSelValue = pref.getEntry();
                if (csSelValue != null) {
                    String selValue = csSelValue.toString();
                    pref.setSummary(getString(R.string.exist_copy_type) + " (*" + selValue + ")");
                }
            }
        }

        {
            final ListPreference pref = (ListPreference) findPreference("fb_file_name_display_type_key");
            if (pref != null) {
                CharSequence csSelValue = pref.getEntry();
                if (csSelValue != null) {
                    String selValue = csSelValue.toString();
                    // This summary puts the label on its own line instead of after a space.
                    pref.setSummary(getString(R.string.pref_fb_file_name_display_summary) + "\n(*" + selValue + ")");
                }
            }
        }

        {
            EditTextPreference pref = (EditTextPreference) findPreference("fb_file_name_display_maxlen_key");
            if (pref != null) {
                // The length field is editable only for display type 1. Its summary shows the
                // stored text only when that text is not empty.
                String maxLenStr = pref.getText();

                if (ViewerSettings.getInstance().fileNameDisplayType == 1) {
                    pref.setEnabled(true);
                } else {
                    pref.setEnabled(false);
                }

                if (!TextUtils.isEmpty(maxLenStr)) {
                    pref.setSummary(getString(R.string.pref_fb_file_name_display_maxlen_summary) + " (*" + maxLenStr + ")");
                }
            }
        }

        // Registered last so that the seeding write and setup above trigger no change handling.
        // onDestroy removes it.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onCreate.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Dispatches on the changed key. Each branch reads the stored value back through AppPrefs
        // and copies it into ViewerSettings, and list branches also refresh their summary. Keys
        // not listed are ignored.
        if ("fb_viewtype".equals(key)) {
            // 여기서 몇가지 필요한 설정을 업데이트 할 수 있슴

            String selValue = AppPrefs.getStringPrefOr(FileBrowserPreference.this, "fb_viewtype", String.valueOf(0));
            // List values are stored as integer strings, and a missing key reads as "0". The
            // parsed number becomes viewType, so "1" gives 1.
            ViewerSettings.getInstance().viewType = Integer.parseInt(selValue);

            {
                final ListPreference pref = (ListPreference) findPreference("fb_viewtype");
                if (pref != null) {
                    CharSequence csSelValue = pref.getEntry();
                    if (csSelValue != null) {
                        String selValue1 = csSelValue.toString();
                        pref.setSummary(getString(R.string.pref_fb_viewtype_summary) + " (*" + selValue1 + ")");
                    }
                }
            }
        } else if ("fb_start_screen".equals(key)) {
            // 여기서 몇가지 필요한 설정을 업데이트 할 수 있슴

            String selValue = AppPrefs.getStringPrefOr(FileBrowserPreference.this, "fb_start_screen", String.valueOf(0));
            // Same integer-string rule, stored into startScreen.
            ViewerSettings.getInstance().startScreen = Integer.parseInt(selValue);

            {
                final ListPreference pref = (ListPreference) findPreference("fb_start_screen");
                if (pref != null) {
                    CharSequence csSelValue = pref.getEntry();
                    if (csSelValue != null) {
                        String selValue1 = csSelValue.toString();
                        pref.setSummary(getString(R.string.pref_fb_start_screen_summary) + " (*" + selValue1 + ")");
                    }
                }
            }
        } else if ("fb_home_dir".equals(key)) {
            // 여기서 몇가지 필요한 설정을 업데이트 할 수 있슴

            String defaultPath = "";
            // The fallback home folder is the external storage root when it exists, otherwise "/".
            // It is used only if fb_home_dir has no stored value.
            if (Environment.getExternalStorageDirectory() != null && Environment.getExternalStorageDirectory().exists()) {
                defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            if (TextUtils.isEmpty(defaultPath)) {
                defaultPath = "/";
            }

            ViewerSettings.getInstance().homeDir = AppPrefs.getStringPrefOr(FileBrowserPreference.this, "fb_home_dir", defaultPath);
        } else if ("fb_enable_dnd".equals(key)) {
            // 여기서 몇가지 필요한 설정을 업데이트 할 수 있슴

            ViewerSettings.getInstance().dragAndDropEnabled = AppPrefs.getBooleanPrefOr(FileBrowserPreference.this, "fb_enable_dnd", ViewerSettings.getInstance().dragAndDropEnabled);
        } else if ("fb_show_hidden".equals(key)) {
            // 여기서 몇가지 필요한 설정을 업데이트 할 수 있슴

            ViewerSettings.getInstance().showHiddenFiles = AppPrefs.getBooleanPrefOr(FileBrowserPreference.this, "fb_show_hidden", ViewerSettings.getInstance().showHiddenFiles);
        } else if ("fb_enable_modify_systemfolder".equals(key)) {
            // 여기서 몇가지 필요한 설정을 업데이트 할 수 있슴

            ViewerSettings.getInstance().modifySystemFolderEnabled = AppPrefs.getBooleanPrefOr(FileBrowserPreference.this, "fb_enable_modify_systemfolder", ViewerSettings.getInstance().modifySystemFolderEnabled);
            // modifySystemFolderEnabled mirrors the check box, and PermissionReader follows it. If the key is
            // missing, the current value is kept.
            if (ViewerSettings.getInstance().modifySystemFolderEnabled) {
                PermissionReader.setModifyEnabled(true);
            } else {
                PermissionReader.setModifyEnabled(false);
            }
        } else if ("fb_how_copy_display_key".equals(key)) {
            // 여기서 몇가지 필요한 설정을 업데이트 할 수 있슴

            String selValue2 = AppPrefs.getStringPrefOr(FileBrowserPreference.this, "fb_how_copy_display_key", String.valueOf(0));
            // Same integer-string rule, stored into copyDisplayMode.
            ViewerSettings.getInstance().copyDisplayMode = Integer.parseInt(selValue2);

            {
                final ListPreference pref = (ListPreference) findPreference("fb_how_copy_display_key");
                if (pref != null) {
                    CharSequence csSelValue = pref.getEntry();
                    if (csSelValue != null) {
                        String selValue1 = csSelValue.toString();
                        pref.setSummary(getString(R.string.pref_fb_how_copy_summary) + " (*" + selValue1 + ")");
                    }
                }
            }
        } else if ("overwrite_when_copy_file".equals(key)) {
            // 여기서 몇가지 필요한 설정을 업데이트 할 수 있슴

            String selValue = AppPrefs.getStringPrefOr(FileBrowserPreference.this, "overwrite_when_copy_file", String.valueOf(ViewerSettings.getInstance().copyType));
            // The chosen string is parsed back into copyType and mirrored as an int under
            // sel_file_browser_copytype_key; for "2" both hold 2.
            ViewerSettings.getInstance().copyType = Integer.parseInt(selValue);
            AppPrefs.putIntPref(FileBrowserPreference.this, "sel_file_browser_copytype_key", ViewerSettings.getInstance().copyType);

            {
                final ListPreference pref = (ListPreference) findPreference("overwrite_when_copy_file");
                if (pref != null) {
                    CharSequence csSelValue = pref.getEntry();
                    if (csSelValue != null) {
                        String selValue1 = csSelValue.toString();
                        pref.setSummary(getString(R.string.exist_copy_type) + " (*" + selValue1 + ")");
                    }
                }
            }
        } else if ("fb_file_name_display_type_key".equals(key)) {
            // 여기서 몇가지 필요한 설정을 업데이트 할 수 있슴

            String selValue = AppPrefs.getStringPrefOr(FileBrowserPreference.this, "fb_file_name_display_type_key", String.valueOf(0));
            // fileNameDisplayType takes the display type. The max-length field below is enabled only for 1.
            ViewerSettings.getInstance().fileNameDisplayType = Integer.parseInt(selValue);

            {
                final ListPreference pref = (ListPreference) findPreference("fb_file_name_display_type_key");
                if (pref != null) {
                    CharSequence csSelValue = pref.getEntry();
                    if (csSelValue != null) {
                        String selValue1 = csSelValue.toString();
                        pref.setSummary(getString(R.string.pref_fb_file_name_display_summary) + "\n(*" + selValue1 + ")");
                    }
                }
            }

            {
                // Re-evaluated here so that switching the display type enables or disables the
                // length field at once.
                EditTextPreference pref = (EditTextPreference) findPreference("fb_file_name_display_maxlen_key");
                if (pref != null) {
                    if (ViewerSettings.getInstance().fileNameDisplayType == 1) {
                        pref.setEnabled(true);
                    } else {
                        pref.setEnabled(false);
                    }
                }
            }
        } else if ("fb_file_name_display_maxlen_key".equals(key)) {
            // Reads the typed length with "100" as default and trims it, so " 80 " becomes "80".
            String maxLenStr = AppPrefs.getStringPrefOr(FileBrowserPreference.this, "fb_file_name_display_maxlen_key", String.valueOf(100)).trim();

            try {
                // An empty entry is replaced by the current fileNameMaxLength, or by 100 if that
                // is not positive. The replacement is written back so the field shows a number
                // again.
                if (TextUtils.isEmpty(maxLenStr)) {
                    int tmpLen;
                    if (ViewerSettings.getInstance().fileNameMaxLength > 0) {
                        tmpLen = ViewerSettings.getInstance().fileNameMaxLength;
                    } else {
                        tmpLen = 100;
                    }

                    maxLenStr = String.valueOf(tmpLen);

                    AppPrefs.putStringPref(FileBrowserPreference.this, "fb_file_name_display_maxlen_key", maxLenStr);
                }

                // Text that is not a number leaves 100, so "abc" is treated as 100.
                int maxLenNum = 100;
                try {
                    maxLenNum = Integer.parseInt(maxLenStr);
                } catch (NumberFormatException e) {
                    AppLog.logThrowable(e);
                }


                // 설정하려는데 같은 값인 경우는 동작할 필요없음
                if (ViewerSettings.getInstance().fileNameMaxLength == maxLenNum) {
                    return;
                }


                // Values from 26 to 256 inclusive are stored as typed and shown in the summary.
                // The summary is updated only here and in the clamp branch, so an equal value
                // returns earlier with the summary unchanged.
                if (26 <= maxLenNum && maxLenNum <= 256) {
                    ViewerSettings.getInstance().fileNameMaxLength = maxLenNum;

                    EditTextPreference editPref = (EditTextPreference) findPreference("fb_file_name_display_maxlen_key");
                    editPref.setSummary(getString(R.string.pref_fb_file_name_display_maxlen_summary) + "(*" + maxLenNum + ")");
                } else {
                    // Out-of-range values are clamped and the clamped text written back, so 300
                    // becomes 256 and 10 becomes 26. If that write reaches this listener again,
                    // the equality check above returns at once, because fileNameMaxLength already
                    // holds the clamped number.
                    int tmpMaxLenNum = maxLenNum;

                    if (tmpMaxLenNum < 26) {
                        tmpMaxLenNum = 26;
                    }

                    if (tmpMaxLenNum > 256) {
                        tmpMaxLenNum = 256;
                    }

                    ViewerSettings.getInstance().fileNameMaxLength = tmpMaxLenNum;

                    EditTextPreference editPref = (EditTextPreference) findPreference("fb_file_name_display_maxlen_key");
                    editPref.setSummary(getString(R.string.pref_fb_file_name_display_maxlen_summary) + "(*" + tmpMaxLenNum + ")");

                    AppPrefs.putStringPref(FileBrowserPreference.this, "fb_file_name_display_maxlen_key", String.valueOf(tmpMaxLenNum));
                }
            } catch (Exception e) {
                // Any exception in this branch is logged and ends the update for this change.
                AppLog.logThrowable(e);
            }
        }
    }
}
