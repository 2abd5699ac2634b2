/*
 * Reads the ZIP end-of-central-directory record to learn whether the archive spans several disks.
 * The constructor opens the file read-only. parse() searches backwards from the end for the record
 * signature, then reads the record's fields in their stored order, keeping the disk number, the
 * total entry count and the central directory offset. The file is closed in that read's finally
 * block, so each instance reads its record only once.
 */
package app.archive2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.exception.ZipExceptionConstants;
import net.lingala.zip4j.util.InternalZipConstants;

import org.test.flashtest.util.AppLog;

public class ZipHeaderReader {
    @SuppressWarnings("unused") final private boolean disabled = false;
    private RandomAccessFile randomAccessFile = null;
    /**
     * Disk number from the record; any value above 0 marks the archive as split.
     */
    private int currentDiskNumber;
    private long centralDirOffset;
    private boolean splitArchive;
    private int totalEntryCount;

    /**
     * If the file cannot be opened, the error is logged and the handle stays null, so a later
     * parse throws with the randomAccessFileNull code.
     */
    public ZipHeaderReader(File file) {
        try {
            randomAccessFile = new RandomAccessFile(file, "r");
        } catch (FileNotFoundException e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Places the four input bytes first and four zero bytes after them, so an 8-byte reader can
     * decode a 4-byte field.
     */
    private byte[] expandTo8Bytes(byte[] input) throws ZipException {
        if (input == null) {
            throw new ZipException("input parameter is null, cannot expand to 8 bytes");
        }

        if (input.length != 4) {
            throw new ZipException("invalid byte length, cannot expand to 8 bytes");
        }

        byte[] output = new byte[8];
        System.arraycopy(input, 0, output, 0, 4);
        return output;
    }

    private void logMessage(String msg) {
    }

    private void readEndOfCentralDirectory() throws ZipException {
        if (randomAccessFile == null) {
            throw new ZipException("random access file was null", ZipExceptionConstants.randomAccessFileNull);
        }
        try {
            byte[] intBuff = new byte[4];
            // Starts at the last offset where a fixed-size record could begin, then steps back one
            // byte per try.
            long pos = randomAccessFile.length() - InternalZipConstants.ENDHDR;
            int retry = 0;
            // scan backwards for the end of central directory signature
            while (true) {
                randomAccessFile.seek(pos);
                retry++;
                // retry is raised before the test, so the search stops after 3001 positions; a
                // record further back, such as one behind a long archive comment, is not found.
                if (ByteUtils.readSignature(randomAccessFile, intBuff) == InternalZipConstants.ENDSIG || retry > 3000) {
                    break;
                }
                pos--;
            }

            // The loop can also end by reaching its limit, so the last bytes read are checked
            // again before any field is trusted.
            if (ByteUtils.readUnsignedInt(intBuff, 0) != InternalZipConstants.ENDSIG) {
                throw new ZipException("zip headers not found. probably not a zip file");
            }

            intBuff = new byte[4];

            // number of the disk
            // (should be zero
            // if splitting is
            // not used)
            byte[] shortBuff = new byte[2];
            // Each readFully advances the file pointer, so these reads must stay in the record's
            // field order.
            readFully(randomAccessFile, shortBuff);
            currentDiskNumber = ByteUtils.readUnsignedShort(shortBuff, 0);
            if (currentDiskNumber > 0) {
                splitArchive = true;
            }
            logMessage("현재 디스크번호: " + currentDiskNumber);

            // number of the disk with CD start
            readFully(randomAccessFile, shortBuff);
            int diskNumberStartCentralDir = ByteUtils.readUnsignedShort(shortBuff, 0);
            logMessage("Central Directory가 시작되는 disk 번호: " + diskNumberStartCentralDir);

            // no of entries in the disk
            readFully(randomAccessFile, shortBuff);
            int noOfEntriesInDisk = ByteUtils.readUnsignedShort(shortBuff, 0);
            logMessage("현재 디스크내 총 Central Directory 개수: " + noOfEntriesInDisk);

            // no of entries in the central directory
            readFully(randomAccessFile, shortBuff);
            totalEntryCount = ByteUtils.readUnsignedShort(shortBuff, 0);
            logMessage("총 Central Directory 개수: " + totalEntryCount);

            // size of central directory
            readFully(randomAccessFile, intBuff);
            long centralDirSize = ByteUtils.readUnsignedInt(intBuff, 0);
            logMessage("Central Directory 사이즈: " + centralDirSize);

            // offset to the start of the central dir
            readFully(randomAccessFile, intBuff);

            // The offset is stored as four bytes and widened so it is read as an unsigned value.
            centralDirOffset = ByteUtils.readUnsignedLong(expandTo8Bytes(intBuff), 0);
            logMessage("(해당 디스크 기준으로) Central Directory 시작 오프셋 : " + centralDirOffset);

            // zip file comment length
            readFully(randomAccessFile, shortBuff);
            int commentLength = ByteUtils.readUnsignedShort(shortBuff, 0);
            logMessage("커멘트 길이 : " + commentLength);
            // Comment bytes are read and discarded, which keeps the pointer past the record.
            if (commentLength > 0) {
                byte[] commentBuf = new byte[commentLength];
                readFully(randomAccessFile, commentBuf);
            }
            if (currentDiskNumber > 0) {
                logMessage("Split File");
            }
            return;
        } catch (IOException e) {
            throw new ZipException("Probably not a zip file or a corrupted zip file", e, ZipExceptionConstants.notZipFile);
        } finally {
            try {
                // Runs on success and on failure, so the handle is unusable after the first parse.
                randomAccessFile.close();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * Performs a single read into the whole buffer; only an end-of-file result raises, and
     * otherwise the buffer is returned as read.
     */
    private byte[] readFully(RandomAccessFile randomAccessFile, byte[] b) throws ZipException {
        try {
            int l = randomAccessFile.read(b, 0, b.length);

            if (l == -1) {
                throw new ZipException("unexpected end of file when reading short buff");
            }

            return b;
        } catch (IOException e) {
            throw new ZipException("IOException when reading short buff", e);
        }
    }

    /**
     * Parses on every call, so the flag reflects this call's read of the record.
     */
    public boolean isSplitArchive() throws ZipException {
        parse();
        return splitArchive;
    }

    public void parse() throws ZipException {
        readEndOfCentralDirectory();
    }

}
