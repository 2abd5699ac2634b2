/*
 * Keeps a TCP client session up and reconnects it when it drops. open stores the address and
 * starts this thread. Its run loop calls connect, waits on this object's monitor while connected,
 * pauses 2 s and repeats until close clears running. connect opens a new socket, starts a
 * ReaderThread and a WriterThread on it and queues a login request built from connectMessage.
 * Incoming packets arrive through dispatchMessage and transfer progress through the listener
 * callbacks; each becomes status text and calls on the ClientListener. Outgoing packets reach the
 * writer's queue through sendPacket. When either thread fails, it calls disconnect and then wake,
 * which ends the wait so a new connection is tried.
 */
package app.tcp;

import app.transfer.packet.FileSendRequest;
import app.transfer.packet.IncomingChatPacket;
import app.transfer.packet.IncomingFileAck;
import app.transfer.packet.IncomingFilePacket;
import app.transfer.packet.IncomingJoinPacket;
import app.transfer.packet.OutgoingPacket;
import app.transfer.packet.PacketFactory;
import app.transfer.packet.TransferEvent;

import java.net.InetSocketAddress;
import java.net.Socket;

import listener.TransferListener;
import org.test.flashtest.util.AppLog;
import client.ClientListener;

public class TcpConnection extends Thread implements TransferListener {
    /**
     * Keeps run looping; set by open, cleared by close.
     */
    private boolean running;
    private String host;
    private int port;
    /**
     * Connect timeout in milliseconds, passed to Socket.connect.
     */
    private int connectTimeout = 3000;
    private Socket socket;
    private ReaderThread reader;
    private WriterThread writer;
    /**
     * Set only after both threads are started; sendPacket drops packets while it is false, and
     * disconnect reports to the listener only when it was true.
     */
    private boolean connected = false;
    private ClientListener listener;
    private PacketFactory encoder;
    /**
     * Text put into the login request sent after every successful connect.
     */
    private String connectMessage;

    public TcpConnection(ClientListener listener, String connectMessage) {
        this.running = false;
        this.listener = listener;
        this.encoder = new PacketFactory();
        this.connectMessage = connectMessage;
    }

    /**
     * Handles only IncomingFileAck events and ignores other types; file index 1 of 3 with 512 of
     * 2048 bytes gives a status like "path, 512/2048,1/3 25%".
     */
    @Override
    public void onMultiFileReceiveProgress(TransferEvent packet, long fileCount, long fileIndex, long fileLength, long received) {
        if (packet instanceof IncomingFileAck) {
            int percent = 0;
            // Guards against division by zero; e.g. 512 received of fileLength 2048 gives 25%.
            if (fileLength > 0) {
                percent = (int) ((double) received / fileLength * 100.0);
            }
            IncomingFileAck m = (IncomingFileAck) packet;
            listener.onStatus(m.file.getAbsolutePath() + ", " + received + "/" + fileLength + "," + fileIndex + "/" + fileCount + " " + percent + "%");
            listener.onFileProgress(packet, fileCount, fileIndex, fileLength, received);
        }
    }

    /**
     * Mirrors the receive side for FileSendRequest; the percent is truncated, e.g. 1023 sent of
     * 2048 gives 49.
     */
    @Override
    public void onFileSendProgress(OutgoingPacket packet, long fileCount, long fileIndex, long fileLength, long sent) {
        if (packet instanceof FileSendRequest) {
            int percent = 0;
            if (fileLength > 0) {
                percent = (int) ((double) sent / fileLength * 100.0);
            }
            FileSendRequest m = (FileSendRequest) packet;
            listener.onStatus(m.file.getAbsolutePath() + ", " + sent + "/" + fileLength + "," + fileIndex + "/" + fileCount + " " + percent + "%");
            listener.onFileChunkProgress(packet, fileCount, fileIndex, fileLength, sent);
        }
    }

    /**
     * The percent comes from the caller and is not computed here.
     */
    @Override
    public void onFileReceiveProgress(TransferEvent packet, int fileLength, int received, int percent) {
        if (packet instanceof IncomingFilePacket) {
            IncomingFilePacket m = (IncomingFilePacket) packet;
            listener.onStatus(m.file.getAbsolutePath() + ", " + received + "/" + fileLength + " " + percent + "%");
            listener.onTransferProgress(packet, fileLength, received, percent);
        }
    }

