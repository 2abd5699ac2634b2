package org.test.flashtest.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Converts dp and sp to pixels and reads screen sizes. The forms without a Context use the
 * system display metrics. 10 dp at density 2.0 gives 20 px.
 */
public abstract class DensityUtil {

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float dpToPx(Context context, float dp) {
        return dp * metrics(context).density;
    }

    public static float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    /**
     * The height of the system status bar, or 0 when the platform has no such dimension.
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    // The same dp conversion under the other names its callers use.

    public static float dipToPx(float dp) {
        return dpToPx(dp);
    }

    public static float dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float dipToPixel(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float dipToPixels(float dp) {
        return dpToPx(dp);
    }

    public static float dipToPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float dpToPixel(float dp) {
        return dpToPx(dp);
    }

    public static float dpToPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float toPixels(float dp) {
        return dpToPx(dp);
    }

    public static float toPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float convertDpToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float convertToPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float getPixelFromDP(Context context, float dp) {
        return dpToPx(context, dp);
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
