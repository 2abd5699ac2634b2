/*
 * Lets the user pick an integer with a SeekBar in a dialog and persists it as a string.
 * readAttributes sets min and max and supplies a default layout. onCreateDialogView binds the
 * SeekBar and labels to the current value. On a positive close, onDialogClosed passes the progress
 * through the change listener into setValue, which clamps, persists and notifies. Non-persistent
 * values survive recreation through SavedState.
 */
package org.test.flashtest.customview.roundcorner;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ViewUtil;

/**
 * A {@link Preference} that displays a SeekBar as a dialog and allows the user
 * to select a number from it. The default dialog layout is R.layout.dialog_seekbar_preference
 */
public class RoundSeekBarPreference extends DialogPreference {

    /**
     * Lowest progress the SeekBar listener allows while the dialog is open; setValue itself clamps
     * only to 0, not to this bound.
     */
    private int minValue;
    private int maxValue;
    /**
     * Current value, starting at 0; it is changed only through setValue.
     */
    private int value;
    private TextView minTextView;
    private TextView maxTextView;
    private TextView messageTextView;

    private SeekBar seekBar;

    public RoundSeekBarPreference(Context ctxt) {
        this(ctxt, null);
    }

    public RoundSeekBarPreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        readAttributes(ctxt, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoundSeekBarPreference(Context context, AttributeSet attrs,
                                  int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        readAttributes(context, attrs);
    }

    public RoundSeekBarPreference(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.RoundSeekBarPreference);


        // Reads styleable index 1 as the minimum and index 0 as the maximum, each 0 when unset. A
        // maximum of 0 makes setValue clamp every value to 0.
        int min = a.getInt(1, 0);
        int max = a.getInt(0, 0);
        setMinValue(min);
        setMaxValue(max);
        a.recycle();

        // A dialog layout set in the preference XML takes precedence. onCreateDialogView expects
        // whichever layout is used to contain messageTv, minTv, maxTv and seekBar.
        if (getDialogLayoutResource() == 0) {
            setDialogLayoutResource(R.layout.dialog_seekbar_preference);
        }
    }

    /**
     * Get the value of the seekbar
     *
     * @return The value of this seekbar preference
     */
    public CharSequence getValueText() {
        return String.valueOf(value);
    }

    /**
     * Get the SeekBar value (integer between 0 and max)
     *
     * @return The value of the seekbar (between 0 and max)
     */
    public int getValue() {
        return this.value;
    }

    @Override
    public CharSequence getSummary() {
        CharSequence summary = super.getSummary();
        if (summary == null) {
            return null;
        } else {
            // The summary is a format string taking the value and the maximum as arguments; for
            // example "%1$d of %2$d" with value 30 and max 100 gives "30 of 100".
            return String.format(summary.toString(), getValue(), maxValue);
        }
    }

    /**
     * Clamp the value to 0..max and, if it changed, store it and persist it
     * when this preference should persist.
     */
    public void setValue(int value) {
        // With maxValue 100, setValue(150) stores 100 and setValue(-5) stores 0. An unchanged
        // value skips both persisting and notifyChanged.
        if (value > maxValue)
            value = maxValue;
        else if (value < 0)
            value = 0;
        if (value != this.value) {
            this.value = value;
            if (this.shouldPersist())
                this.persistString(String.valueOf(value));
            notifyChanged();
        }
    }

    public void setMaxValue(int max) {
        this.maxValue = max;
    }

    public void setMinValue(int min) {
        this.minValue = min;
    }

    @Override
    protected View onCreateDialogView() {
        final View v = super.onCreateDialogView();

        messageTextView = (TextView) v.findViewById(R.id.messageTv);
        minTextView = (TextView) v.findViewById(R.id.minTv);
        maxTextView = (TextView) v.findViewById(R.id.maxTv);

        seekBar = ((SeekBar) v.findViewById(R.id.seekBar));

        // The labels and SeekBar are filled from the stored value each time the dialog view is
        // created, so reopening shows the last committed value rather than an abandoned drag.
        messageTextView.setText(String.valueOf(value));
        seekBar.setMax(maxValue);
        seekBar.setProgress(value);
        seekBar.setEnabled(true);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int curValue, boolean fromTouch) {
                // Progress dragged below minValue snaps back to it, and setProgress calls this
                // listener again with minValue, which then updates the label. For example, with
                // min 10, a drag to 4 shows 10.
                if (curValue < minValue) {
                    arg0.setProgress(minValue);
                    return;
                }
                messageTextView.setText(String.valueOf(curValue));
            }
        });

        minTextView.setText(String.valueOf(minValue));
        maxTextView.setText(String.valueOf(maxValue));

        return v;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Only a positive close commits. The change listener receives the new value as a
            // String and can veto it, and cancelling leaves value unchanged.
            int newValue = seekBar.getProgress();
            if (callChangeListener(String.valueOf(newValue))) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());

        // Restoring through setValue clamps the saved number to the current maximum and persists
        // it if it differs.
        setValue(myState.value);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent())
            // No need to save instance state since it's persistent
            return superState;

        final SavedState myState = new SavedState(superState);
        myState.value = value;
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        int valueDefault;
        // A non-string default counts as 0. The persisted string falls back to the current value,
        // so when restoring with nothing persisted the value stays as it is.
        if (defaultValue instanceof String) {
            valueDefault = Integer.parseInt((String) defaultValue);
        } else {
            valueDefault = 0;
        }
        final int value = Integer.parseInt(getPersistedString(String.valueOf(this.value)));
        setValue(restorePersistedValue ? value : valueDefault);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // The background is replaced after super.showDialog creates the window. Failures are
        // logged, and the dialog keeps its default look.
        if (getDialog() != null && getDialog().getWindow() != null) {
            boolean isDark = ThemeUtils.isDarkTheme(getContext());
            if (Build.VERSION.SDK_INT >= 26 && isDark) {
                // leave the default background
            } else {
                try {
                    Drawable bgDrawable = ViewUtil.getDialogBackground(getContext());
                    if (bgDrawable != null) {
                        getDialog().getWindow().setBackgroundDrawable(bgDrawable);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }


    /**
     * Carries value across recreation only for a non-persistent preference. The int is written
     * after the parent state and read back in that same order.
     */
    private static class SavedState extends BaseSavedState {
        public SavedState(Parcel source) {
            super(source);
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        int value;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
