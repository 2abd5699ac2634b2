/*
 * Holds one big-endian header in a 12-byte array. Callers fill it through getData or getBuffer,
 * then decode it with readHeader into cmdId and packetLength.
 */
package transfer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HeaderBuffer {

    private byte[] data;
    private long packetLength;
    private int cmdId;
    private boolean flag;
    private ByteBuffer buffer;

    public HeaderBuffer () {
        // Exactly one header fits: 4 bytes of cmdId plus 8 bytes of packetLength.
        this.data = new byte[12];
        this.buffer = ByteBuffer.wrap(this.data);
        this.buffer.order(ByteOrder.BIG_ENDIAN);
    }

    public byte[] getData() {
        return data;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public long getPacketLength() {
        return packetLength;
    }

    public int getCmdId() {
        return cmdId;
    }

    public int getPosition() {
        return this.buffer.position();
    }

    /**
     * clear rewinds position and limit but leaves the bytes in data untouched.
     */
    public void reset () {
        ((Buffer) this.buffer).clear();
        this.flag = false;
        this.packetLength = 0;
        this.cmdId = 0;
    }

    // Header layout: 4-byte cmdId followed by 8-byte packetLength
    public void readHeader () {
        // Absolute reads, so decoding neither needs nor moves the buffer position that getPosition
        // reports.
        this.cmdId = this.buffer.getInt(0);
        this.packetLength = this.buffer.getLong(4);
    }

}
