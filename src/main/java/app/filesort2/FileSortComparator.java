package app.filesort2;

import java.io.File;

import app.filesort.FileComparator;
import sort.NaturalFileComparator;

/**
 * Folders before files. Folders order by name, natural or plain, descending when descending is
 * set; files by last-modified time, and by name on equal times.
 */
public class FileSortComparator extends FileComparator {
    private final boolean descending;
    private NaturalFileComparator naturalComparator;

    public FileSortComparator(boolean reverseOrder, boolean descending, boolean naturalOrder) {
        super(reverseOrder);
        this.descending = descending;
        if (naturalOrder) {
            naturalComparator = new NaturalFileComparator(descending);
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        File f1 = (File) o1;
        File f2 = (File) o2;
        if (f1.isDirectory() != f2.isDirectory()) {
            return f1.isDirectory() ? -1 : 1;
        }
        if (f1.isDirectory()) {
            if (naturalComparator != null) {
                return naturalComparator.compare(f1, f2);
            }
            int result = sortKey(f1).compareTo(sortKey(f2));
            return descending ? -result : result;
        }
        int result = Long.compare(f1.lastModified(), f2.lastModified());
        if (result != 0) {
            return reverseOrder ? -result : result;
        }
        return sortKey(f1).compareTo(sortKey(f2));
    }
}
