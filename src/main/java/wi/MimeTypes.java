package wi;

import java.util.Locale;

/**
 * File-type tests on paths.
 */
public final class MimeTypes {

    private MimeTypes() {
    }

    /** Whether the path names a zip archive (".zip", any case). */
    public static boolean isZipPath(String path) {
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".zip");
    }
}
