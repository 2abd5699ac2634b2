/*
 * Receives one entry of a multi-file transfer in stages. readHeader pulls the count, index,
 * transfer-id and file-info fields off an InputStream into a byte array, at offsets kept by a
 * BufferCursor. parseFileInfo decodes the JSON for the name, size and folder flag. receiveFile
 * checks the announced length and writes the body under TransportPaths.transportDir. Numeric
 * values are read in order from the ByteBuffer given at construction, so that buffer has to expose
 * the bytes read into the array, and readHeader must reach parseFileInfo before receiveFile uses
 * the name.
 */
package app.transfer.packet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import json.JsonFields;
import text.ByteStrings;
import org.test.flashtest.util.AppLog;
import listener.TransferListener;
import transfer.BufferCursor;
import transfer.TransportPaths;

public class IncomingFileAck implements TransferEvent {
    private final String tag = "MultiFileSendAck";
    public String jsonText;
    private ByteBuffer buffer;

    public int cmdId;

    private String fileName;
    private long fileSize;
    private int headerLength;
    public long transferId;

    public File file;
    private boolean directory;
    public int fileCount;
    public int fileIndex;

    public IncomingFileAck(ByteBuffer buffer) {
        this.buffer = buffer;
        jsonText = "";
        headerLength = 0;
        fileSize = 0;
        cmdId = 0;
        fileCount = 0;
        fileIndex = 0;
        directory = false;
    }


    public long getFileSize() {
        return fileSize;
    }

    public long getTransferId()
    {
        return transferId;
    }


    public boolean isDirectory() {
        return directory;
    }

    /**
     * Each field is fetched with one read call from the cursor offset, and its value is decoded
     * only when that call filled it completely. Starting from 0, the fields span 0-12 (count),
     * 12-24 (index), 24-40 (transfer id), 40-48 (info tag and length), then headerLength bytes of
     * JSON.
     */
    public void readHeader(InputStream is, BufferCursor bufferCursor, byte[] buffer) throws IOException {
        //fileCount
        long startPos = bufferCursor.getOffset();
        long endPos = startPos + 12;
        int readLen = (int) (endPos - startPos);
        int nr = is.read(buffer, (int) startPos, readLen);
        bufferCursor.setOffset(startPos + nr);
        startPos = bufferCursor.getOffset();

        if (startPos == endPos) {
            // Each numeric field is tag, byte count, value, so the first two ints are skipped.
            this.buffer.getInt();
            this.buffer.getInt();
            fileCount = this.buffer.getInt();
        }
        //fileIndex
        endPos = startPos + 12;
        nr = is.read(buffer, (int) startPos, (int) (endPos - startPos));
        bufferCursor.setOffset(startPos + nr);
        startPos = bufferCursor.getOffset();

        if (startPos == endPos) {
            this.buffer.getInt();
            this.buffer.getInt();
            fileIndex = this.buffer.getInt();
        }
        //transfer id
        endPos = startPos + 16;
        nr = is.read(buffer, (int) startPos, (int) (endPos - startPos));
        bufferCursor.setOffset(startPos + nr);
        startPos = bufferCursor.getOffset();
        if(startPos==endPos)
        {
            this.buffer.getInt();
            this.buffer.getInt();
            transferId=this.buffer.getLong();
        }
        // fileinfo length
        endPos = startPos + 8;
        nr = is.read(buffer, (int) startPos, (int) (endPos - startPos));
        bufferCursor.setOffset(startPos + nr);
        startPos = bufferCursor.getOffset();

        if (startPos == endPos) {
            this.buffer.getInt();
            headerLength = this.buffer.getInt();
        }
        // fileinfo json document
        endPos = endPos + headerLength;
        if (startPos < endPos) {
            nr = is.read(buffer, (int) startPos, (int) (endPos - startPos));
            bufferCursor.setOffset(startPos + nr);
            startPos = bufferCursor.getOffset();
        }
        if (startPos == endPos) {
            parseFileInfo();
        }

    }


