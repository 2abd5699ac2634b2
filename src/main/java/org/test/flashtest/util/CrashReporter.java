/*
 * Appends a message to the Crashlytics log; any exception thrown by Crashlytics is logged locally
 * instead.
 */
package org.test.flashtest.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class CrashReporter {

    public static void recordNonFatal(String message) {
        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
}
