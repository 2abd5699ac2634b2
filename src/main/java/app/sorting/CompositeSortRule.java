package app.sorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import sort.SortRule;

/**
 * Applies its comparators in the order they were added; the first non-zero result decides.
 */
public class CompositeSortRule implements SortRule {
    private final List<Comparator> comparators = new ArrayList<>();

    public void add(Comparator comparator) {
        comparators.add(comparator);
    }

    @Override
    public int compare(Object o1, Object o2) {
        for (Comparator comparator : comparators) {
            int result = comparator.compare(o1, o2);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
