package app.file;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import app.settings.AppPrefs;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;

/**
 * Writes to the external SD card through the document tree the user granted in
 * LollipopFileActivity (pref "doc_tree_uri"), where plain File writes fail. Each operation tries
 * the plain File first. OtgFileUtils does the same for the OTG drive's tree.
 */
public abstract class DocumentFileUtils {

    public enum FileOperation {
        CREATE_FILE, CREATE_FOLDER, DELETE, RENAME, GET
    }

    /**
     * The granted tree's URI; loaded from the "doc_tree_uri" pref only while empty.
     */
    public static String treeUriCache = "";

    /**
     * Documents already found, keyed by their path below the tree root ("DCIM", "DCIM/a.jpg").
     */
    public static HashMap<String, DocumentFile> documentCache = new HashMap<String, DocumentFile>();

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * From Android 11 a granted tree lets a folder be deleted as one document.
     */
    public static boolean isDeletePermissionAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private static Uri getTreeUri(Context context) {
        if (TextUtils.isEmpty(treeUriCache)) {
            treeUriCache = AppPrefs.getStringPrefOr(context, "doc_tree_uri", "");
        }
        return TextUtils.isEmpty(treeUriCache) ? null : Uri.parse(treeUriCache);
    }

    /**
     * The SD card path plus the tree's folder: tree id "1234-ABCD:Music" on "/storage/1234-ABCD"
     * gives "/storage/1234-ABCD/Music"; "1234-ABCD:" gives the card root.
     */
    private static String getTreeRootPath(Context context, Uri treeUri) {
        String root = ExternalStorage.getExternalSdPath(context);
        if (TextUtils.isEmpty(root)) {
            return null;
        }
        if (root.endsWith(File.separator)) {
            root = root.substring(0, root.length() - 1);
        }
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        int colon = treeId.indexOf(':');
        String folder = colon >= 0 ? treeId.substring(colon + 1) : "";
        return folder.length() > 0 ? root + File.separator + folder : root;
    }

