/*
 * Shows a language preference whose click opens a dialog of language names with flags, and stores
 * the picked index both in the shared ViewerSettings instance and in default SharedPreferences.
 * onCreate loads the array, sets the summary and attaches the click handler. showLanguageDialog
 * builds FlagItem rows for LanguageAdapter. The dialog's item click writes the new index, and
 * onSharedPreferenceChanged rebuilds the summary when that key changes. The summary reads
 * languageIndex from ViewerSettings rather than from the stored string, so that field must be
 * updated before the preference is written, which is the order the click handler uses.
 */
package org.test.flashtest.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.util.ArrayList;

import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.FileIntentUtils;

/**
 * Lets the user pick the app language by index. The chosen index lives in ViewerSettings
 * languageIndex and is persisted as a string under "pref_language_setting".
 */
public class LanguagePreferences extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Display names from R.array.select_language. Index i here is the value stored in languageIndex
     * and the case i that picks its flag in showLanguageDialog.
     */
    String[] languages;
    
    /**
     * Caches the two child views of one list row, so getView looks them up once per inflated row
     * and not on every rebind.
     */
    class ViewHolder
    {
        ImageView flagView;
        CheckedTextView countryView;
    }
    
    /**
     * One dialog row holding a display name, a flag drawable id and whether it is the current
     * language; checked starts false and is set only for the row matching languageIndex.
     */
    class FlagItem
    {
        String name;
        int flagResId;
        boolean checked;
        
        public FlagItem(String name, int imgId)
        {
            this.name = name;
            this.flagResId = imgId;
        }
    }
    
    /**
     * Backs the dialog list, with positions in the order the items were added. showLanguageDialog
     * adds them in languages array order, so the position handed to the click listener is the
     * language index.
     */
    class LanguageAdapter extends BaseAdapter
    {
        /**
         * Raw list holding FlagItem objects, so getView casts each entry back.
         */
        private ArrayList items = new ArrayList();
        private LayoutInflater inflater;
        public LanguageAdapter()
        {
            inflater = (LayoutInflater)LanguagePreferences.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * Copies the given rows into this adapter's own list and sends no change notification, so
         * a call made after the list is shown would not redraw it by itself; showLanguageDialog
         * calls it before setAdapter.
         */
        public void setItems(ArrayList items)
        {
            this.items.clear();
            this.items.addAll(items);
        }
        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int index)
        {
            // An out-of-range position yields null instead of throwing; getView checks for that
            // and leaves the row's views untouched.
            if ((index >= 0) && (index < items.size())) {
                return items.get(index);
            }
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id because rows have no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            ViewHolder h = null;
            // A null convertView means there is no recycled row, so one is inflated and its holder
            // stored as the tag; a recycled view already carries its holder.
            if (v == null) {
                h = new ViewHolder();
                v = inflater.inflate(R.layout.pref_select_lang_list_item, null);
                h.flagView = (ImageView)v.findViewById(R.id.flagIv);
                h.countryView = (CheckedTextView)v.findViewById(R.id.countryTv);
                v.setTag(h);
            } else {
                h = (ViewHolder)v.getTag();
            }
            FlagItem item = (FlagItem)this.getItem(position);
            if (item != null) {
                h.flagView.setImageResource(item.flagResId);
                h.countryView.setText(item.name);
                h.countryView.setChecked(item.checked);
            }
            return v;
        }

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate so the views created there use it;
        // appTheme 1 selects the black theme.
        if (ViewerSettings.getInstance().appTheme == 1) {
            this.setTheme(R.style.AppCompat_NoActionBar_Black900);    
        }
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.pref_language));
        addPreferencesFromResource(R.xml.language_setting);
        languages = getResources().getStringArray(R.array.select_language);
        // If the loaded XML has no preference with this key, neither the summary nor the click
        // handler is set, and the dialog cannot be opened from this screen.
        Preference languagePref = findPreference("pref_language_setting");
        if (languagePref != null) {
            String title = getString(R.string.pref_language_force_setting_summary);
            // languageIndex indexes languages directly, so a value outside 0..length-1 throws. For
            // index 2 the summary is the force-setting text, a "-->" line, then the third array
            // entry in quotes.
            String summary = "\"" + languages[ViewerSettings.getInstance().languageIndex] + "\"";
            languagePref.setSummary(title + "\n-->\n" + summary);
            languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    showLanguageDialog();
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
        // Registered after the preferences are loaded; onDestroy unregisters it.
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
        // Only the language key is handled. The summary is rebuilt exactly as in onCreate, from
        // ViewerSettings and not from sharedPreferences.
        if ("pref_language_setting".equals(key)) {
            Preference languagePref = findPreference("pref_language_setting");
            if (languagePref != null) {
                String title = getString(R.string.pref_language_force_setting_summary);
                String summary = "\"" + languages[ViewerSettings.getInstance().languageIndex] + "\"";
                languagePref.setSummary(title + "\n-->\n" + summary);
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    private void showLanguageDialog()
    {
        // Builds a rounded-corner dialog listing each language with its flag, with the current one
        // checked.
        AlertDialog.Builder b = new RoundCornerAlertDialogBuilder(this);
        b.setTitle(R.string.pref_language);
        LanguageAdapter adapter = new LanguageAdapter();
        ArrayList items = new ArrayList();
        for (int i = 0; i < languages.length; i++) {
            FlagItem item = null;
            // The case number is the array index, so reordering R.array.select_language changes
            // which flag each name shows. Index 0 gets the flag_android icon, and an index above
            // 16 matches no case and leaves item null.
            switch(i){
                case 0:
                    item = new FlagItem(languages[i], R.drawable.flag_android);
                    break;
                case 1:
                    item = new FlagItem(languages[i], R.drawable.flag_zh_china);
                    break;
                case 2:
                    item = new FlagItem(languages[i], R.drawable.flag_fr_france);
                    break;
                case 3:
                    item = new FlagItem(languages[i], R.drawable.flag_de_german);
                    break;
                case 4:
                    item = new FlagItem(languages[i], R.drawable.flag_el_greece);
                    break;
                case 5:
                    item = new FlagItem(languages[i], R.drawable.flag_in_indonesia);
                    break;
                case 6:
                    item = new FlagItem(languages[i], R.drawable.flag_it_italy);
                    break;
                case 7:
                    item = new FlagItem(languages[i], R.drawable.flag_ja_japan);
                    break;
                case 8:
                    item = new FlagItem(languages[i], R.drawable.flag_kr_korea);
                    break;
                case 9:
                    item = new FlagItem(languages[i], R.drawable.flag_ms_malaysia);
                    break;
                case 10:
                    item = new FlagItem(languages[i], R.drawable.flag_pl_poland);
                    break;
                case 11:
                    item = new FlagItem(languages[i], R.drawable.flag_pt_portugal);
                    break;
                case 12:
                    item = new FlagItem(languages[i], R.drawable.flag_ru_russia);
                    break;
                case 13:
                    item = new FlagItem(languages[i], R.drawable.flag_es_spain);
                    break;
                case 14:
                    item = new FlagItem(languages[i], R.drawable.flag_th_thailand);
                    break;
                case 15:
                    item = new FlagItem(languages[i], R.drawable.flag_usa);
                    break;
                case 16:
                    item = new FlagItem(languages[i], R.drawable.flag_vi_vietnam);
                    break;
            }
            // Null items can only come after index 16, so row positions still equal language
            // indexes. With languageIndex 3, only the fourth row (flag_de_german) starts checked.
            if (item != null) {
                if (ViewerSettings.getInstance().languageIndex == i) {
                    item.checked = true;
                }
                items.add(item);
            }
        }
        adapter.setItems(items);
        // Cancel closes the dialog and changes nothing.
        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        // which is the tapped row position, equal to the language index. Picking the current
        // language does nothing. A different one updates ViewerSettings first, then stores the
        // index as a string (index 5 becomes "5"), then shows the restart message.
        b.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (ViewerSettings.getInstance().languageIndex != which) {
                    ViewerSettings.getInstance().languageIndex = which;
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LanguagePreferences.this);
                    SharedPreferences.Editor edit = pref.edit();
                    // Stored as a string, so whatever reads this key must parse it back to an int.
                    edit.putString("pref_language_setting", String.valueOf(ViewerSettings.getInstance().languageIndex));
                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background, so the change listener sees the new value without waiting
                    // for the disk write.
                    edit.apply();
                    DialogHelper.showMessageDialogSafely(
                            LanguagePreferences.this, 
                            LanguagePreferences.this.getString(R.string.title), 
                            LanguagePreferences.this.getString(R.string.pref_have_to_restart_thisapp)
                            );
                }
            }
        });
        b.show();
    }
}
