package net.valroza;

import app.transfer.packet.IncomingChatPacket;
import app.transfer.packet.IncomingFileAck;
import app.transfer.packet.IncomingFilePacket;
import app.transfer.packet.IncomingJoinPacket;
import app.transfer.packet.LoginResponse;
import transfer.BufferCursor;
import transfer.HeaderBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.test.flashtest.util.AppLog;

public class SocketReader extends Thread {
    // The InputStream instance used for reading data
    private InputStream input;

    private IncomingFileAck pendingMessage;   // file ack being received
    private IncomingFilePacket pendingFilePacket; // file packet being received
    private ClientConnection owner;
    private Socket socket;
    private boolean started;
    public boolean running;
    private HeaderBuffer headerReader;
    private byte[] buffer;
    private ByteBuffer byteBuffer;
    private BufferCursor progress;

    public SocketReader(ClientConnection owner) {
        this.owner = owner;
        socket = owner.getSocket();
        try {
            input = socket.getInputStream();
        } catch (Exception ex) {
            AppLog.logThrowable(ex);
        }
        started = false;
        running = false;
        buffer = new byte[1024];
        byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        headerReader = new HeaderBuffer();
        progress = new BufferCursor(byteBuffer);
    }

    public void closeStream() {
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
            }
        }
    }

    private int readPacket() throws Exception {
        // Process data based on the current state
        int read = 0;

        if (headerReader.getPosition() < 12) {
            byte[] hbuffer = headerReader.getData();
            int offset = headerReader.getBuffer().position();
            int bytesToRead = 12 - headerReader.getPosition();
            read = input.read(hbuffer, offset, bytesToRead);
            ((Buffer) headerReader.getBuffer()).position(offset + read);

            // Check if header has been fully read
            if (headerReader.getPosition() == 12) {
                headerReader.readHeader();
                progress.reset();
            }
        }

        // Process data based on the message type (cmd)
        if (headerReader.getPosition() == 12) {
            if (headerReader.getCmdId() == 1) {
                // Process chat message
                checkBodyLength();
                long offset = progress.getOffset();
                int toRead = Math.min((int) (headerReader.getPacketLength() - offset), buffer.length - (int) offset);
                read = input.read(buffer, (int) offset, toRead);
                progress.setOffset(offset + read);

                if (progress.getOffset() == headerReader.getPacketLength()) {
                    IncomingChatPacket message = new IncomingChatPacket(byteBuffer);
                    message.parse();
                    owner.handleMessage(message);
                    headerReader.reset();
                }
            } else if (headerReader.getCmdId() == 3) {
                // Process join message
                checkBodyLength();
                long offset = progress.getOffset();
                int toRead = Math.min((int) (headerReader.getPacketLength() - offset), buffer.length - (int) offset);
                read = input.read(buffer, (int) offset, toRead);
                progress.setOffset(offset + read);

                if (progress.getOffset() == headerReader.getPacketLength()) {
                    IncomingJoinPacket message = new IncomingJoinPacket(byteBuffer);
                    message.parse();
                    owner.handleMessage(message);
                    headerReader.reset();
                }
            } else if (headerReader.getCmdId() == 2) {
                // Process incoming file packet
                if (pendingFilePacket == null) {
                    pendingFilePacket = new IncomingFilePacket(byteBuffer);
                }
                pendingFilePacket.readHeader(input, progress, buffer);
                pendingFilePacket.receiveFile(owner, input, progress, buffer);
                // Message completely received
                owner.handleMessage(pendingFilePacket);
                headerReader.reset();
                pendingFilePacket.reset();
                pendingFilePacket = null;
            } else if (headerReader.getCmdId() == 5) {
                // Process file ack
                pendingMessage = new IncomingFileAck(byteBuffer);
                pendingMessage.readHeader(input, progress, buffer);
                pendingMessage.receiveFile(owner, input, progress, buffer);
                // Message completely received
                owner.handleMessage(pendingMessage);
                headerReader.reset();
                pendingMessage.reset();
                pendingMessage = null;
                try {
                    sleep(50);
                } catch (Exception ex) {
                    AppLog.logThrowable(ex);
                }
            } else if (headerReader.getCmdId() == 4) {
                // Process login ack
                checkBodyLength();
                long offset = progress.getOffset();
                int toRead = Math.min((int) (headerReader.getPacketLength() - offset), buffer.length - (int) offset);
                read = input.read(buffer, (int) offset, toRead);
                progress.setOffset(offset + read);

                if (progress.getOffset() == headerReader.getPacketLength()) {
                    LoginResponse message = new LoginResponse(byteBuffer);
                    message.parse();
                    owner.handleMessage(message);
                    headerReader.reset();
                }
            }
        }

        return read;
    }

    private void checkBodyLength() throws IOException {
        long length = headerReader.getPacketLength();
        if (length < 0 || length > buffer.length) {
            throw new IOException("Invalid packet length: " + length);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void startReader() {
        if (started) {
            return;
        }
        started = true;
        start();
    }

    public void stopReader() {
        if (started) {
            interrupt();
        }
        started = false;
        running = false;
    }

    private long bytesRead = 0;

    @Override
    public void run() {
        running = true;
        boolean readFailed = false;
        headerReader.reset();
        while (!Thread.currentThread().isInterrupted() && running) {
            try {
                readPacket();
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
                readFailed = true;
                break;
            }
        }
        running = false;
        closeStream();
        // only a failed read tears down the connection
        if (readFailed && owner.isConnected()) {
            try {
                owner.disconnect();
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
            }
            owner.handleDisconnect();
        }
    }

    private final int maxAttempts = 50;
}
