package format;

import java.util.Locale;

/**
 * Text forms of media durations and rates for the file details.
 */
public abstract class TimeFormatter {

    /** 61000 ms gives "1:01", 3723000 ms gives "1:02:03". */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long h = seconds / 3600;
        long m = (seconds / 60) % 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /** Scales by 1000 with k/M/G prefixes: 128000 with "bps" gives "128 kbps", 999 gives "999 bps". */
    public static String formatWithUnit(long value, String unit) {
        String[] prefixes = {"", "k", "M", "G"};
        double v = value;
        int i = 0;
        while (v >= 1000 && i < prefixes.length - 1) {
            v /= 1000;
            i++;
        }
        String number = v == Math.floor(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.1f", v);
        return number + " " + prefixes[i] + unit;
    }
}
