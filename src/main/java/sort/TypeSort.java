package sort;

import java.io.File;
import java.util.Locale;

/**
 * Orders files by extension (sort code 35), ignoring case; names without one come first.
 */
public class TypeSort implements SortRule {

    @Override
    public int compare(Object o1, Object o2) {
        return extension((File) o1).compareTo(extension((File) o2));
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 || file.isDirectory() ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
