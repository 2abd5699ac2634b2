/*
 * Orders file items by size, smallest first, or largest first when reversed is set.
 */
package app.sort;

import app.imageload.SmbFileItem;

public class SizeComparator extends ReversibleComparator
{

    public SizeComparator(boolean reversed)
    {
        super(reversed);
    }

    public int compareBySize(SmbFileItem f1, SmbFileItem f2) {
        if (reversed)
        {
            SmbFileItem tmp = f2;
            f2 = f1;
            f1 = tmp;
        }
        long sz1 = f1.size;
        long sz2 = f2.size;
        // Comparing the two longs instead of subtracting them avoids an int overflow; equal sizes
        // give 0.
        return sz1 < sz2 ? -1 : (sz1 == sz2 ? 0 : 1);
    }

    @Override
    public int compare(Object f1, Object f2)
    {
        return compareBySize((SmbFileItem) f1, (SmbFileItem) f2);
    }
}
