/*
 * Serializes login information as a command-4 packet into a caller-supplied ByteBuffer: a 4-byte
 * command id, an 8-byte length, then tag 1, a byte count and the UTF-8 text.
 */
package app.transfer.packet;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class LoginRequest implements OutgoingPacket {
    int cmdId;
    String text;
    long timestamp;
    boolean cancelled;

    public LoginRequest(String text) {
        this.text = text;
        cmdId = 4;
        timestamp = System.currentTimeMillis();
    }

    @Override
    public int getCmdId() {
        return 4;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean writeTo(ByteBuffer buffer) throws UnsupportedEncodingException {
        byte[] jtext = text.getBytes("UTF-8");
        // Example: 100 text bytes give a length of 108 and 120 bytes written; the buffer needs
        // that much room or put throws BufferOverflowException.
        long packetlen = 8 + jtext.length;
        buffer.putInt(cmdId);
        buffer.putLong(packetlen);
        buffer.putInt(1);
        buffer.putInt(jtext.length);
        buffer.put(jtext);
        return true;
    }
}
