/*
 * Runs a file-serving HTTP server as an Android service on its own background thread. onStart
 * waits for any earlier server thread and then starts run. run loads the port and lock options
 * from shared preferences, builds the FileServer handler on a task executor, takes the locks,
 * posts the foreground notification and binds a SocketConnection on the port. The thread then
 * polls stopRequested once a second until onDestroyCleanup sets it, closes the socket and
 * interrupts the thread; the scheduler, notification and locks are then released. Copy progress
 * arrives as event-bus messages and is shown as a second, throttled notification.
 */
package org.jalvovia.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import org.simpleframework.http.core.Container;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;

import transfer.AppContext;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus.R;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.LegacyNotifier;
import org.test.flashtest.util.NetworkStatus;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import tasks.TaskExecutor;

import org.greenrobot.eventbus.Subscribe;

import app.web.FileServer;

/**
 * Extends MyService for the lock, foreground and notification helpers called below, and is itself
 * the Runnable handed to serverThread.
 */
public class HttpServerService extends MyService implements Runnable {
    private static final String TAG = "HttpServerService";

    /**
     * Static so getPort and the static helpers see the values from the latest loadSettings call;
     * port reads 0 until that has run.
     */
    private static int port;
    private static boolean allowWifi;
    private static boolean stayAwake;
    /**
     * The listening connection; run writes it and closeSocket clears it, both under this object's
     * lock.
     */
    private Connection server;
    /**
     * Polled once a second by the loop in run; onDestroyCleanup sets it to end the loop, and
     * onStart and the end of run reset it.
     */
    private boolean stopRequested = false;
    private TaskExecutor scheduler;
    private Container requestHandler;
    private static SharedPreferences prefs;
    /**
     * Time of the last copy-progress notification, used to limit updates to one per 500 ms.
     */
    private long lastNotifyTime = 0L;

    /**
     * Static so that a new service instance can see the thread of an earlier one and wait for it;
     * isRunning reports whether it is alive.
     */
    private static Thread serverThread = null;

    /**
     * Shares its lock with the block in run that creates and connects the server, so a close never
     * sees a half-built connection. The field is cleared whether or not close throws, so a second
     * call does nothing.
     */
    private synchronized void closeSocket() {
        if (server != null) {
            try {
                server.close();
                server = null;
            } catch (IOException e) {
                AppLog.logErrorWithThrowable(TAG, "Error closing connection", e);
                server = null;
            }
        }
    }

    private boolean loadSettings() {
        // The preference file name and its mode come from ServerConfig.getScheme and
        // ServerConfig.getCounter.
        prefs = this.getSharedPreferences(ServerConfig.getScheme(), ServerConfig.getCounter());
        port = prefs.getInt("portNum", ServerConfig.getPort());
        // A saved port of 0 is treated as unset and replaced with ServerConfig.getPort().
        if (port == 0) {
            port = ServerConfig.getPort();
        }
        allowWifi = prefs.getBoolean("allowWifi", true);
        stayAwake = prefs.getBoolean("stayAwake", false);
        return true;
    }

    /*
     * cancel notification for HttpServerService.
     */
    public static void clearNotification(Context context) {
        // Cancels both notifications: id 3 is the foreground one returned by getNotificationId,
        // and id 4 is the copy-progress one.
        NotificationManager mNotificationMgr = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationMgr.cancel(3);
        mNotificationMgr.cancel(4);
    }

    /**
     * Returns the Wi-Fi address, or null when Wi-Fi is off or has no address yet (the manager
     * reports 0). Throws NullPointerException if the global context was never set, which onCreate
     * fills in.
     */
    public static InetAddress getWifiIp() {
        Context context = AppContext.getContext();
        if (context == null) {
            throw new NullPointerException("Global context is null");
        }
        if (NetworkStatus.getInstance().isWifiEnabled(context)) {
            WifiManager wifiMgr = (WifiManager)context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            // WifiInfo packs the IPv4 address into an int, which FileIntentUtils.intToInetAddress
            // turns back into an address.
            int ip = wifiInfo.getIpAddress();

            if (ip == 0)
                return null;
            return FileIntentUtils.intToInetAddress(ip);
        }
        return null;
    }

    private void cancelCopyNotification() {
        if (mNotificationMgr != null) {
            mNotificationMgr.cancel(4);
        }
    }

    public static boolean isRunning() {
        return serverThread != null && serverThread.isAlive();
    }

