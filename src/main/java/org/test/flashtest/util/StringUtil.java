package org.test.flashtest.util;

import java.text.Normalizer;

/**
 * Text forms used as keys.
 */
public class StringUtil {

    /**
     * The composed (NFC) form, so a name stored decomposed (as some file systems keep Hangul and
     * accented letters) gives the same key as its composed spelling.
     */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFC);
    }
}
