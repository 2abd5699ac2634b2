/*
 * A preference row whose widget shows the current color as a swatch; tapping the swatch opens
 * ColorPickerDialog with that color. The color field comes from the persisted int or the XML
 * default at setup, or from AppPrefs via loadColor. Picks from the dialog are written to AppPrefs
 * under the preference key.
 */
package org.test.flashtest.pref.colorpicker.material;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;

public class MaterialColorPickerPreference extends Preference implements View.OnClickListener {

    private Activity activity;
    private String key;

    private int color = Color.WHITE;
    private int initialColor;

    public MaterialColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public MaterialColorPickerPreference(Context context) {
        super(context);
    }

    private void init(Context context, AttributeSet attrs) {
        //customize preference layout
        setWidgetLayoutResource(R.layout.preference_widget_colorpicker);
        // The context must be an Activity; any other context makes this cast throw.
        activity = (Activity) context;
        key = getKey();
    }

    @Override
    protected void onBindView(View view) {
        ImageView imageView = (ImageView) view.findViewById(R.id.pref_colorimgview);

        if (imageView != null) {
            imageView.setBackgroundColor(color);
            imageView.setOnClickListener(this);
        }

        super.onBindView(view);
    }

    @Override
    public void onClick(View v) {

        new ColorPickerDialog().showColorPicker(activity, color, new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                try {
                    // The pick is only stored here: the color field and the swatch keep their old
                    // value until loadColor re-reads AppPrefs and the view is bound again.
                    AppPrefs.putIntPref(activity, key, color);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an integer, falling back to the current color, which is white
        // at this point.
        return a.getInteger(index, color);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            color = getPersistedInt(color);
        } else {
            color = (Integer) defaultValue;
            persistInt(color);
        }

        initialColor = color;
    }

    public void loadColor() {
        // With no key there is nothing to read, so the color field is left as it is.
        if (TextUtils.isEmpty(key))
            return;

        color = AppPrefs.getIntPref(activity, key);
    }

}
