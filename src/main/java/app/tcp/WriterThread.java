/*
 * Sends queued packets over the socket of a TcpConnection on a thread of its own. Callers hand
 * packets to enqueue. The run loop takes them from the SyncQueue one at a time, skips null or
 * cancelled ones and writes the rest through writePacket. Each packet is serialized into a
 * 1024-byte big-endian buffer and written from its backing array; a type 5 packet then streams its
 * file on the same stream. When the loop ends by an exception it closes the output and, if the
 * owner is still connected, disconnects and wakes it.
 */
package app.tcp;

import util.queue.SyncQueue;

import app.transfer.packet.FileSendRequest;
import app.transfer.packet.OutgoingPacket;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.test.flashtest.util.AppLog;

public class WriterThread extends Thread {
    private Socket socket;
    private TcpConnection owner;
    private OutputStream output;
    private boolean started;
    public boolean running;
    /**
     * Hands packets from enqueue callers to the run loop; stopWriting clears and signals it,
     * closeOutput releases it.
     */
    private SyncQueue queue = new SyncQueue();
    private byte[] buffer;
    /**
     * Big-endian view over buffer; bytes are written from buffer directly, so this view's position
     * is moved by hand.
     */
    private ByteBuffer writeBuffer;

    /**
     * Takes the owner's current socket, which must already be connected; a failing getOutputStream
     * is only logged.
     */
    public WriterThread(TcpConnection connection) {
        this.owner = connection;
        this.socket = owner.getSocket();
        try {
            this.output = socket.getOutputStream();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        this.started = false;
        this.running = false;
        this.buffer = new byte[1024];
        this.writeBuffer = ByteBuffer.wrap(buffer);
        this.writeBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    public void closeOutput() {
        if (output != null) {
            try {
                output.close();
                output = null;
                queue.release();

            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void enqueue(OutgoingPacket packet) {
        if (queue != null) {
            queue.put(packet);
        }
    }

    public void startWriting() {
        if (started) {
            return;
        }
        started = true;
        start();
    }

    public void stopWriting() {
        if (started) {
            interrupt();
            queue.clear();
            queue.signal();
        }
        started = false;
        running = false;
    }

    /**
     * clear lets writeTo fill from 0, and flip sets the limit to the bytes written; the loop
     * writes chunks of at most 65535, so a 300-byte packet goes out as one write of 300 bytes from
     * offset 0.
     */
    public void writePacket(OutgoingPacket packet) {
        try {
            ((Buffer) writeBuffer).clear();
            packet.writeTo(writeBuffer);
            ((Buffer) writeBuffer).flip();
            while (writeBuffer.hasRemaining()) {

                int wsize = 65535;
                if (writeBuffer.remaining() < wsize) {
                    wsize = writeBuffer.remaining();
                }
                int wpos = writeBuffer.position();
                output.write(buffer, wpos, wsize);
                output.flush();
                ((Buffer) writeBuffer).position(wpos + wsize);
            }

            if (packet.getCmdId() == 2) {
                // a type 2 packet ends in an exception here
                com.bumptech.glide.b_2.a(packet);
                throw null;
            } else if (packet.getCmdId() == 5) {
                // The cast assumes every type 5 packet is a FileSendRequest; the file is streamed
                // on this thread, so no other queued packet goes out until sendFile returns.
                Thread.sleep(50);
                ((FileSendRequest) packet).sendFile(this.owner, output);
            }
        } catch (Throwable thrown) {
            // Checked exceptions from writeTo, write or sendFile leave here undeclared; run's
            // catch of Exception then ends the loop.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void run() {
        boolean unexpected = true;
        running = true;
        while (true) {

            if (Thread.currentThread().isInterrupted() || !running) {
                unexpected = false;
                break;
            }

            try {
                // A null result from take is skipped, and cancelled packets are dropped without
                // being written.
                OutgoingPacket packet = (OutgoingPacket) queue.take();
                if (packet != null && !packet.isCancelled()) {
                    writePacket(packet);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
                break;
            }
        }

        running = false;
        closeOutput();
        // After an unexpected end, an owner that is still connected is disconnected and woken so
        // its run loop can reconnect.
        if (unexpected) {
            if (owner.isConnected()) {
                try {
                    owner.disconnect();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                owner.wake();
            }
        }
    }

    // rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time; the method never returns,
        // and its RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
