/*
 * Wraps a few system services: a garbage collection request kept off the main thread, guarded
 * vibration through the application context, and available memory in megabytes.
 */
package org.test.flashtest.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import org.test.flashtest.ImageViewerApp;

public abstract class SystemUtils {

    public static void requestGarbageCollection() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread, the System.gc call runs on a new thread so the UI thread does
            // not wait for it.
            new Thread(SystemUtils::runGarbageCollection).start();
        } else {
            try {
                System.gc();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    private static void runGarbageCollection() {
        try {
            System.gc();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    public static void vibrate(long duration) {
        try {
            // Returns quietly if the device has no vibrator. Any Exception or Error from the
            // service is logged instead of thrown.
            Vibrator vibrator = (Vibrator) ImageViewerApp.instance.getSystemService(Context.VIBRATOR_SERVICE);
            if (!vibrator.hasVibrator()) {
                return;
            }
            vibrator.vibrate(duration);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } catch (Error e) {
            AppLog.logThrowable(e);
        }
    }

    public static void vibrateShort() {
        vibrate(50);
    }

    public static int getAvailableMemoryMb(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo meminfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(meminfo);
        // Divides bytes by 1048576 (1024×1024) and truncates. For example, 3,221,225,472 bytes
        // gives 3072.
        return (int) (meminfo.availMem / 1048576L);
    }

}
