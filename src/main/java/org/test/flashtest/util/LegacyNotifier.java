/*
 * Sets a Notification's title, text and tap intent through the old setLatestEventInfo method on
 * releases below API 22, and does nothing on newer releases.
 */
package org.test.flashtest.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public abstract class LegacyNotifier {

    public static void setNotificationEventInfo(Notification notification, Context context,
                                                CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Looked up by reflection so this compiles against SDKs that no longer declare the
                // method; any failure, including a missing method, is only logged.
                Method method = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                method.invoke(notification, context.getApplicationContext(), contentTitle, contentText, contentIntent);
            }
        } catch (Throwable t) {
            AppLog.logErrorWithThrowable("DeprecationApiUtil", "Method not found", t);
        }
    }

}
