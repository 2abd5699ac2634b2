package org.test.flashtest.zip.org.apache.tools.tar;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes of a stream that holds more, such as one entry of a tar
 * stream. Closing it leaves that stream open, for the entries after it.
 */
public class SizeLimiterInputStream extends InputStream {
	private final InputStream in;
	private long remaining;

	public SizeLimiterInputStream(InputStream in, long size) {
		this.in = in;
		this.remaining = size;
	}

	@Override
	public int read() throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		int b = in.read();
		if (b >= 0) {
			remaining--;
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		int n = in.read(buffer, offset, (int) Math.min(length, remaining));
		if (n > 0) {
			remaining -= n;
		}
		return n;
	}

	@Override
	public void close() {
	}
}
