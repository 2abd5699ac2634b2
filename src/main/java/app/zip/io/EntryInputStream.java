/*
 * Input stream over a ResolverListAdapter that passes each byte it reads to the adapter's checker
 * when one exists, and on close asks that checker to verify what it got.
 */
package app.zip.io;

import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.exception.ZipException;

public class EntryInputStream extends InputStream {
    private ResolverListAdapter reader;

    public EntryInputStream(ResolverListAdapter reader) {
        super();
        this.reader = reader;
    }

    /**
     * Closes the reader first, then verifies unless the flag is true; a ZipException from either
     * step becomes an IOException that keeps only the message.
     */
    public void closeStream(boolean skipCheckIfDecryptionCompleteSuccessfully) throws IOException {
        try {
            reader.close();
            if (!skipCheckIfDecryptionCompleteSuccessfully) {
                if (reader.getChecker() != null) {
                    reader.getChecker().verify();
                }
            }
        } catch (ZipException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public int available() {
        return reader.available();
    }

    @Override
    public void close() throws IOException {
        closeStream(false);
    }

    @Override
    public int read() throws IOException {
        int readVal = reader.read();
        // A result of -1 means end of stream, so it is not fed to the checker.
        if (readVal != -1 && reader.getChecker() != null) {
            reader.getChecker().addBytes(new byte[] {(byte) readVal}, 0, 1);
        }
        return readVal;
    }

    @Override
    public long skip(long toSkip) throws IOException {
        // Skipped bytes go straight to the reader and never reach the checker.
        return reader.skip(toSkip);
    }

    @Override
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        int readLen = reader.read(b, off, len);
        // Only a positive count is fed to the checker, so results of 0 or -1 add nothing.
        if (readLen > 0) {
            if (reader.getChecker() != null) {
                reader.getChecker().addBytes(b, off, readLen);
            }
        }
        return readLen;
	}
}
