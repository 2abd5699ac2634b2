/*
 * Backs the settings screen for the long-text viewer. It loads the preference XML and seeds
 * summaries and checkbox states from the ViewerSettings singleton. It then listens for
 * SharedPreferences changes, and for each key it recognises it copies the new value into
 * ViewerSettings and refreshes the matching summary. When a controlling checkbox is off, the
 * summary of the option it controls is shown struck through. Turning on the external font opens a
 * file browser, and the chosen path is stored under "external_font_path". The listener is
 * registered as the last step of onCreate and removed in onDestroy.
 */
package org.test.flashtest.viewer.text.LongText;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.widget.BaseAdapter;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerListPreference;
import org.test.flashtest.customview.roundcorner.RoundSeekBarPreference;
import org.test.flashtest.pref.CommonPreferenceActivity;
import org.test.flashtest.pref.colorpicker.material.MaterialColorPickerPreference;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import callback.ResultCallback;
import app.bitmapcache.ViewerSettings;
import app.settings.AppPrefs;

/**
 * The fields are filled by findPreference in onCreate, and the summary helpers dereference them,
 * so those helpers may only run after the lookups.
 */
public class ActTextPreference extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private RoundCornerListPreference syntaxThemePref;
    private MaterialColorPickerPreference textColorPref;
    private MaterialColorPickerPreference backColorPref;
    private MaterialColorPickerPreference highlightColorPref;
    private MaterialColorPickerPreference underlineColorPref;
    private CheckBoxPreference highlighterColorCheckBox;
    private CheckBoxPreference underlineCheckBox;
    private CheckBoxPreference syntaxHighlightCheckBox;
    private CheckBoxPreference externalFontCheckBox;

    /**
     * Both this field and scrollNumberFontPref are looked up with the key
     * "pref_scrollnumber_font", so they hold the same preference object. The strikethrough helper
     * uses this one, and the change handler uses the other.
     */
    private MaterialColorPickerPreference scrollNumberColorPref;
    private CheckBoxPreference scrollNumberCheckBox;
    private MaterialColorPickerPreference scrollNumberFontPref;

    /**
     * Folder of the font file last picked while this activity lives. It is tried before the parent
     * folder of the stored path when choosing where the file browser starts, and it is kept only
     * in memory.
     */
    private String lastFontDir;

    /**
     * Each constant carries an upper-case label, such as "NORMAL". The "pref_font_type" branch of
     * the change handler passes Normal's label as the fallback font type.
     */
    public enum FontType {
        Normal("NORMAL"), Monospace("MONOSPACE"), Serif("SERIF"), SansSerif("SANS_SERIF");

        String label;

        FontType(String label) {
            this.label = label;
        }

        /**
         * Matching ignores case, so "monospace" returns Monospace. An unknown label returns null,
         * and so does a null label, because equalsIgnoreCase(null) is false.
         */
        static FontType fromLabel(String label) {
            for (FontType s : values()) {
                if (s.label.equalsIgnoreCase(label)) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * Rebuilds the scroll-number colour summary from its plain text, so repeated calls never stack
     * spans. When the checkbox is off, the whole text gets one StrikethroughSpan. When it is on,
     * toString() drops any earlier span, so a struck " *Red" turns back into plain " *Red".
     */
    private void updateScrollNumberSummary() {
        if (!scrollNumberCheckBox.isChecked()) {
            String text = scrollNumberColorPref.getSummary().toString();
            SpannableStringBuilder spn = new SpannableStringBuilder(text);
            spn.setSpan(new StrikethroughSpan(), 0, spn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            scrollNumberColorPref.setSummary(spn);
        } else {
            String text = scrollNumberColorPref.getSummary().toString();
            scrollNumberColorPref.setSummary(text);
        }
    }

    /**
     * Same strikethrough toggle as the scroll-number helper, applied to the highlight colour
     * summary and driven by highlighterColorCheckBox.
     */
    private void updateHighlightColorSummary() {
        if (!highlighterColorCheckBox.isChecked()) {
            String text = highlightColorPref.getSummary().toString();
            SpannableStringBuilder spn = new SpannableStringBuilder(text);
            spn.setSpan(new StrikethroughSpan(), 0, spn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            highlightColorPref.setSummary(spn);
        } else {
            String text = highlightColorPref.getSummary().toString();
            highlightColorPref.setSummary(text);
        }
    }

    /**
     * Same strikethrough toggle, applied to the underline colour summary and driven by
     * underlineCheckBox.
     */
    private void updateUnderlineSummary() {
        if (!underlineCheckBox.isChecked()) {
            String text = underlineColorPref.getSummary().toString();
            SpannableStringBuilder spn = new SpannableStringBuilder(text);
            spn.setSpan(new StrikethroughSpan(), 0, spn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            underlineColorPref.setSummary(spn);
        } else {
            String text = underlineColorPref.getSummary().toString();
            underlineColorPref.setSummary(text);
        }
    }

    /**
     * Same strikethrough toggle, applied to the syntax theme summary and driven by
     * syntaxHighlightCheckBox. It reads the current summary, so it must run after that summary
     * holds the theme name.
     */
    private void updateSyntaxSummary() {
        if (!syntaxHighlightCheckBox.isChecked()) {
            String text = syntaxThemePref.getSummary().toString();
            SpannableStringBuilder spn = new SpannableStringBuilder(text);
            spn.setSpan(new StrikethroughSpan(), 0, spn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            syntaxThemePref.setSummary(spn);
        } else {
            String text = syntaxThemePref.getSummary().toString();
            syntaxThemePref.setSummary(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, or it won't apply to the inflated views.
        // appTheme 1 selects the Black900 style.
        if (ViewerSettings.getInstance().appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.pref_text_viewer));

        addPreferencesFromResource(R.xml.textview_setting);

        // These lookups must finish before the update helpers near the end of onCreate, which
        // dereference the fields.
        textColorPref = (MaterialColorPickerPreference) findPreference("pref_font_textcolor");
        highlightColorPref = (MaterialColorPickerPreference) findPreference("pref_font_highlightcolor");
        highlighterColorCheckBox = (CheckBoxPreference) findPreference("pref_use_highlighter_color");
        backColorPref = (MaterialColorPickerPreference) findPreference("pref_back_textcolor");
        scrollNumberFontPref = (MaterialColorPickerPreference) findPreference("pref_scrollnumber_font");
        externalFontCheckBox = (CheckBoxPreference) findPreference("use_external_font");
        scrollNumberCheckBox = (CheckBoxPreference) findPreference("pref_show_scrollnumber");
        scrollNumberColorPref = (MaterialColorPickerPreference) findPreference("pref_scrollnumber_font");
        syntaxHighlightCheckBox = (CheckBoxPreference) findPreference("pref_syntax_highlight");
        syntaxThemePref = (RoundCornerListPreference) findPreference("pref_syntax_highlight_theme");
        underlineCheckBox = (CheckBoxPreference) findPreference("pref_use_underline");
        underlineColorPref = (MaterialColorPickerPreference) findPreference("pref_underline_color");

        // add summary
        ListPreference fontTypePref = (ListPreference) findPreference("pref_font_type");
        // Summaries get a " *" prefix before the entry text, so an entry "Serif" is shown as "
        // *Serif". A missing preference or entry leaves the summary as it is.
        if (fontTypePref != null) {
            CharSequence text = fontTypePref.getEntry();
            if (text != null) fontTypePref.setSummary(" *" + text);
        }
        RoundSeekBarPreference fontSizePref = (RoundSeekBarPreference) findPreference("pref_font_size");
        // "14" matches the fallback that the "pref_font_size" change branch passes to getFontSize.
        fontSizePref.setDefaultValue("14");
        CharSequence text = fontSizePref.getValueText();
        if (text != null) fontSizePref.setSummary(" *" + text);

        // If the external font is switched on but no path is stored, the flag is cleared in
        // storage and on the checkbox. Otherwise the screen would show a font as enabled with no
        // file. This runs before the listener is registered, so it never opens the font picker.
        if (AppPrefs.getBooleanPrefOr(this,"use_external_font", false)) {
            String filePath = AppPrefs.getStringPrefOr(this,"external_font_path", "");
            if (StringUtils.isNotEmpty(filePath)) {
                File file = new File(filePath);
                externalFontCheckBox.setSummary(file.getName());
            } else {
                AppPrefs.putBooleanPref(this, "use_external_font", false);
                externalFontCheckBox.setChecked(false);
            }
        }

        // syntaxHighlightTheme serves both as the list value and as the index into the entries. An
        // out-of-range index throws, which is caught below and leaves the summary unchanged.
        syntaxThemePref.setValue(String.valueOf(ViewerSettings.getInstance().syntaxHighlightTheme));
        try {
            CharSequence entry = syntaxThemePref.getEntries()[ViewerSettings.getInstance().syntaxHighlightTheme];
            if (entry != null) syntaxThemePref.setSummary(" *" + entry);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        // This must come after the theme summary is set just above, or the strikethrough would be
        // applied to the old text.
        updateSyntaxSummary();
        updateScrollNumberSummary();

        // The checkbox is set from ViewerSettings before its summary helper runs, because the
        // helper reads isChecked().
        highlighterColorCheckBox.setChecked(ViewerSettings.getInstance().useHighlighterColor);
        updateHighlightColorSummary();

        underlineCheckBox.setChecked(ViewerSettings.getInstance().useUnderline);
        updateUnderlineSummary();

        // Registering last means none of the setValue or setChecked calls above reach
        // onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener here stops a destroyed activity from receiving changes and
        // touching its stale preference fields.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Dispatches on the changed key. Each branch writes the new value into the ViewerSettings
     * singleton, which holds the viewer's live settings, and then refreshes the matching summary
     * or colour swatch. Keys that match no branch are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("pref_show_linenumber".equals(key)) {
            ViewerSettings.getInstance().showLineNumbers = AppPrefs.getInstance().getShowLineNumber(this);
        } else if ("pref_show_scrollnumber".equals(key)) {
            ViewerSettings.getInstance().showScrollNumber = AppPrefs.getBooleanPref(this,"pref_show_scrollnumber");
            updateScrollNumberSummary();
        } else if ("pref_scrollnumber_font".equals(key)) {
            ViewerSettings.getInstance().scrollNumberColor = AppPrefs.getIntPref(this,"pref_scrollnumber_font");
            // For colour keys, loadColor() re-reads the stored colour. notifyDataSetChanged and
            // invalidate then make the list redraw the row, so the swatch shows the new colour at
            // once.
            if (scrollNumberFontPref != null) {
                scrollNumberFontPref.loadColor();
                scrollNumberFontPref.notifyDependencyChange(true);
                if (getListView().getAdapter() instanceof BaseAdapter) {
                    ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
                }
                getListView().invalidate();
            }
        } else if ("pref_syntax_highlight".equals(key)) {
            ViewerSettings.getInstance().syntaxHighlight = AppPrefs.getInstance().getSyntaxHighlight(this);
            updateSyntaxSummary();
        } else if ("pref_syntax_highlight_theme".equals(key)) {
            // The current syntaxHighlightTheme is the fallback when the stored value can't be read as an int.
            ViewerSettings.getInstance().syntaxHighlightTheme = AppPrefs.getIntPrefSafe(this,"pref_syntax_highlight_theme", ViewerSettings.getInstance().syntaxHighlightTheme);
            // The new theme number indexes the entries. An out-of-range number throws and is
            // logged, which leaves the summary unchanged and skips updateSyntaxSummary as well.
            try {
                CharSequence entry = syntaxThemePref.getEntries()[ViewerSettings.getInstance().syntaxHighlightTheme];
                if (entry != null) syntaxThemePref.setSummary(" *" + entry);
                updateSyntaxSummary();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        } else if ("pref_font_type".equals(key)) {
            ViewerSettings.getInstance().fontType = AppPrefs.getInstance().getFontType(this,FontType.Normal.label);
            // The preference is looked up again here instead of kept in a field. A null result
            // only skips the summary refresh.
            ListPreference fontTypePref = (ListPreference) findPreference("pref_font_type");
            if (fontTypePref != null) {
                CharSequence entry = fontTypePref.getEntry();
                if (entry != null) fontTypePref.setSummary(" *" + entry);
            }
        } else if ("pref_font_size".equals(key)) {
            // The "14" fallback matches the default set on this preference in onCreate.
            ViewerSettings.getInstance().textSize = AppPrefs.getInstance().getFontSize(this,"14");
            RoundSeekBarPreference fontSizePref = (RoundSeekBarPreference) findPreference("pref_font_size");
            if (fontSizePref != null) {
                CharSequence text = fontSizePref.getValueText();
                if (text != null) fontSizePref.setSummary(" *" + text);
            }
        } else if ("pref_font_textcolor".equals(key)) {
            // The fallback is the colour already in ViewerSettings, so an unreadable value keeps
            // the current one. The background branch, by contrast, falls back to Color.BLACK.
            ViewerSettings.getInstance().textColor = AppPrefs.getIntPrefOr(this, "pref_font_textcolor", ViewerSettings.getInstance().textColor);
            if (textColorPref != null) {
                textColorPref.loadColor();
                textColorPref.notifyDependencyChange(true);
                if (getListView().getAdapter() instanceof BaseAdapter) {
                    ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
                }
                getListView().invalidate();
            }
        } else if ("pref_use_highlighter_color".equals(key)) {
            ViewerSettings.getInstance().useHighlighterColor = AppPrefs.getBooleanPrefOr(this, "pref_use_highlighter_color", ViewerSettings.getInstance().useHighlighterColor);
            updateHighlightColorSummary();
        } else if ("pref_font_highlightcolor".equals(key)) {
            ViewerSettings.getInstance().highlightColor = AppPrefs.getIntPrefOr(this, "pref_font_highlightcolor", ViewerSettings.getInstance().highlightColor);
            if (highlightColorPref != null) {
                highlightColorPref.loadColor();
                highlightColorPref.notifyDependencyChange(true);
                if (getListView().getAdapter() instanceof BaseAdapter) {
                    ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
                }
                getListView().invalidate();
            }
        } else if ("pref_use_underline".equals(key)) {
            ViewerSettings.getInstance().useUnderline = AppPrefs.getBooleanPrefOr(this, "pref_use_underline", ViewerSettings.getInstance().useUnderline);
            updateUnderlineSummary();
        } else if ("pref_underline_color".equals(key)) {
            ViewerSettings.getInstance().underlineColor = AppPrefs.getIntPrefOr(this, "pref_underline_color", ViewerSettings.getInstance().underlineColor);
            if (underlineColorPref != null) {
                underlineColorPref.loadColor();
                underlineColorPref.notifyDependencyChange(true);
                if (getListView().getAdapter() instanceof BaseAdapter) {
                    ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
                }
                getListView().invalidate();
            }
        } else if ("pref_back_textcolor".equals(key)) {
            ViewerSettings.getInstance().textBackgroundColor = AppPrefs.getIntPrefOr(this, "pref_back_textcolor", Color.BLACK);
            if (backColorPref != null) {
                backColorPref.loadColor();
                backColorPref.notifyDependencyChange(true);
                if (getListView().getAdapter() instanceof BaseAdapter) {
                    ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
                }
                getListView().invalidate();
            }
        } else if ("pref_search_casesensitive".equals(key)) {
            ViewerSettings.getInstance().searchCaseSensitive = AppPrefs.getBooleanPref(this, "pref_search_casesensitive");
        } else if ("pref_move_lastpos".equals(key)) {
            ViewerSettings.getInstance().moveToLastPosition = AppPrefs.getBooleanPref(this, "pref_move_lastpos");
        } else if ("pref_useactionbar".equals(key)) {
            ViewerSettings.getInstance().useActionBar = AppPrefs.getBooleanPref(this, "pref_useactionbar");
        } else if ("pref_fast_scrollbar".equals(key)) {
            // Unlike most boolean branches here, this one falls back to a fixed true rather than
            // to the current ViewerSettings value.
            ViewerSettings.getInstance().fastScrollbar = AppPrefs.getBooleanPrefOr(this, "pref_fast_scrollbar", true);
        } else if ("swipe_move".equals(key)) {
            ViewerSettings.getInstance().swipeMove = AppPrefs.getBooleanPrefOr(this, "swipe_move", ViewerSettings.getInstance().swipeMove);
        } else if ("use_external_font".equals(key)) {
            // Turning the option on starts a font pick. Turning it off only resets the summary
            // text.
            if (AppPrefs.getBooleanPrefOr(this, "use_external_font", false)) {
                String dir = "";
                // The start folder is lastFontDir if one is set, otherwise the parent folder of
                // the stored font path if that folder exists. For example, a stored
                // "/sdcard/fonts/a.ttf" with no lastFontDir gives "/sdcard/fonts".
                if (TextUtils.isEmpty(lastFontDir)) {
                    String filePath = AppPrefs.getStringPrefOr(this, "external_font_path", "");
                    if (StringUtils.isNotEmpty(filePath)) {
                        File file = new File(filePath);
                        if (file.getParentFile() != null && file.getParentFile().exists()) {
                            dir = file.getParentFile().getAbsolutePath();
                        }
                    }
                } else {
                    dir = lastFontDir;
                }
                // This also catches a lastFontDir that no longer exists, and falls back to the
                // external storage root.
                if (TextUtils.isEmpty(dir) || !new File(dir).exists()) {
                    dir = Environment.getExternalStorageDirectory().getAbsolutePath();
                }

                // open file dialog
                Toasts.showToast(this, getString(R.string.select_font_file));
                CmdBrowserDialog.createDialogWithDbText(this, getString(R.string.file_opens), dir, 20, "", "", false, false, new ResultCallback() {
                    @Override
                    public void run(Object result) {
                        // The dialog reports its selection as an Object, which this overload casts
                        // to a String array before handing it to the typed overload below.
                        run((String[]) result);
                    }

                    public void run(String[] files) {
                        // No selection turns the option off only when no font path was ever saved.
                        // With a saved path, the earlier font stays enabled.
                        if (files == null || files.length < 1) {
                            if (TextUtils.isEmpty(AppPrefs.getStringPrefOr(ActTextPreference.this, "external_font_path", ""))) {
                                AppPrefs.putBooleanPref(ActTextPreference.this, "use_external_font", false);
                                externalFontCheckBox.setChecked(false);
                            }
                        } else {
                            // Only the first selected file is used, and an empty path is ignored.
                            if (StringUtils.isNotEmpty(files[0])) {
                                File file = new File(files[0]);
                                externalFontCheckBox.setSummary(file.getName());
                                Toasts.showToast(ActTextPreference.this, file.getAbsolutePath());
                                // The path is stored, and lastFontDir updated, only when the file
                                // has a parent folder. The summary and toast have already been
                                // updated either way.
                                if (file.getParentFile() != null) {
                                    lastFontDir = file.getParentFile().getAbsolutePath();
                                    AppPrefs.putStringPref(ActTextPreference.this, "external_font_path", files[0]);
                                }
                            }
                        }
                    }
                });
            } else {
                // "external_font_path" is not cleared here. So the next time the option is
                // enabled, the browser opens in that font's folder, and cancelling that pick
                // leaves the option on.
                externalFontCheckBox.setSummary(R.string.font_file_name);
            }
        }
    }
}
