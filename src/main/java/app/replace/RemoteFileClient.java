package app.replace;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import ftp.ServerReply;
import net.obderia.SinkLogger;

import org.nornevio.com.enterprisedt.net.ftp.ControlChannelIOException;
import org.nornevio.com.enterprisedt.net.ftp.FTPException;

/**
 * The FTP client of the remote browser: one control connection to a server, on edtFTPj's
 * FTPClient, passive data connections and binary transfers. Commands, replies and transfer
 * progress go to the FileOperations listener through a SinkLogger. Server refusals come as
 * FTPException and a broken control connection as ControlChannelIOException; the methods the
 * folder walkers call without a throws clause report failures as UncheckedIOException.
 */
public class RemoteFileClient {
    private FTPClient ftp;
    private String host;
    private int port = 21;
    private String user = "";
    private String password = "";
    private String encoding = "UTF-8";
    private FTPTransferType transferMode = HostResolver.DEFAULT_TRANSFER_MODE;
    /** edtFTPj 1.5.3 opens its control socket with the system's connect timeout. */
    private int connectTimeout;
    private int readTimeout;
    private SinkLogger logger = new SinkLogger(null);

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setFileOperations(FileOperations operations) {
        logger = new SinkLogger(operations);
    }

    public RemoteFileClient getTransferSettings() {
        return this;
    }

    public void setTransferMode(FTPTransferType mode) {
        transferMode = mode;
    }

    public RemoteFileClient getTimeouts() {
        return this;
    }

    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    /** The folder walkers' view of this client. */
    public RemoteFileClient getMonitor() {
        return this;
    }

    /** Connects and logs in; an empty user name logs in as "anonymous". */
    public void open() throws IOException, FTPException {
        try {
            ftp = new FTPClient();
            ftp.setRemoteHost(host);
            ftp.setRemotePort(port);
            ftp.setControlEncoding(encoding);
            ftp.setParserLocale(Locale.US);
            ftp.setMessageListener(new FTPMessageListener() {
                @Override
                public void logCommand(String cmd) {
                    logger.logCommand(cmd);
                }

                @Override
                public void logReply(String reply) {
                    logger.logReply(reply);
                }
            });
            ftp.setProgressMonitor(bytes -> logger.logBytes(bytes));
            ftp.connect();
            if (readTimeout > 0) {
                ftp.setTimeout(readTimeout);
            }
            ftp.login(user == null || user.isEmpty() ? "anonymous" : user, password == null ? "" : password);
            ftp.setConnectMode(FTPConnectMode.PASV);
            ftp.setType(transferMode);
        } catch (com.enterprisedt.net.ftp.FTPException e) {
            throw refusal(e);
        }
    }

    public boolean isConnected() {
        return ftp != null && ftp.connected();
    }

    public void close() throws IOException, FTPException {
        if (ftp == null) {
            return;
        }
        try {
            ftp.quit();
        } catch (com.enterprisedt.net.ftp.FTPException e) {
            throw refusal(e);
        } finally {
            ftp = null;
        }
    }

    /** Stops the transfer in progress. */
    public void cancel() {
        if (ftp != null) {
            ftp.cancelTransfer();
        }
    }

    /** The entries of a folder ("." for the current one), each knowing the folder it was listed in. */
    public RemoteFile[] listFiles(String path) throws IOException, ParseException, FTPException {
        try {
            String current = ftp.pwd();
            String parent = ".".equals(path) ? current : path.startsWith("/") ? path
                    : (current.endsWith("/") ? current : current + "/") + path;
            FTPFile[] files = ftp.dirDetails(path);
            RemoteFile[] result = new RemoteFile[files.length];
            for (int i = 0; i < files.length; i++) {
                FTPFile f = files[i];
                result[i] = new RemoteFile(f.getName(), f.isDir(), f.size(), f.lastModified(), parent);
            }
            return result;
        } catch (com.enterprisedt.net.ftp.FTPException e) {
            throw refusal(e);
        } catch (ParseException e) {
            throw e;
        } catch (IOException e) {
            throw new ControlChannelIOException(e.getMessage());
        }
    }

