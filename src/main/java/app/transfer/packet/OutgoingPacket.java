/*
 * Common contract of packets queued for sending: command id, timestamp, a cancel flag and
 * serialization into a ByteBuffer.
 */
package app.transfer.packet;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public interface OutgoingPacket {
    public int getCmdId();
    public long getTimestamp();
    public boolean isCancelled();
    public void cancel();
    public boolean writeTo(ByteBuffer destBuffer) throws UnsupportedEncodingException;
}
