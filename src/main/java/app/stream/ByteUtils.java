/*
 * Reads and writes 16- and 32-bit integers in little- and big-endian byte order at an offset
 * inside a byte array, and adds to a little-endian 16-bit value in place. Bounds are checked only
 * by Java's own array indexing.
 */
package app.stream;

public abstract class ByteUtils {

  /**
   * Adds only the low 16 bits of inc, and any carry out of the second byte is dropped. For
   * example, bytes FF 01 plus 1: the low byte wraps to 00 with midCarry 1, so the high byte
   * becomes 02.
   */
  public static final void addUint16LE(byte[] ba, int offset, int inc) {
    int v = ba[offset] & 255;
    int i = inc & 255;
    int midCarry = (v + i) >>> 8;
    ba[offset] = (byte) (v + i);

    // The high byte is left untouched when there is no carry and inc's high byte is zero.
    if ((midCarry > 0) || ((inc & 65280) != 0)) {
      ba[offset + 1] += (((inc >>> 8) & 255) + midCarry);
    }
  }

  public static final int readIntBE(byte[] ba, int offset) {
    int ln = (ba[offset] & 255);
    ln = (ln << 8) | (ba[(offset + 1)] & 255);
    ln = (ln << 8) | (ba[(offset + 2)] & 255);
    ln = (ln << 8) | (ba[(offset + 3)] & 255);
    return ln;
  }

  public static final int readIntLE(byte[] ba, int offset) {
    int ln =
        ((ba[(offset + 3)] & 255) << 24)
            | ((ba[(offset + 2)] & 255) << 16)
            | ((ba[(offset + 1)] & 255) << 8)
            | (ba[offset] & 255);

    return ln;
  }

  /**
   * The result is signed, so bytes FF FF read as -1.
   */
  public static final short readShortLE(byte[] ba, int offset) {
    short value = 0;
    value = (short) (value + (ba[(offset + 1)] & 255));
    value = (short) (value << 8);
    value = (short) (value + (ba[offset] & 255));

    return value;
  }

  public static final void writeIntBE(byte[] ba, int offset, int value) {
    ba[offset] = ((byte) ((value >>> 24) & 255));
    ba[(offset + 1)] = ((byte) ((value >>> 16) & 255));
    ba[(offset + 2)] = ((byte) ((value >>> 8) & 255));
    ba[(offset + 3)] = ((byte) (value & 255));
  }

  public static final void writeIntLE(byte[] ba, int offset, int value) {
    ba[(offset + 3)] = ((byte) (value >>> 24));
    ba[(offset + 2)] = ((byte) (value >>> 16));
    ba[(offset + 1)] = ((byte) (value >>> 8));
    ba[offset] = ((byte) (value & 255));
  }

  public static final void writeShortLE(byte[] ba, int offset, short value) {
    ba[(offset + 1)] = ((byte) (value >>> 8));
    ba[offset] = ((byte) (value & 255));
  }
}
