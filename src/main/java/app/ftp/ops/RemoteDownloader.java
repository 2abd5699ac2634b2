/*
 * Copies a remote directory tree into a local destination. Each level lists the remote directory
 * through one client, enters it through another, and creates the matching local directory. It then
 * downloads files and recurses into subdirectories before stepping back to the parent remote
 * directory. Entries whose names resolve outside the local target are skipped, and a shared
 * AtomicBoolean stops the loop between entries.
 */
package app.ftp.ops;

import app.replace.RemoteFile;
import app.replace.RemoteFileClient;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nornevio.com.enterprisedt.net.ftp.FTPException;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.FileUtils;

/**  Downloads files recursively from FTP server. */
public class RemoteDownloader {
    private RemoteFileClient client;
    private RemoteFileClient monitor;

    public RemoteDownloader(RemoteFileClient client, RemoteFileClient monitor) {
        this.client = client;
        this.monitor = monitor;
    }

    public void downloadDirectory(String destDir, String remoteDir, AtomicBoolean cancelled)
    throws IOException, ParseException, FTPException {
        RemoteFile[] files = client.listFiles(remoteDir);
        monitor.changeDirectory(remoteDir);
        // The local path mirrors the remote name, for example destDir "/sdcard/Download" and
        // remoteDir "pics" give "/sdcard/Download/pics", which then becomes destDir for the
        // children.
        String newDir = destDir + File.separator + remoteDir;
        File dirFile = new File(newDir);
        if (!dirFile.exists()) {
            boolean ret = FileUtils.createDirectory(ImageViewerApp.instance,
                    dirFile.getParentFile(), dirFile.getName());
            if (!ret)
                throw new FTPException(newDir + " is readonly - cannot write");
        }
        for (int i = 0; i < files.length && !cancelled.get(); i++) {
            RemoteFile file = files[i];
            final String remotePath = file.getName();
            if (remotePath == null || remotePath.length() == 0 || remotePath.equals(".") || remotePath.equals(".."))
                continue;
            if (!isWithinDirectory(newDir, remotePath))
                continue;
            if (file.isDirectory()) { // dir
                downloadDirectory(newDir, remotePath, cancelled);
            } else {
                downloadFile(newDir, remotePath, file.getSize(), cancelled);
            }
        }
        // Returns the remote working directory to where the caller left it, including when the
        // loop was cancelled.
        monitor.changeToParentDirectory();
    }

    private static boolean isWithinDirectory(String dir, String name) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = new File(dir, name).getCanonicalPath();
        // The trailing separator keeps "/x/pics2" from counting as inside "/x/pics". A name such
        // as "../etc" resolves to "/x/etc" and fails the check.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    public void downloadFile(String destDir, String remotePath, long length, AtomicBoolean cancelled) {
        monitor.downloadFile(destDir, remotePath, length, cancelled);
    }
}
