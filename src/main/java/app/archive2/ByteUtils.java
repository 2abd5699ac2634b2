package app.archive2;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Little-endian reads of the zip header fields.
 */
public abstract class ByteUtils {

    /** Reads four bytes into buff at the file's position and returns them as an unsigned int. */
    public static long readSignature(RandomAccessFile file, byte[] buff) throws IOException {
        file.readFully(buff, 0, 4);
        return readUnsignedInt(buff, 0);
    }

    public static long readUnsignedInt(byte[] b, int off) {
        return (b[off] & 0xffL) | ((b[off + 1] & 0xffL) << 8) | ((b[off + 2] & 0xffL) << 16) | ((b[off + 3] & 0xffL) << 24);
    }

    public static int readUnsignedShort(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    public static long readUnsignedLong(byte[] b, int off) {
        return readUnsignedInt(b, off) | (readUnsignedInt(b, off + 4) << 32);
    }
}
