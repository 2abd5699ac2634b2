package org.test.flashtest.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours taken from the current theme, and colour arithmetic.
 */
public abstract class ColorUtil {

    /**
     * Perceived brightness from 0 (black) to 1 (white); alpha is ignored. The weights are the
     * ones ViewUtil.isDarkColor uses, so 0xFF424242 gives about 0.26 and 0xFFFAFAFA about 0.98.
     */
    public static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    /**
     * The colour with its alpha replaced (0 transparent to 255 opaque).
     */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    private static int themeColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            return fallback;
        } finally {
            a.recycle();
        }
    }

    public static int getAccentColor(Context context) {
        return themeColor(context, androidx.appcompat.R.attr.colorAccent, 0xFF33B5E5);
    }

    public static int getTextColor(Context context) {
        return themeColor(context, android.R.attr.textColorPrimary,
                ThemeUtils.isLightTheme(context) ? Color.BLACK : Color.WHITE);
    }

    public static int getTitleColor(Context context) {
        return getTextColor(context);
    }

    public static int getHighlightTextColor(Context context) {
        return getAccentColor(context);
    }

    /**
     * A bright colour is darkened to 60% on a light theme so that text in it stays readable;
     * on a dark theme, and for dark colours, it is returned as it is.
     */
    public static int adjustColor(Context context, int color) {
        if (!ThemeUtils.isLightTheme(context) || luminance(color) <= 0.5) {
            return color;
        }
        return Color.argb(Color.alpha(color), Color.red(color) * 6 / 10,
                Color.green(color) * 6 / 10, Color.blue(color) * 6 / 10);
    }

    public static int getColor(Context context, int color) {
        return adjustColor(context, color);
    }

    public static int getThemedColor(Context context, int color) {
        return adjustColor(context, color);
    }

    public static int resolveColor(Context context, int color) {
        return adjustColor(context, color);
    }
}
