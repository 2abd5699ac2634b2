/*
 * Despite its name, sorts files ahead of directories and then orders each group separately. Two
 * directories are ordered by name, through NaturalFileComparator when naturalOrder is set and
 * otherwise by sortKey strings, reversed when descending is set. Two files are ordered by length,
 * largest first under reverseOrder, with ascending sortKey breaking ties. The descending and
 * naturalOrder flags touch only directories, and reverseOrder touches only files.
 */
package app.filesort4;

import java.io.File;

import app.filesort.FileComparator;
import sort.NaturalFileComparator;

public class FolderFirstOptionalComparator extends FileComparator {
    private NaturalFileComparator naturalComparator;
    private boolean descending;
    private boolean naturalOrder;

    public FolderFirstOptionalComparator(boolean reverseOrder, boolean descending, boolean naturalOrder) {
        super(reverseOrder);
        this.descending = descending;
        this.naturalOrder = naturalOrder;
        if (naturalOrder) {
            this.naturalComparator = new NaturalFileComparator(descending);
        }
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

        // Directory sizes are zeroed, but they are never compared, because two directories return
        // from the branch below.
        long f1Size = f1Directory ? 0 : f1.length();
        long f2Size = f2Directory ? 0 : f2.length();

        if (f1Directory && f2Directory) {
            // 디렉토리인경우만 옵션으로 처리한다.
            if (naturalOrder) {
                return naturalComparator.compare(f1, f2);
            } else {
                String n1 = sortKey(f1);
                String n2 = sortKey(f2);
                if (descending) {
                    return n2.compareTo(n1);
                } else {
                    return n1.compareTo(n2);
                }
            }
        } else {
            // A tie in length between two files is broken by ascending sortKey, whatever
            // reverseOrder is.
            if (f1Size != f2Size) {
                if (reverseOrder) {
                    return f1Size > f2Size ? -1 : 1;
                } else {
                    return f1Size > f2Size ? 1 : -1;
                }
            }
            return sortKey(f1).compareTo(sortKey(f2));
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
    }
}