    /**
     * Reads the 8-byte tag/length field that follows the header and checks it against the JSON
     * size. Then it creates the folder, or writes exactly fileSize bytes to the resolved file
     * while reporting progress.
     */
    public void receiveFile(TransferListener listener, InputStream is, BufferCursor bufferCursor, byte[] buffer) throws Exception {
        // read fileLength
        long startPos = bufferCursor.getOffset();
        long endPos = startPos + 8;
        if (startPos < endPos) {
            int readLen = (int) (endPos - startPos);
            int nr = is.read(buffer, (int) startPos, readLen);
            startPos += nr;
            bufferCursor.setOffset(startPos);
        }
        if (bufferCursor.getOffset() == endPos) {
            verifyLength();
        }
        // read file data from input stream
        long totalLen = getFileSize();

        File dir = new File(TransportPaths.transportDir);
        dir.mkdirs();
        file = resolveInDir(dir, fileName);
        // A folder entry is created with its parents and an empty file as a zero-length file; both
        // report 1 of 1.
        if (isDirectory()) {
            file.mkdirs();
            listener.onMultiFileReceiveProgress(this, fileCount, fileIndex, 1, 1);
        } else {
            long fileRecv = 0;
            long fileLen = getFileSize();
            if (fileLen <= 0) {

                file.createNewFile();
                listener.onMultiFileReceiveProgress(this, fileCount, fileIndex, 1, 1);
            } else {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                int percent = 0;
                int prevPercent = -1;
                while (fileRecv < totalLen) {
                    // Each read asks for no more than the bytes still owed, e.g. 100000 bytes with
                    // a 65536-byte array take one full chunk, then 34464.
                    int readByte = (int) Math.min(totalLen - fileRecv, buffer.length);
                    int nr = is.read(buffer, 0, readByte);
                    fileRecv += nr;
                    fos.write(buffer, 0, nr);
                    fos.flush();

                    // The callback fires only when the whole-number percent rises.
                    percent = (int) ((double) fileRecv / fileLen * 100);
                    // 진행상황을 listener 에 알려준다.
                    if (percent > prevPercent) {
                        listener.onMultiFileReceiveProgress(this, fileCount, fileIndex, fileLen, fileRecv);
                        prevPercent = percent;
                    }
                }
                } finally {
                    fos.close();
                }
            }
        }
    }


    /**
     * Consumes the tag int and then the length int from the ByteBuffer; e.g. a 5000000000-byte
     * size is compared as 705032704.
     */
    public void verifyLength() throws Exception {
        buffer.getInt();
        int len = buffer.getInt();
        // The field holds the size's low 32 bits, so a file over 2 GB is checked on those.
        if ((int) fileSize != len) {
            AppLog.logError(tag,"length="+len+",fileLeng="+fileSize);
            throw new Exception("File Length Error");
        }
    }

    /**
     * Builds dir/name and throws IOException unless its canonical form is the folder itself or
     * lies below it, so a name such as "../x" is refused. The separator is appended only when the
     * base lacks one, as for a root folder.
     */
    private static File resolveInDir(File dir, String name) throws IOException {
        File target = new File(dir, name);
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Reads headerLength bytes from the ByteBuffer's current position, and a leading zero byte
     * yields an empty string. Malformed JSON, or a missing "fileinfo" object, is logged and leaves
     * the previous values in place.
     */
    public void parseFileInfo() {
        String infoStr = "";
        byte[] infoBuffer = new byte[headerLength];
        if (headerLength > 0) {
            buffer.get(infoBuffer, 0, headerLength);
            if (infoBuffer[0] != 0) {
                infoStr = ByteStrings.decode(infoBuffer, "utf-8");
            }
        }
        jsonText = infoStr;

        try {
            JSONObject root = new JSONObject(jsonText);
            JsonFields jfRoot = new JsonFields(root);
            JSONObject json = jfRoot.getObject("fileinfo");
            if (json != null) {
                JsonFields jfInfo = new JsonFields(json);
                fileName = jfInfo.getString("filename", "");
                fileSize = jfInfo.getLong("filesize", 0L);
                directory = jfInfo.getBoolean("isdirectory", false);
                cmdId = jfInfo.getInt("cmdId", 0);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Clears the ByteBuffer and the header state; fileCount, fileIndex, transferId, fileName and
     * cmdId keep their values.
     */
    public void reset() {
        jsonText = "";
        headerLength = 0;
        fileSize = 0;
        directory = false;
        buffer.clear();
    }
}
