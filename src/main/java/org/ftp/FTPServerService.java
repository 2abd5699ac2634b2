package org.ftp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.jalvovia.ui.MyService;
import org.test.flashtest.util.AppLog;

/**
 * The FTP server (Apache FtpServer): serves a folder of this device (the external storage unless
 * set) on the port of its settings, to the user of its settings, or to anonymous users when no
 * user name is set; both may write. Runs in the foreground until stopped.
 */
public class FTPServerService extends MyService {
    private static final String TAG = "FTPServerService";
    public static final String PREFS = "FTPServer";
    public static final int DEFAULT_PORT = 2121;

    private static volatile FtpServer server;
    private static volatile int port;
    private static volatile boolean starting;

    public static boolean isRunning() {
        FtpServer s = server;
        return s != null && !s.isStopped();
    }

    public static int getPort() {
        return port;
    }

    public static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (__handleStopService(intent)) {
            return START_NOT_STICKY;
        }
        if (!isRunning() && !starting) {
            starting = true;
            new Thread(this::startServer, TAG).start();
        }
        return START_STICKY;
    }

    private void startServer() {
        SharedPreferences prefs = getSettings(this);
        int listenPort = prefs.getInt("port", DEFAULT_PORT);
        String userName = prefs.getString("username", "");
        String root = prefs.getString("chroot", Environment.getExternalStorageDirectory().getAbsolutePath());
        try {
            FtpServerFactory factory = new FtpServerFactory();
            ListenerFactory listener = new ListenerFactory();
            listener.setPort(listenPort);
            factory.addListener("default", listener.createListener());

            boolean anonymous = userName.isEmpty();
            ConnectionConfigFactory connection = new ConnectionConfigFactory();
            connection.setAnonymousLoginEnabled(anonymous);
            factory.setConnectionConfig(connection.createConnectionConfig());

            UserManager users = new PropertiesUserManagerFactory().createUserManager();
            BaseUser user = new BaseUser();
            user.setName(anonymous ? "anonymous" : userName);
            user.setPassword(anonymous ? "" : prefs.getString("password", ""));
            user.setHomeDirectory(root);
            List<Authority> authorities = new ArrayList<>();
            authorities.add(new WritePermission());
            user.setAuthorities(authorities);
            users.save(user);
            factory.setUserManager(users);

            FtpServer ftpServer = factory.createServer();
            ftpServer.start();
            port = listenPort;
            server = ftpServer;
            takeWifiLock();
        } catch (Exception e) {
            AppLog.logErrorWithThrowable(TAG, "FTP server did not start", e);
            stopSelf();
        } finally {
            starting = false;
        }
    }

    @Override
    protected void onDestroyCleanup() {
        FtpServer s = server;
        server = null;
        if (s != null) {
            s.stop();
        }
    }

    @Override
    protected void setupNotificationAndStartForeground() {
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, FTPServerControlActivity.class), flag);
        buildAndStartForeground("zipper_channel_id", "Zipper Channel", contentIntent,
                getString(R.string.ftp_server_title), getString(R.string.ftp_server_running),
                R.drawable.http_notification_icon);
    }

    @Override
    protected int getNotificationId() {
        return 5;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getWakeLockTag() {
        return "zipper:FtpServer";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