    public void changeDirectory(String path) {
        try {
            ftp.chdir(path);
        } catch (Exception e) {
            throw unchecked(e);
        }
    }

    public void changeToParentDirectory() throws IOException, FTPException {
        try {
            ftp.cdup();
        } catch (com.enterprisedt.net.ftp.FTPException e) {
            throw refusal(e);
        }
    }

    public String getCurrentDirectory() {
        try {
            return ftp.pwd();
        } catch (Exception e) {
            throw unchecked(e);
        }
    }

    public void createDirectory(String name) throws IOException, FTPException {
        try {
            ftp.mkdir(name);
        } catch (com.enterprisedt.net.ftp.FTPException e) {
            throw refusal(e);
        }
    }

    /**
     * Creates a folder of an uploaded tree. One that already exists is kept (the server refuses
     * the MKD); a folder that can't be made shows when the walker changes into it.
     */
    public void makeDirectory(String name) {
        try {
            ftp.mkdir(name);
        } catch (com.enterprisedt.net.ftp.FTPException e) {
            logger.logReply(e.getMessage());
        } catch (IOException e) {
            throw unchecked(e);
        }
    }

    public void removeDirectory(String path) throws IOException, FTPException {
        try {
            ftp.rmdir(path);
        } catch (com.enterprisedt.net.ftp.FTPException e) {
            throw refusal(e);
        }
    }

    public void deleteFile(String path, AtomicBoolean cancelled) {
        if (cancelled.get()) {
            return;
        }
        try {
            ftp.delete(path);
        } catch (Exception e) {
            throw unchecked(e);
        }
    }

    public void rename(String from, String to) throws IOException, FTPException {
        try {
            ftp.rename(from, to);
        } catch (com.enterprisedt.net.ftp.FTPException e) {
            throw refusal(e);
        }
    }

    /** Downloads the file name of the current remote folder into localDir under the same name. */
    public void downloadFile(String localDir, String name, long size, AtomicBoolean cancelled) {
        if (cancelled.get()) {
            return;
        }
        File local = new File(localDir, name);
        logger.logAt(LogLevel.INFO, name, size);
        try (OutputStream out = new FileOutputStream(local)) {
            ftp.get(out, name);
        } catch (Exception e) {
            local.delete();
            if (cancelled.get()) {
                return;
            }
            throw unchecked(e);
        }
        if (cancelled.get()) {
            local.delete();
            return;
        }
        logger.log(LogLevel.INFO, name);
    }

    /** Uploads the local file localPath into the current remote folder as name. */
    public void uploadFile(String localPath, String name, long length, AtomicBoolean cancelled) {
        if (cancelled.get()) {
            return;
        }
        logger.logAt(LogLevel.DEBUG, name, length);
        try (InputStream in = new FileInputStream(localPath)) {
            ftp.put(in, name);
        } catch (Exception e) {
            if (cancelled.get()) {
                return;
            }
            throw unchecked(e);
        }
        logger.log(LogLevel.DEBUG, name);
    }

    /**
     * Writes the remote file name, from byte offset on, to out (the streaming server's reply).
     * edtFTPj 1.5.3 sends its own REST only when resuming into a local file, so the bytes before
     * offset are read and dropped here.
     */
    public void retrieve(String name, final long offset, OutputStream out) throws IOException, FTPException {
        try {
            ftp.get(new FilterOutputStream(out) {
                private long skip = offset;

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    int drop = (int) Math.min(skip, len);
                    skip -= drop;
                    if (len > drop) {
                        out.write(b, off + drop, len - drop);
                    }
                }

                @Override
                public void write(int b) throws IOException {
                    if (skip > 0) {
                        skip--;
                    } else {
                        out.write(b);
                    }
                }
            }, name);
        } catch (com.enterprisedt.net.ftp.FTPException e) {
            throw refusal(e);
        }
    }

    private static FTPException refusal(com.enterprisedt.net.ftp.FTPException e) {
        return new FTPException(new ServerReply(String.valueOf(e.getReplyCode()), e.getMessage()));
    }

    private static UncheckedIOException unchecked(Exception e) {
        return new UncheckedIOException(e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e));
    }
}