    /**
     * Posts or updates notification 4 for a copy of srcFilePath at the given percent; any failure
     * is only logged, so event handling goes on.
     */
    private void showCopyNotification(String srcFilePath, int progress) {
        if (mNotificationMgr == null) {
            return;
        }
        try {
            // update at most every 500 ms until the copy is complete
            long now = System.currentTimeMillis();
            // Example: an update at 40% arriving 300 ms after the last one is dropped, while 100%
            // is always shown so the bar ends full.
            if (progress < 100 && now - lastNotifyTime < 500L) {
                return;
            }
            lastNotifyTime = now;

            int icon = R.drawable.http_notification_icon;

            int flag;
            // Android 12 and later require an explicit mutability flag on a PendingIntent; earlier
            // versions get only FLAG_UPDATE_CURRENT.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            File srcFile = new File(srcFilePath);
            Intent intent = new Intent(this, HttpServerActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flag);

            long when = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.copy_job));
            sb.append(" -> ");
            // A progress of 0, including one from unparsable text, leaves out the percentage,
            // giving only the job label, the arrow and the file name.
            if (progress > 0) {
                sb.append(String.format("(%d%%) ", progress));
            }
            sb.append(srcFile.getName());

            String contentTitle = getString(R.string.msg_wait_a_moment);
            String contentText = sb.toString();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                    "zipper_channel_id").setContentTitle(contentTitle).setContentText(contentText)
                    .setSmallIcon(icon).setProgress(100, progress, false).setWhen(when)
                    .setOnlyAlertOnce(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(0x008000);
            }
            Notification notification = builder.build();

            LegacyNotifier.setNotificationEventInfo(notification, getApplicationContext(),
                    contentTitle, contentText, contentIntent);
            // Auto-cancel removes the notification when the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // send notification
            mNotificationMgr.notify(4, notification);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    private void initServerComponents() throws IOException {
        // The handler must exist before run passes it to SocketConnection; stopScheduler later
        // stops this executor.
        scheduler = new TaskExecutor(10);
        requestHandler = new FileServer(scheduler);
    }

    /**
     * Called from the server thread when component setup or binding fails. It closes the socket,
     * asks the system to stop this service, and drops the locks and notifications.
     */
    public void cleanupAndStopService() {
        closeSocket();
        Context applicationContext = getApplicationContext();
        Intent intent = new Intent(applicationContext, HttpServerService.class);
        applicationContext.stopService(intent);
        releaseWifiLock();
        releaseWakeLock();
        clearNotification();
        __stopForeground(true);
    }

    public void onCreate() {
        super.onCreate();
        AppLog.logDebug(TAG, "onCreate");
        // Subscribes onMessageEvent to the event bus; onDestroyCleanup unregisters it.
        EventBusHelper.register(this);

        // check Application global context
        if (AppContext.getContext() == null) {
            Context context = getApplicationContext();
            if (context != null) {
                AppContext.setContext(context);
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
        AppLog.logDebug(TAG, "onDestroy");
    }

    @Override
    protected void onDestroyCleanup() {
        EventBusHelper.unregister(this);
        // Set before the socket is closed and the thread interrupted, so the run loop exits on its
        // next check even if the interrupt lands outside the sleep.
        stopRequested = true;
        try {
            closeSocket();

            if (serverThread != null) {
                serverThread.interrupt();
                try {
                    // Waits at most 5 seconds; if the thread is still alive, the static reference
                    // is kept, so a later onStart waits for it.
                    serverThread.join(5000);
                } catch (InterruptedException e) {
                    AppLog.logThrowable(e);
                }
                if (serverThread.isAlive() == false) {
                    serverThread = null;
                }
            }
            SdkNameUtil.reset();
        } catch (Exception e) {
            AppLog.logErrorWithThrowable(TAG, "Error during cleanup", e);
        } finally {
            // The copy notification is cancelled even when cleanup throws.
            cancelCopyNotification();
        }
    }

    /**
     * Runs on the main thread. Events already marked canceled are ignored, and each copy event
     * handled here is marked canceled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.Event event) {
        if (event == null)
            return;
        if (event.isCanceled())
            return;
        switch (event.type) {
        case StartFileCopyInHttpServer:
            event.cancel();
            Object data = event.data;

            // Start events carry a String array of source path and progress text; other payloads
            // are ignored. Progress text such as "abc" is logged and treated as 0.
            if (data != null && data instanceof String[]) {
                String[] datas = (String[])data;
                if (datas != null && datas.length == 2) {
                    int progress = 0;
                    try {
                        progress = Integer.parseInt(datas[1]);
                    } catch (NumberFormatException e) {
                        AppLog.logThrowable(e);
                    }
                    showCopyNotification(datas[0], progress);
                }
            }
            break;
        case EndFileCopyInHttpServer:
            event.cancel();
            cancelCopyNotification();
            break;
        }
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        AppLog.logDebug(TAG, "onStart");

        stopRequested = false;
        boolean doStopService = __handleStopService(intent);
        // Polls once a second for up to 10 seconds for an earlier server thread to be cleared; if
        // it is still set after that, no new thread is started.
        int count = 10;
        while (serverThread != null) {
            if (count <= 0) {
                return;
            }
            count--;
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
        }
        // A stop request still waits for the old thread, but it starts no new one.
        if (doStopService == true) {
            return;
        }
        serverThread = new Thread(this);
        serverThread.start();
    }

    public void run() {
        AppLog.logDebug(TAG, "run() - start");

        try {
            SdkNameUtil.reset();

            boolean settingsLoaded = loadSettings();
            if (settingsLoaded == false) {
                cleanupAndStopService();
                return;
            }
            // The components are always built; the Wi-Fi lock is taken only when allowWifi is set.
            try {
                initServerComponents();
            } catch (IOException e) {
                AppLog.logThrowable(e);
                cleanupAndStopService();
                return;
            }
            if (allowWifi == true) {
                takeWifiLock();
            }
            // takeWakeLock is always called, with the stayAwake preference as its argument.
            takeWakeLock(stayAwake);
            // Posted before binding, so the text shows the Wi-Fi address with the loaded port, or
            // the starting message when no address is known.
            setupNotificationAndStartForeground();
            SdkNameUtil.reset();
            try {
                // Uses the same lock as closeSocket, so a close from onDestroyCleanup either comes
                // before creation or sees the connected server.
                synchronized (this) {
                    server = new SocketConnection(requestHandler);
                    // An InetSocketAddress built from only a port binds on all local interfaces.
                    InetSocketAddress address = new InetSocketAddress(port);
                    server.connect(address);
                }
            } catch (IOException e) {
                // A bind failure, such as the port already being in use, tears everything down and
                // shows the error text as a toast.
                AppLog.logThrowable(e);
                stopScheduler();
                cleanupAndStopService();
                Toasts.showTruncatedToast(e.getMessage(), 0, 15);
                return;
            }
            // Keeps this thread alive while the SocketConnection serves requests; an interrupt
            // also ends the wait.
            while (!stopRequested) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    AppLog.logErrorWithThrowable(TAG, "Sleep interrupted", e);
                    break;
                }
            }

            stopScheduler();
            // Reset so that a stale flag does not end the next run at once.
            stopRequested = false;

            clearNotification();
            __stopForeground(true);
            releaseWakeLock();
            releaseWifiLock();
        } finally {
            AppLog.logDebug(TAG, "run() - end");
        }
    }

    /**
     * scheduler becomes null even if stop throws, so repeated calls are harmless.
     */
    private void stopScheduler() {
        if (scheduler != null) {
            try {
                scheduler.stop();
            } catch (Exception e) {
                AppLog.logErrorWithThrowable(TAG, "Error stopping scheduler", e);
            } finally {
                scheduler = null;
            }
        }
    }

    @Override
    protected int getNotificationId() {
        // Id 3, which clearNotification(Context) also cancels.
        return 3;
    }

    @Override
    protected void setupNotificationAndStartForeground() {
        // Stays empty when the lookup fails or finds no address, which selects the starting and
        // initialising texts below.
        String msg = "";
        try {
            InetAddress inetAddress = getWifiIp();
            if (inetAddress != null && StringUtils.isNotEmpty(inetAddress.getHostAddress())) {
                // The address users see is built from the Wi-Fi host address and the port loaded
                // by loadSettings.
                msg = "http://" + inetAddress.getHostAddress() + ":" + getPort();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        int flag;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        Intent intent = new Intent(this, HttpServerActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flag);

        CharSequence contentTitle;
        CharSequence contentText;
        if (TextUtils.isEmpty(msg) == true) {
            contentTitle = getString(R.string.notif_httpserver_starting);
            contentText = getString(R.string.notif_httpserver_initialzing);
        } else {
            contentTitle = getString(R.string.notif_httpserver_title);
            contentText = String.format(getString(R.string.notif_httpserver_text), msg);
        }

        buildAndStartForeground("zipper_channel_id", "Zipper Channel", contentIntent,
                contentTitle.toString(), contentText.toString(), R.drawable.http_notification_icon);
    }

    public static int getPort() {
        return port;
    }

    /**
     * Returning null means clients cannot bind; the service is only started and stopped.
     */
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getWakeLockTag() {
        return "zipper:HttpServer";
    }

}
