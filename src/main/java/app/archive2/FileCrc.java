/*
 * Computes the CRC32 checksum of a file by reading it in 16 KiB chunks. Each chunk's byte count is
 * reported to an optional progress monitor, and the run stops early when that monitor asks for all
 * tasks to be cancelled. Read and open failures reach the caller as ZipException.
 */
package app.archive2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import net.lingala.zip4j.exception.ZipException;

import net.lingala.zip4j.progress.ProgressMonitor;

public abstract class FileCrc {

    /**
     * Streams the file through CRC32 and returns the checksum as an unsigned 32-bit value in a
     * long. A cancelled run returns 0 after setting the result to cancelled and the state to ready.
     */
    public static long calculateCrc(String file, ProgressMonitor progressMonitor) throws ZipException {
        // The path is validated before any stream is opened, so a null or empty name fails without
        // touching the file system.
        if (!FileValidator.isValid(file)) {
            throw new ZipException("input file is null or empty, cannot calculate CRC for the file");
        }

        InputStream inputStream = null;
        try {
            FileValidator.checkReadable(file);
            inputStream = new FileInputStream(new File(file));

            long value = 0;
            byte[] buff = new byte[16384];
            int readLen = -1;

            CRC32 crc32 = new CRC32();
            // A short final read only updates the CRC over readLen bytes, so stale bytes left in
            // the buffer are never counted.
            while ((readLen = inputStream.read(buff)) != -1) {
                crc32.update(buff, 0, readLen);

                if (progressMonitor != null){
                    progressMonitor.updateWorkCompleted(readLen);
                    // Cancellation is checked after the chunk is counted, so a cancelled monitor
                    // shows partial work; since 0 is also a possible CRC, callers must check the
                    // monitor result.
                    if (progressMonitor.isCancelAllTasks()){
                        progressMonitor.setResult(ProgressMonitor.RESULT_CANCELLED);
                        progressMonitor.setState(ProgressMonitor.STATE_READY);
                        return 0;
                    }
                }
            }

            value = crc32.getValue();

            return value;
        } catch (IOException e) {
            throw new ZipException(e);
        } catch (Exception e) {
            // Any other exception raised in the try, including a ZipException from checkReadable,
            // is wrapped again as a new ZipException.
            throw new ZipException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // This throw comes from the finally block, so a close failure replaces the
                    // computed checksum or any earlier exception.
                    throw new ZipException("error while closing the file after calculating crc");
                }
            }
        }
    }
}
