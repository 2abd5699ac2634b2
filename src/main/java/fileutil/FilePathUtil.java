package fileutil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.filebrowser.copymove.CachedImage;

/**
 * Path forms for comparing folders (symbolic links and "..", "." resolved) and the paste-target
 * checks of the two-panel screens.
 */
public abstract class FilePathUtil {

    /**
     * The canonical path, or the absolute one when the file system can't resolve it.
     */
    public static String getPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    public static String getFullPath(File file) {
        return getPath(file);
    }

    public static String toCanonicalPath(File file) {
        return getPath(file);
    }

    public static String toPath(File file) {
        return getPath(file);
    }

    /**
     * True when items can't be pasted into target: target is one of them, the folder one of them
     * is in, or lies inside one of them ("/a/b/c" inside "/a/b", not "/a/bc").
     */
    public static boolean conflictsWith(File target, List<CachedImage> items) {
        String targetPath = getPath(target);
        for (CachedImage item : items) {
            if (item == null || item.file == null) {
                continue;
            }
            String itemPath = getPath(item.file);
            File parent = item.file.getParentFile();
            if (targetPath.equals(itemPath) || targetPath.startsWith(itemPath + File.separator)
                    || (parent != null && targetPath.equals(getPath(parent)))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInvalidPasteTarget(File target, List<CachedImage> items) {
        return conflictsWith(target, items);
    }
}
