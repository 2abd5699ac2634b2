/*
 * Orders file items alphabetically by name, ignoring case, with the order inverted when reversed
 * is set.
 */
package app.sort;

import app.imageload.SmbFileItem;

public class NameComparator extends ReversibleComparator
{
    public NameComparator(boolean reversed)
    {
        super(reversed);
    }

    public int compareName(SmbFileItem f1, SmbFileItem f2) {
        if (reversed)
        {
            SmbFileItem tmp = f2;
            f2 = f1;
            f1 = tmp;
        }
        // "Apple" and "apple" tie at 0; compareTo returns a char difference, not just -1 or 1.
        return f1.name.toLowerCase().compareTo(f2.name.toLowerCase());
    }

    @Override
    public int compare(Object f1, Object f2)
    {
        return compareName((SmbFileItem) f1, (SmbFileItem) f2);
    }
}
