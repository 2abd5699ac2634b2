package com.renvanix;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;

import app.tcp.TcpConnection;
import app.transfer.packet.FileSendRequest;
import app.transfer.packet.MultiFileSendTask;
import app.transfer.packet.OutgoingPacket;
import app.transfer.packet.PacketFactory;
import app.transfer.packet.TransferEvent;

import client.ClientListener;
import status.ServiceStateLog;

import org.dalvero.zipperplus.R;
import org.jalvovia.ui.MyService;
import org.test.flashtest.util.AppLog;

import transfer.AppContext;
import util.queue.NetworkUtil;

/**
 * Client side of the Wi-Fi transfer: connects to the server at the address the client screen
 * gives ("intent_server_addr_key", ServerService's port 3355), logs in with the access key
 * ("intent_access_key"), sends chat lines and files, and hands the connection's events on to
 * its listener, the client screen. Runs in the foreground until stopped.
 */
public class ClientService extends MyService implements ClientListener {
    private static final String TAG = "WifiSend";
    private static final int SERVER_PORT = 3355;

    private static ClientService instance;
    private static TcpConnection connection;

    private final PacketFactory messageFactory = new PacketFactory();
    private String serverAddress = "";
    private int messageCounter;
    private ClientListener listener;

    public static ClientService getInstance() {
        return instance;
    }

    public static boolean isRunning() {
        TcpConnection c = connection;
        return c != null && c.isAlive();
    }

    public static boolean isConnected() {
        TcpConnection c = connection;
        return c != null && c.isConnected();
    }

    public static InetAddress getWifiIp() {
        Context context = AppContext.getContext();
        return context == null ? null : NetworkUtil.getWifiAddress(context);
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setListener(ClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.setContext(getApplicationContext());
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (__handleStopService(intent)) {
            return START_NOT_STICKY;
        }
        if (!isRunning()) {
            String accessKey = intent.getStringExtra("intent_access_key");
            serverAddress = intent.getStringExtra("intent_server_addr_key");
            connection = new TcpConnection(this, accessKey);
            connection.open(serverAddress, SERVER_PORT);
            takeWifiLock();
            takeWakeLock(true);
            ServiceStateLog.setState(2);
        }
        return START_NOT_STICKY;
    }

    @Override
    protected void onDestroyCleanup() {
        TcpConnection c = connection;
        connection = null;
        if (c != null) {
            c.close();
        }
        ServiceStateLog.setState(0);
        listener = null;
        instance = null;
    }

    /** A chat line from sender (the nickname the server gave this client). */
    public boolean sendMessage(String sender, String message) {
        if (!isConnected() || message.length() == 0) {
            return false;
        }
        connection.sendPacket(messageFactory.createChatRequest(sender, message, messageCounter++));
        return true;
    }

    public MultiFileSendTask sendFiles(ArrayList files) {
        return send(null, files);
    }

    /** Sends files found under dir with their paths below dir's parent, so the server rebuilds the tree. */
    public MultiFileSendTask sendFilesFromDir(File dir, ArrayList files) {
        return send(dir, files);
    }

    private MultiFileSendTask send(File dir, ArrayList files) {
        MultiFileSendTask task = null;
        if (!isConnected()) {
            return null;
        }
        long time = System.currentTimeMillis();
        int transId = messageCounter++;
        int count = files.size();
        for (int i = 0; i < count; i++) {
            File file = (File) files.get(i);
            if (!file.exists() || (dir == null && file.length() <= 0L)) {
                continue;
            }
            if (task == null) {
                task = new MultiFileSendTask(file, count, time);
            }
            FileSendRequest request = dir == null
                    ? messageFactory.createFileRequest(file, count, i + 1, transId, time, task)
                    : messageFactory.createRelativeFileRequest(file, dir, count, i + 1, transId, time, task);
            connection.sendPacket(request);
            task.addSubTask(request);
        }
        return task;
    }

    @Override
    public void onStatus(String status) {
        AppLog.logDebug(TAG, status);
        if (listener != null) {
            listener.onStatus(status);
        }
    }

    @Override
    public void onChatMessage(int cmdId, String sender, String message) {
        if (listener != null) {
            listener.onChatMessage(cmdId, sender, message);
        }
    }

    @Override
    public void onJoinMessage(String sender, String nickname, String message) {
        AppContext.setRootPath(nickname);
        if (listener != null) {
            listener.onJoinMessage(sender, nickname, message);
        }
    }

    @Override
    public void onDisconnected(TcpConnection c) {
        if (listener != null) {
            listener.onDisconnected(c);
        }
    }

    @Override
    public void onFileProgress(TransferEvent packet, long fileCount, long fileIndex, long fileSize, long received) {
        if (listener != null) {
            listener.onFileProgress(packet, fileCount, fileIndex, fileSize, received);
        }
    }

    @Override
    public void onFileChunkProgress(OutgoingPacket packet, long fileCount, long fileIndex, long fileSize, long sent) {
        if (listener != null) {
            listener.onFileChunkProgress(packet, fileCount, fileIndex, fileSize, sent);
        }
    }

    @Override
    public void onTransferProgress(TransferEvent packet, int fileLength, int received, int percent) {
        if (listener != null) {
            listener.onTransferProgress(packet, fileLength, received, percent);
        }
    }

    @Override
    protected void setupNotificationAndStartForeground() {
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ClientActivity3.class), flag);
        buildAndStartForeground("zipper_channel_id", "Zipper Channel", contentIntent,
                getString(R.string.notif_wifiserver_title), getString(R.string.notif_wificlient_text),
                R.drawable.wt_antenna_server);
    }

    @Override
    protected int getNotificationId() {
        return 7;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getWakeLockTag() {
        return "zipper:WifiSend";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
