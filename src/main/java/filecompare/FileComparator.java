package filecompare;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

/**
 * Base of the type comparators: the primary key is the extension, the secondary key the name,
 * both in lower case; reverse asks for the reverse order of the primary key.
 */
public abstract class FileComparator implements Comparator, Serializable {
    protected boolean reverse;

    public FileComparator(boolean reverse) {
        this.reverse = reverse;
    }

    protected String primaryKey(File file) {
        String name = secondaryKey(file);
        int dot = name.lastIndexOf('.');
        return dot < 0 || file.isDirectory() ? "" : name.substring(dot + 1);
    }

    protected String secondaryKey(File file) {
        return file.getName().toLowerCase(Locale.ROOT);
    }
}
