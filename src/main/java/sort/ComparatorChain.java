/*
 * Orders RecycleItem objects by running SortRule comparators on their original files, in the order
 * the rules were added.
 */
package sort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import recyclebin.RecycleItem;

public class ComparatorChain implements Comparator {
	//-----------------------------------------------------------------
	// Instance Variables
	//-----------------------------------------------------------------
	protected List	comparators = new ArrayList();

	public ComparatorChain(SortRule...comparators) {
		for (int i = 0; i < comparators.length; i++) {
			this.comparators.add(comparators[i]);
		}
	}

	public void addComparator(SortRule comparator) {
		this.comparators.add(comparator);
	}

	public int compareItems(RecycleItem item1, RecycleItem item2) {
		Iterator it = comparators.iterator();
		while (it.hasNext()) {
			SortRule c = (SortRule)it.next();
			// A tie under one rule passes to the next rule, so two files ranked equal by the first
			// rule are ordered by the second. If every rule ties, or the chain is empty, the
			// result is 0.
			int result = c.compare(item1.getOriginalFile(), item2.getOriginalFile());
			if (result != 0)
				return result;
		}
		return 0;
	}


	@Override
	public int compare(Object lhs, Object rhs) {
		// Both arguments must be RecycleItem, or the cast throws ClassCastException.
		return compareItems((RecycleItem)lhs, (RecycleItem)rhs);
	}
}
