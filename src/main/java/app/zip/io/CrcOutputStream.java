/*
 * Output stream that adds every written byte to the inherited checksum and byte count before
 * handing it to ChecksumOutputStream's write. The one-byte and whole-array forms both go through
 * the three-argument write, so each byte is counted once.
 */
package app.zip.io;

import java.io.IOException;
import java.io.OutputStream;

import cipher.CipherSpec;

public class CrcOutputStream extends ChecksumOutputStream {

	public CrcOutputStream(OutputStream outputStream, CipherSpec cipherSpec, byte[] inBuff) {
		super(outputStream, cipherSpec, inBuff);
	}

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b)
            throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len)
            throws IOException {
        checksum.update(b, off, len);
        addCount(len);
        super.write(b, off, len);
    }
}
