/*
 * Offers static logging entry points whose bodies are all empty, so no call produces output.
 * Arguments are still evaluated at each call site, so string building in a message still runs.
 */
package org.test.flashtest.util;

/**
 * Logging facade; every call is a no-op.
 */
public abstract class AppLog {

	public static void logInfo(String message) {
	}

	public static void logDebug(String tag, String message) {
	}

	public static void logTraceWithThrowable(String tag, String message, Throwable th) {
	}

	public static void logWarning(String message) {
	}

	public static void logError(String tag, String message) {
	}

	public static void logErrorWithThrowable(String tag, String message, Throwable th) {
	}

	public static void logThrowable(Throwable e) {
	}

	/**
	 * The level is ignored like every other argument.
	 */
	public static void logWithLevel(int level, String tag, String message) {
	}

	public static void logTrace(String tag, String message) {
	}

	public static void logVerbose(String tag, String message) {
	}

	public static void logWarningWithThrowable(String tag, String message, Throwable th) {
	}

	public static void logThrowableWithTag(String tag, Throwable e) {
	}

	public static void logExceptionWithTag(String tag, Exception e) {
	}

	public static void logWtf(String tag, String message) {
	}

}
