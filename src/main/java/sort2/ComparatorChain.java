/*
 * Orders ImageInfo items by applying a list of SortRule objects to their files in turn, so each
 * later rule only breaks ties left by the earlier ones.
 */
package sort2;

import app.bitmapcache.ImageInfo;
import sort.SortRule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ComparatorChain implements Comparator
{
    private List rules = new ArrayList();

    public ComparatorChain(SortRule... cmps)
    {
        for (int i = 0; i < cmps.length; i++)
        {
            rules.add(cmps[i]);
        }
    }

    public void add(SortRule filter)
    {
        rules.add(filter);
    }

    // Returns the first non-zero result of the rules, in the order they were added.
    public int compareItems(ImageInfo first, ImageInfo second)
    {
        Iterator it = rules.iterator();
        while (it.hasNext())
        {
            SortRule filter = (SortRule)it.next();
            int c = filter.compare(first.file, second.file);
            if (c != 0)
            {
                return c;
            }
        }
        return 0;
    }

    @Override
    public int compare(Object lhs, Object rhs)
    {
        // Raw Comparator entry used by Collections.sort; every element must be an ImageInfo or the
        // cast throws ClassCastException. An empty chain returns 0 for every pair.
        return compareItems((ImageInfo)lhs, (ImageInfo)rhs);
    }

}
