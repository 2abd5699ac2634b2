package org.test.flashtest.util;

import android.content.Context;

/**
 * The toast helpers under the name part of the code uses; they are Toasts'.
 */
public abstract class ToastUtil extends Toasts {

    public static void show(Context context, CharSequence text, int duration) {
        showToastDuration(context, text, duration);
    }

    public static void showResource(Context context, int resId, int duration) {
        showResToastDuration(context, resId, duration);
    }
}
