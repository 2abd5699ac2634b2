package net.valroza;

import app.transfer.packet.FileSendRequest;
import app.transfer.packet.OutgoingPacket;
import util.queue.SyncQueue;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.test.flashtest.util.AppLog;

public class SocketWriter extends Thread {
    private ClientConnection owner;
    private Socket socket;
    private boolean started;
    public boolean running;

    private SyncQueue queue = new SyncQueue();

    private OutputStream output;
    private byte[] buffer;
    private ByteBuffer byteBuffer;

    public SocketWriter(ClientConnection owner) {
        this.owner = owner;
        socket = owner.getSocket();
        try {
            output = socket.getOutputStream();
        } catch (Exception ex) {
            AppLog.logThrowable(ex);
        }
        started = false;
        running = false;
        buffer = new byte[1024];
        byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    public void closeStream() {
        if (output != null) {
            try {
                output.close();
                output = null;
                queue.release();
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void enqueue(OutgoingPacket message) {
        if (queue != null) {
            queue.put(message);
        }
    }

    public void startWriter() {
        if (started) {
            return;
        }
        started = true;
        start();
    }

    public void stopWriter() {
        if (started) {
            interrupt();
            queue.clear();
            queue.signal();
        }
        started = false;
        running = false;
    }

    public void writePacket(OutgoingPacket message) {
        try {
            ((Buffer) byteBuffer).clear();
            message.writeTo(byteBuffer);
            ((Buffer) byteBuffer).flip();
            int size = 65535;
            while (byteBuffer.hasRemaining()) {
                int nToRead = byteBuffer.remaining() < size ? byteBuffer.remaining() : size;
                int startPos = byteBuffer.position();
                output.write(buffer, startPos, nToRead);
                output.flush();
                ((Buffer) byteBuffer).position(startPos + nToRead);
            }

            if (message.getCmdId() == 2) {
                com.bumptech.glide.b_2.a(message);
                throw null;
            }
            if (message.getCmdId() == 5) {
                Thread.sleep(50);
                FileSendRequest fileSendRequestMessage = (FileSendRequest) message;
                fileSendRequestMessage.sendFile(owner, output);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public void run() {
        running = true;
        boolean writeFailed = false;
        while (!Thread.currentThread().isInterrupted() && running) {
            try {
                OutgoingPacket message = (OutgoingPacket) queue.take(); // 从消息队列中获取要发送的数据包
                if (message != null && !message.isCancelled()) { // 如果有数据包存在，并且未被取消
                    writePacket(message); // 发送数据包
                }
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
                writeFailed = true; // 设置标志为true
                break; // 发生异常，终止循环
            }
        }
        running = false; // 设置运行状态为false
        closeStream(); // 关闭流

        if (writeFailed && owner.isConnected()) {
            try {
                owner.disconnect();
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
            }
            owner.handleDisconnect();
        }
    }
}
