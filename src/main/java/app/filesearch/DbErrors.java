/*
 * Classifies an exception by its message text. Only an IllegalArgumentException whose message
 * passes StringUtils.isNotEmpty can match, and each check is a case-insensitive substring test;
 * every other input gives false.
 */
package app.filesearch;

import org.test.flashtest.util.StringUtils;

/**
 * Helpers that recognise invalid-column errors.
 */
public abstract class DbErrors {

    public static boolean isInvalidColumnError(Exception e) {
        if (e != null && (e instanceof IllegalArgumentException)) {
            String msg = e.getMessage();
            if (StringUtils.isNotEmpty(msg)) {
                String lower = msg.toLowerCase();
                return lower.contains("invalid") && lower.contains("column");
            }
        }
        return false;
    }

    public static boolean isInvalidColumnDataError(Exception e) {
        if (e != null && (e instanceof IllegalArgumentException)) {
            String msg = e.getMessage();
            if (StringUtils.isNotEmpty(msg)) {
                String lower = msg.toLowerCase();
                // This adds a third required word to the same test, so every error that matches
                // here also matches isInvalidColumnError, but not the reverse.
                return lower.contains("invalid") && lower.contains("column") && lower.contains("data");
            }
        }
        return false;
    }
}
