/*
 * Static helpers for handling files in a file browser and viewer. They compare paths through their
 * canonical forms, split names into base and extension, build collision-free names inside a
 * folder, and classify files by extension into integer type codes. getFileTypeByExtension is the
 * central lookup. getFileType, getFileTypeAndExtension, getFileTypeOfName and the fill methods
 * take the text after the last dot of a lower-cased name and pass it in together with that full
 * name. The fill methods set display fields such as date text, size text, truncated displayName,
 * extension and type on list items, reading the date format and the maximum name length from the
 * shared ViewerSettings. The static flags isAndroidPOrLater and webpEnabled, along with
 * ViewerSettings.autoRotate, change which extensions the lookup recognizes.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.test.flashtest.ImageViewerApp;

import app.filebrowser.copymove.CachedImage;
import app.mount.StorageHelper;
import app.otg.OtgFileUtils;
import app.otg.SafFile;
import app.imageload.SmbFileItem;
import app.bitmapcache.ImageInfo;
import app.bitmapcache.ViewerSettings;

/**
 * Declared abstract with only static members, so it cannot be instantiated directly and works as a
 * holder of functions.
 */
public abstract class FileUtils2 {

    /**
     * Evaluated once, when the class loads. While it is false, getFileTypeByExtension returns 0
     * for heic.
     */
    public static boolean isAndroidPOrLater = Build.VERSION.SDK_INT >= 28;

    /**
     * Public and mutable. While it is true, getFileTypeByExtension maps webm to 71 and webp to 22;
     * while it is false, both give 0.
     */
    public static boolean webpEnabled = true;

    /**
     * Determine if two files point to the same physical file.
     */
    public static boolean isSameFile(File a, File b) {
        // The comparison ignores case, so File("/x/A.jpg") and File("/x/a.jpg") return true.
        return FileUtils2.isSameCanonicalPath(a, b);
    }

    /**
     * Both strings are wrapped in File objects, so a relative path resolves against the process
     * working directory when its canonical path is computed.
     */
    public static boolean isSameFilePath(String pathA, String pathB) {
        File a = new File(pathA);
        File b = new File(pathB);
        return FileUtils2.isSameCanonicalPath(a, b);
    }

    /**
     * For either side whose canonical path can't be resolved, the absolute path is used instead;
     * the two strings are then compared with case ignored.
     */
    public static boolean isSameCanonicalPath(File a, File b) {
        return getCanonicalOrAbsolutePath(a).equalsIgnoreCase(getCanonicalOrAbsolutePath(b));
    }

    /**
     * Looks only at the primary external storage root, as File.canRead reports it; no other volume
     * is checked.
     */
    public static boolean canReadExternalStorage() {
        File root = Environment.getExternalStorageDirectory();
        return root.canRead();
    }

