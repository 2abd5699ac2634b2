package org.dalvero.media;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ExifInterface with the date a photo was taken as a Date. The app's native exif library
 * ("exif2") may be missing; gLoadLibFail tells the callers so.
 */
public class ExifInterfaceEx extends ExifInterface {

    public static boolean gLoadLibFail;

    static {
        try {
            System.loadLibrary("exif2");
            gLoadLibFail = false;
        } catch (Throwable e) {
            gLoadLibFail = true;
        }
    }

    /**
     * @param withThumbnail kept for the callers; the thumbnail is read on demand by ExifInterface
     */
    public ExifInterfaceEx(String path, boolean withThumbnail) throws IOException {
        super(path);
    }

    /**
     * DateTimeOriginal, else DateTime, read as local time ("2021:05:01 10:20:30"); null when
     * neither is set or readable.
     */
    public Date getOriginalDate() {
        String value = getAttribute(TAG_DATETIME_ORIGINAL);
        if (value == null) {
            value = getAttribute(TAG_DATETIME);
        }
        if (value == null) {
            return null;
        }
        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(value.trim(), new ParsePosition(0));
    }

    /**
     * Sets the file's modification time (ms); true when it took.
     */
    public static boolean setLastModifiedNative(String path, long time) {
        return new File(path).setLastModified(time);
    }
}
