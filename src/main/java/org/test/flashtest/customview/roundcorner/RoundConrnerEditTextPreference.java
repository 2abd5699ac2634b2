/*
 * Shows the standard edit-text preference dialog, then replaces its window background with the
 * drawable from ViewUtil.getDialogBackground. The constructors only pass their arguments through
 * to EditTextPreference.
 */
package org.test.flashtest.customview.roundcorner;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ViewUtil;

public class RoundConrnerEditTextPreference extends EditTextPreference {

    @TargetApi(21)
    public RoundConrnerEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public RoundConrnerEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RoundConrnerEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundConrnerEditTextPreference(Context context) {
        super(context);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // The dialog and its window exist only after super.showDialog, and if either is missing
        // nothing is changed. A null drawable keeps the current background, and any exception is
        // logged. No dark-theme check is made here.
        if (getDialog() != null && getDialog().getWindow() != null) {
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
