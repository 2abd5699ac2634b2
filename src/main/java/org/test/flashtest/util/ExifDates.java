/*
 * Parses EXIF-style colon-separated timestamps into Dates in a caller-given time zone, and returns
 * null for null or unparsable input.
 */
package org.test.flashtest.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class ExifDates {
    private static final DateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss");

    public static Date parseExifDate(String dateString, TimeZone timezone) {
        if (dateString == null) {
            return null;
        }
        // A new formatter is built on each call so the time zone can be set without touching
        // shared state, since SimpleDateFormat is not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss");
        dateFormat.setTimeZone(timezone);
        try {
            return dateFormat.parse(dateString);
        } catch (IllegalArgumentException e) {
            AppLog.logThrowable(e);
            return null;
        } catch (ParseException e2) {
            AppLog.logThrowable(e2);
            return null;
        }
    }
}
