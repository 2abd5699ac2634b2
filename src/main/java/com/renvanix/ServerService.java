/*
 * Runs a foreground service that accepts one Wi-Fi peer at a time on TCP port 3355 and also starts
 * an HttpServer. It passes connection, transfer and message events on to an optional
 * ServerListener. onStart launches a server thread that runs run(): it takes the locks, posts the
 * notification, starts both servers, then waits on the service monitor until onDestroyCleanup
 * notifies or interrupts it. The inner ClientAcceptor thread accepts sockets, drops earlier
 * clients and keeps the newest in the shared clients Vector. The send methods build PacketFactory
 * packets numbered from the static connectionCounter and send them only while the acceptor is
 * active and the client is connected.
 */
package com.renvanix;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import util.queue.NetworkUtil;

import app.transfer.packet.TransferEvent;
import app.transfer.packet.OutgoingPacket;
import app.transfer.packet.JoinRequest;
import app.transfer.packet.FileSendRequest;
import app.transfer.packet.MultiFileSendTask;
import app.transfer.packet.PacketFactory;

import app.transfer.WifiServerFragment;

import http.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Vector;

import net.valroza.ClientConnection;

import org.jalvovia.ui.MyService;
import org.dalvero.zipperplus.R;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.AppLog;

import listener.ServerListener;

import status.ServiceStateLog;

import transfer.AppContext;

public class ServerService extends MyService implements Runnable, ServerListener {
    /**
     * Sequence number for outgoing packets, advanced by post-increment. A chat message takes one
     * value, and a file batch takes one value that all of its files share.
     */
    public static int connectionCounter;
    protected static boolean useWifiLock = true;
    protected static boolean useWakeLock = true;
    /**
     * Static handle read by getInstance and hasConnectedClients. It is set in onCreate and reset
     * to null by the constructor and by onDestroyCleanup.
     */
    private static ServerService instance = null;
    /**
     * Thread running run(). It is static so isRunning works without an instance, and it is nulled
     * only after a join shows it has ended.
     */
    protected static Thread serverThread;
    private final String logTag = "WifiRecv";
    /**
     * Holds ClientConnection objects. Because ClientAcceptor clears the list before each add, it
     * holds at most one entry after any accept.
     */
    private Vector clients;
    private String accessKey;
    /**
     * onDestroyCleanup sets this so that a run() that has not yet reached wait() skips the wait.
     * onStart and the end of run reset it.
     */
    protected boolean stopRequested = false;
    /**
     * Opened by ClientAcceptor.run. Closing it from stopAccepting makes a blocked accept() fail
     * and so ends that loop.
     */
    private ServerSocket serverSocket;
    private ClientAcceptor clientAcceptor;
    private HttpServer httpServer;
    private ServerListener listener;
    private PacketFactory messageFactory;
    private NotificationManager notificationManager = null;

    public ServerService() {
        // Default key given to each new ClientConnection; onStart replaces it when the start
        // intent carries intent_access_key.
        this.accessKey = "1234";
        this.messageFactory = new PacketFactory();
        this.instance = null;
        this.listener = null;
        this.messageFactory = new PacketFactory();
        this.clients = new Vector();
    }

    /**
     * Cancels id 6, the value getNotificationId returns, so the notification can be removed with
     * no service instance.
     */
    public static void clearNotification(Context context) {
        ((NotificationManager)context.getSystemService("notification")).cancel(6);
    }

    /**
     * Disconnects each held client and then empties the list. If one disconnect throws, the loop
     * stops and later entries are not disconnected, but the list is still cleared.
     */
    private void releaseAllClients() {
        try {
            for (int i = 0; i < this.clients.size(); ++i) {
                ClientConnection client = (ClientConnection) this.clients.get(i);
                client.disconnect();
            }
        }
        catch (Exception e) {
            AppLog.logThrowable(e);
        }

        this.clients.clear();
    }

    /**
     * True only while the server thread exists and has not finished; onStart checks it so that a
     * second thread is not started.
     */
    public static boolean isRunning() {
        return serverThread != null && serverThread.isAlive();
    }

    public static ServerService getInstance() {
        return instance;
    }

