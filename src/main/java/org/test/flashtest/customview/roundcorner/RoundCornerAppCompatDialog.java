/*
 * Applies the rounded dialog background in onCreate, except under a dark theme on API 26 or later.
 * The shown flag records whether the dialog is between onStart and onStop. applyMaxWidth caps the
 * window width but is not invoked in this class. It takes effect only when a subclass or caller
 * runs it while getWindow returns a window.
 */
package org.test.flashtest.customview.roundcorner;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.appcompat.app.AppCompatDialog;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ViewUtil;

/**
 * simple sub class of {@link AppCompatDialog}
 */
public class RoundCornerAppCompatDialog extends AppCompatDialog {

    /**
     * True from onStart until onStop, so subclasses can tell whether the dialog is currently
     * started.
     */
    protected boolean shown = false;

    public RoundCornerAppCompatDialog(Context context) {
        super(context);
    }

    public RoundCornerAppCompatDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Sets the window width to the smaller of 350dp and the usable screen width minus 10dp. For
     * example, a 360dp-wide screen gives min(350dp, 350dp) = 350dp, while a 320dp screen gives
     * 310dp.
     */
    @SuppressWarnings("deprecation")
    protected void applyMaxWidth() {
        try {
            Context context = getContext();
            final WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Window window = getWindow();

            if (windowMgr == null || window == null) {
                return;
            }

            int width;
            // On API 30 and later, the current window bounds minus the left and right system bar
            // insets are used. Older versions read the full width of the default display.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics metrics = windowMgr.getCurrentWindowMetrics();
                width = metrics.getBounds().width();
                Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                width = width - insets.left - insets.right;
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                Display display = windowMgr.getDefaultDisplay();
                if (display == null) {
                    return;
                }
                display.getMetrics(metrics);
                width = metrics.widthPixels;
            }
            int maxDialogWidth = (int) DensityUtil.dpToPx(context, 350f);
            int dialogWidth = Math.min(width - (int) DensityUtil.dpToPx(context, 10f), maxDialogWidth);
            // An extremely narrow width leaves the layout params untouched rather than setting a
            // zero or negative width.
            if (dialogWidth <= 0) {
                return;
            }
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = dialogWidth;
            window.setAttributes(lp);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isDark = ThemeUtils.isDarkTheme(getContext());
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

    @Override
    protected void onStart() {
        super.onStart();
        shown = true;

    }

    @Override
    protected void onStop() {
        super.onStop();
        shown = false;
    }

}
