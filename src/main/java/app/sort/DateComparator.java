/*
 * Orders file items by modified time, oldest first, or newest first when reversed is set.
 */
package app.sort;

import app.imageload.SmbFileItem;
import org.test.flashtest.util.AppLog;

public class DateComparator extends ReversibleComparator
{

    public DateComparator(boolean reversed)
    {
        super(reversed);
    }

    public int compareDate(SmbFileItem f1, SmbFileItem f2) {
        // Swapping the arguments, rather than negating the result, inverts the order.
        if (reversed)
        {
            SmbFileItem tmp = f2;
            f2 = f1;
            f1 = tmp;
        }
        long value1 = 0;
        long value2 = 0;
        try
        {
            value1 = f1.modified;
            value2 = f2.modified;
        } catch (Exception e){ AppLog.logThrowable(e); }
        // Comparing explicitly instead of subtracting longs keeps the sign right; if reading a
        // field throws, values not yet read stay 0.
        return (value1 > value2) ? 1 : ((value1 < value2) ? -1 : 0);
    }

    @Override
    public int compare(Object f1, Object f2)
    {
        return compareDate((SmbFileItem) f1, (SmbFileItem) f2);
    }
}
