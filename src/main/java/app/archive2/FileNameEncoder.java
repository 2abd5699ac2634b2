/*
 * Turns a file name into URL-safe, unpadded Base64 of its base name, keeping the extension
 * readable.
 */
package app.archive2;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public abstract class FileNameEncoder {

    public static String encodeBaseName(String name) {
        int index = name.lastIndexOf('.');
        String ext = "";
        // Index must be above 0, so "a.txt" keeps ".txt" but ".profile" is encoded whole.
        if (index > 0) {
            ext = name.substring(index);
            name = name.substring(0, index);
        }

        return Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ext;
    }
}
