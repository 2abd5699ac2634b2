/*
 * Finds the removable SD card's root path and volume label and caches both in static fields,
 * shared by every caller. File operations on that card go through DocumentFileUtils when a
 * document tree URI is stored in DocumentFileUtils.treeUriCache or the "doc_tree_uri" preference.
 * When no tree URI is stored, or the folder cannot be written, they launch LollipopFileActivity to
 * ask the user for access and report failure, by returning false or throwing IOException. Callers
 * are expected to repeat the operation once access has been granted.
 */
package app.file;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import app.settings.AppPrefs;
import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.lollipop.LollipopFileActivity;

public abstract class ExternalStorage {
    /**
     * Cached root of the removable card; it is filled lazily by getExternalSdPath and stays empty
     * while no card is found.
     */
    public static String externalSdPath = "";
    /**
     * Cached removable volume label; an empty value means it has not been found yet.
     */
    public static String removableVolumeLabel = "";

    /**
     * Takes the app-specific external directories and strips "/Android/data/<package>" from each.
     * The first prefix that differs from the internal storage root is returned. For example,
     * "/storage/ABCD-1234/Android/data/pkg/files" yields "/storage/ABCD-1234". If no card is found
     * or a call throws, the result is "".
     */
    private static String findExternalSdPath(Context context) {
        String path = "";
        String packageName = context.getPackageName();
        File internalSd = Environment.getExternalStorageDirectory();
        String iSdPath = internalSd.getAbsolutePath();//internal
        try {
            String packagePath = "/Android/data/" + packageName;
            File[] folders = context.getExternalFilesDirs(null);
            if (folders != null && folders.length > 0) {
                for (int i = 0; i < folders.length; i++) {
                    File file = folders[i];
                    if (file != null) {
                        String p = file.getAbsolutePath();
                        if (!TextUtils.isEmpty(p)) {
                            int idx = p.indexOf(packagePath);
                            // A match at index 0 would leave an empty prefix, so only a positive
                            // index counts.
                            if (idx > 0) {
                                String sdPath = p.substring(0, idx);
                                if (!sdPath.equals(iSdPath)) {
                                    path = sdPath;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        return path;
    }

    /**
     * A tree URI counts as granted when it is non-empty. An empty cache is refilled from the
     * preference on each call, so a grant saved later is picked up.
     */
    private static boolean hasTreeUri(Context context) {
        String treeUri = DocumentFileUtils.treeUriCache;
        if (TextUtils.isEmpty(treeUri)) {
            treeUri = AppPrefs.getStringPrefOr(context, "doc_tree_uri", "");
            DocumentFileUtils.treeUriCache = treeUri;
        }
        return StringUtils.isNotEmpty(treeUri);
    }

    /**
     * Tries a cheap raw string prefix test first. It then compares canonical paths, which resolve
     * "..", "." and symbolic links. If canonicalisation throws, it falls back to comparing
     * absolute paths, and it returns false if that also fails.
     */
    private static boolean isPathUnder(String basePath, String subPath) {
        boolean rslt = false;
        File base = new File(basePath);
        File sub = new File(subPath);
        try {
            if (subPath.startsWith(basePath)) {
                return true;
            }
            String sp = sub.getCanonicalPath();
            String bp = base.getCanonicalPath();
            if (sp.startsWith(bp)) {
                return true;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
            try {
                String sp = sub.getAbsolutePath();
                String bp = base.getAbsolutePath();
                return sp.startsWith(bp);
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
            }
        }
        return rslt;
    }

    /**
     * Returns true only when a tree URI exists and DocumentFileUtils creates the file. If the tree
     * URI is missing or the folder is reported as not creatable, an access request is launched and
     * false is returned.
     */
    public static boolean createFile(Context context, File folder, String name) {
        boolean rslt = false;
        boolean reqAccess = true;
        if (hasTreeUri(context)) {
            try {
                reqAccess = !DocumentFileUtils.canCreateInDirectory(context, folder);
            } catch (Exception e) {
                AppLog.logThrowable(e);
                reqAccess = false;
            }
            if (!reqAccess) {
                File f = new File(folder, name);
                rslt = DocumentFileUtils.createFile(context, f);
            }
        }
        if (reqAccess) {
            requestFileAccess(context, folder);
        }
        return rslt;
    }

    /**
     * Unlike createFile, this does not probe the folder: any stored tree URI goes straight to
     * makeDirectory.
     */
    public static boolean createFolder(Context context, File folder, String name) {
        boolean rslt = false;
        boolean reqAccess = true;
        if (hasTreeUri(context)) {
            reqAccess = false;
            File f = new File(folder, name);
            rslt = DocumentFileUtils.makeDirectory(context, f);
        }
        if (reqAccess) {
            requestFileAccess(context, folder);
        }
        return rslt;
    }

    /**
     * Without a tree URI, this prompts for access and throws IOException carrying the localized
     * permission message, rather than returning false.
     */
    public static boolean deleteFile(Context context, File folder, String filename) throws IOException {
        boolean rslt = false;
        boolean reqAccess = true;
        if (hasTreeUri(context)) {
            reqAccess = false;
            File f = new File(folder, filename);
            rslt = DocumentFileUtils.deleteFile(context, f);
        }
        if (reqAccess) {
            requestFileAccess(context, folder);
            throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
        }
        return rslt;
    }

    /**
     * Opens the file for overwriting, not appending.
     */
    public static OutputStream openOutputStream(Context context, File folder, String fileName) throws IOException {
        return openOutputStream(context, folder, fileName, false);
    }

    /**
     * Fails fast with IOException, after launching the access request, when no tree URI is stored.
     * Otherwise the stream comes from DocumentFileUtils, and the caller must close it.
     */
    public static OutputStream openOutputStream(Context context, File folder, String fileName, boolean append) throws IOException {
        if (!hasTreeUri(context)) {
            requestFileAccess(context, folder);
            throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
        }
        File file = new File(folder, fileName);
        return DocumentFileUtils.openOutputStreamAppend(context, file, append);
    }

    public static String getPrimaryStorageId() {
        return "primary";
    }

    /**
     * Only works on API 24 and later, where StorageManager.getStorageVolumes exists. It returns
     * the UUID of the first removable volume. It returns null on older releases, when nothing is
     * removable, or when a call throws.
     */
    public static String getRemovableVolumeUuid(Context context) {
        try {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                List<StorageVolume> volumes = sm.getStorageVolumes();
                for (StorageVolume v : volumes) {
                    if (v.isRemovable()) {
                        return v.getUuid();
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return null;
    }

    /**
     * A non-empty result is cached for later calls. An empty one is not, so the search repeats on
     * each call until a card appears.
     */
    public static String getExternalSdPath(Context context) {
        if (TextUtils.isEmpty(externalSdPath)) {
            externalSdPath = findExternalSdPath(context);
        }
        return externalSdPath;
    }

    /**
     * The returned label is cached once it is non-empty. The result is "" when no volume qualifies
     * and null when a reflective call fails.
     */
    public static String getRemovableVolumeLabel(Context context) {
        if (!TextUtils.isEmpty(removableVolumeLabel)) {
            return removableVolumeLabel;
        }
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // hidden StorageVolume API, reached through reflection
            Method method_volList = sm.getClass().getMethod("getVolumeList");
            Object[] volumeList = (Object[]) method_volList.invoke(sm);
            for (Object volType : volumeList) {
                Method method_volRemovable = volType.getClass().getMethod("isRemovable");
                boolean volRemovable = (boolean) method_volRemovable.invoke(volType);

                Method method_volLabel = volType.getClass().getMethod("getUserLabel");
                String volLabel = (String) method_volLabel.invoke(volType);

                Method method_volState = volType.getClass().getMethod("getState");
                String volState = (String) method_volState.invoke(volType);

                // An empty state is accepted along with mounted and mounted read-only, so volumes
                // that report no state are still considered.
                if (TextUtils.isEmpty(volState) || Environment.MEDIA_MOUNTED.equals(volState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(volState)) {
                    Method method_volPrimary = volType.getClass().getMethod("isPrimary");
                    boolean volPrimary = (boolean) method_volPrimary.invoke(volType);
                    if (!volPrimary) {
                        if (volRemovable) {
                            Method method_volPath = volType.getClass().getMethod("getPath");
                            String volPath = (String) method_volPath.invoke(volType);
                            if (!TextUtils.isEmpty(volPath)) {
                                // usb volumes are skipped
                                if (!volPath.toLowerCase().contains("usb")) {
                                    // The loop does not break, so when several volumes qualify,
                                    // the last one's label is kept.
                                    removableVolumeLabel = volLabel;
                                }
                            }
                        }
                    }
                }
            }
            return removableVolumeLabel;
        } catch (NoSuchMethodException e) {
            AppLog.logThrowable(e);
        } catch (IllegalAccessException e) {
            AppLog.logThrowable(e);
        } catch (InvocationTargetException e) {
            AppLog.logThrowable(e);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return null;
    }

    /**
     * Also refreshes the static externalSdPath. Without a detected card, every path is reported as
     * not on it.
     */
    public static boolean isInExternalSd(Context context, String path) {
        boolean rslt = false;
        externalSdPath = getExternalSdPath(context);
        if (!TextUtils.isEmpty(externalSdPath)) {
            rslt = isPathUnder(externalSdPath, path);
        }
        return rslt;
    }

    /**
     * Calls DocumentFileUtils directly, without checking for a tree URI or prompting; any
     * exception becomes false.
     */
    public static boolean makeDirectory(Context context, File file) {
        boolean rslt = false;
        try {
            rslt = DocumentFileUtils.makeDirectory(context, file);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return rslt;
    }

    /**
     * Follows the same rule as createFile: a failing probe still attempts the rename, and a
     * missing or refused tree URI launches the access request and returns false.
     */
    public static boolean renameFile(Context context, File folder, String oldName, String newName) {
        boolean rslt = false;
        boolean reqAccess = true;
        if (hasTreeUri(context)) {
            try {
                reqAccess = !DocumentFileUtils.canCreateInDirectory(context, folder);
            } catch (Exception e) {
                AppLog.logThrowable(e);
                reqAccess = false;
            }
            if (!reqAccess) {
                rslt = DocumentFileUtils.renameFile(context, folder, oldName, newName);
            }
        }
        if (reqAccess) {
            requestFileAccess(context, folder);
        }
        return rslt;
    }

    /**
     * The folder is passed as a Serializable extra so the access screen knows which location to
     * request.
     */
    public static void requestFileAccess(Context context, File file) {
        Intent i = new Intent(context, LollipopFileActivity.class);
        try {
            if (file != null) {
                i.putExtra("file", file);
            }
            context.startActivity(i);
        } catch (AndroidRuntimeException e) {
            AppLog.logThrowable(e);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

}
