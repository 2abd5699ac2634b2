/*
 * Orders file items by the isDirectory flag alone, placing items that are not directories before
 * directories; two items of the same kind give 0.
 */
package app.sort;

import app.imageload.SmbFileItem;
import org.test.flashtest.util.AppLog;

public class FolderFirstComparator implements FileItemComparator {

    /**
     * isDirectory gives 0, otherwise 1; f1 directory and f2 not gives 1 - 0 = 1.
     */
    public int compareFolderFirst(SmbFileItem f1, SmbFileItem f2) {
        int value1 = 0;
        int value2 = 0;
        try
        {
           value1 = f1.isDirectory ? 0 : 1;
           value2 = f2.isDirectory ? 0 : 1;
        } catch (Exception e){ AppLog.logThrowable(e); }
        // The handler logs the exception and leaves unread flags at 0, the value a directory would
        // give.
        return value2 - value1;
    }

    @Override
    public int compare(Object f1, Object f2) {
        return compareFolderFirst((SmbFileItem) f1, (SmbFileItem) f2);
    }
}
