package org.test.flashtest.customview.roundcorner;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ViewUtil;

/**
 * simple sub class of {@link Dialog}
 */
public class RoundCornerDialog extends Dialog {

    public RoundCornerDialog(Context context) {
        super(context);
    }

    public RoundCornerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isDark = ThemeUtils.isDarkTheme(getContext());
        // With a dark theme on API 26 and later the platform background is kept. Otherwise the
        // shared rounded background is applied, and a failure is only logged.
        if (Build.VERSION.SDK_INT >= 26 && isDark) {
            // leave the default background
        } else {
            try {
                Drawable bgDrawable = ViewUtil.getDialogBackground(getContext());
                if (bgDrawable != null) {
                    getWindow().setBackgroundDrawable(bgDrawable);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }
}