    /**
     * Needs a live instance, an acceptor whose running flag is set, and at least one entry in the
     * client list.
     */
    public static boolean hasConnectedClients() {
        boolean result;
        if(instance != null && instance.clientAcceptor != null && instance.clientAcceptor.isActive() && instance.getClients().size() > 0) {
            result = true;
        }
        else {
            result = false;
        }

        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called by run() when settings or server startup fail. It stops ClientService, drops both
     * locks and removes the foreground notification.
     */
    public void cleanupAndStopService() {
        Context context = this.getApplicationContext();
        context.stopService(new Intent(context, ClientService.class));
        this.releaseWifiLock();
        this.releaseWakeLock();
        this.clearNotification();
        this.__stopForeground(true);
    }

    @Override
    public void log(String s) {
        AppLog.logDebug("WifiRecv", s);
    }

    @Override
    protected int getNotificationId() {
        return 6;
    }

    @Override
    protected String getTag() {
        return "WifiRecv";
    }

    @Override
    protected String getWakeLockTag() {
        return "zipper:WifiRecv";
    }

    @Override
    public synchronized void removeClient(ClientConnection connection) {
        if(this.clients.contains(connection)) {
            this.clients.remove(connection);
        }
    }

    public synchronized Vector getClients() {
        return this.clients;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fills AppContext with the application context only when none is set yet; getContext
        // later returns that value.
        Context context = transfer.AppContext.getContext();
        if(context == null) {
            context = this.getApplicationContext();
            if(context != null) {
                transfer.AppContext.setContext(context);
            }
        }

        this.instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logDebug("WifiRecv", "onDestroy");
    }

    @Override
    protected void onDestroyCleanup() {
        // Set first so that a run() that has not begun waiting skips wait(); the notify under the
        // monitor wakes one that is already waiting.
        this.stopRequested = true;
        this.instance = null;
        this.releaseAllClients();
        this.listener = null;
        if(this.serverThread == null) {
            return;
        }

        // Wake up the server thread waiting in run()
        synchronized(this) {
            try {
                this.notify();
            }
            catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        // The interrupt covers a thread blocked elsewhere. join waits at most 5000 ms, and a
        // thread still alive after that stays referenced, so isRunning keeps reporting true.
        this.serverThread.interrupt();
        try {
            this.serverThread.join(5000);
        }
        catch (InterruptedException e) {
        }

        if(!this.serverThread.isAlive()) {
            this.serverThread = null;
        }

        // The servers are stopped here, after the wait in run() has been released; run() itself
        // only drops locks and the notification.
        if(this.httpServer != null) {
            this.httpServer.stopServer();
            this.httpServer = null;
        }

        if(this.clientAcceptor != null) {
            this.clientAcceptor.stopAccepting();
            this.clientAcceptor = null;
        }

        ServiceStateLog.setState(0);
        ServiceStateLog.setState(4);
        if(this.gWifiLock != null) {
            this.gWifiLock.release();
            this.gWifiLock = null;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A start intent can change the key used for connections accepted from then on.
        if(intent != null && intent.hasExtra("intent_access_key")) {
            this.accessKey = intent.getStringExtra("intent_access_key");
        }

        this.stopRequested = false;
        boolean stopHandled = this.__handleStopService(intent);

        // This runs on the main thread, so it does not wait: a server thread that is still alive
        // keeps serving, and one that has ended is replaced.
        if(isRunning()) {
            return;
        }

        // When __handleStopService returns true, no new server thread is started.
        if(stopHandled) {
            return;
        }

        // The state is recorded only after the new thread has been started.
        this.serverThread = new Thread(this);
        this.serverThread.start();
        ServiceStateLog.setState(2);
    }

    @Override
    public void run() {
        ServiceStateLog.setState(0);
        if(!this.__loadSettings()) {
            this.cleanupAndStopService();
            return;
        }

        if(this.useWifiLock) {
            this.takeWifiLock();
        }

        this.takeWakeLock(this.useWakeLock);
        this.setupNotificationAndStartForeground();
        ServiceStateLog.setState(0);
        try {
            this.startHttpServer();
            this.startWifiServer();
        }
        catch (Exception e) {
            AppLog.logThrowable(e);
            this.cleanupAndStopService();
            return;
        }

        if(!this.stopRequested) {
            synchronized(this) {
                try {
                    this.wait();
                }
                catch (InterruptedException e) {
                    AppLog.logThrowable(e);
                }
            }
        }

        // Reset so that a later onStart on the same instance begins from a cleared flag.
        this.stopRequested = false;
        this.clearNotification();
        this.__stopForeground(true);
        this.releaseWakeLock();
        this.releaseWifiLock();
    }

    private boolean __loadSettings() {
        // Always succeeds, so the failure branch in run() is not taken.
        return true;
    }

    public void startWifiServer() {
        // Stopping the old acceptor closes the shared serverSocket, freeing port 3355 before the
        // new thread binds it.
        if(this.clientAcceptor != null) {
            this.clientAcceptor.stopAccepting();
            this.clientAcceptor = null;
        }

        // A fresh acceptor is needed because a Thread can be started only once.
        this.clientAcceptor = new ClientAcceptor();
        this.clientAcceptor.startAccepting();
    }

    public void startHttpServer() {
        // Same replace-then-start pattern as startWifiServer.
        if(this.httpServer != null) {
            this.httpServer.stopServer();
            this.httpServer = null;
        }

        this.httpServer = new HttpServer(this);
        this.httpServer.startServer();
    }

    public boolean sendMessage(ClientConnection client, String receiverName, String message) {
        // Returns false only when the acceptor is inactive or the message is empty. When the
        // client is null or disconnected it still returns true, even though nothing is sent.
        if(this.clientAcceptor == null || !this.clientAcceptor.isActive() || message.length() <= 0) {
            return false;
        }

        if(client != null && client.isConnected()) {
            client.sendMessage(this.messageFactory.createChatRequest(receiverName, message, this.connectionCounter++));
        }

        return true;
    }


    /**
     * Missing or zero-length files are skipped, but cnt still counts every position, so indexes
     * match list order. For example, with [a (10 bytes), b (missing), c (5 bytes)], a goes as 1 of
     * 3, c as 3 of 3, and b is never sent. The task is built from the first file that is sent, and
     * null is returned when no file qualifies.
     */
    public MultiFileSendTask sendFiles(ClientConnection client, ArrayList files) {
        MultiFileSendTask task = null;
        if(this.clientAcceptor == null || !this.clientAcceptor.isActive() || client == null || !client.isConnected()) {
            return task;
        }

        long time = System.currentTimeMillis();
        int transId = this.connectionCounter++;
        int num_files = files.size();
        int cnt = 1;
        for(int i = 0; i < files.size(); ++i) {
            File file =(File)files.get(i);
            if(file.exists() && file.length() > 0L) {
                if (task == null) {
                    task = new MultiFileSendTask(file, num_files, time);
                }

                FileSendRequest fileSendRequest =  this.messageFactory.createFileRequest(file, num_files, cnt, transId, time, task);
                client.sendMessage(fileSendRequest);
                task.addSubTask(fileSendRequest);
            }

            ++cnt;
        }

        return task;
    }

    /**
     * Works like sendFiles, but requests carry paths relative to dir, and empty files are included
     * because only existence is checked.
     */
    public MultiFileSendTask sendFilesBySize(ClientConnection client, File dir, ArrayList files) {
        MultiFileSendTask task = null;
        if (this.clientAcceptor == null || !this.clientAcceptor.isActive() || client == null || !client.isConnected()) {
            return task;
        }

        long time = System.currentTimeMillis();
        int transId = this.connectionCounter++;
        int num_files = files.size();
        int cnt = 1;
        for(int i = 0; i < files.size(); ++i) {
            File file =(File)files.get(i);
            if(file.exists()) {
                if (task == null) {
                    task = new MultiFileSendTask(file, num_files, time);
                }

                FileSendRequest fileSendRequest = this.messageFactory.createRelativeFileRequest(file, dir, num_files, cnt, transId, time, task);
                client.sendMessage(fileSendRequest);
                task.addSubTask(fileSendRequest);
            }

            ++cnt;
        }

        return task;
    }

    public boolean sendWelcome(ClientConnection client) {
        if(this.clientAcceptor != null && this.clientAcceptor.isActive()) {
            // The welcome text fills the msg_welcome_nickname format with the client's server
            // host. client must be non-null, since it is used before the connection check.
            String welcomeText = String.format(this.getString(R.string.msg_welcome_nickname), client.getServerHost());
            JoinRequest joinMessage = this.messageFactory.createJoinRequest(WifiServerFragment.senderName, client.getServerHost(), welcomeText);
            if(client.isConnected()) {
                client.sendMessage(joinMessage);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onClientConnected(ClientConnection client) {
        if(this.listener != null && !this.listener.isFinishing()) {
            this.listener.onClientConnected(client);
        }

    }

    @Override
    public void onClientDisconnected(ClientConnection client) {
        if(this.listener != null && !this.listener.isFinishing()) {
            this.listener.onClientDisconnected(client);
        }

    }

    @Override
    public void onClientReady(ClientConnection client) {
        if(this.listener != null && !this.listener.isFinishing()) {
            this.listener.onClientReady(client);
        }

    }

    @Override
    public void onTransferStatus(TransferEvent event, int fileLength, int received, int percent) {
        if(this.listener != null && !this.listener.isFinishing()) {
            this.listener.onTransferStatus(event, fileLength, received, percent);
        }

    }

    @Override
    public void onServerMessage(int cmdId, String sender, String message) {
        if(this.listener != null && !this.listener.isFinishing()) {
            this.listener.onServerMessage(cmdId, sender, message);
        }

    }

    @Override
    public void onUploadProgress(TransferEvent event, long fileCount, long fileIndex, long fileSize, long received) {
        if(this.listener != null && !this.listener.isFinishing()) {
            this.listener.onUploadProgress(event, fileCount, fileIndex, fileSize, received);
        }

    }

    @Override
    public void onDownloadProgress(OutgoingPacket request, long fileCount, long fileIndex, long fileSize, long sent) {
        if(this.listener != null && !this.listener.isFinishing()) {
            this.listener.onDownloadProgress(request, fileCount, fileIndex, fileSize, sent);
        }

    }

    @Override
    public Context getContext() {
        // Returns the shared AppContext, which onCreate fills, rather than the service itself.
        return transfer.AppContext.getContext();
    }

    public void setListener(ServerListener listener) {
        // The listener may be null, and onDestroyCleanup sets it back to null.
        this.listener = listener;
    }

    @Override
    protected void setupNotificationAndStartForeground() {
        Intent intent = new Intent(this, ServerActivity3.class);
        // From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is added there;
        // older versions pass only FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= 31 ? PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        CharSequence title = this.getString(R.string.notif_wifiserver_title);
        CharSequence text = this.getString(R.string.notif_wifiserver_text);
        this.buildAndStartForeground("zipper_channel_id", "Zipper Channel", pendingIntent, title.toString(), text.toString(), R.drawable.wt_antenna_server);
    }

    @Override
    public boolean isFinishing() {
        return false;
    }

    class ClientAcceptor extends Thread {
        private int nickIndex;
        /**
         * Read by isActive and checked once per accept; clearing it alone does not end a blocked
         * accept().
         */
        private boolean running;

        public boolean isActive() {
            return this.running;
        }

        public void startAccepting() {
            this.running = true;
            this.nickIndex = 0;
            this.start();
        }

        /**
         * The close is what actually ends the accept loop: accept() throws and run leaves through
         * its IOException branch.
         */
        public void stopAccepting() {
            this.running = false;
            try {
                if(ServerService.this.serverSocket != null) {
                    try {
                        ServerService.this.serverSocket.notify();
                    }
                    catch (Exception e) {
                        AppLog.logThrowable(e);
                    }

                    ServerService.this.serverSocket.close();
                }
            }
            catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        @Override
        public void run() {
            // The Wi-Fi address is only logged; the socket binds on all interfaces.
            InetAddress inetAddress = NetworkUtil.getWifiAddress(ServerService.this);
            if(inetAddress != null) {
                AppLog.logDebug("WifiRecv", inetAddress.getHostAddress());
            }

            try {
                ServerService.this.serverSocket = new ServerSocket(3355);
                AppLog.logDebug("WifiRecv", "Client Wait..");
                while(this.running) {
                    Socket socket =  ServerService.this.serverSocket.accept();
                    AppLog.logDebug("WifiRecv", socket.getInetAddress().getHostAddress());

                    // Only one client at a time: drop the previous connections
                    try {
                        for (int i = 0; i < ServerService.this.clients.size(); ++i) {
                            ClientConnection oldClient = (ClientConnection) ServerService.this.clients.get(i);
                            oldClient.disconnect();
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }

                    ServerService.this.clients.clear();
                    String[] fruitNames = ServerService.this.getResources().getStringArray(R.array.fruit_nick_names);
                    // Cycles through the array. With four names, the fifth client gets index 4 % 4
                    // = 0 and reuses the first name; startAccepting resets the index.
                    String nickname = fruitNames[nickIndex++ % fruitNames.length];
                    // Each connection gets the key current at accept time.
                    ClientConnection client = new ClientConnection(ServerService.this, nickname, ServerService.this.accessKey);
                    client.startWithSocket(socket);
                    ServerService.this.clients.add(client);
                }
                // A stop that came before the socket was made could not close it.
                ServerService.this.serverSocket.close();
            } catch (IOException e) {
                // Reached both on a real failure, such as the port being in use, and when
                // stopAccepting closes the socket; the message is shown as a toast in either case.
                this.running = false;
                AppLog.logThrowable(e);
                Toasts.showTruncatedToast(e.getMessage(), 0, 15);
            }

            // Runs however the loop ends, so no client outlives the acceptor.
            ServerService.this.releaseAllClients();
        }
    }

}
