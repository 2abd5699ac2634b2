package text;

import java.nio.charset.Charset;

/**
 * Text of a fixed-size byte field: the bytes up to the first zero byte, in the given charset.
 */
public final class ByteStrings {
    private ByteStrings() {
    }

    public static String decode(byte[] bytes, String charset) {
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length, Charset.forName(charset));
    }
}
