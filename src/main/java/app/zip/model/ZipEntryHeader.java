package app.zip.model;

import java.io.UnsupportedEncodingException;

import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jUtil;

/**
 * One entry of an EncryptedZipArchive: zip4j's file header, with the charset its name was decoded
 * with so that the raw name bytes can be decoded again under another charset.
 */
public class ZipEntryHeader {
    private final FileHeader header;
    private final String nameCharset;
    private final String storedName;
    /** Name of the cache file the entry was extracted to, and whether it is there (comic viewer). */
    public String cacheName;
    public boolean cached;

    public ZipEntryHeader(FileHeader header, String charset) {
        this.header = header;
        this.storedName = header.getFileName();
        if (header.isFileNameUTF8Encoded()) {
            nameCharset = "UTF-8";
        } else if (Zip4jUtil.isStringNotNullAndNotEmpty(charset)) {
            nameCharset = charset;
        } else {
            nameCharset = "Cp850";
        }
    }

    public FileHeader getFileHeader() {
        return header;
    }

    public String getFileName() {
        return header.getFileName();
    }

    public void setFileName(String name) {
        header.setFileName(name);
    }

    /** The name as stored in the archive, before any decoding. */
    public byte[] getFileNameBytes() {
        try {
            return storedName.getBytes(nameCharset);
        } catch (UnsupportedEncodingException e) {
            return storedName.getBytes();
        }
    }

    public boolean isFileNameUtf8() {
        return header.isFileNameUTF8Encoded();
    }

    public boolean isDirectory() {
        return header.isDirectory();
    }

    public boolean isEncrypted() {
        return header.isEncrypted();
    }

    public void setPassword(char[] password) {
        header.setPassword(password);
    }

    public long getCompressedSize() {
        return header.getCompressedSize();
    }

    public long getUncompressedSize() {
        return header.getUncompressedSize();
    }

    public long getCrc() {
        return header.getCrc32();
    }

    public int getCompressionMethod() {
        return header.getCompressionMethod();
    }

    /** Modification time in milliseconds. */
    public long getLastModifiedTime() {
        return Zip4jUtil.dosToJavaTme(header.getLastModFileTime());
    }

    public String getRelativeFilePath() {
        return header.getFileName();
    }

    public String getRelativeFileName() {
        return header.getFileName();
    }
}
