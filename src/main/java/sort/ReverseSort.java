package sort;

import java.io.File;

/**
 * Orders files by name (sort code 32), descending when reverse is set.
 */
public class ReverseSort implements SortRule {
    private final boolean reverse;

    public ReverseSort(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    public int compare(Object o1, Object o2) {
        int result = ((File) o1).getName().compareTo(((File) o2).getName());
        return reverse ? -result : result;
    }
}
