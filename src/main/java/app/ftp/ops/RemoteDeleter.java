/*
 * Removes a remote directory tree depth-first. It lists a directory through one client and enters
 * it through another, then deletes files and recurses into subdirectories by their bare names. It
 * then steps back out and removes the emptied directory. The progress dialog is given each path
 * after it is deleted.
 */
package app.ftp.ops;

import app.replace.RemoteFile;
import app.replace.RemoteFileClient;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nornevio.com.enterprisedt.net.ftp.FTPException;
import org.nornevio.dialog.FtpDeleteProgressDialog;

/**  Deletes files recursively on ftp server. */
public class RemoteDeleter {
    private RemoteFileClient client;
    private RemoteFileClient monitor;

    public RemoteDeleter(RemoteFileClient client, RemoteFileClient monitor) {
        this.client = client;
        this.monitor = monitor;
    }

    /**
     * The dialog parameter shadows the monitor field, so this.monitor is the client doing the work
     * and monitor is the progress dialog.
     */
    public void deleteDirectory(String remotePath, FtpDeleteProgressDialog monitor, AtomicBoolean cancelled) throws IOException, ParseException, FTPException {
        RemoteFile[] contents = client.listFiles(remotePath);
        this.monitor.changeDirectory(remotePath);
        for (int i = 0; i < contents.length && !cancelled.get(); i++) {
            RemoteFile file = contents[i];
            final String fullname = file.getName();
            if (fullname == null || fullname.length() == 0 || fullname.equals(".") || fullname.equals(".."))
                continue;
            if (file.isDirectory())
                deleteDirectory(fullname, monitor, cancelled);
            else
                deleteFile(fullname, monitor, cancelled);
        }
        // Steps out of the directory before removing it, so remotePath is resolved from the
        // parent, matching the bare names passed in recursion.
        this.monitor.changeToParentDirectory();
        this.monitor.removeDirectory(remotePath);
        monitor.updateFileName(remotePath);
    }

    public void deleteFile(String remotePath, FtpDeleteProgressDialog monitor, AtomicBoolean cancelled) {
        this.monitor.deleteFile(remotePath, cancelled);
        monitor.updateFileName(remotePath);
    }
}
