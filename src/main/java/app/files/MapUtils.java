/*
 * Sorts a map's entries by their values and copies them into an insertion-ordered map, so that
 * iterating the result follows that order.
 */
package app.files;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class MapUtils
{
	/**
	 * Returns the entries of the map ordered by ascending value.
	 * 
	 * @param map the <code>Map</code> to be sorted
	 * @return the sorted <code>Map</code>
	 */
	public static Map sortByValue(Map map)
	{
		List list = new LinkedList(map.entrySet());
		Collections.sort(list, new Comparator()
		{
			private int compareEntries(Map.Entry entry1, Map.Entry entry2)
			{
				Comparable comValue1 = (Comparable) entry1.getValue();
				Comparable comValue2 = (Comparable) entry2.getValue();
				// A null value, or values that cannot be compared with each other, throws here and
				// fails the whole sort.
				return comValue1.compareTo(comValue2);
			}

			@Override
            public int compare(Object arg0, Object arg1)
            {
				return compareEntries((Map.Entry) arg0, (Map.Entry) arg1);
            }

		});
		
		// A LinkedHashMap keeps the order the sort produced. For example, {a=3, b=1} comes back
		// iterating b and then a.
		Map result = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            result.put(entry.getKey(), (Comparable)entry.getValue());
        }
        return result;
	}
}
