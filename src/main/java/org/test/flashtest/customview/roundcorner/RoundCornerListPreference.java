/*
 * Gives the ListPreference choice dialog the rounded background, keeping the default under a dark
 * theme on API 26 or later. It also keeps a SpannableStringBuilder summary as given. setSummary
 * stores the summary only when it is that type, and getSummary returns the stored object before
 * falling back to ListPreference.
 */
package org.test.flashtest.customview.roundcorner;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ViewUtil;

public class RoundCornerListPreference extends ListPreference {

    @TargetApi(21)
    public RoundCornerListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(21)
    public RoundCornerListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RoundCornerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundCornerListPreference(Context context) {
        super(context);
    }

    /**
     * Last summary passed in as a SpannableStringBuilder, so getSummary hands back that styled
     * object itself. Setting a summary of any other type clears it.
     */
    private SpannableStringBuilder summarySpannable;


    @Override
    public CharSequence getSummary() {
        if (summarySpannable != null) {
            return summarySpannable;
        }
        return super.getSummary();
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        if (summary instanceof SpannableStringBuilder) {
            this.summarySpannable = (SpannableStringBuilder) summary;
        } else {
            this.summarySpannable = null;
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // The dialog exists only after super.showDialog. Without a dialog or window no background
        // is applied, a null drawable keeps the existing one, and any exception is logged.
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
}
