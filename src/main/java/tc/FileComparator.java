package tc;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

/**
 * Base of the name comparators: the sort key is the name in lower case, and descending asks for
 * the reverse order.
 */
public abstract class FileComparator implements Comparator, Serializable {
    protected boolean descending;

    public FileComparator(boolean descending) {
        this.descending = descending;
    }

    protected String sortKey(File file) {
        return file.getName().toLowerCase(Locale.ROOT);
    }
}
