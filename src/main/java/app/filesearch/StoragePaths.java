/*
 * Builds external-storage path strings from Environment and StorageHelper, and reads one system
 * property through reflection.
 */
package app.filesearch;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;

import org.test.flashtest.util.AppLog;
import app.mount.StorageHelper;

public abstract class StoragePaths {

    public static String getStorageRoot() {
        // useParentStorage always returns true, so this method returns the parent directory of the
        // external storage directory.
        if (useParentStorage()) {
            return Environment.getExternalStorageDirectory().getParent();
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getAndroidDataPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data";
    }

    public static String getAppDataDir(File cacheDir) {
        boolean isSecondary = StorageHelper.isSecondaryStorage(cacheDir);
        if (isSecondary) {
            return StorageHelper.getSecondaryStorageRoot() + "/Android/data";
        }
        // Concatenating a File uses its toString, which is the path it was built from. This
        // differs from getAndroidDataPath, which uses the absolute path.
        return Environment.getExternalStorageDirectory() + "/Android/data";
    }

    public static boolean isRgsOperator() {
        try {
            // android.os.SystemProperties is not public SDK API, so it is looked up by reflection.
            // Any failure is logged and the method returns false.
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method getMethod = sp.getMethod("get", String.class);
            String value = (String) getMethod.invoke(sp, new String("ro.build.target_operator"));
            if ("RGS".equals(value)) {
                return true;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return false;
    }

    private static boolean useParentStorage() {
        return true;
    }
}
