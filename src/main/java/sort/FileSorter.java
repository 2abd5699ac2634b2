/*
 * Builds a ComparatorChain from a sort type and a direction flag, then sorts a list of RecycleItem
 * in place with it.
 */
package sort;

import java.util.Collections;
import java.util.List;


public class FileSorter {

    private ComparatorChain comparator;

    private FileSorter (ComparatorChain comparator) {
        this.comparator = comparator;
    }

    /**
     * 정렬 결과를 반환한다.
     * @param sortType
     * 	sort type
     * @param sortDesc
     * 	오름차순 or 내림차순
     * @return
     * {@link FileSorter} object
     */
    public static FileSorter create(int sortType, boolean sortDesc) {
        // The flag is inverted before it reaches the rules, so create(t, true) builds them with
        // false.
        sortDesc = !sortDesc;

        ComparatorChain chain = new ComparatorChain();

        // An unmatched sortType leaves the chain empty, so every pair compares as 0 and the stable
        // Collections.sort keeps the list order.
        switch (sortType) {
            case 32:
                chain.addComparator(new ReverseSort(sortDesc));
                break;
            case 33:
                chain.addComparator(new NameSort(sortDesc));
                break;
            case 34:
                chain.addComparator(new SizeSort(sortDesc));
                // For types 34 and 35, a second rule breaks ties left by the first; TypeSort takes
                // no direction flag.
                chain.addComparator(new ReverseSort(sortDesc));
                break;
            case 35:
                chain.addComparator(new TypeSort());
                chain.addComparator(new ReverseSort(sortDesc));
                break;
        }

        return new FileSorter(chain);
    }

    /**
     * 리스트를 정렬한다.
     *
     * @param list
     * 	정렬할 리스트
     */
    public void sort(List list) {
        if (this.comparator != null)
            Collections.sort(list, this.comparator);
    }
}
