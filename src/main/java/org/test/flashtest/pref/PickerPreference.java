/*
 * Custom preference whose widget is a PickIconView toggle. The on/off state lives in checked,
 * seeded from the persisted value or the XML default. Each toggle is written to default
 * SharedPreferences by a task on the app task executor. For the three open-with keys, that same
 * task also updates the matching ViewerSettings field, so those fields change only when the task
 * runs.
 */
package org.test.flashtest.pref;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import app.bitmapcache.ViewerSettings;

import picker.IconPickListener;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.pref.widget.PickIconView;
import org.test.flashtest.util.AppLog;

public class PickerPreference extends Preference
{
    private Activity activity;
    private String key;
    private boolean initialValue;
    private boolean checked;

    public PickerPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        setWidgetLayoutResource(R.layout.pref_picker);

        // The context is cast to Activity, so this preference can only be inflated with an
        // Activity context; any other context throws ClassCastException here.
        activity = (Activity)context;
        // The key is read once here, after super(context, attrs) has taken it from the XML
        // attributes, and persistValue uses this copy.
        key = this.getKey();
    }

    private void persistValue(final boolean value)
    {
        // The write and the field updates happen when the task executor runs this, not at toggle time.
        ImageViewerApp.getTaskExecutor().execute(new Runnable() {
            
            @Override
            public void run()
            {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                edit.putBoolean(key, value);
                edit.apply();
                // The key is checked against each of the three names; for any other key only the
                // stored boolean is written.
                if (key.equals("PREF_OPEN_WITH_TEXT_KEY")) {
                    ViewerSettings.getInstance().openWithText = value;
                }
                if (key.equals("PREF_OPEN_WITH_IMG_KEY")) {
                    ViewerSettings.getInstance().openWithImage = value;
                }
                if (key.equals("PREF_OPEN_WITH_ZIP_KEY")) {
                    ViewerSettings.getInstance().openWithZip = value;
                }
            }
        });
    }

    @Override
    protected void onBindView(View view)
    {
        PickIconView pickerView = (PickIconView)view.findViewById(R.id.pickIconView);

        if (pickerView != null) {
            // Each bind first shows the current checked state, then installs a fresh listener on
            // the view.
            pickerView.setState(checked);
            pickerView.setToggleListener(new IconPickListener() {
                @Override
                public void onIconPicked(PickIconView pickView, boolean on)
                {
                    // The listener copies the new state into checked before persisting it, so a
                    // later rebind shows the toggled value.
                    if (on) {
                        AppLog.logDebug("Zipper", "On");
                        checked = true;
                    } else {
                        AppLog.logDebug("Zipper", "Off");
                        checked = false;
                    }
                    persistValue(checked);
                }
            });
        }
        super.onBindView(view);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        // A missing default attribute counts as true.
        return a.getBoolean(index, true);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // When restoreValue is true, a value is already stored and is read, falling back to the
        // current checked (false before any set). Otherwise the XML default is adopted and written
        // back; unboxing it requires the default to be non-null.
        if (restoreValue) {
            checked = getPersistedBoolean(checked);
        } else {
            checked = (Boolean)defaultValue;
            persistBoolean(checked);
        }

        initialValue = checked;
    }

}
