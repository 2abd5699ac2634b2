package transfer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HeaderBuffer {

    private byte[] data;
    private long id;
    private int length;
    private boolean flag;
    private ByteBuffer buffer;

    public HeaderBuffer () {
        // Exactly one header fits: 4 bytes of length plus 8 bytes of id.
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

    public long getId() {
        return id;
    }

    public int getLength() {
        return length;
    }

    public int getPosition() {
        return this.buffer.position();
    }

    public void reset () {
        ((Buffer) this.buffer).clear();
        this.flag = false;
        this.id = 0;
        this.length = 0;
    }

    // Header layout: 4-byte length followed by 8-byte id
    public void readHeader () {
        // Absolute gets at indexes 0 and 4 leave the buffer position unchanged, whatever has been
        // filled so far.
        this.length = this.buffer.getInt(0);
        this.id = this.buffer.getLong(4);
    }

}
