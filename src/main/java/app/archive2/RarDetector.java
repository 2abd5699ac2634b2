/*
 * Decides whether a file is a RAR archive by scanning its first blocks for a marker. Blocks are
 * read in fixed 8-byte steps, and the marker must begin each block and be followed by an accepted
 * version byte. The scan is capped in length. Any error is logged and reported as not a RAR
 * archive.
 */
package app.archive2;

import java.io.File;
import java.io.RandomAccessFile;

import org.test.flashtest.util.AppLog;

/**
 * Rar Archive를 판독하기 위한 class
 *
 */
public class RarDetector {
    /**
     * Only this six-byte prefix is matched; the seventh byte is tested separately in isRarArchive.
     */
    private final static byte[] rarMarker = new byte[]{0x52, 0x61, 0x72, 0x21, 0x1A, 0x07};
    private final static byte[] rar4Signature = new byte[]{0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00};
    private final static byte[] rar5Signature = new byte[]{0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00};
    private File archiveFile;

    public RarDetector(String archiveFile) {
        this.archiveFile = new File(archiveFile);
    }

    /**
     * Returns true only when both arrays hold at least len bytes and their first len bytes are
     * equal; len of 0 yields false because same is set only on the last index.
     */
    private boolean hasPrefix(byte[] b1, byte[] b2, int len) {
        if (b1 == null || b2 == null) {
            return false;
        }
        if (b1.length < len || b2.length < len) {
            return false;
        }
        boolean same = false;
        for (int i = 0; i < len; i++) {
            if (b1[i] != b2[i]) {
                break;
            }
            if (i == len - 1) {
                same = true;
            }
        }
        return same;
    }

    /**
     * Scans the file in 8-byte blocks for the RAR marker followed by a version byte of 0 or 1.
     *
     * @return true if a RAR marker was found
     */
    public boolean isRarArchive() {
        boolean bRet = false;
        if (archiveFile.exists()) {
            RandomAccessFile randomAccessFile = null;
            try {
                int retry = 0;
                randomAccessFile = new RandomAccessFile(archiveFile, "r");
                // Files of 100 bytes or less are rejected without reading any data.
                if (!(randomAccessFile.length() > 100L)) {
                    return bRet;
                }

                byte[] buffer = new byte[8];

                // Reads stay aligned to multiples of 8, so a marker is seen only when it starts at
                // such an offset; a short final read ends the loop.
                while ((randomAccessFile.read(buffer)) == buffer.length) {
                    for (int i = 0; i < buffer.length; ++i) {
                        int c = buffer[i];
                    }

                    // Counting from 0, the break fires on the 30001st pass, so at most 30000
                    // blocks (240000 bytes) are examined.
                    if (retry++ >= 30000) {
                        break;
                    }

                    if (hasPrefix(buffer, rarMarker, rarMarker.length)) {
                        // Index 6 is the byte right after the marker; 0 or 1 is accepted.
                        if (buffer[6] == 0x00 || buffer[6] == 0x01) {
                            System.out.println("Found");
                            bRet = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are only logged, leaving the result false.
                AppLog.logThrowable(e);
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (Exception e2) {
                        AppLog.logThrowable(e2);
                    }
                }
            }
        }
        return bRet;
    }


}
