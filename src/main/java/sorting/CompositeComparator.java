/*
 * Chains SortRule objects and compares two BigFileItem values by their file fields. The first rule
 * that returns non-zero decides the order, and items are equal only if every rule ties.
 */
package sorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import model.BigFileItem;
import sort.SortRule;

public class CompositeComparator implements Comparator {
    private List comparators = new ArrayList();

    public CompositeComparator(SortRule... cped) {
        for (int i = 0; i < cped.length; i++) {
            this.comparators.add(cped[i]);
        }
    }

    public void addComparator(SortRule cped) {
        this.comparators.add(cped);
    }

    public int compareItems(BigFileItem a, BigFileItem b) {
        for (Object comparator : comparators) {
            int ret = ((SortRule) comparator).compare(a.file, b.file);
            if (ret != 0) {
                return ret;
            }
        }
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Passing anything other than BigFileItem throws ClassCastException.
        return compareItems((BigFileItem) o1, (BigFileItem) o2);
    }
}
