package loader;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * The fonts the painter's text tool offers: every TrueType and OpenType file of the system font
 * folder, by name without extension.
 */
public class AppLoader {

    private static final String FONT_DIR = "/system/fonts";

    public static HashMap load() {
        HashMap<String, String> fonts = new HashMap<String, String>();
        File[] files = new File(FONT_DIR).listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                String lower = name.toLowerCase(Locale.ROOT);
                if (f.isFile() && (lower.endsWith(".ttf") || lower.endsWith(".otf"))) {
                    fonts.put(name.substring(0, name.length() - 4), f.getAbsolutePath());
                }
            }
        }
        return fonts;
    }
}
