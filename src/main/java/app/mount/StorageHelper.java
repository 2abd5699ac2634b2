package app.mount;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import app.bitmapcache.ViewerSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;

/**
 * Lists the storage volumes and measures them. A scan puts the mounted secondary volumes (SD
 * cards) in ViewerSettings.recentFolders and the USB (OTG) drives in
 * ViewerSettings.selectedFolders; the primary storage is Environment.getExternalStorageDirectory().
 * Sizes are in bytes, -1 when the volume can't be read.
 */
public abstract class StorageHelper {

    private static volatile boolean scanned = false;

    /**
     * Rescans the mounted volumes and refills ViewerSettings.recentFolders and selectedFolders.
     */
    public static synchronized void refresh() {
        List<File> sdCards = new ArrayList<File>();
        List<File> usbDrives = new ArrayList<File>();
        Context context = ImageViewerApp.instance;
        if (context != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    readVolumes(context, sdCards, usbDrives);
                } else {
                    readAppDirVolumes(context, sdCards, usbDrives);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        ViewerSettings.recentFolders.clear();
        ViewerSettings.recentFolders.addAll(sdCards);
        ViewerSettings.selectedFolders.clear();
        ViewerSettings.selectedFolders.addAll(usbDrives);
        scanned = true;
    }

    private static void readVolumes(Context context, List<File> sdCards, List<File> usbDrives) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
            return;
        }
        for (StorageVolume volume : sm.getStorageVolumes()) {
            String state = volume.getState();
            if (volume.isPrimary() || !(Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
                continue;
            }
            File dir = volumeDirectory(volume);
            if (dir == null) {
                continue;
            }
            if (isUsbName(dir.getAbsolutePath()) || isUsbName(volume.getDescription(context))) {
                usbDrives.add(dir);
            } else {
                sdCards.add(dir);
            }
        }
    }

