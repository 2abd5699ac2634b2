package org.test.flashtest.util;

/**
 * The error log under the name part of the code uses; it is AppLog's.
 */
public abstract class ErrorLogger extends AppLog {

    public static void log(Throwable e) {
        logThrowable(e);
    }
}
