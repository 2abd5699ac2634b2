package app.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.zip.model.ZipEntryHeader;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.SplitOutputStream;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.CRCUtil;
import net.lingala.zip4j.util.Zip4jConstants;
import zipprogress.ProgressMonitor;

/**
 * A zip archive read and written through zip4j: encrypted (zip standard or AES) and split
 * archives, entry names in a chosen charset, and an archive built file by file with the callbacks
 * of a ProgressMonitor.
 */
public class EncryptedZipArchive {
    private final ZipFile zipFile;
    private final File file;
    private final ProgressMonitor monitor;
    private String charset;
    private volatile boolean aborted;

    public EncryptedZipArchive(File file) throws ZipException {
        this(file, null);
    }

    public EncryptedZipArchive(String path) throws ZipException {
        this(new File(path), null);
    }

    public EncryptedZipArchive(File file, ProgressMonitor monitor) throws ZipException {
        this.file = file;
        this.monitor = monitor;
        this.zipFile = new ZipFile(file);
    }

    /** Charset of the entry names that are not flagged as UTF-8. */
    public void setCharset(String charset) throws ZipException {
        this.charset = charset;
        zipFile.setFileNameCharset(charset);
    }

    public boolean isEncrypted() throws ZipException {
        return zipFile.isEncrypted();
    }

    public boolean isSplitArchive() throws ZipException {
        return zipFile.isSplitArchive();
    }

    public void setPassword(String password) throws ZipException {
        zipFile.setPassword(password);
    }

    /** The entries in archive order. */
    public List getFileHeaders() throws ZipException {
        List headers = zipFile.getFileHeaders();
        ArrayList<ZipEntryHeader> entries = new ArrayList<ZipEntryHeader>();
        if (headers != null) {
            for (Object header : headers) {
                entries.add(new ZipEntryHeader((FileHeader) header, charset));
            }
        }
        return entries;
    }

    /** The entry's data; its CRC is checked when the stream is closed. */
    public ZipInputStream getInputStream(ZipEntryHeader header, byte[] buffer) throws ZipException {
        if (aborted) {
            throw new ZipException("aborted");
        }
        return zipFile.getInputStream(header.getFileHeader());
    }

    /** Stops a running createZipFile at its next file or buffer. */
    public void abort() {
        aborted = true;
        if (monitor != null) {
            monitor.cancelAllTasks();
        }
    }

    public void close() {
    }

    private boolean isCancelled() {
        return aborted || (monitor != null && monitor.isCancelAllTasks());
    }

    /**
     * Writes the given files and folders into a new archive, replacing the file. Entry names are
     * taken relative to the parameters' default folder path. With split set, the archive is cut
     * into parts of splitLength bytes (.z01, .z02, ..., .zip). The monitor hears each file's
     * start and end, the bytes read of the current file, the overall percentage and the outcome;
     * an error is reported to it and thrown.
     */
    public void createZipFile(ArrayList files, ZipParameters parameters, boolean split, long splitLength,
                              byte[] readBuffer, byte[] writeBuffer) throws ZipException {
        if (files == null || files.isEmpty()) {
            throw new ZipException("no files to add to the archive");
        }
        if (readBuffer == null || readBuffer.length == 0) {
            readBuffer = new byte[16384];
        }
        long totalBytes = 0;
        for (Object o : files) {
            File f = (File) o;
            if (f.isFile()) {
                totalBytes += f.length();
            }
        }
        if (file.exists() && !file.delete()) {
            throw new ZipException("cannot replace " + file.getAbsolutePath());
        }
        ZipOutputStream out = null;
        long doneBytes = 0;
        try {
            out = new ZipOutputStream(split && splitLength > 0
                    ? new SplitOutputStream(file, splitLength) : new SplitOutputStream(file));
            for (Object o : files) {
                if (isCancelled()) {
                    break;
                }
                File f = (File) o;
                ZipParameters entryParameters = (ZipParameters) parameters.clone();
                if (f.isDirectory()) {
                    entryParameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
                    entryParameters.setEncryptFiles(false);
                    entryParameters.setEncryptionMethod(Zip4jConstants.ENC_NO_ENCRYPTION);
                } else {
                    if (f.length() == 0) {
                        entryParameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
                    }
                    if (entryParameters.isEncryptFiles()
                            && entryParameters.getEncryptionMethod() == Zip4jConstants.ENC_METHOD_STANDARD) {
                        entryParameters.setSourceFileCRC((int) CRCUtil.computeFileCRC(f.getAbsolutePath()));
                    }
                }
                if (monitor != null) {
                    monitor.setFileName(f.getAbsolutePath());
                    monitor.onFileStarted(f.getName(), net.lingala.zip4j.progress.ProgressMonitor.OPERATION_ADD, f.length());
                }
                out.putNextEntry(f, entryParameters);
                if (f.isFile()) {
                    InputStream in = new FileInputStream(f);
                    try {
                        long fileDone = 0;
                        int len;
                        while ((len = in.read(readBuffer)) != -1) {
                            if (isCancelled()) {
                                break;
                            }
                            out.write(readBuffer, 0, len);
                            fileDone += len;
                            doneBytes += len;
                            if (monitor != null) {
                                monitor.updateWorkCompleted(len);
                                monitor.onBytesRead(fileDone);
                                if (totalBytes > 0) {
                                    monitor.onPercent(doneBytes * 100 / totalBytes);
                                }
                            }
                        }
                    } finally {
                        in.close();
                    }
                }
                out.closeEntry();
                if (monitor != null) {
                    monitor.onFileFinished(f.getName());
                }
            }
            out.finish();
            out.close();
            out = null;
            if (monitor != null) {
                if (isCancelled()) {
                    monitor.setResult(net.lingala.zip4j.progress.ProgressMonitor.RESULT_CANCELLED);
                } else {
                    monitor.onSuccess();
                }
            }
        } catch (Exception e) {
            if (monitor != null) {
                monitor.onError(e);
            }
            throw e instanceof ZipException ? (ZipException) e : new ZipException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // already failing
                }
            }
        }
    }
}
