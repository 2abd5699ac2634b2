/*
 * Orders file items by the isDirectory flag alone, placing directories before other items; two
 * items of the same kind tie at 0, leaving their order to another comparator.
 */
package app.sort;

import app.imageload.SmbFileItem;
import org.test.flashtest.util.AppLog;

public class FileFirstComparator implements FileItemComparator {

    /**
     * isDirectory gives 1, otherwise 0; f1 directory and f2 not gives 0 - 1 = -1.
     */
    public int compareFileFirst(SmbFileItem f1, SmbFileItem f2) {
        int value1 = 0;
        int value2 = 0;
        try
        {
           value1 = f1.isDirectory ? 1 : 0;
           value2 = f2.isDirectory ? 1 : 0;
        } catch (Exception e){ AppLog.logThrowable(e); }
        // If reading a flag throws, the exception is logged and unread values stay 0.
        return value2 - value1;
    }

    @Override
    public int compare(Object f1, Object f2) {
        return compareFileFirst((SmbFileItem) f1, (SmbFileItem) f2);
    }
}
