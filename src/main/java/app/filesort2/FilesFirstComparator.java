package app.filesort2;

import java.io.File;

import app.filesort.FileComparator;

/**
 * Files before folders; then by last-modified time, and by name on equal times.
 */
public class FilesFirstComparator extends FileComparator {

    public FilesFirstComparator(boolean reverseOrder) {
        super(reverseOrder);
    }

    @Override
    public int compare(Object o1, Object o2) {
        File f1 = (File) o1;
        File f2 = (File) o2;
        if (f1.isDirectory() != f2.isDirectory()) {
            return f1.isDirectory() ? 1 : -1;
        }
        int result = Long.compare(f1.lastModified(), f2.lastModified());
        if (result != 0) {
            return reverseOrder ? -result : result;
        }
        return sortKey(f1).compareTo(sortKey(f2));
    }
}
