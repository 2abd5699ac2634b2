/*
 * Sends errors and breadcrumb messages to Firebase Crashlytics; any exception thrown while
 * reporting is written to the app log instead of reaching the caller.
 */
package org.test.flashtest.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class CrashReporter2 {

    public static void reportError(Exception e, String message) {
        try {
            // An empty message adds no log entry, but the exception below is still recorded.
            if(StringUtils.isNotEmpty(message)) {
                FirebaseCrashlytics.getInstance().log(message);
            }
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch(Exception e2) {
            AppLog.logThrowable(e2);
        }
    }

    public static void reportMessage(String message) {
        try {
            if(StringUtils.isNotEmpty(message)) {
                FirebaseCrashlytics.getInstance().log(message);
            }
        } catch(Exception e2) {
            AppLog.logThrowable(e2);
        }
    }
}
