package app.sort;

import app.imageload.SmbFileItem;
import org.test.flashtest.util.AppLog;

public class ExtensionComparator implements FileItemComparator
{

    /**
     * Text after the last dot, lower-cased: "a.TAR.GZ" gives "gz". Items with isDirectory set, names
     * without a dot and names ending in a dot all give "".
     */
    public static String getExtension(SmbFileItem f) {
        String ext = "";
        String s = f.name;
        try
        {
            int i = s.lastIndexOf('.');
            if (!f.isDirectory && i >= 0 && i < s.length() - 1) {
                ext = s.substring(i + 1).toLowerCase();
            }
        } catch (Exception e){ AppLog.logThrowable(e); }
        return ext;
    }

    public int compareExtension(SmbFileItem f1, SmbFileItem f2)
    {
        // An empty extension sorts before any other; this comparator has no reversed flag.
        return getExtension(f1).compareTo(getExtension(f2));
    }

    @Override
    public int compare(Object f1, Object f2)
    {
        return compareExtension((SmbFileItem) f1, (SmbFileItem) f2);
    }
}
