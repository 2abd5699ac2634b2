/*
 * Receives a single file in stages, using offsets counted from 0. readHeader reads the info length
 * at 0-8 and the JSON from 8 to 8 + headerLength, and parseFileInfo takes the name and size from
 * that JSON. receiveFile reads the tag/length pair up to 16 + headerLength, checks it, then
 * streams the body under TransportPaths.transportDir. headerParsed and bodyReceived make repeated
 * calls return without rereading, and reset clears them for the next file.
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

public class IncomingFilePacket implements TransferEvent {
    public String jsonText;
    private ByteBuffer buffer;

    public int cmdId;
    public long timestamp;

    private String fileName;
    private long fileSize;
    private int headerLength;
    private boolean headerParsed;
    private boolean bodyReceived;
    public File file;

    public IncomingFilePacket(ByteBuffer buffer) {
        this.buffer = buffer;
        jsonText = "";
        headerParsed = false;
        bodyReceived = false;
        headerLength = 0;
        fileSize = 0;
        cmdId = 0;
        timestamp = System.currentTimeMillis();
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void receiveFile(TransferListener listener, InputStream is, BufferCursor bufferCursor, byte[] buffer) throws Exception {
        // 파일 데이터를 읽는다.
        if(!bodyReceived) {
            // read file length
            long startPos = bufferCursor.getOffset();
            // Example: with a 60-byte JSON header, the length field spans offsets 68 to 76.
            long endPos = 16 + headerLength;
            if(startPos < endPos) {
                int readLen = (int)(endPos - startPos);
                int nr = is.read(buffer, (int)startPos, readLen);
                startPos += nr;
                bufferCursor.setOffset(startPos);
            }

            if(bufferCursor.getOffset() == endPos) {
                verifyLength();
            }

            // read file data from input stream
            long totalLen = getFileSize();

            File dir = new File(TransportPaths.transportDir);
            dir.mkdirs();
            file = resolveInDir(dir, fileName);

            // A zero size skips the loop, but opening the stream still creates or truncates the
            // file, so an empty file results.
            FileOutputStream fos = new FileOutputStream(file);
            try {
            long fileRecv = 0;
            // The size is narrowed to int for the progress callback, which receives the length,
            // the bytes so far and the percent.
            int fileLen = (int) getFileSize();
            int percent = 0;
            int prevPercent = -1;
            while(fileRecv < totalLen) {
                int readByte = Math.min((int)(totalLen - fileRecv), buffer.length);
                int nr = is.read(buffer, 0, readByte);
                fileRecv += nr;

                fos.write(buffer, 0, nr);
                fos.flush();

                percent = (int)((double)fileRecv / fileLen * 100);
                // 진행상황을 listener 에 알려준다.
                if(percent > prevPercent) {
                    listener.onFileReceiveProgress(this, fileLen, (int) fileRecv, percent);
                    prevPercent = percent;
                }
            }
            } finally {
                fos.close();
            }

            bodyReceived = true;
        }
    }

    /**
     * Reads the tag and length ints that follow the JSON in the ByteBuffer. The int is widened for
     * the comparison, so only sizes within int range can match.
     */
    public void verifyLength() throws Exception {
        buffer.getInt();
        int len = buffer.getInt();
        if(fileSize != len) {
            throw new Exception("File Length Error");
        }
    }

    /**
     * Same containment check as IncomingFileAck: the canonical path must be the folder or lie
     * under it, otherwise IOException.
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

    public void readHeader(InputStream is, BufferCursor bufferCursor, byte[] buffer) throws IOException {
        // Returns at once after the JSON has been decoded, so repeated calls do nothing.
        if(headerParsed) return;

        // fileinfo length
        long startPos = bufferCursor.getOffset();
        long endPos = 8;
        // Only the bytes still missing below offset 8 are requested.
        if(startPos < endPos) {
            int readLen = (int)(endPos - startPos);
            int nr = is.read(buffer, (int)startPos, readLen);
            bufferCursor.setOffset(startPos + nr);
            startPos = bufferCursor.getOffset();
        }

        if(startPos == endPos) {
            readHeaderLength();
        }

        // fileinfo json document
        endPos = 8 + getHeaderLength();
        if(startPos < endPos) {
            int readLen = (int)(endPos - startPos);
            int nr = is.read(buffer, (int)startPos, readLen);
            bufferCursor.setOffset(startPos + nr);
            startPos = bufferCursor.getOffset();
        }

        if(startPos == endPos) {
            parseFileInfo();
        }
    }

    /**
     * Marks the header parsed before decoding, so a malformed document is not read again. Errors
     * are logged and leave the name and size unchanged.
     */
    public void parseFileInfo() {
        String infoStr = "";
        byte[] infoBuffer = new byte[headerLength];
        if(headerLength > 0) {
            buffer.get(infoBuffer, 0, headerLength);
            if(infoBuffer[0] != 0) {
                infoStr = ByteStrings.decode(infoBuffer, "utf-8");
            }
        }
        jsonText = infoStr;
        headerParsed = true;

        try {
            JSONObject root = new JSONObject(jsonText);
            JsonFields jfRoot = new JsonFields(root);
            JSONObject json = jfRoot.getObject("fileinfo");
            if (json != null) {
                JsonFields jfInfo = new JsonFields(json);
                fileName = jfInfo.getString("filename", "");
                fileSize = jfInfo.getLong("filesize", 0L);
                cmdId = jfInfo.getInt("cmdId", 0);
            }
        } catch(Exception e) {
            AppLog.logThrowable(e);
        }
    }

    public void readHeaderLength() {
        // Skips the 4-byte tag and leaves the ByteBuffer at offset 8, where parseFileInfo then
        // reads the JSON.
        buffer.position(4);
        headerLength = buffer.getInt();
    }

    /**
     * Clears the ByteBuffer and both stage flags so the object can take the next file; fileName
     * and cmdId keep their values.
     */
    public void reset() {
        jsonText = "";
        headerParsed = false;
        bodyReceived = false;
        headerLength = 0;
        fileSize = 0;
        buffer.clear();
    }
}
