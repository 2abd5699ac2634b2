/*
 * Shows the image-viewer settings from ani_imageview_setting and keeps the summaries of five list
 * preferences showing the current choice. onCreate applies the theme, inflates the XML, registers
 * this activity for shared-preference changes and writes each list's first summary.
 * onSharedPreferenceChanged rewrites the summary of whichever of those five keys changed, and
 * onDestroy unregisters the listener. Each summary is a string resource followed by the selected
 * label in brackets, so a label Fade gives the resource text plus " (*Fade)".
 */
package org.test.flashtest.pref;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.TextUtils;

import app.bitmapcache.ViewerSettings;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.FileIntentUtils;

public class AniImageviewPreferences extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final int brightness = ViewerSettings.getInstance().appTheme;
        // Theme 1 is set here, while the base onCreate switches only for 2 or 3, so the two theme
        // changes never both apply.
        if (brightness == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ani_imageview_setting);

        // Writing summaries below changes no stored values, so registering first causes no
        // callbacks. The registration is removed in onDestroy.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        {
            final ListPreference pref = (ListPreference) findPreference("animationtype");
            if (pref != null) {
                // getEntry returns the label for the stored value, or null when the value matches
                // no entry. In that case the summary from the XML is left as it is.
                CharSequence csSelValue = pref.getEntry();
                if (csSelValue != null) {
                    String selValue = csSelValue.toString();
                    // Only this key also skips an empty label. The other four blocks write the
                    // summary whatever the label's length.
                    if (!TextUtils.isEmpty(selValue)) {
                        pref.setSummary(getString(R.string.pref_animation_summary) + " (*" + selValue + ")");
                    }
                }
            }
        }

        {
            final ListPreference pref = (ListPreference) findPreference("screen_rotate_key");
            if (pref != null) {
                CharSequence csSelValue = pref.getEntry();
                if (csSelValue != null) {
                    String selValue = csSelValue.toString();
                    pref.setSummary(getString(R.string.pref_imgrotate_summary) + " (*" + selValue + ")");
                }
            }
        }

        {
            final ListPreference pref = (ListPreference) findPreference("screen_orientation_key");
            if (pref != null) {
                CharSequence csSelValue = pref.getEntry();
                if (csSelValue != null) {
                    String selValue = csSelValue.toString();
                    pref.setSummary(getString(R.string.pref_imgorient_summary) + " (*" + selValue + ")");
                }
            }
        }

        {
            final ListPreference pref = (ListPreference) findPreference("pref_image_quality_key");
            if (pref != null) {
                CharSequence csSelValue = pref.getEntry();
                if (csSelValue != null) {
                    String selValue = csSelValue.toString();
                    pref.setSummary(getString(R.string.pref_imgquality_summary) + " (*" + selValue + ")");
                }
            }
        }

        {
            final ListPreference pref = (ListPreference) findPreference("pref_img_sorts_key");
            if (pref != null) {
                CharSequence csSelValue = pref.getEntry();
                if (csSelValue != null) {
                    String selValue = csSelValue.toString();
                    pref.setSummary(getString(R.string.pref_img_sort_summary) + " (*" + selValue + ")");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the shared preferences stop calling back into
        // a destroyed activity.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Dispatches on the changed key. Each branch repeats the matching summary block from
        // onCreate so the label follows the new selection, and keys other than these five are
        // ignored.
        if ("animationtype".equals(key)) {
            // 여기서 몇가지 필요한 설정을 업데이트 할 수 있슴
            {
                final ListPreference pref = (ListPreference) findPreference("animationtype");
                if (pref != null) {
                    CharSequence csSelValue = pref.getEntry();
                    if (csSelValue != null) {
                        String selValue = csSelValue.toString();
                        if (!TextUtils.isEmpty(selValue)) {
                            pref.setSummary(getString(R.string.pref_animation_summary) + " (*" + selValue + ")");
                        }
                    }
                }
            }
        } else if ("screen_rotate_key".equals(key)) {
            {
                final ListPreference pref = (ListPreference) findPreference("screen_rotate_key");
                if (pref != null) {
                    CharSequence csSelValue = pref.getEntry();
                    if (csSelValue != null) {
                        String selValue = csSelValue.toString();
                        pref.setSummary(getString(R.string.pref_imgrotate_summary) + " (*" + selValue + ")");
                    }
                }
            }
        } else if ("screen_orientation_key".equals(key)) {
            {
                final ListPreference pref = (ListPreference) findPreference("screen_orientation_key");
                if (pref != null) {
                    CharSequence csSelValue = pref.getEntry();
                    if (csSelValue != null) {
                        String selValue = csSelValue.toString();
                        pref.setSummary(getString(R.string.pref_imgorient_summary) + " (*" + selValue + ")");
                    }
                }
            }
        } else if ("pref_image_quality_key".equals(key)) {
            {
                final ListPreference pref = (ListPreference) findPreference("pref_image_quality_key");
                if (pref != null) {
                    CharSequence csSelValue = pref.getEntry();
                    if (csSelValue != null) {
                        String selValue = csSelValue.toString();
                        pref.setSummary(getString(R.string.pref_imgquality_summary) + " (*" + selValue + ")");
                    }
                }
            }
        } else if ("pref_img_sorts_key".equals(key)) {
            {
                final ListPreference pref = (ListPreference) findPreference("pref_img_sorts_key");
                if (pref != null) {
                    CharSequence csSelValue = pref.getEntry();
                    if (csSelValue != null) {
                        String selValue = csSelValue.toString();
                        pref.setSummary(getString(R.string.pref_img_sort_summary) + " (*" + selValue + ")");
                    }
                }
            }
        }

    }
}
