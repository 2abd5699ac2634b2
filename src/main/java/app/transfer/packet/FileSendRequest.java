/*
 * Describes one file or folder of a transfer and sends it in two stages. writeTo puts the packet
 * header and the metadata fields into a ByteBuffer. sendFile then streams the file's bytes to an
 * OutputStream and reports progress to a TransferListener. The length in the header already counts
 * those streamed bytes, so sendFile's output has to follow the buffer's contents on the same
 * stream. cancel only sets a flag that nothing in this class reads.
 */
package app.transfer.packet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.test.flashtest.util.AppLog;
import listener.TransferListener;

public class FileSendRequest implements OutgoingPacket {
    public int cmdId;
    public File file;
    public String text;
    boolean cancelled;
    public int fileCount;
    public int fileIndex;
    public long transferId;
    public MultiFileSendTask parentTask;

    public FileSendRequest(String text, File file, int fileCount, int fileIndex, long transferId,MultiFileSendTask parentTask) {
        this.text = text;
        this.file = file;
        cmdId = 5;
        this.fileCount = fileCount;
        this.fileIndex = fileIndex;
        this.transferId = transferId;
        this.parentTask=parentTask;
        cancelled = false;
    }

    @Override
    public int getCmdId() {
        return 5;
    }

    /**
     * Returns the transfer id, not a creation time.
     */
    @Override
    public long getTimestamp() {
        return transferId;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean writeTo(ByteBuffer buffer) throws UnsupportedEncodingException {
        // Writes nothing and returns false when the path is missing or unreadable.
        if (file.exists() && file.canRead()) {
            byte[] jtext = text.getBytes("UTF-8");
            // Fixed part: 8 for the text tag and count, plus 40 for the three numeric fields (12 +
            // 12 + 16). Adding the file's 8-byte tag/count and its bytes gives 56 + text + file
            // length in total, e.g. 20 text bytes and a 1000-byte file give 1076.
            long packetlen = 8 + jtext.length + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 8;

            long fileLength = file.length();
            packetlen += fileLength + 8;

            buffer.putInt(cmdId);
            buffer.putLong(packetlen);
            //fileCount
            buffer.putInt(3);
            buffer.putInt(4);
            buffer.putInt(fileCount);
            //index
            buffer.putInt(3);
            buffer.putInt(4);
            buffer.putInt(fileIndex);
            //transferId
            buffer.putInt(4);
            buffer.putInt(8);
            buffer.putLong(transferId);

            buffer.putInt(1);
            buffer.putInt(jtext.length);
            buffer.put(jtext);

            // Tag 2 announces the file body. The cast keeps only the low 32 bits of the size, and
            // the body bytes are sent later by sendFile.
            buffer.putInt(2);
            buffer.putInt((int) file.length());

            return true;
        }
        return false;
    }

    public boolean sendFile(TransferListener listener, OutputStream os) {
        // Folders carry no bytes, so they are reported complete as 1 of 1 and the stream is only
        // flushed; an empty file is handled the same way without being opened.
        if (file.exists() && file.isDirectory()) {
            listener.onFileSendProgress(this, fileCount, fileIndex, 1, 1);
            try {
                os.flush();
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
            return true;
        } else if (file.exists() && file.isFile() && file.canRead()) {
            try {
                long fileLength = file.length();
                if (fileLength <= 0) {
                    listener.onFileSendProgress(this, fileCount, fileIndex, 1, 1);
                    os.flush();
                    return true;
                }
                FileInputStream fis = new FileInputStream(file);
                try {
                byte[] buffer = new byte[65535];
                long readed = 0;
                int nr = -1;
                int percent = 0;
                int prevPercent = -1;

                while ((nr = fis.read(buffer)) > -1) {
                    os.write(buffer, 0, nr);
                    readed += nr;
                    // Progress is reported only when the whole-number percent rises, so there are
                    // at most about 101 callbacks; e.g. with 200000 bytes the first 65535-byte
                    // chunk gives 32%.
                    percent = (int) (((double) readed / fileLength) * 100);
                    if (percent > prevPercent) {
                        listener.onFileSendProgress(this, fileCount, fileIndex, fileLength, readed);
                        prevPercent = percent;
                    }
                    Thread.sleep(0);
                }
                // A final callback with equal values is made even when the last chunk already
                // reported 100%.
                listener.onFileSendProgress(this, fileCount, fileIndex, fileLength, fileLength);
                } finally {
                    fis.close();
                }
                os.flush();
                return true;
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        return false;
    }
}
