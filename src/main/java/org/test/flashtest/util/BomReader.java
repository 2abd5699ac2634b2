/*
 * Wraps a byte stream in a character reader whose encoding comes from a byte-order mark when one
 * is present. The constructor peeks at up to four bytes through a PushbackInputStream and matches
 * them against the UTF-8, UTF-16 and UTF-32 marks. It pushes back whatever was not part of a mark
 * and builds an InputStreamReader on the pushback stream, and read and close delegate to that
 * reader.
 */
package org.test.flashtest.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * An InputStreamReader that detects and reads past a BOM (byte-ordering mark).
 */
public class BomReader extends Reader {

    private final InputStreamReader reader;

    public BomReader(InputStream in, String charsetName) throws IOException {
        byte[] _head1 = new byte[4];
        PushbackInputStream pin = new PushbackInputStream(in, 4);
        final int availableBytes = pin.read(_head1, 0, 4);
        String enc = null;
        int unreadBytes = availableBytes;
        if (availableBytes >= 3 && _head1[0] == (byte) 0xEF
                && _head1[1] == (byte) 0xBB && _head1[2] == (byte) 0xBF) {
            enc = "UTF-8";
            unreadBytes -= 3;
        } else if (availableBytes >= 2 && _head1[0] == (byte) 0xFE
                && _head1[1] == (byte) 0xFF) {
            enc = "UTF-16BE";
            unreadBytes -= 2;

        } else if (availableBytes >= 4 && _head1[0] == (byte) 0xFF
                && _head1[1] == (byte) 0xFE && _head1[2] == (byte) 0x00
                && _head1[3] == (byte) 0x00) {
            // checked before UTF-16LE, whose BOM is a prefix of this one
            unreadBytes -= 4;
            enc = "UTF-32LE";

        } else if (availableBytes >= 2 && _head1[0] == (byte) 0xFF
                && _head1[1] == (byte) 0xFE) {
            enc = "UTF-16LE";
            unreadBytes -= 2;

        } else if (availableBytes >= 4 && _head1[0] == (byte) 0x00
                && _head1[1] == (byte) 0x00 && _head1[2] == (byte) 0xFE
                && _head1[3] == (byte) 0xFF) {
            unreadBytes -= 4;
            enc = "UTF-32BE";

        } else {
            enc = charsetName;
        }

        // Example: EF BB BF 41 gives availableBytes 4 and unreadBytes 1, so only the 0x41 at index
        // 3 is pushed back. An empty stream reads -1, which leaves unreadBytes at -1 and nothing
        // to push back.
        if (unreadBytes > 0)
            pin.unread(_head1, availableBytes - unreadBytes, unreadBytes);
        else if (unreadBytes < -1)
            pin.unread(_head1, 0, 0);

        // enc is null only when no mark matched and charsetName was null, and that case uses the
        // platform default charset.
        if (enc == null)
            reader = new InputStreamReader(pin);
        else
            reader = new InputStreamReader(pin, enc);
    }

    @Override
    public int read(char cbuf[], int off, int len) throws IOException {
        return reader.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
