package sort;

import java.io.File;

/**
 * Orders files by last-modified time (sort code 33), newest last, or first when reverse is set.
 */
public class NameSort implements SortRule {
    private final boolean reverse;

    public NameSort(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    public int compare(Object o1, Object o2) {
        int result = Long.compare(((File) o1).lastModified(), ((File) o2).lastModified());
        return reverse ? -result : result;
    }
}
