/*
 * Mirrors a local directory tree onto the remote side by recursion. Each directory is created
 * remotely and entered, and its files are uploaded into it. Subdirectories are handled the same
 * way before the walk returns to the previous remote directory. A shared AtomicBoolean stops the
 * walk between entries.
 */
package app.ftp.ops;

import app.replace.RemoteFileClient;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/** Walks a local directory tree and uploads it through the monitor. */
public class LocalTreeWalker {

    private RemoteFileClient monitor;

    public LocalTreeWalker(RemoteFileClient monitor) {
        this.monitor = monitor;
    }

    /** Creates the remote counterpart of the given directory. */
    private synchronized void beginDirectory(String directory) {
        monitor.makeDirectory(directory);
    }

    private String[] listEntries(String directory) {
        File dir = new File(directory);
        return dir.list();
    }

    public void walkDirectory(String dir, AtomicBoolean cancelled) {
        // Keeps only the last path segment, so "/sdcard/photos" becomes "photos", which is created
        // and entered relative to the current remote directory.
        String simpleFname = dir.substring(dir.lastIndexOf(File.separator) + 1);
        beginDirectory(simpleFname);
        // Saved so the remote working directory can be restored after this subtree, which creates
        // sibling directories at the right level.
        String cwd = monitor.getCurrentDirectory();
        monitor.changeDirectory(simpleFname);

        final String entries[] = listEntries(dir);
        // File.list returns null when the path is not a readable directory, and the null check
        // then ends the loop without touching any entries.
        for (int i = 0; entries != null && i < entries.length && !cancelled.get(); i++) {
            String newname = dir + File.separator + entries[i];
            File f = new File(newname);
            if (f.isFile()) {
                processFile(newname, f.length(), cancelled);
            } else {
                walkDirectory(newname, cancelled);
            }
        }
        monitor.changeDirectory(cwd);
    }

    public void processFile(String fullName, long length, AtomicBoolean cancelled) {
        String simpleFname = fullName.substring(fullName.lastIndexOf(File.separator) + 1);
        monitor.uploadFile(fullName, simpleFname, length, cancelled);
    }
}