    private static File volumeDirectory(StorageVolume volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return volume.getDirectory();
        }
        try {
            return (File) StorageVolume.class.getMethod("getPathFile").invoke(volume);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            return null;
        }
    }

    /**
     * Before API 24: the volume roots are the app folders of getExternalFilesDirs cut before
     * "/Android/data/", e.g. "/storage/1234-ABCD/Android/data/pkg/files" gives "/storage/1234-ABCD".
     */
    private static void readAppDirVolumes(Context context, List<File> sdCards, List<File> usbDrives) {
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int idx = path.indexOf("/Android/data/");
            if (idx <= 0 || path.substring(0, idx).equals(primary)) {
                continue;
            }
            File root = new File(path.substring(0, idx));
            if (isUsbName(root.getAbsolutePath())) {
                usbDrives.add(root);
            } else {
                sdCards.add(root);
            }
        }
    }

    private static boolean isUsbName(String name) {
        return name != null && name.toLowerCase(Locale.ENGLISH).contains("usb");
    }

    private static void ensureScanned() {
        if (!scanned) {
            refresh();
        }
    }

    /**
     * The primary storage first, then the SD cards, then (unless excludeUsb) the USB drives.
     */
    public static List<String> getStoragePaths(boolean excludeUsb) {
        ensureScanned();
        List<String> paths = new ArrayList<String>();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        for (Object dir : ViewerSettings.recentFolders.toArray()) {
            paths.add(((File) dir).getAbsolutePath());
        }
        if (!excludeUsb) {
            for (Object dir : ViewerSettings.selectedFolders.toArray()) {
                paths.add(((File) dir).getAbsolutePath());
            }
        }
        return paths;
    }

    public static List<String> getStorageRoots(boolean excludeUsb) {
        return getStoragePaths(excludeUsb);
    }

    public static List<String> getMediaDirs(boolean excludeUsb) {
        return getStoragePaths(excludeUsb);
    }

    /**
     * The root of the first SD card, or null when none is mounted.
     */
    public static String getSecondaryStoragePath() {
        ensureScanned();
        Object[] dirs = ViewerSettings.recentFolders.toArray();
        return dirs.length > 0 ? ((File) dirs[0]).getAbsolutePath() : null;
    }

    public static String getSecondaryStorageRoot() {
        return getSecondaryStoragePath();
    }

    public static boolean isOnExternalStorage(File file) {
        return isUnder(file, Environment.getExternalStorageDirectory());
    }

    public static boolean isInternalStorage(File file) {
        return isOnExternalStorage(file);
    }

    public static boolean isOnSecondaryStorage(File file) {
        ensureScanned();
        return isUnderAny(file, ViewerSettings.recentFolders.toArray());
    }

    public static boolean isSecondaryStorage(File file) {
        return isOnSecondaryStorage(file);
    }

    public static boolean isExternalSdcard(File file) {
        return isOnSecondaryStorage(file);
    }

    /**
     * On an SD card or a USB drive, where writes go through the document API.
     */
    public static boolean isOnRemovableStorage(File file) {
        ensureScanned();
        return isUnderAny(file, ViewerSettings.recentFolders.toArray())
                || isUnderAny(file, ViewerSettings.selectedFolders.toArray());
    }

    /**
     * A local path that exists, so its permissions can be read.
     */
    public static boolean isPermissionReadable(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    public static boolean isValidPath(String path) {
        return isPermissionReadable(path);
    }

    private static boolean isUnderAny(File file, Object[] roots) {
        for (Object root : roots) {
            if (isUnder(file, (File) root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when file is root or lies below it: "/storage/1234-ABCD/DCIM" is under
     * "/storage/1234-ABCD", "/storage/1234-ABCDE" is not.
     */
    private static boolean isUnder(File file, File root) {
        if (file == null || root == null) {
            return false;
        }
        String path = file.getAbsolutePath();
        String rootPath = root.getAbsolutePath();
        return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
    }

    // Sizes of the volume holding a path.

    public static long getTotalSize(File file) {
        try {
            return new StatFs(file.getAbsolutePath()).getTotalBytes();
        } catch (Exception e) {
            return -1;
        }
    }

    public static long getAvailableSize(File file) {
        try {
            return new StatFs(file.getAbsolutePath()).getAvailableBytes();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Free bytes, counting the blocks reserved for the system.
     */
    public static long getFreeSize(File file) {
        try {
            return new StatFs(file.getAbsolutePath()).getFreeBytes();
        } catch (Exception e) {
            return -1;
        }
    }

    public static long getTotalSpace(File file) {
        return getTotalSize(file);
    }

    public static long getTotal(File file) {
        return getTotalSize(file);
    }

    public static long getFreeSpace(File file) {
        return getFreeSize(file);
    }

    public static long getFree(File file) {
        return getFreeSize(file);
    }

    public static long getAvailableSpace(File file) {
        return getAvailableSize(file);
    }

    // The primary (internal) storage.

    public static long getExternalTotalSize() {
        return getTotalSize(Environment.getExternalStorageDirectory());
    }

    public static long getExternalAvailableSize() {
        return getAvailableSize(Environment.getExternalStorageDirectory());
    }

    public static long getTotalSpace() {
        return getExternalTotalSize();
    }

    public static long getFreeSpace() {
        return getFreeSize(Environment.getExternalStorageDirectory());
    }

    public static long getAvailableSpace() {
        return getExternalAvailableSize();
    }

    public static long getAvailableBytes() {
        return getExternalAvailableSize();
    }

    public static long getInternalTotal() {
        return getExternalTotalSize();
    }

    public static long getInternalTotalSpace() {
        return getExternalTotalSize();
    }

    public static long getInternalFree() {
        return getFreeSpace();
    }

    public static long getInternalFreeSpace() {
        return getFreeSpace();
    }

    // The app data partition.

    public static long getDataTotalSize() {
        return getTotalSize(Environment.getDataDirectory());
    }

    public static long getDataAvailableSize() {
        return getAvailableSize(Environment.getDataDirectory());
    }

    // The rescan under the names its callers use.

    public static void refreshMounts() {
        refresh();
    }

    public static void refreshStorageList() {
        refresh();
    }

    public static void refreshStorages() {
        refresh();
    }

    public static void refreshStats() {
        refresh();
    }

    public static void updateStorageFolders() {
        refresh();
    }

    public static void updateStorageList() {
        refresh();
    }

    public static void loadStorageInfo() {
        refresh();
    }

    public static void checkStorage() {
        refresh();
    }
}
