package app.filesort;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

/**
 * Base of the size and date comparators: the sort key that breaks ties is the name in lower case,
 * and reverseOrder asks for the reverse order.
 */
public abstract class FileComparator implements Comparator, Serializable {
    protected boolean reverseOrder;

    public FileComparator(boolean reverseOrder) {
        this.reverseOrder = reverseOrder;
    }

    protected String sortKey(File file) {
        return file.getName().toLowerCase(Locale.ROOT);
    }
}
