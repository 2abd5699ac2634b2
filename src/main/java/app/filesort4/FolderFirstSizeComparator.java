/*
 * Sorts files ahead of directories, then orders by byte length, largest first when reverseOrder is
 * set. Directories all count as size 0, so two directories always fall through to ascending
 * sortKey order, as do files of equal length.
 */
package app.filesort4;

import java.io.File;

import app.filesort.FileComparator;

public class FolderFirstSizeComparator extends FileComparator {

    public FolderFirstSizeComparator(boolean reverseOrder) {
        super(reverseOrder);
    }

    public int compareFiles(File f1, File f2) {
        boolean f1Directory = f1.isDirectory();
        boolean f2Directory = f2.isDirectory();

        int dirResult = 0;
        if (f1Directory != f2Directory) {
            // files are placed before folders
            dirResult = (f2Directory ? 0 : 1) - (f1Directory ? 0 : 1);
            if (dirResult != 0)
                return dirResult;
        }

        long f1Size = f1Directory ? 0 : f1.length();
        long f2Size = f2Directory ? 0 : f2.length();
        if (f1Size != f2Size) {
            if (reverseOrder) {
                return f1Size > f2Size ? -1 : 1;
            } else {
                return f1Size > f2Size ? 1 : -1;
            }
        }
        return sortKey(f1).compareTo(sortKey(f2));
    }


    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
    }

}
