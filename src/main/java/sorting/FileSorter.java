/*
 * Builds a CompositeComparator from a numeric sort code and an ascending flag, then sorts lists
 * with it. Codes 32 to 35 each add one or two SortRule objects. In the two-rule cases, the
 * ReverseSort rule breaks ties left by the first rule. Each rule except TypeSort receives the
 * inverted ascending flag.
 */
package sorting;

import java.util.Collections;
import java.util.List;

import sort.NameSort;
import sort.ReverseSort;
import sort.SizeSort;
import sort.SortRule;
import sort.TypeSort;

public class FileSorter {
    private CompositeComparator comparator;

    private FileSorter(CompositeComparator comparator) {
        this.comparator = comparator;
    }

    /**
     * For any other code, the chain stays empty and every comparison returns 0. Collections.sort
     * is stable, so the list keeps its order.
     */
    public static FileSorter create(int sortBy, boolean asc) {
        boolean reverse = !asc;
        CompositeComparator comparator = new CompositeComparator(new SortRule[0]);
        switch (sortBy) {
            case 32:
                comparator.addComparator(new ReverseSort(reverse));
                break;
            case 33:
                comparator.addComparator(new NameSort(reverse));
                break;
            case 34:
                comparator.addComparator(new SizeSort(reverse));
                comparator.addComparator(new ReverseSort(reverse));
                break;
            case 35:
                comparator.addComparator(new TypeSort());
                comparator.addComparator(new ReverseSort(reverse));
                break;
        }
        return new FileSorter(comparator);
    }

    /**
     * The list must hold only BigFileItem elements, since the comparator casts each one.
     */
    public void sort(List list) {
        if (this.comparator != null) {
            Collections.sort(list, this.comparator);
        }
    }
}