    /**
     * Matches the lower-cased extension against a fixed list of its own. Directories and names
     * without a usable extension get an empty extension and return false. This list is separate
     * from getFileTypeByExtension, so the two can disagree about a given extension.
     */
    public static boolean isVideoFile(File file) {
        String ext = getFileExtension(file);
        if (StringUtils.isNotEmpty(ext)) {
            ext = ext.toLowerCase();
            String[] exts = {"mp4", "webm", "ogg", "mpk", "avi", "mkv", "flv", "mpg", "wmv", "vob", "ogv", "mov", "qt", "rm", "rmvb", "asf", "m4p", "m4v", "mp2", "mpeg", "mpe", "mpv", "m2v", "3gp", "f4p", "f4a", "f4b", "f4v",};
            for (String e : exts) {
                if (e.equals(ext)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAndroidMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * Copies an asset into the given directory.
     *
     * @return true if succeeded
     */
    public static boolean copyAssetToFile(Context ctx, String assetName, String dir) {
        InputStream is = null;
        OutputStream os = null;
        boolean ret = false;
        try {
            // This tests the shared external storage root, not dir, so dir itself may lie
            // anywhere.
            if (Environment.getExternalStorageDirectory() == null) {
                throw new Exception("external storage dir not found");
            }
            File cacheFile = new File(dir + "/" + assetName);
            // Missing parent folders are created first, and any earlier copy is deleted before the
            // new stream opens.
            cacheFile.getParentFile().mkdirs();
            cacheFile.delete();

            is = ctx.getAssets().open(assetName);
            os = new FileOutputStream(cacheFile);
            byte[] buffer = new byte[2048];
            int len;
            // read returns -1 at the end of the stream. A read of 0 bytes writes nothing and the
            // loop goes on.
            while ((len = is.read(buffer)) >= 0) {
                os.write(buffer, 0, len);
            }
            os.flush();
            ret = true;
        } catch (Exception e) {
            AppLog.logThrowable(e);
            ret = false;
        } finally {
            // Each stream is closed in its own try and its close error is ignored, so a failure
            // closing the input does not stop the output from closing.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    /**
     * Returns {base, lower-case extension}; the base keeps its case. A dot at index 0 or at the
     * end is not treated as an extension. For example, ".nomedia" gives {".nomedia", ""}, "a."
     * gives {"a.", ""} and "Photo.JPG" gives {"Photo", "jpg"}.
     */
    public static String[] splitFileNameAndExt(File file) {
        String fmt = "";
        String name = file.getName();
        int x = name.lastIndexOf('.');
        if (0 < x && x < (name.length() - 1)) {
            fmt = name.substring(x + 1).toLowerCase();
            name = name.substring(0, x);
        }
        return new String[]{name, fmt};
    }

    /**
     * Applies the same split to a whole path string, and the last dot anywhere in the string
     * decides. For example, "/sd/Clip.MP4" gives {"/sd/Clip", "mp4"}.
     */
    public static String[] splitPathNameAndExt(String path) {
        String fmt = "";
        int x = path.lastIndexOf('.');
        if (0 < x && x < (path.length() - 1)) {
            fmt = path.substring(x + 1).toLowerCase();
            path = path.substring(0, x);
        }
        return new String[]{path, fmt};
    }

    /**
     * Tests whether the file can be created by opening it for writing and then deleting it.
     * Whatever file was at that path is therefore gone afterwards. mkdirs may create several
     * missing ancestors, but only the innermost parent is deleted again.
     */
    public static boolean canCreateFile(File file) {
        boolean res = true;
        try {
            File parent = file.getParentFile();
            boolean needDelete = false;
            if (!parent.exists()) {
                parent.mkdirs();
                needDelete = true;
            }
            FileOutputStream fos = new FileOutputStream(file);
            fos.close();
            file.delete();
            if (needDelete) {
                parent.delete();
            }
        } catch (IOException e) {
            AppLog.logThrowable(e);
            res = false;
        }
        return res;
    }

    /**
     * Replaces each listed control or reserved character with '_'. If parent/name already exists,
     * the name is swapped for a numbered one from makeUniqueName. With replaceSlash false, '/'
     * stays, so the name can point into a subfolder of parent. For example, "a:b?.jpg" becomes
     * "a_b_.jpg", or "a_b_1.jpg" if that name is taken.
     */
    public static File createSafeFile(String name, File parent, boolean replaceSlash) {
        char[] cc;
        if (replaceSlash) {
            cc = new char[]{'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>',
                    '|', '\"', ':'};
        } else {
            cc = new char[]{'\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>',
                    '|', '\"', ':'};
        }
        for (int i = 0; i < cc.length; i++) {
            name = name.replace(cc[i], '_');
        }
        File newFile = new File(parent + "/" + name);
        if (newFile.exists()) {
            name = makeUniqueName(name, parent);
            newFile = new File(parent + "/" + name);
        }
        return newFile;
    }

    /**
     * The boolean result of mkdirs is not checked. If a plain file occupies the path, mkdirs is
     * called and the file stays, so callers have to test the directory themselves.
     */
    public static void mkdirsIfNeeded(File dir) {
        try {
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Runs the same fill as fillFileItemAndCollect with a null list, so no item is collected.
     */
    public static void fillFileItem(Context ctx, CachedImage item, boolean listMode, int nameDisplayMode) {
        fillFileItemAndCollect(ctx, item, listMode, nameDisplayMode, null);
    }

    /**
     * When intentIndexArray is not null, each file item whose type code falls into the groups
     * tested below is appended to it. This lets a caller build that list during the same pass that
     * fills the items.
     */
    private static void fillFileItemAndCollect(Context ctx, CachedImage item, boolean listMode, int nameDisplayMode, ArrayList<CachedImage> intentIndexArray) {
        String modified = "";

        // Set before anything else, so the item counts as filled even when reading the date fails.
        item.filled = true;

        Date date = new Date();
        try {
            // If reading or formatting the date fails, the error is logged and modified stays an
            // empty string, so title becomes "".
            date.setTime(item.file.lastModified());
            modified = ViewerSettings.dateFormat.format(date);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        // Truncation rules: list mode with value 1 uses the configured maximum, and 0 or less
        // disables it. Grid mode uses 15 characters, so a 20-character name becomes its first
        // 15 plus "...". List mode with any other value leaves displayName untouched.
        if (listMode && nameDisplayMode == 1) {
            if (ViewerSettings.getInstance().fileNameMaxLength > 0) {
                if (item.name != null && item.name.length() > ViewerSettings.getInstance().fileNameMaxLength) {
                    item.displayName = item.name.substring(0, ViewerSettings.getInstance().fileNameMaxLength) + "...";
                }
            }
        } else {
            if (!listMode) {
                if (item.name != null && item.name.length() > 15) {
                    item.displayName = item.name.substring(0, 15) + "...";
                }
            }
        }

        // 1 = file, 2 = directory
        if (item.entryType == 1) {
            item.title = modified;
            item.subtitle = Formatter.formatFileSize(ctx, item.file.length());

            String name = item.file.getName().toLowerCase();
            int x = name.lastIndexOf('.');
            // Here x may be 0, so ".png" counts as extension png, unlike splitFileNameAndExt.
            // Without an extension, extension and fileType keep their previous values.
            if (x >= 0 && x < (name.length() - 1)) {
                String fmt = name.substring(x + 1);
                int res = getFileTypeByExtension(fmt, name);
                item.extension = fmt;
                item.fileType = res;
            }
            // The mask keeps the upper four bits of the code, so one comparison covers a whole
            // block of codes. For example, 17 & 0xf0 = 16 and 58 & 0xf0 = 48.
            final int type = item.fileType & 0xf0;

            if (null != intentIndexArray) {
                // image and apk items
                if ((type == 16) || (item.fileType == 35)) {
                    // type can't be both 16 and 48, and code 35 masks to 32, so each item is added
                    // at most once per call.
                    intentIndexArray.add(item);
                }

                // audio items
                if (type == 48) {
                    intentIndexArray.add(item);
                }
            }

        } else if (item.entryType == 2) {
            item.title = modified;
            // countChildren counts only when childCount is -1, so resetting it to 0 here means a
            // later countChildren call leaves this item alone.
            if (item.childCount == -1) {
                item.childCount = 0;
            }
        }
    }

    /**
     * Fills an ImageInfo. The type comes from title rather than from the file name, modifiedDate
     * is set, and the formatted byte size is written into displayName. listMode and
     * nameDisplayMode are not read.
     */
    public static void fillFileInfo(Context ctx, ImageInfo item, boolean listMode, int nameDisplayMode) {
        String modified = "";
        // The type is recomputed only when fileType is -1, 0 or 1; other values are kept as they
        // are.
        if (item.fileType == -1 || item.fileType == 0 || item.fileType == 1) {
            // title has to be non-null here. If it has no usable dot, fileType keeps its value of
            // -1, 0 or 1.
            String name = item.title;
            int x = name.lastIndexOf('.');
            if (x >= 0 && x < (name.length() - 1)) {
                String lowerName = name.toLowerCase();
                int res = getFileTypeByExtension(lowerName.substring(x + 1), lowerName);
                item.fileType = res;
            }
        }

        Date date = new Date();
        try {
            date.setTime(item.file.lastModified());
            modified = ViewerSettings.dateFormat.format(date);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        item.modifiedDate = modified;
        // displayName here holds the size text, not a name, and is left unchanged when fileType is
        // 2.
        if (item.fileType != 2) {
            item.displayName = Formatter.formatFileSize(ctx, item.file.length());
        }
    }


    /**
     * Counterpart of fillFileItem for SmbFileItem. The date is read through smbFile.lastModified
     * and stored in both modified and dateText. The size text is built from the stored item.size,
     * not from a new query.
     */
    public static void fillItemInfo(Context ctx, SmbFileItem item, boolean listMode, int nameDisplayMode) {
        String modified = "";

        item.infoFilled = true;

        Date date = new Date();
        try {
            // On failure, modified and dateText keep their earlier values and the displayName logic still
            // runs.
            item.modified = item.smbFile.lastModified();
            date.setTime(item.modified);
            modified = ViewerSettings.dateFormat.format(date);
            item.dateText = modified;
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        // Same truncation rules as in fillFileItemAndCollect: list mode with value 1 uses the
        // configured maximum, grid mode cuts at 15 characters, and list mode with any other value
        // leaves displayName alone.
        if (listMode && nameDisplayMode == 1) {
            if (ViewerSettings.getInstance().fileNameMaxLength > 0) {
                if (item.name != null && item.name.length() > ViewerSettings.getInstance().fileNameMaxLength) {
                    item.displayName = item.name.substring(0, ViewerSettings.getInstance().fileNameMaxLength) + "...";
                }
            }
        } else {
            if (!listMode) {
                if (item.name != null && item.name.length() > 15) {
                    item.displayName = item.name.substring(0, 15) + "...";
                }
            }
        }

        // Same branch layout as entryType in fillFileItemAndCollect. kind 1 gets size text,
        // extension and type; kind 2 gets only the date, and a sortIndex of -1 is reset to 0.
        if (item.kind == 1) {
            item.dateText = modified;
            item.sizeText = Formatter.formatFileSize(ctx, item.size);

            String name = item.smbFile.getName().toLowerCase();
            int x = name.lastIndexOf('.');
            if (x >= 0 && x < (name.length() - 1)) {
                String fmt = name.substring(x + 1);
                int res = getFileTypeByExtension(fmt, name);
                item.fileExtension = fmt;
                item.type = res;
            }
        } else if (item.kind == 2) {
            item.dateText = modified;
            // Like childCount in fillFileItemAndCollect, -1 becomes 0 and any other value is kept.
            if (item.sortIndex == -1) {
                item.sortIndex = 0;
            }
        }
    }

    /**
     * Gives the same result as fillFileItem, except that reading and formatting the date sit
     * outside any try. An exception there reaches the caller before displayName, title or type are
     * set, although filled is already true.
     */
    public static void fillFileItemSimple(Context ctx, CachedImage item, boolean listMode, int nameDisplayMode) {
        item.filled = true;

        String modified = "";
        Date date = new Date();
        date.setTime(item.file.lastModified());
        modified = ViewerSettings.dateFormat.format(date);
        if (listMode && nameDisplayMode == 1) {
            if (ViewerSettings.getInstance().fileNameMaxLength > 0) {
                if (item.name != null && item.name.length() > ViewerSettings.getInstance().fileNameMaxLength) {
                    item.displayName = item.name.substring(0, ViewerSettings.getInstance().fileNameMaxLength) + "...";
                }
            }
        } else {
            if (!listMode) {
                if (item.name != null && item.name.length() > 15) {
                    item.displayName = item.name.substring(0, 15) + "...";
                }
            }
        }

        if (item.entryType == 1) {
            item.title = modified;
            item.subtitle = Formatter.formatFileSize(ctx, item.file.length());

            String name = item.file.getName().toLowerCase();
            int x = name.lastIndexOf('.');
            if (x >= 0 && x < (name.length() - 1)) {
                String fmt = name.substring(x + 1);
                int res = getFileTypeByExtension(fmt, name);
                item.extension = fmt;
                item.fileType = res;
            }
        } else if (item.entryType == 2) {
            item.title = modified;
            if (item.childCount == -1) {
                item.childCount = 0;
            }
        }
    }

    /**
     * Counting runs only while childCount is -1, so each item is counted once. list() returns null
     * for non-directories and on I/O errors, and SafFile then supplies its own count. Any
     * exception gives 0.
     */
    public static void countChildren(Context ctx, CachedImage item) {
        try {
            if (item.childCount == -1) {
                String[] children = item.file.list();
                if (children != null) {
                    item.childCount = children.length;
                } else {
                    item.childCount = 0;
                    // For a SafFile, list() may return null, so the count comes from SafFile
                    // itself.
                    if (item.file instanceof SafFile) {
                        item.childCount = ((SafFile) item.file).getChildCount();
                    }
                }
            }
        } catch (Exception e) {
            // The count is set to 0, not back to -1, so a failed count is not retried on a later
            // call.
            item.childCount = 0;
            AppLog.logThrowable(e);
        }
    }

    /**
     * A canonical path resolves symbolic links and "." and ".." segments. If that throws or gives
     * an empty string, the absolute path is returned, which does not resolve them.
     */
    public static String getCanonicalOrAbsolutePath(File file) {
        String realPath = null;
        try {
            realPath = file.getCanonicalPath();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        if (TextUtils.isEmpty(realPath)) {
            return file.getAbsolutePath();
        } else {
            return realPath;
        }
    }

    /**
     * A result of -1 from StorageHelper.getFreeSpace is returned as 0. Any other value, including
     * other negative numbers, passes through unchanged.
     */
    public static long getAvailableStorageSpace() {
        long space = StorageHelper.getFreeSpace();
        if (space != -1) {
            return space;
        }
        return 0;
    }

    /**
     * Unlike splitFileNameAndExt, a dot at index 0 counts here, so ".mp4" gives "mp4". A directory
     * always gives "", even if its name contains a dot.
     */
    public static String getFileExtension(File file) {
        String ext = "";
        if (!file.isDirectory()) {
            String name = file.getName();
            int x = name.lastIndexOf('.');
            if (x >= 0 && x < (name.length() - 1)) {
                ext = name.substring(x + 1).toLowerCase();
            }
        }
        return ext;
    }

    /**
     * Same rule applied to a raw string, with no file-system check. The last dot anywhere in the
     * string decides, and the extension is lower-cased.
     */
    public static String getExtensionFromPath(String path) {
        String ext = "";
        int x = path.lastIndexOf('.');
        if (x >= 0 && x < (path.length() - 1)) {
            ext = path.substring(x + 1).toLowerCase();
        }
        return ext;
    }

    /**
     * Returns missingValue when the platform returns null or throws. type is passed straight on to
     * Environment.getExternalStoragePublicDirectory.
     */
    public static String getPublicDirectoryPath(String type, String missingValue) {
        String path = null;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(type);
            if (dir != null) {
                path = dir.getAbsolutePath();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        if (path == null) {
            path = missingValue;
        }
        return path;
    }

    /**
     * Maps a lower-case extension to the file type code; filename decides
     * multi-part extensions such as .tar.gz or .7z.001.
     */
    public static int getFileTypeByExtension(String fmt, String filename) {
        int res = 0;
        // Extensions shorter than two characters return 0 without a lookup. This length check also
        // keeps every charAt(1) in the nested switches in range. Unknown extensions give 0 as
        // well.
        if (fmt.length() >= 2) {
            char c1 = fmt.charAt(0);
            // Switches on the first character and then compares whole strings, so only exact
            // lower-case matches count. For example, "JPG" returns 0.
            switch (c1) {
                case 'a':
                    if (fmt.equals("apk")) {
                        res = 35;
                    } else if (fmt.equals("ape")) {
                        res = 58;
                    } else if (fmt.equals("alz")) {
                        res = 85;
                    } else if (fmt.equals("avi")) {
                        res = 67;
                    } else if (fmt.equals("asf")) {
                        res = 69;
                    }
                    break;
                case 'b':
                    if (fmt.equals("bmp")) {
                        res = 19;
                    } else if (fmt.equals("bz2")) {
                        // endsWith is case-sensitive, so filename must already be lower-cased. For
                        // example, "backup.tar.bz2" gives 90 and "data.bz2" gives 91.
                        if (filename.endsWith(".tar.bz2")) {
                            res = 90;
                        } else {
                            res = 91;
                        }
                    }
                    break;
                case 'c':
                    if (fmt.equals("cbr")) {
                        res = 92;
                    } else if (fmt.equals("cbz")) {
                        res = 93;
                    }
                    break;
                case 'd':
                    if (fmt.equals("doc") || fmt.equals("docx")) {
                        res = 101;
                    } else if (fmt.equals("db")) {
                        res = 37;
                    } else if (fmt.equals("dpk")) {
                        res = 80;
                    }
                    break;
                case 'e':
                    if (fmt.equals("exe")) {
                        res = 144;
                    } else if (fmt.equals("egg")) {
                        res = 85;
                    }
                    break;
                case 'f':
                    if (fmt.equals("flac")) {
                        res = 58;
                    } else if (fmt.equals("flv")) {
                        res = 74;
                    }
                    break;
                case 'g':
                    if (fmt.equals("gif")) {
                        res = 16;
                    } else if (fmt.equals("gz")) {
                        if (filename.endsWith(".tar.gz")) {
                            res = 84;
                        } else {
                            res = 89;
                        }
                    }
                    break;
                case 'h':
                    // A second switch on the second character narrows the candidates before the
                    // string compare.
                    char c2 = fmt.charAt(1);
                    switch (c2) {
                        case 'e':
                            // heic gives 23 only while isAndroidPOrLater is true; otherwise it
                            // stays 0.
                            if (isAndroidPOrLater && fmt.equals("heic")) {
                                res = 23;
                            }
                            break;
                        case 't':
                            if (fmt.equals("html") || fmt.equals("htm")) {
                                res = 36;
                            }
                            break;
                        case 'w':
                            if (fmt.equals("hwp")) {
                                res = 104;
                            }
                            break;
                    }
                    break;
                case 'j':
                    if (fmt.equals("jar")) {
                        res = 81;
                    } else if (fmt.equals("jpg") || fmt.equals("jpeg") || fmt.equals("jfif")) {
                        res = 17;
                    }
                    break;
                case 'k':
                    if (fmt.equals("k3g")) {
                        res = 74;
                    }
                    break;
                case 'm':
                    if (fmt.equals("mp3")) {
                        res = 48;
                    } else if (fmt.equals("m4a") || fmt.equals("mpc")) {
                        res = 58;
                    } else if (fmt.equals("mp4")) {
                        res = 64;
                    } else if (fmt.equals("mov") || fmt.equals("mkv")) {
                        res = 74;
                    }
                    break;
                case 'o':
                    if (fmt.equals("ogg")) {
                        res = 51;
                    } else if (fmt.equals("obb")) {
                        res = 95;
                    }
                    break;
                case 'p':
                    if (fmt.equals("png")) {
                        res = 18;
                    } else if (fmt.equals("ppt") || fmt.equals("pptx")) {
                        res = 102;
                    } else if (fmt.equals("pdf")) {
                        res = 33;
                    }
                    break;
                case 'r':
                    if (fmt.equals("rar")) {
                        res = 82;
                    }
                    break;
                case 's':
                    char c3 = fmt.charAt(1);
                    switch (c3) {
                        case 'm':
                            if (fmt.equals("smi")) {
                                res = 146;
                            }
                            break;
                        case 'r':
                            if (fmt.equals("srt")) {
                                res = 146;
                            }
                            break;
                        case 'v':
                            if (fmt.equals("svg")) {
                                res = 21;
                            }
                            break;
                        case 'w':
                            if (fmt.equals("swf")) {
                                res = 32;
                            }
                            break;
                    }
                    break;
                case 't':
                    char c4 = fmt.charAt(1);
                    switch (c4) {
                        case 'a':
                            if (fmt.equals("tar")) {
                                res = 83;
                            }
                            break;
                        case 'b':
                            if (fmt.equals("tbz")) {
                                res = 90;
                            }
                            break;
                        case 'g':
                            if (fmt.equals("tgz")) {
                                res = 84;
                            }
                            break;
                        case 'i':
                            if (fmt.equals("tif") || fmt.equals("tiff")) {
                                res = 20;
                            }
                            break;
                        case 'o':
                            if (fmt.equals("torrent")) {
                                res = 145;
                            }
                            break;
                        case 'x':
                            if (fmt.equals("txt")) {
                                res = 96;
                            }
                            break;
                    }
                    break;
                case 'v':
                    char c5 = fmt.charAt(1);
                    switch (c5) {
                        case 't':
                            if (fmt.equals("vtt")) {
                                res = 146;
                            }
                            break;
                    }
                    break;
                case 'w':
                    char c6 = fmt.charAt(1);
                    switch (c6) {
                        case 'a':
                            if (fmt.equals("war")) {
                                res = 81;
                            } else if (fmt.equals("wav")) {
                                res = 49;
                            }
                            break;
                        case 'b':
                            if (fmt.equals("wbmp")) {
                                res = 19;
                            }
                            break;
                        case 'e':
                            if (webpEnabled && fmt.equals("webm")) {
                                res = 71;
                            } else if (webpEnabled && fmt.equals("webp")) {
                                res = 22;
                            }
                            break;
                        case 'm':
                            if (fmt.equals("wma")) {
                                res = 50;
                            } else if (fmt.equals("wmv")) {
                                res = 66;
                            }
                            break;
                    }
                    break;
                case 'z':
                    if (fmt.equals("zip") || fmt.equals("zipx")) {
                        res = 80;
                    }
                    break;
                case 'l':
                    if (fmt.equals("lzh")) {
                        res = 88;
                    }
                    break;
                case 'x':
                    if (fmt.equals("xls") || fmt.equals("xlsx")) {
                        res = 103;
                    } else if (fmt.equals("xml")) {
                        res = 97;
                    }
                    break;
                case '3':
                    if (fmt.equals("3gp")) {
                        res = 65;
                    }
                    break;
                case '7':
                    // 7z is recognized only while the shared ViewerSettings.autoRotate flag is
                    // true; otherwise the result stays 0.
                    if (fmt.equals("7z") && ViewerSettings.autoRotate) {
                        res = 86;
                    }
                    break;
                case '0':
                    // For ".001" the full name decides. "a.7z.001" gives 86, or 0 while autoRotate
                    // is false; "a.zip.001" gives 87; any other ".001" name gives 113.
                    if (fmt.equals("001")) {
                        if (filename.endsWith(".7z.001")) {
                            if (ViewerSettings.autoRotate) {
                                res = 86;
                            }
                        } else if (filename.endsWith(".zip.001")) {
                            res = 87;
                        } else {
                            res = 113;
                        }
                    }
                    break;
            }
        }
        return res;
    }

    /**
     * Returns 0 both for a name with no usable extension and for an unknown extension.
     */
    public static int getFileType(File file) {
        return getFileTypeAndExtension(file, null);
    }

    /**
     * When a lookup happens, strForExtension is cleared and refilled with the lower-cased
     * extension; "Movie.MP4", for example, gives "mp4" and 64. With no usable extension the
     * builder is not touched, so it may still hold earlier text.
     */
    public static int getFileTypeAndExtension(File file, StringBuilder strForExtension) {
        int ret = 0;
        String name = file.getName().toLowerCase();
        int dotPos = name.lastIndexOf('.');
        if (dotPos >= 0 && dotPos < name.length() - 1) {
            String ext = name.substring(dotPos + 1);
            ret = getFileTypeByExtension(ext, name);
            if (strForExtension != null) {
                strForExtension.delete(0, strForExtension.length());
                strForExtension.append(ext);
            }
        }
        return ret;
    }

    /**
     * Works on a bare name string. A leading dot still counts, so ".ogg" gives 51.
     */
    public static int getFileTypeOfName(String name) {
        int mediaType = 0;
        name = name.toLowerCase();
        int dotPos = name.lastIndexOf('.');
        if (0 <= dotPos && dotPos < (name.length() - 1)) {
            String ext = name.substring(dotPos + 1);
            mediaType = getFileTypeByExtension(ext, name);
        }
        return mediaType;
    }

    /**
     * Unlike the other helpers, the extension keeps its case, and a name without a dot passes an
     * empty extension. An unrecognized extension yields the map's null result; only an exception
     * leaves the "" default.
     */
    public static String getMimeType(String filename) {
        String type = "";
        try {
            String ext = "";
            if (!filename.isEmpty()) {
                int dotPos = filename.lastIndexOf('.');
                if (0 <= dotPos) {
                    ext = filename.substring(dotPos + 1);
                }
            }
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return type;
    }

    /**
     * make unique name and return file.
     */
    public static File makeUniqueFile(File file) {
        File parent = file.getParentFile();
        String name = file.getName();
        name = makeUniqueName(name, parent);

        return new File(parent, name);
    }

    /**
     * Inserts an increasing counter before the extension until no file with that name exists. For
     * example, with photo.jpg and photo1.jpg present, "photo.jpg" becomes "photo2.jpg". With no
     * extension, or a name starting with a dot, the counter goes at the end, so "notes" becomes
     * "notes1". Counting starts again at 1 on each call.
     */
    public static String makeUniqueName(String name, File newFolder) {
        String fmt = "";
        int x = name.lastIndexOf('.');
        if (0 < x && x < (name.length() - 1)) {
            fmt = name.substring(x + 1);
            name = name.substring(0, x);
        }
        String newName = name;
        File newFile;
        int count = 0;
        if (fmt.length() > 0) {
            newName = name + "." + fmt;
            while (true) {
                // The path is joined as a string from newFolder.getPath(), so for a relative
                // folder the existence check also resolves against the working directory.
                newFile = new File(newFolder.getPath() + File.separator + newName);
                if (newFile.exists()) {
                    count++;
                    newName = name + count + "." + fmt;
                } else {
                    // a SAF folder may hold the name even though File.exists() says no
                    if (newFolder instanceof SafFile) {
                        if (OtgFileUtils.exists(ImageViewerApp.getInstance(), newFile.getAbsolutePath())) {
                            count++;
                            newName = name + count + "." + fmt;
                        } else {
                            break;
                        }
                    } else {
                        // in general case
                        break;
                    }
                }
            }
        } else {
            // This branch checks existence only with File.exists, whatever the type of folder.
            while (true) {
                newFile = new File(newFolder.getPath() + File.separator + newName);
                if (newFile.exists()) {
                    count++;
                    newName = name + count;
                } else {
                    break;
                }
            }
        }
        return newName;
    }

    /**
     * Tests name + suffix but returns only the base, so the caller adds the suffix. For example,
     * with "clip.mp4" present, ("clip", ".mp4") returns "clip1". Only File.exists is consulted.
     */
    public static String makeUniqueNameWithSuffix(String name, String suffix, File newFolder) {
        String newName = name;
        File newFile;
        int count = 0;
        while (true) {
            newFile = new File(newFolder.getPath() + File.separator + newName + suffix);
            if (newFile.exists()) {
                count++;
                newName = name + count;
            } else {
                break;
            }
        }
        return newName;
    }

    /**
     * The whole name counts as the base with no extension split, so "a.txt" becomes "a.txt1". A
     * SafFile folder is also checked through OtgFileUtils.
     */
    public static String makeUniqueNameInFolder(String name, File newFolder) {
        String newName = name;
        File newFile;
        int count = 0;
        while (true) {
            newFile = new File(newFolder.getPath() + File.separator + newName);
            if (newFile.exists()) {
                count++;
                newName = name + count;
            } else {
                // a SAF folder may hold the name even though File.exists() says no
                if (newFolder instanceof SafFile) {
                    if (OtgFileUtils.exists(ImageViewerApp.getInstance(), newFile.getAbsolutePath())) {
                        count++;
                        newName = name + count;
                    } else {
                        break;
                    }
                } else {
                    // in general case
                    break;
                }
            }
        }
        return newName;
    }

    /**
     * Same matching as isVideoFile, with its own list. m4p, mp2 and ogg appear in both lists, so a
     * file can be reported as both audio and video.
     */
    public static boolean isAudioFile(File file) {
        String ext = FileUtils2.getFileExtension(file);
        if (StringUtils.isNotEmpty(ext)) {
            ext = ext.toLowerCase();
            String[] exts = {"3ga", "aac", "aif", "aifc", "aiff", "amr", "au", "aup", "caf", "flac", "gsm", "kar", "m4a", "m4p", "m4r", "mid", "midi", "mmf", "mp2", "mp3", "mpga", "ogg", "oma", "opus", "qcp", "ra", "ram", "wav", "wma", "xspf",};
            for (String e : exts) {
                if (e.equals(ext)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if smallPath equals bigPath, is the parent of bigPath,
     * or lies inside the directory bigPath. A missing bigPath is looked up
     * through the document API where needed.
     */
    public static boolean isSameOrChildPath(Context ctx, String smallPath, String bigPath) {
        File bigFile = new File(bigPath);
        // bigFile is replaced by a SafFile only when bigPath is missing from the regular file
        // system and OtgFileUtils says it needs the document API. The parent and directory checks
        // below then see the document tree's view of it.
        if (!bigFile.exists()) {
            if (OtgFileUtils.needsDocumentApi(bigFile.getAbsolutePath())) {
                DocumentFile bigDoc = OtgFileUtils.getDocumentFile(ctx, bigFile, false, false, OtgFileUtils.OtgOperation.GET);
                if (bigDoc != null) {
                    bigFile = new SafFile(ctx, bigDoc.getUri(), bigDoc.isDirectory(), bigDoc.getName());
                }
            }
        }

        // Plain string comparison with no canonicalizing, so "/a/b/" and "/a/b" are different.
        if (smallPath.equals(bigPath)) {
            return true;
        }

        // Returns true for bigPath's parent even though that parent lies outside bigPath. For
        // example, small "/a" with big "/a/b" matches.
        if (bigFile.getParent() != null) {
            if (smallPath.equals(bigFile.getParentFile().getAbsolutePath())) {
                return true;
            }
        }

        // When bigFile is not a directory, only the two checks above can succeed.
        if (!bigFile.isDirectory()) {
            return false;
        }

        // The appended separator stops a sibling such as "/a/bc" from matching "/a/b". A bigPath
        // ending in a separator never matches here.
        return smallPath.startsWith(bigPath + File.separator);
    }

    /**
     * Returns true if smallPath equals bigPath, is the parent of bigPath,
     * or lies inside the directory bigPath.
     */
    public static boolean isChildPath(String smallPath, String bigPath) {
        File bigFile = new File(bigPath);
        if (smallPath.equals(bigPath)) {
            return true;
        }
        if (bigFile.getParent() != null) {
            if (smallPath.equals(bigFile.getParentFile().getAbsolutePath())) {
                return true;
            }
        }

        if (!bigFile.isDirectory()) {
            return false;
        }

        return smallPath.startsWith(bigPath + File.separator);
    }
}
