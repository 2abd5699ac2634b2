package sort;

import java.io.File;

/**
 * Orders files by size (sort code 34); folders count as size 0.
 */
public class SizeSort implements SortRule {
    private final boolean reverse;

    public SizeSort(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    public int compare(Object o1, Object o2) {
        File f1 = (File) o1;
        File f2 = (File) o2;
        int result = Long.compare(f1.isDirectory() ? 0 : f1.length(), f2.isDirectory() ? 0 : f2.length());
        return reverse ? -result : result;
    }
}
