/*
 * Runs a thread that reads bytes from the socket of a TcpConnection and turns them into packets
 * for that connection. Each readMessage call does one step. It first gathers header bytes in
 * headerBuffer until all 12 are in, then reads the body into payload at the offset kept by cursor.
 * Parsed packets go to the owner through dispatchMessage, and headerBuffer is then reset for the
 * next header. startReading and stopReading start and end the run loop through the started and
 * running flags.
 */
package app.tcp;

import app.transfer.packet.IncomingChatPacket;
import app.transfer.packet.IncomingFileAck;
import app.transfer.packet.IncomingFilePacket;
import app.transfer.packet.IncomingJoinPacket;
import transfer.BufferCursor;
import transfer.HeaderBuffer;

import java.io.InputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.test.flashtest.util.AppLog;

/**
 * Reads messages from the owner's socket: a 12-byte header, then a body handled by the getCmdId
 * value (1 chat, 3 join, 2 file, 5 file ack). If the loop ends by an exception it disconnects and
 * wakes the owner.
 */
public class ReaderThread extends Thread {
    private Socket socket;
    private TcpConnection owner;
    private InputStream input;
    private boolean started;
    public boolean running;
    /**
     * Body bytes land here; header wraps the same array, so packets built from header parse what
     * was read into it.
     */
    private byte[] payload;
    /**
     * Big-endian view over payload, handed to each packet constructor.
     */
    private ByteBuffer header;
    /**
     * Collects the 12 header bytes across partial reads; getPosition counts how many have arrived.
     */
    private HeaderBuffer headerBuffer;
    /**
     * Tracks how many body bytes of the current packet are already in payload.
     */
    private BufferCursor cursor;
    private IncomingFilePacket fileMessage;
    private IncomingFileAck fileChunk;
    private long totalBytes = 0;
    private final int bufferSize = 50;

    /**
     * Takes the owner's current socket, so that socket must already be connected; a failing
     * getInputStream is only logged and leaves input null.
     */
    public ReaderThread(TcpConnection connection) {
        this.owner = connection;
        this.socket = owner.getSocket();
        try {
            this.input = socket.getInputStream();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        this.started = false;
        this.running = false;

        this.payload = new byte[1024];
        this.header = ByteBuffer.wrap(payload);
        this.header.order(ByteOrder.BIG_ENDIAN);
        this.headerBuffer = new HeaderBuffer();
        this.cursor = new BufferCursor(header);
    }


    /**
     * Does one partial read per call, of header or body, and returns the count of the last direct
     * read made here, or 0 when none was made.
     */
    private int readMessage() throws Exception {
        int bytes = 0;
        /* Read the packet header */
        if (headerBuffer.getPosition() < 12) {
            // Asks only for the missing header bytes, e.g. with 5 already in it requests 7, then
            // moves the buffer position past what arrived.
            byte[] buffer = headerBuffer.getData();
            int buffPos = headerBuffer.getBuffer().position();
            int size = 12 - headerBuffer.getPosition();
            bytes = input.read(buffer, buffPos, size);
            ((Buffer) headerBuffer.getBuffer()).position(buffPos + bytes);
            // With all 12 bytes in, the header fields are decoded and the cursor rewound so the
            // body starts at offset 0; the body branch below can then run in this same call.
            if (headerBuffer.getPosition() == 12) {
                headerBuffer.readHeader();
                cursor.reset();
            }
        }

        // header complete: read the body according to the packet type
        if (headerBuffer.getPosition() == 12) {

            if (headerBuffer.getCmdId() == 1) {

                long offset = cursor.getOffset();
                // Remaining body bytes are getPacketLength() minus bytes read so far; e.g. length 300, offset
                // 100 asks for 200.
                int readSize = (int) (headerBuffer.getPacketLength() - offset);
                if (readSize > payload.length) {
                    readSize = payload.length;
                }

                // Reads at the current offset and advances the cursor by the count returned, so a
                // body split over several calls is joined in place.
                bytes = input.read(payload, (int) offset, readSize);
                cursor.setOffset(offset + bytes);

                // Parses and dispatches only once the whole body is in; resetting headerBuffer
                // makes the next call start a new header.
                if (cursor.getOffset() == headerBuffer.getPacketLength()) {
                    IncomingChatPacket packet = new IncomingChatPacket(header);
                    packet.parse();
                    owner.dispatchMessage(packet);
                    headerBuffer.reset();
                }

            } else if (headerBuffer.getCmdId() == 3) {

                // Join bodies are gathered the same way as chat bodies.
                long off = cursor.getOffset();
                int size = (int) (headerBuffer.getPacketLength() - off);
                if (size > payload.length) {
                    size = payload.length;
                }
                bytes = input.read(payload, (int) off, size);
                cursor.setOffset(off + bytes);
                if (cursor.getOffset() == headerBuffer.getPacketLength()) {
                    IncomingJoinPacket packet = new IncomingJoinPacket(header);
                    packet.parse();
                    owner.dispatchMessage(packet);
                    headerBuffer.reset();
                }

            } else if (headerBuffer.getCmdId() == 2) {
                // File packets get the stream, cursor and payload and read the rest themselves;
                // dispatch and reset follow within this one call, and the field is nulled so the
                // next file packet starts fresh.
                if (fileMessage == null) {
                    fileMessage = new IncomingFilePacket(header);
                }
                fileMessage.readHeader(input, cursor, payload);
                fileMessage.receiveFile(owner, input, cursor, payload);
                owner.dispatchMessage(fileMessage);
                headerBuffer.reset();
                fileMessage.reset();
                fileMessage = null;

            } else if (headerBuffer.getCmdId() == 5) {
                // A new ack is built for each packet and handled like a file packet, then followed
                // by a 50 ms pause.
                fileChunk = new IncomingFileAck(header);
                fileChunk.readHeader(input, cursor, payload);
                fileChunk.receiveFile(owner, input, cursor, payload);
                owner.dispatchMessage(fileChunk);
                headerBuffer.reset();
                fileChunk.reset();
                fileChunk = null;

                try {
                    // If this sleep is interrupted, the exception clears the interrupt flag, so
                    // stopping then depends on the running flag checked in run.
                    Thread.sleep(50);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }

        return bytes;
    }

    /**
     * Nulls input after closing so later calls do nothing; if close throws, input stays set.
     */
    public void closeInput() {
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * The started flag keeps repeated calls from calling start() on this thread again while it is
     * set.
     */
    public void startReading() {
        if (started) {
            return;
        }
        started = true;
        start();
    }

    /**
     * Only signals the loop to end at its next check; it does not wait for the thread to finish.
     */
    public void stopReading() {
        if (started) {
            interrupt();
        }
        started = false;
        running = false;
    }

    @Override
    public void run() {
        // Stays true only when the loop ends through an exception rather than a stop request.
        boolean unexpected = true;
        this.running = true;
        // Starts from an empty header so the first read begins a fresh packet.
        headerBuffer.reset();
        while (true) {

            if (Thread.currentThread().isInterrupted() || !running) {
                unexpected = false;
                break;
            }

            try {
                readMessage();
            } catch (Exception e) {
                AppLog.logThrowable(e);
                break;
            }
        }

        running = false;
        closeInput();
        // After an unexpected end, an owner that is still connected is disconnected and woken,
        // which lets its run loop reconnect.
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
}
