package app.web;

import java.io.IOException;
import java.io.InputStream;

public class LineReader {
    private InputStream in;

    public LineReader(InputStream in) {
        this.in = in;
    }

    // Reads bytes up to and including '\n', at most maxLen of them; -1 if the stream ended before any byte.
    public int readLine(byte[] buffer, int offset, int maxLen) throws IOException {
        if (maxLen <= 0) {
            return 0;
        }
        int totalBytes = 0;
        while (true) {
            int c = this.in.read();
            if (c == -1) {
                break;
            }
            buffer[offset++] = (byte) c;
            totalBytes++;
            if (c == 10 || totalBytes == maxLen) {
                break;
            }
        }
        return totalBytes > 0 ? totalBytes : -1;
    }
}
