/*
 * Decides whether to prompt for notification access and remembers a refusal in the static
 * userDismissed flag, mirrored to a preference. requestNotificationPermission relies on
 * areNotificationsAllowed to load that preference, so that check must run before the flag is read.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import callback.ResultCallback;
import app.dialog.DialogHelper;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;

public abstract class NotificationPermission {
    public static boolean userDismissed = false;

    /**
     * Always true below Android 10. On newer releases, with notifications off, it loads the stored
     * dismissal, but only while the flag is still false, so a true flag is never reset.
     */
    public static boolean areNotificationsAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean allowed = NotificationManagerCompat.from(ImageViewerApp.getInstance()).areNotificationsEnabled();
            if (allowed) {
                return true;
            }

            if (!userDismissed) {
                userDismissed = (Boolean) PrefsUtils.getPreference("KEY_USER_DISMISSED_NOTI_REQ", false);
            }

            return false;
        }
        return true;
    }

    /**
     * Returns true only when the dialog is shown. Confirming opens notification settings, and a
     * failure shows its message as a toast; cancelling stores the dismissal, so later calls return
     * false without asking.
     */
    public static boolean requestNotificationPermission(Context context) {
        if (context == null) return false;
        if (areNotificationsAllowed()) return false;
        if (userDismissed) return false;

        DialogHelper.showConfirmDialogWithCancel(context, context.getString(R.string.notice_caption),
                context.getString(R.string.notification_permission_needed), new ResultCallback() {
                    @Override
                    public void run(Object result) {
                        try {
                            NotificationSettingsOpener.openNotificationSettings(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                            String msg = e.getMessage();
                            if (StringUtils.isNotEmpty(msg))
                                Toasts.showToast(ImageViewerApp.getInstance(), msg);
                        }
                    }
                }, new ResultCallback() {
                    @Override
                    public void run(Object result) {
                        userDismissed = true;
                        PrefsUtils.setPreference("KEY_USER_DISMISSED_NOTI_REQ", true);
                    }
                });
        return true;
    }
}
