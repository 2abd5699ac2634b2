/*
 * Number formatting and lenient parsing helpers built on one shared grouping DecimalFormat.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.text.format.Formatter;

import java.text.DecimalFormat;

public abstract class FormatUtil {
    private static DecimalFormat decimalFormat = new DecimalFormat("#,###");

    /**
     * Returns the platform's short size, a newline, then the exact count, e.g. 1536 ends with
     * "(1,536 byte)", using the default locale's separator.
     */
    public static String formatFileSizeWithBytes(Context context, long sizeBytes) {
        String fileSize = Formatter.formatFileSize(context, sizeBytes);
        String realSize = formatNumber(sizeBytes);
        return fileSize + "\n" + String.format("(%s byte)", realSize);
    }

    /**
     * Null, malformed or out-of-range text, e.g. "3000000000", is logged and yields 0, which
     * callers cannot tell apart from a parsed "0".
     */
    public static int parseIntSafe(String str) {
        int i = 0;
        try {
            i = Integer.parseInt(str);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            i = 0;
        }
        return i;
    }

    public static long parseLongSafe(String str) {
        long l = 0;
        try {
            l = Long.parseLong(str);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            l = 0;
        }
        return l;
    }

    public static String formatNumber(long n) {
        try {
            return decimalFormat.format(n);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return "";
    }
}
