/*
 * Static helpers for storage paths and directory trees. The static initializer captures the
 * current external storage root, the legacy root read through reflection, and whether storage is
 * emulated. normalizeStoragePath uses these values to rewrite legacy-root paths, and getRealPath
 * and resolveCanonicalPath canonicalize a path before that rewrite. The other methods sum sizes
 * breadth-first, check free space on the nearest existing ancestor, classify media from detector
 * type codes, and delete a directory tree only when it contains no files.
 */
package app.storage2;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.StringUtils;

import trashcan.except.InsufficientStorageException;

public abstract class FileUtils {

    private static final String LOG_TAG = "a";

    public static boolean externalStorageEmulated = true;

    public static String externalStorageRoot = null;

    public static String legacyStorageRoot = null;

    static {
        // The three fields are read by normalizeStoragePath; they are public and mutable, so later
        // assignments change how paths get rewritten.
        externalStorageRoot = Environment.getExternalStorageDirectory().toString();
        legacyStorageRoot = ReflectionUtils.getLegacyExternalStorageDir().toString();
        externalStorageEmulated = Environment.isExternalStorageEmulated();
    }

    /**
     * Get the total size of the directory or file
     *
     * @param _dir  Directory
     * @param _skip If true, exclude files
     * @return Unit: byte
     */
    public static long getSize(File _dir, boolean _skip) {
        // For a plain file the result is its length, or 0 when _skip is set.
        if (_dir.isFile()) {
            return _skip ? 0 : _dir.length();
        }

        // Walks the tree breadth-first with a queue rather than recursion, so deep trees do not
        // grow the call stack.
        LinkedList<File> dirs = new LinkedList<File>();
        dirs.add(_dir);

        long dirSize = 0;
        while (dirs.size() > 0) {
            File dir = dirs.removeFirst();
            // Each directory's own File.length is added even when _skip is true. A directory
            // holding two 100-byte files gives its own length plus 200, or just its own length
            // with _skip.
            dirSize += dir.length();

            // listFiles returns null for unreadable directories, and such a directory adds only
            // its own length.
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        dirSize += _skip ? 0 : file.length();
                    } else if (file.isDirectory()) {
                        dirs.add(file);
                    }
                }
            }
        }
        return dirSize;
    }

    public static void ensureFreeSpace(Long requiredSizeInBytes, File saveTarget) {
        // Climbs from the parent to the first existing ancestor, because usable space is read from
        // a path that exists.
        File volume = saveTarget.getParentFile();
        while (volume != null && !volume.exists()) {
            volume = volume.getParentFile();
        }

        // Throws when no ancestor exists or when the need exceeds usable space; an exactly equal
        // amount passes. The Long argument is unboxed here, so null raises NullPointerException.
        if (volume == null || requiredSizeInBytes > volume.getUsableSpace()) {
            throw new InsufficientStorageException("Usable space: " + (volume != null ? volume.getUsableSpace() : 0) + ", but need: " + requiredSizeInBytes);
        }
    }

    public static String getRealPath(File fileOrDir) throws IOException {
        return resolveCanonicalPath(fileOrDir);
    }

    public static String resolveCanonicalPath(File fileOrDir) throws IOException {
        return normalizeStoragePath(fileOrDir.getCanonicalPath());
    }

    // Maps paths under the legacy external storage root onto the current external storage root
    public static String normalizeStoragePath(String path) {
        // Rewrites only on emulated storage and only when the match ends at a path boundary. With
        // legacy root /a/old and current root /b, "/a/old/x" becomes "/b/x" and "/a/old" becomes
        // "/b", while "/a/oldX" is left unchanged.
        if (externalStorageEmulated && legacyStorageRoot != null && path.startsWith(legacyStorageRoot)) {
            int len = legacyStorageRoot.length();
            if (path.length() == len) {
                path = externalStorageRoot;
            } else if (path.charAt(len) == File.separatorChar) {
                path = externalStorageRoot + path.substring(len);
            }
        }
        return path;
    }

    public static boolean isMediaFile(File f) {
        // A file without an extension is never counted as media.
        String ext = FileTypeDetector.getFileExtension(f);
        if (StringUtils.isNotEmpty(ext)) {
            int fileType = FileTypeDetector.getFileTypeByExtension(ext, f.getName());
            // file type groups counted as media
            switch (fileType & 0xf0) {
                case 16:
                case 48:
                case 64:
                    return true;
            }

            // single file types counted as media
            if (fileType == 96 ||
                    fileType == 97) {
                return true;
            }
            if (fileType == 101
                    || fileType == 102
                    || fileType == 103
                    || fileType == 104) {
                return true;
            }
        }
        return false;
    }

    public static boolean isZipFile(File file) throws IOException {
        // Canonicalizes first so the zip check sees the resolved path; an IOException from
        // canonicalization propagates to the caller.
        String fullPath = FileUtils.getRealPath(file);
        return wi.MimeTypes.isZipPath(fullPath);
    }

    public static void deleteEmptyFolder(File target) {
        try {
            if (target != null && target.exists() && target.isDirectory()) {
                LinkedList<File> childs = new LinkedList<File>();
                childs.add(target);
                boolean containsFile = false;
                // The first pass searches breadth-first and stops at the first non-directory entry
                // found anywhere in the tree.
                while (childs.size() > 0 && !containsFile) {
                    File parent = childs.removeFirst();
                    File[] files = parent.listFiles();
                    if (files != null && files.length > 0) {
                        for (File child : files) {
                            if (child.isDirectory()) {
                                childs.add(child);
                            } else {
                                containsFile = true;
                                break;
                            }
                        }
                    }
                }

                // The second pass lists the target and every subdirectory in breadth-first order,
                // so each parent comes before its children.
                if (!containsFile) {
                    childs.clear();
                    childs.add(target);
                    ArrayList<File> emptys = new ArrayList<File>();
                    while (childs.size() > 0) {
                        File parent = childs.removeFirst();
                        emptys.add(parent);
                        File[] files = parent.listFiles();
                        if (files != null && files.length > 0) {
                            for (File child : files) {
                                if (child.isDirectory()) {
                                    childs.add(child);
                                }
                            }
                        }
                    }

                    // delete deepest folders first
                    boolean isError = false;
                    // Iterating backwards deletes children before parents, since a non-empty
                    // directory cannot be deleted. The first failure stops the loop and leaves the
                    // remaining folders in place.
                    for (int i = emptys.size() - 1; i >= 0; i--) {
                        File f = emptys.get(i);
                        if (!f.delete()) {
                            isError = true;
                            break;
                        }
                    }
                    emptys.clear();
                    if (isError) {
                        AppLog.logDebug(LOG_TAG, "Failed to delete empty folder");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from traversal or deletion is logged, not thrown.
            AppLog.logThrowable(e);
        }
    }
}