    /**
     * The path of file below the tree root: "" for the root itself, null when outside the tree
     * or when no tree is granted.
     */
    private static String getChildPath(Context context, File file) {
        Uri treeUri = getTreeUri(context);
        if (treeUri == null) {
            return null;
        }
        String rootPath = getTreeRootPath(context, treeUri);
        if (rootPath == null) {
            return null;
        }
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            path = file.getAbsolutePath();
        }
        if (path.equals(rootPath)) {
            return "";
        }
        if (path.startsWith(rootPath + File.separator)) {
            return path.substring(rootPath.length() + 1);
        }
        return null;
    }

    /**
     * True when file lies in the granted tree, so the document API can write it.
     */
    public static boolean isInStorageRoot(Context context, File file) {
        return getChildPath(context, file) != null;
    }

    public static boolean hasSafWritePermission(Context context, File file) {
        if (getChildPath(context, file) == null) {
            return false;
        }
        DocumentFile root = DocumentFile.fromTreeUri(context, getTreeUri(context));
        return root != null && root.canWrite();
    }

    /**
     * Walks the tree down to file. In CREATE_FILE and CREATE_FOLDER mode the last segment is made
     * when missing, and the missing folders on the way too when createIntermediates is set;
     * otherwise a missing segment gives null.
     */
    public static DocumentFile getDocumentFile(Context context, File file, boolean isDirectory,
                                               boolean createIntermediates, FileOperation op) {
        String childPath = getChildPath(context, file);
        if (childPath == null) {
            return null;
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, getTreeUri(context));
        if (childPath.length() == 0 || document == null) {
            return document;
        }
        boolean creating = op == FileOperation.CREATE_FILE || op == FileOperation.CREATE_FOLDER;
        String[] names = childPath.split(File.separator);
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                key.append(File.separator);
            }
            key.append(names[i]);
            DocumentFile child = documentCache.get(key.toString());
            if (child == null || !child.exists()) {
                child = findChild(context, document, names[i]);
                if (child != null) {
                    documentCache.put(key.toString(), child);
                }
            }
            if (child == null) {
                if (!creating) {
                    return null;
                }
                boolean last = i == names.length - 1;
                if (!last && !createIntermediates) {
                    return null;
                }
                if (!last || isDirectory) {
                    child = document.createDirectory(names[i]);
                } else {
                    child = document.createFile(FileUtils2.getMimeType(names[i]), names[i]);
                }
                if (child == null) {
                    return null;
                }
                documentCache.put(key.toString(), child);
            }
            document = child;
        }
        return document;
    }

    private static DocumentFile findChild(Context context, DocumentFile parent, String name) {
        try {
            return DocumentFileUtils2.findDocumentFile(context, parent.getUri(), name);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            return parent.findFile(name);
        }
    }

    /**
     * A probe file proves the folder takes new files directly; it is deleted again.
     */
    private static boolean canWriteDirectly(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return false;
        }
        File probe = new File(dir, ".__probe_" + System.nanoTime());
        try {
            if (probe.createNewFile()) {
                probe.delete();
                return true;
            }
        } catch (IOException e) {
            // not writable as a plain File
        }
        return false;
    }

    public static boolean canCreateInDirectory(Context context, File dir) {
        if (canWriteDirectly(dir)) {
            return true;
        }
        if (!isAtLeastLollipop()) {
            return false;
        }
        DocumentFile document = getDocumentFile(context, dir, true, false, FileOperation.GET);
        return document != null && document.isDirectory() && document.canWrite();
    }

    public static boolean canWrite(Context context, File dir) {
        return canCreateInDirectory(context, dir);
    }

    public static boolean createFile(Context context, File file) {
        if (file.exists()) {
            return file.isFile();
        }
        try {
            if (file.createNewFile()) {
                return true;
            }
        } catch (IOException e) {
            // falls through to the document tree
        }
        DocumentFile document = getDocumentFile(context, file, false, false, FileOperation.CREATE_FILE);
        return document != null && document.exists();
    }

    public static boolean makeDirectory(Context context, File dir) {
        if (dir.exists()) {
            return dir.isDirectory();
        }
        if (dir.mkdirs()) {
            return true;
        }
        DocumentFile document = getDocumentFile(context, dir, true, true, FileOperation.CREATE_FOLDER);
        return document != null && document.exists();
    }

    /**
     * A folder deleted through the tree goes with its contents.
     */
    public static boolean deleteDocumentFile(Context context, File file) {
        if (file.delete()) {
            return true;
        }
        DocumentFile document = getDocumentFile(context, file, file.isDirectory(), false, FileOperation.DELETE);
        if (document != null && document.delete()) {
            documentCache.clear();
            return true;
        }
        return !file.exists();
    }

    public static boolean deleteFile(Context context, File file) {
        return deleteDocumentFile(context, file);
    }

    public static OutputStream openOutputStream(Context context, File file) throws FileNotFoundException {
        return openOutputStreamAppend(context, file, false);
    }

    /**
     * A plain FileOutputStream where the folder allows it, else a stream on the file's document
     * (created when missing). Null when neither is possible.
     */
    public static OutputStream openOutputStreamAppend(Context context, File file, boolean append) throws FileNotFoundException {
        try {
            return new FileOutputStream(file, append);
        } catch (FileNotFoundException e) {
            if (!isAtLeastLollipop()) {
                throw e;
            }
        }
        DocumentFile document = getDocumentFile(context, file, false, true, FileOperation.CREATE_FILE);
        if (document == null) {
            return null;
        }
        return context.getContentResolver().openOutputStream(document.getUri(), append ? "wa" : "wt");
    }

    /**
     * Renames dir/oldName to dir/newName; false when newName already exists.
     */
    public static boolean renameFile(Context context, File dir, String oldName, String newName) {
        File oldFile = new File(dir, oldName);
        File newFile = new File(dir, newName);
        if (oldFile.renameTo(newFile)) {
            return true;
        }
        if (oldName.equals(newName)) {
            return true;
        }
        if (newFile.exists() && !oldName.equalsIgnoreCase(newName)) {
            return false;
        }
        DocumentFile document = getDocumentFile(context, oldFile, oldFile.isDirectory(), false, FileOperation.RENAME);
        if (document != null && document.renameTo(newName)) {
            documentCache.clear();
            return true;
        }
        return false;
    }
}
