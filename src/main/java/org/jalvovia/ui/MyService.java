package org.jalvovia.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ColorUtil;

/**
 * Base of the app's long-running services (HTTP server, Wi-Fi transfer server, duplicate search):
 * runs in the foreground with its notification, and holds the Wi-Fi and wake locks it asks for
 * until it is destroyed.
 */
public abstract class MyService extends Service {

    protected NotificationManager mNotificationMgr;
    protected WifiManager.WifiLock gWifiLock;
    private PowerManager.WakeLock wakeLock;

    protected abstract String getTag();

    protected abstract int getNotificationId();

    protected abstract String getWakeLockTag();

    /** Builds the service's notification and calls buildAndStartForeground with it. */
    protected abstract void setupNotificationAndStartForeground();

    /** Stops the service's own work; runs first in onDestroy. */
    protected abstract void onDestroyCleanup();

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A service started with startForegroundService must show its notification at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setupNotificationAndStartForeground();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try {
            onDestroyCleanup();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        releaseWifiLock();
        releaseWakeLock();
        __stopForeground(true);
        super.onDestroy();
    }

    /**
     * A start without an intent is the system restarting the killed service, not a request to
     * serve: the service stops itself. True when it did.
     */
    protected boolean __handleStopService(Intent intent) {
        if (intent == null) {
            stopSelf();
            return true;
        }
        return false;
    }

    protected void buildAndStartForeground(String channelId, String channelName, PendingIntent contentIntent,
                                           String title, String text, int smallIconRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationMgr != null) {
            mNotificationMgr.createNotificationChannel(
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(smallIconRes)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setColor(getNotificationColor())
                .build();
        startForeground(getNotificationId(), notification);
    }

    protected int getNotificationColor() {
        return ColorUtil.getAccentColor(this);
    }

    public void clearNotification() {
        if (mNotificationMgr != null) {
            mNotificationMgr.cancel(getNotificationId());
        }
    }

    @SuppressWarnings("deprecation")
    protected void __stopForeground(boolean removeNotification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(removeNotification ? Service.STOP_FOREGROUND_REMOVE : Service.STOP_FOREGROUND_DETACH);
        } else {
            stopForeground(removeNotification);
        }
    }

    /** Keeps Wi-Fi at full speed while clients transfer files. */
    protected void takeWifiLock() {
        if (gWifiLock == null) {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                return;
            }
            gWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getTag());
            gWifiLock.setReferenceCounted(false);
        }
        gWifiLock.acquire();
    }

    protected void releaseWifiLock() {
        if (gWifiLock != null) {
            if (gWifiLock.isHeld()) {
                gWifiLock.release();
            }
            gWifiLock = null;
        }
    }

    /** Keeps the CPU running while the service works, if stayAwake is set. */
    protected void takeWakeLock(boolean stayAwake) {
        if (!stayAwake || wakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return;
        }
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getWakeLockTag());
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    protected void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }
}
