/*
 * Reports whether the app may write shared storage: all-files access from API 30, otherwise the
 * WRITE_EXTERNAL_STORAGE grant.
 */
package org.test.flashtest.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import org.test.flashtest.ImageViewerApp;

public abstract class StoragePermissionUtils {
    public static boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        // Checked against the application instance.
        return ContextCompat.checkSelfPermission(ImageViewerApp.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
