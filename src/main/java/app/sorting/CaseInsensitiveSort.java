package app.sorting;

import java.io.File;

import sort.SortRule;

/**
 * Orders files by name without regard to case, descending when reverse is set.
 */
public class CaseInsensitiveSort implements SortRule {
    private final boolean reverse;

    public CaseInsensitiveSort(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    public int compare(Object o1, Object o2) {
        int result = ((File) o1).getName().compareToIgnoreCase(((File) o2).getName());
        return reverse ? -result : result;
    }
}
