package app.mount;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import app.bitmapcache.ViewerSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.sellatec.app.CpuFreqReader;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;

import util.queue.NetworkUtil;

/**
 * Lists the storage volumes and measures them. A scan puts the primary storage
 * (Environment.getExternalStorageDirectory()) and then the mounted secondary volumes (SD cards) in
 * ViewerSettings.storageVolumes, and the USB (OTG) drives in ViewerSettings.usbDrives.
 * Sizes are in bytes, -1 when the volume can't be read.
 *
 * An instance collects the device facts of the system info screen into one Bundle of texts
 * (storages, build, screen, network, sensors, CPU, memory), keyed by the row names it shows.
 */
public class StorageHelper {

    private static volatile boolean scanned = false;

    /**
     * Rescans the mounted volumes and refills ViewerSettings.storageVolumes and usbDrives.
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
        ViewerSettings.storageVolumes.clear();
        // The primary storage comes first: the start page, storage panel and cleaner read it there.
        ViewerSettings.storageVolumes.add(Environment.getExternalStorageDirectory());
        ViewerSettings.storageVolumes.addAll(sdCards);
        ViewerSettings.usbDrives.clear();
        ViewerSettings.usbDrives.addAll(usbDrives);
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
        for (Object dir : secondaryVolumes()) {
            paths.add(((File) dir).getAbsolutePath());
        }
        if (!excludeUsb) {
            for (Object dir : ViewerSettings.usbDrives.toArray()) {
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
        Object[] dirs = secondaryVolumes();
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
        return isUnderAny(file, secondaryVolumes());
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
        return isUnderAny(file, secondaryVolumes())
                || isUnderAny(file, ViewerSettings.usbDrives.toArray());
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

    /** The SD cards: storageVolumes without the primary storage. */
    private static Object[] secondaryVolumes() {
        List<Object> dirs = new ArrayList<Object>(ViewerSettings.storageVolumes);
        dirs.remove(Environment.getExternalStorageDirectory());
        return dirs.toArray();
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

    // The system info screen's facts.

    private final Context context;
    private final Bundle info = new Bundle();
    private List<Sensor> sensors;

    public StorageHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Bundle getInfoBundle() {
        return info;
    }

    public List<Sensor> getSensorList() {
        return sensors;
    }

    public void clear() {
        info.clear();
        sensors = null;
    }

    /** Free and total of the volume holding dir, e.g. "12 GB / 64 GB"; nothing when unreadable. */
    private void putVolume(String key, File dir) {
        long total = getTotalSize(dir);
        long free = getAvailableSize(dir);
        if (dir.exists() && total > 0 && free >= 0) {
            info.putString(key, Formatter.formatFileSize(context, free) + " / " + Formatter.formatFileSize(context, total));
        }
    }

    public void collectInfo() {
        info.putString("CPU", Runtime.getRuntime().availableProcessors() + " cores, " + Build.SUPPORTED_ABIS[0]);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(mem);
            info.putString("RAM memory", Formatter.formatFileSize(context, mem.availMem) + " / " + Formatter.formatFileSize(context, mem.totalMem));
        }

        refresh();
        putVolume("sd card", Environment.getExternalStorageDirectory());
        String sdCard = getSecondaryStoragePath();
        if (sdCard != null) {
            putVolume("sd card2", new File(sdCard));
            info.putString("sd card2 path", sdCard);
        }
        putVolume("internal memory", Environment.getDataDirectory());
        putVolume("A2SD storage", new File("/sd-ext"));
        putVolume("System storage", Environment.getRootDirectory());
        putVolume("System cache", Environment.getDownloadCacheDirectory());

        info.putString("Build ID", Build.ID);
        info.putString("Build version", Build.VERSION.RELEASE);
        info.putString("Build name", Build.DISPLAY);
        info.putString("Build device", Build.DEVICE);
        info.putString("Build board", Build.BOARD);
        info.putString("Build manufacturer", Build.MANUFACTURER);
        info.putString("Build brand", Build.BRAND);
        info.putString("Build model", Build.MODEL);
        info.putString("Build type", Build.TYPE);
        info.putString("Build fingerprint", Build.FINGERPRINT);
        info.putString("Android platform version", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        info.putString("Screen", dm.widthPixels + " x " + dm.heightPixels);
        info.putString("Screen width", String.valueOf(dm.widthPixels));
        info.putString("Screen height", String.valueOf(dm.heightPixels));
        double inches = Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
        info.putString("Screen size", String.format(Locale.US, "%.1f\"", inches));
        info.putString("Screen density", dm.densityDpi + " dpi");
        info.putString("Screen density bucket", densityBucket(dm.densityDpi));
        info.putString("Xdpi", String.valueOf(dm.xdpi));
        info.putString("Ydpi", String.valueOf(dm.ydpi));

        Configuration config = context.getResources().getConfiguration();
        info.putString("Touch", config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH ? "no touch" : "finger");
        info.putString("Navigation", navigationName(config.navigation));
        if (am != null) {
            info.putString("OpenGLES version", am.getDeviceConfigurationInfo().getGlEsVersion());
        }

        collectNetwork();

        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensors = sm == null ? new ArrayList<Sensor>() : sm.getSensorList(Sensor.TYPE_ALL);
        info.putString("Sensor", String.valueOf(sensors.size()));

        StringBuilder features = new StringBuilder();
        FeatureInfo[] available = context.getPackageManager().getSystemAvailableFeatures();
        if (available != null) {
            for (FeatureInfo feature : available) {
                if (feature.name != null) {
                    features.append(feature.name).append('\n');
                }
            }
        }
        info.putString("Features details", features.toString().trim());
    }

    private void collectNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        if (active != null) {
            info.putString("Network", active.getTypeName());
            info.putString("Network type", active.getTypeName() + (active.getSubtypeName() == null || active.getSubtypeName().length() == 0 ? "" : " " + active.getSubtypeName()));
            if (active.getExtraInfo() != null) {
                info.putString("Extra Info", active.getExtraInfo());
            }
            info.putString("Roaming State", active.isRoaming() ? "roaming" : "not roaming");
        } else {
            info.putString("Network", "none");
        }
        InetAddress address = NetworkUtil.getWifiAddress(context);
        if (address != null) {
            info.putString("Network address", address.getHostAddress());
        }
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            info.putString("Wifi State", wifi.isWifiEnabled() ? "enabled" : "disabled");
        }
    }

    private static String densityBucket(int dpi) {
        if (dpi <= DisplayMetrics.DENSITY_LOW) return "ldpi";
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
        if (dpi <= DisplayMetrics.DENSITY_HIGH) return "hdpi";
        if (dpi <= DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
        if (dpi <= DisplayMetrics.DENSITY_XXHIGH) return "xxhdpi";
        return "xxxhdpi";
    }

    private static String navigationName(int navigation) {
        switch (navigation) {
            case Configuration.NAVIGATION_DPAD:
                return "dpad";
            case Configuration.NAVIGATION_TRACKBALL:
                return "trackball";
            case Configuration.NAVIGATION_WHEEL:
                return "wheel";
            default:
                return "none";
        }
    }

    /** The CPU's model and clock rates (sysfs reports kHz). */
    public void loadCpuInfo(Context context) {
        String model = readField(new File("/proc/cpuinfo"), "Hardware", "model name", "Processor");
        if (model != null) {
            info.putString("Model", model);
        }
        List<String> current = CpuFreqReader.readCurrentFrequencies(context);
        if (!current.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < current.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(current.get(i).length() > 0 ? current.get(i) : "off");
            }
            info.putString("Current Frequency", sb.toString());
        }
        File cpufreq = new File("/sys/devices/system/cpu/cpu0/cpufreq");
        putRange("CPU Frequency Range", new File(cpufreq, "cpuinfo_min_freq"), new File(cpufreq, "cpuinfo_max_freq"));
        putRange("Scaling Range", new File(cpufreq, "scaling_min_freq"), new File(cpufreq, "scaling_max_freq"));
        String governor = readLine(new File(cpufreq, "scaling_governor"));
        if (governor != null) {
            info.putString("Scaling Governor", governor);
        }
    }

    private void putRange(String key, File min, File max) {
        String low = readLine(min);
        String high = readLine(max);
        try {
            if (low != null && high != null) {
                info.putString(key, (Long.parseLong(low) / 1000) + " - " + (Long.parseLong(high) / 1000) + " MHz");
            }
        } catch (NumberFormatException e) {
            // not a frequency
        }
    }

    /** The kernel's memory counters (/proc/meminfo) and the low-memory threshold. */
    public void loadMemoryInfo(Context context) {
        File meminfo = new File("/proc/meminfo");
        String[][] keys = {{"Total", "MemTotal"}, {"Free", "MemFree"}, {"Buffers", "Buffers"}, {"Cached", "Cached"},
                {"Swap Total", "SwapTotal"}, {"Swap Free", "SwapFree"}};
        for (String[] key : keys) {
            String value = readField(meminfo, key[1]);
            if (value != null) {
                info.putString(key[0], value);
            }
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mem);
            info.putString("Idle", Formatter.formatFileSize(context, mem.availMem));
            info.putString("Threshold", Formatter.formatFileSize(context, mem.threshold));
        }
    }

    private static String readLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            return line == null ? null : line.trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** The value after "name:" on the first line that starts with one of names. */
    private static String readField(File file, String... names) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                for (String wanted : names) {
                    if (wanted.equals(name)) {
                        return line.substring(colon + 1).trim();
                    }
                }
            }
        } catch (IOException e) {
            // not readable here
        }
        return null;
    }
}
