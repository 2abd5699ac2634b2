/*
 * Builds AlertDialogs through the standard builder, then swaps the window background for the
 * drawable from ViewUtil.getDialogBackground. This is skipped under a dark theme on API 26 or
 * later.
 */
package org.test.flashtest.customview.roundcorner;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ViewUtil;

/**
 * simple sub class of {@link android.app.AlertDialog.Builder}<br>
 * just apply background with round corner for Dialog
 */
public class RoundCornerAlertDialogBuilder extends AlertDialog.Builder {

    public RoundCornerAlertDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        // create does not show the dialog, so the background set below is already in place when
        // show is called. Failures are only logged, and the dialog is returned either way.
        AlertDialog dlg = super.create();

        boolean isDark = ThemeUtils.isDarkTheme(getContext());
        if (Build.VERSION.SDK_INT >= 26 && isDark) {
            // leave the default background
        } else {
            try {
                Drawable bgDrawable = ViewUtil.getDialogBackground(getContext());
                if (bgDrawable != null) {
                    dlg.getWindow().setBackgroundDrawable(bgDrawable);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        return dlg;
    }
}
