package net.valroza;

import com.renvanix.ServerService;

import listener.TransferListener;
import app.transfer.packet.ChatRequest;
import app.transfer.packet.FileSendRequest;
import app.transfer.packet.IncomingChatPacket;
import app.transfer.packet.IncomingFileAck;
import app.transfer.packet.IncomingFilePacket;
import app.transfer.packet.LoginResponse;
import app.transfer.packet.OutgoingPacket;
import app.transfer.packet.PacketFactory;
import app.transfer.packet.TransferEvent;
import listener.ServerListener;

import java.net.Socket;

import org.test.flashtest.util.AppLog;

public class ClientConnection extends Thread implements TransferListener {
    private ServerListener listener;
    private PacketFactory messageFactory;
    private Socket socket;
    private String serverHost;
    public String remoteAddress;
    private SocketReader readThread;
    private SocketWriter writeThread;

    private boolean started = false;
    private boolean connected = false;
    private String expectedUserId;
    private boolean loggedIn;

    @Override
    public void onMultiFileReceiveProgress(TransferEvent event, long fileCount, long fileIndex, long fileLength, long received) {
        if (event instanceof IncomingFileAck) {
            IncomingFileAck c2sAck = (IncomingFileAck) event;

            int percent = 0;
            if (fileLength > 0) {
                double done = received;
                double total = fileLength;
                double fraction = done / total;
                percent = (int) (fraction * 100);
            }

            String s = c2sAck.file.getAbsolutePath() + ", " +
                    received + "/" + fileLength +
                    "," + fileIndex + "/" + fileCount + " " + percent + "%";
            listener.log(s);
            listener.onUploadProgress(event, fileCount, fileIndex, fileLength, received);
        }
    }

    @Override
    public void onFileSendProgress(OutgoingPacket m, long fileCount, long fileIndex, long fileLength, long sent) {
        if (m instanceof FileSendRequest) {
            FileSendRequest s2cFileSend = (FileSendRequest) m;

            int percent = 0;
            if (fileLength > 0) {
                double done = sent;
                double total = fileLength;
                double fraction = done / total;
                percent = (int) (fraction * 100);
            }

            String s = s2cFileSend.file.getAbsolutePath() + ", " +
                    sent + "/" + fileLength +
                    "," + fileIndex + "/" + fileCount + " " + percent + "%";
            listener.log(s);
            listener.onDownloadProgress(m, fileCount, fileIndex, fileLength, sent);
        }
    }

    @Override
    public void onFileReceiveProgress(TransferEvent event, int fileLength, int received, int percent) {
        if (event instanceof IncomingFilePacket) {
            IncomingFilePacket c2sFileSend = (IncomingFilePacket) event;
            String s = c2sFileSend.file.getAbsolutePath() + ", " +
                    received + "/" + fileLength
                    + " " + percent + "%";
            listener.log(s);
            listener.onTransferStatus(event, fileLength, received, percent);
        }
    }

    //-------------------------------------------------------------------------------
    public ClientConnection(ServerListener listener, String ip, String userId) {
        this.listener = listener;
        messageFactory = new PacketFactory();
        serverHost = ip;
        expectedUserId = userId;
        loggedIn = false;
    }

    public boolean connect() {
        connected = false;
        try {
            if (readThread != null) {
                readThread.stopReader();
                readThread = null;
            }
            if (writeThread != null) {
                writeThread.stopWriter();
                writeThread = null;
            }

            readThread = new SocketReader(this);
            readThread.setPriority(Thread.MAX_PRIORITY);
            readThread.setName("TReadSock");
            readThread.startReader();

            writeThread = new SocketWriter(this);
            writeThread.setPriority(Thread.NORM_PRIORITY);
            writeThread.setName("TWriteSock");
            writeThread.startWriter();
            // Connected once both threads exist: the client's login can be read while they start,
            // and the welcome sent in reply must not be dropped as if the connection were down.
            connected = true;

            // wait up to 40 x 200 ms for both threads to start running
            for (int nTry = 0; nTry < 40; nTry++) {
                Thread.sleep(200);
                if (readThread.isRunning() && writeThread.isRunning()) {
                    break;
                }
            }

            listener.onClientReady(this);
            return true;
        } catch (Exception e) {
            connected = false;
            AppLog.logThrowable(e);
            return true;
        }
    }

    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        listener.onClientDisconnected(this);

        if (readThread != null) {
            readThread.stopReader();
            readThread = null;
        }
        if (writeThread != null) {
            writeThread.stopWriter();
            writeThread = null;
        }
        if (socket != null) {
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
            } catch (Exception ex) {
                // errors while closing the socket are ignored
            } finally {
                socket = null;
            }
        }
    }

    //------------------------------------------------------------------------------

    public String getServerHost() {
        return this.serverHost;
    }

    public Socket getSocket() {
        return socket;
    }

    public boolean isConnected() {
        synchronized (this) {
            return connected;
        }
    }

    // called by the reader or writer thread when the connection fails
    public void handleDisconnect() {
        connected = false;
        listener.onClientDisconnected(this);
        listener.log("Client Disconnected");
        listener.removeClient(this);
        try {
            synchronized (this) {
                this.notify();
                this.interrupt();
            }
        } catch (Exception ex) {
            AppLog.logThrowable(ex);
        }
    }

    //【受信】 called by SocketReader
    public void handleMessage(TransferEvent msg) {
        if (msg instanceof IncomingChatPacket) { // 受信パケットはチャットメッセージ
            IncomingChatPacket chatResp = (IncomingChatPacket) msg;

            listener.log(chatResp.sender + ":" + chatResp.message); // "sender:message"というログを記録

            listener.onServerMessage(chatResp.cmdId, chatResp.sender, chatResp.message);

            //發送消息回去
            ChatRequest cqr = messageFactory.createChatRequest(chatResp.sender, chatResp.message, ServerService.connectionCounter++);

            if (cqr != null) {
                sendMessage(cqr); // 応答メッセージを接続されたクライアントに送信します。
            }
        } else if (msg instanceof IncomingFilePacket) {
            IncomingFilePacket s2cFileSend = (IncomingFilePacket) msg;
            listener.log(s2cFileSend.jsonText);
        } else if (msg instanceof IncomingFileAck) {
            IncomingFileAck c2sAck = (IncomingFileAck) msg;
            listener.log(c2sAck.jsonText);
        } else if (msg instanceof LoginResponse) {
            listener.log("LoginAck");
            LoginResponse ack = (LoginResponse) msg;
            if (expectedUserId.equals(ack.accessText)) {
                listener.log("Login Success");
                loggedIn = true;
                listener.onClientConnected(this);
            } else {
                listener.log("Login Fail");
                loggedIn = false;
                shutdown();
            }
        }
    }

    // 【送信】
    public void sendMessage(OutgoingPacket message) {
        if (!connected) return;
        if (writeThread != null) {
            writeThread.enqueue(message);
        }
    }

    //《host connection》
    public void startWithSocket(Socket sock) {
        socket = sock;
        remoteAddress = sock.getInetAddress().getHostAddress();
        started = true;
        start();
    }

    public void shutdown() {
        started = false;
        synchronized (this) {
            try {
                this.notify();
                this.interrupt();
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
            }

            disconnect();
        }
    }

    @Override
    public void run() {
        if (started) {
            connect();

            synchronized (this) {
                if (connected)
                    try {
                        this.wait();
                    } catch (Exception ex) {
                        AppLog.logThrowable(ex);
                    }

            }
        }
    }
}
