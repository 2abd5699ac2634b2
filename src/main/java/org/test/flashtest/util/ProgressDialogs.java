/*
 * Builds progress dialogs whose theme follows whether the context uses a light theme. One factory
 * returns a dialog that is not yet shown and ignores outside touches; the other configures the
 * dialog and shows it at once.
 */
package org.test.flashtest.util;

import android.app.ProgressDialog;
import android.content.Context;

public abstract class ProgressDialogs {
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog;
        // The light and dark branches pass different theme constants to the ProgressDialog
        // constructor.
        if(ThemeUtils.isLightTheme(context)) {
            dialog = new ProgressDialog(context, 5);
        } else {
            dialog = new ProgressDialog(context, 4);
        }

        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message) {
        // Shorthand for a determinate, non-cancelable dialog that is already shown when it is
        // returned.
        return showProgressDialogOptions(context, title, message, false, false);
    }

    public static ProgressDialog showProgressDialogOptions(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        ProgressDialog dialog;
        if(ThemeUtils.isLightTheme(context)) {
            dialog = new ProgressDialog(context, 5);
        } else {
            dialog = new ProgressDialog(context, 4);
        }

        dialog.setCancelable(cancelable);
        dialog.setIndeterminate(indeterminate);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.show();
        return dialog;
    }
}
