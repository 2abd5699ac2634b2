/*
 * Pairs a ByteBuffer with a separate long offset; reset rewinds the buffer's position and limit,
 * not its bytes, and zeroes the offset.
 */
package transfer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BufferCursor {

    private long offset;
    private ByteBuffer buffer;

    public BufferCursor(ByteBuffer buffer) {
        this.buffer = buffer;
        this.offset = 0;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void reset () {
        ((Buffer) this.buffer).clear();
        this.offset = 0;
    }

}