    /**
     * Stops any previous reader and writer first, then builds everything anew; returns false with
     * connected cleared when any step throws, a connect timeout included.
     */
    public boolean connect() {
        listener.onStatus("TCP Connecting..");
        connected = false;
        try {
            if (reader != null) {
                reader.stopReading();
                reader = null;
            }
            if (writer != null) {
                writer.stopWriting();
                writer = null;
            }
            InetSocketAddress endPoint = new InetSocketAddress(host, port);
            socket = new Socket();
            // Linger is off, so the 20-second value has no effect.
            socket.setSoLinger(false, 20);
            socket.connect(endPoint, connectTimeout);
            // The threads are built after connect because their constructors take the socket's
            // streams.
            reader = new ReaderThread(this);
            reader.setPriority(Thread.MAX_PRIORITY);
            reader.setName("TReadSock");
            reader.startReading();
            writer = new WriterThread(this);
            writer.setPriority(Thread.NORM_PRIORITY);
            writer.setName("TWriteSock");
            writer.startWriting();
            // Polls up to 40 times at 200 ms, about 8 s, for both threads to report running;
            // connected is set afterwards whether or not they did.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(200);
                if (reader.isRunning() && writer.isRunning()) {
                    break;
                }
            }
            // Must come before sendPacket, which drops packets while not connected.
            connected = true;
            listener.onStatus("TCP Connected");
            sendPacket(encoder.createLoginRequest(connectMessage));
            return true;

        } catch (Exception e) {
            connected = false;
            AppLog.logThrowable(e);
        }
        return false;
    }

    /**
     * Called by close and by the reader or writer after a failure; shutdown and close errors are
     * ignored, and socket is nulled in any case.
     */
    public void disconnect() {
        if (connected) {
            listener.onDisconnected(this);
        }
        connected = false;
        if (reader != null) {
            reader.stopReading();
            reader = null;
        }
        if (writer != null) {
            writer.stopWriting();
            writer = null;
        }
        if (socket != null) {
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
            } catch (Exception e) {

            } finally {
                socket = null;
            }
        }
    }

    public Socket getSocket() {
        return socket;
    }

    public boolean isConnected() {
        synchronized (this) {
            return connected;
        }
    }

    /**
     * notify releases the wait in run; the interrupt, if still pending, can also cut the next
     * 2-second pause short.
     */
    public void wake() {
        connected = false;
        listener.onStatus("Tcp Disconnected !!");
        try {
            synchronized (this) {
                notify();
                this.interrupt();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Runs on the reader thread, so listener callbacks happen there; packet types not matched here
     * are ignored.
     */
    public void dispatchMessage(TransferEvent packet) {

        if (packet instanceof IncomingChatPacket) {
            IncomingChatPacket m = (IncomingChatPacket) packet;
            listener.onStatus(m.sender + ":" + m.message);
            listener.onChatMessage(m.cmdId, m.sender, m.message);
        } else if (packet instanceof IncomingFilePacket) {
            IncomingFilePacket m = (IncomingFilePacket) packet;
            listener.onStatus(m.jsonText);
        } else if (packet instanceof IncomingFileAck) {
            IncomingFileAck m = (IncomingFileAck) packet;
            listener.onStatus(m.jsonText);
        } else if (packet instanceof IncomingJoinPacket) {
            IncomingJoinPacket m = (IncomingJoinPacket) packet;
            listener.onJoinMessage(m.sender, m.nickname, m.message);
        }
    }

    /**
     * Packets are dropped silently while disconnected or before a writer exists.
     */
    public void sendPacket(OutgoingPacket packet) {
        if (!connected) {
            return;
        }
        if (writer != null) {
            writer.enqueue(packet);
        }
    }

    /**
     * Starts this thread, so it can be called only once; a second Thread.start throws
     * IllegalThreadStateException.
     */
    public void open(String host, int port) {
        running = true;
        this.host = host;
        this.port = port;
        this.start();
    }

    /**
     * running is cleared before the wake-up so the run loop exits after its current pass instead
     * of reconnecting.
     */
    public void close() {
        running = false;
        synchronized (this) {
            try {
                notify();
                this.interrupt();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            disconnect();
        }
    }

    @Override
    public void run() {

        // A failed connect skips the wait, so retries come every 2 s; a successful one blocks
        // until wake or close notifies.
        while (running) {
            connect();
            synchronized (this) {
                if (connected) {
                    try {
                        wait();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }

            try {
                Thread.sleep(2000);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }
}
