/*
 * Combines several file-item comparators into one ordering. Each is tried in the order it was
 * added, and the first non-zero result wins, so later comparators only break ties; comparators
 * come from the constructor or from add.
 */
package app.sort;

import app.imageload.SmbFileItem;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChainedComparator implements FileItemComparator
{
    private List comparators = new ArrayList();

    public ChainedComparator(FileItemComparator... comps)
    {
        for (int i = 0; i < comps.length; i++)
        {
            this.comparators.add(comps[i]);
        }
    }

    public void add(FileItemComparator comp)
    {
        comparators.add(comp);
    }

    // the first comparator that sees a difference decides
    public int compareChained(SmbFileItem f1, SmbFileItem f2) {
        int result;
        Iterator iter = comparators.iterator();
        while (iter.hasNext())
        {
            FileItemComparator comp = (FileItemComparator) iter.next();
            // With a folder-first then a name comparator, two directories tie at 0 on the first,
            // so the name decides; an empty chain returns 0.
            if ((result = comp.compare(f1, f2)) != 0)
                return result;
        }
        return 0;
    }

    @Override
    public int compare(Object f1, Object f2)
    {
        return compareChained((SmbFileItem) f1, (SmbFileItem) f2);
    }
}
