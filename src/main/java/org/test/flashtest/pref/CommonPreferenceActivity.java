/*
 * Base activity for the settings screens. It switches to the white theme for appTheme 2 or 3
 * before the framework builds the window, then records whether the resulting theme is light. On
 * devices older than Lollipop it supplies AppCompat versions of five standard widgets so they get
 * compat tinting.
 */
package org.test.flashtest.pref;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;

import app.bitmapcache.ViewerSettings;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.ThemeUtils;

public class CommonPreferenceActivity extends PreferenceActivity {

    /**
     * Set after super.onCreate from the theme then in effect, for subclasses to read.
     */
    protected boolean lightTheme;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        final int brightness = ViewerSettings.getInstance().appTheme;
        if (brightness == 2 || brightness == 3) {
            setTheme(R.style.AppCompat_NoActionBar_White);
        }
        super.onCreate(savedInstanceState);

        lightTheme = ThemeUtils.isLightTheme(this);
    }



    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = super.onCreateView(name, context, attrs);

        // A view from the superclass always wins. The substitution runs only when it returns null,
        // and the final null lets the inflater create the view itself.
        if (view != null)
            return view;

        // Pre-Lollipop: supply AppCompat-tinted widgets
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            switch (name) {
                case "CheckedTextView":
                    return new AppCompatCheckedTextView(this, attrs);
                case "Spinner":
                    return new AppCompatSpinner(this, attrs);
                case "RadioButton":
                    return new AppCompatRadioButton(this, attrs);
                case "CheckBox":
                    return new AppCompatCheckBox(this, attrs);
                case "EditText":
                    return new AppCompatEditText(this, attrs);
            }
        }

        return null;
    }
}
