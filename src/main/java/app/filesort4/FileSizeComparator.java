/*
 * Orders files by byte length, largest first when reverseOrder is set. Directories count as size
 * 0, and equal sizes fall back to the inherited sortKey values compared in ascending order
 * whatever reverseOrder is.
 */
package app.filesort4;

import java.io.File;

import app.filesort.FileComparator;

public class FileSizeComparator extends FileComparator {

    public FileSizeComparator(boolean reverseOrder) {
        super(reverseOrder);
    }

    public int compareFiles(File f1, File f2) {
        boolean f1File = f1.isFile();
        boolean f2File = f2.isFile();

        // Example: a directory and an empty file both have size 0, so they are ordered by sortKey.
        long f1Size = f1File ? f1.length() : 0;
        long f2Size = f2File ? f2.length() : 0;
        if (f1Size != f2Size) {
            if (reverseOrder) {
                return f1Size > f2Size ? -1 : 1;
            } else {
                return f1Size > f2Size ? 1 : -1;
            }
        } else {
            return sortKey(f1).compareTo(sortKey(f2));
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
    }
}
