/*
 * Checks in the background whether the given files fit on the storage roots that hold them, then
 * reports one boolean to a listener. Each file's size is subtracted from the free space of its
 * root. The remainder is cached per root, so several files on one root draw down a single running
 * budget. Stopping or cancelling the task suppresses the callback.
 */
package trashcan.task;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.test.flashtest.util.CommonTask;

import recyclebin.RecycleBinManager;
import app.storage2.FileUtils;

public class CalculateUsableSpaceTask extends CommonTask<File, Integer, Boolean> {
    protected boolean stopped = false;
    private boolean ignoreRoot = false;
    private RecycleBinManager storageResolver;
    private final Listener listener;
    /**
     * Maps a root path to the space still left after the files already counted; it is filled only
     * by doInBackground.
     */
    private Map sizes = new HashMap();

    private boolean isStopped() {
        return stopped || isCancelled();
    }

    public static interface Listener {
        public void onResult(boolean hasEnough);
    }

    public CalculateUsableSpaceTask(Listener listener) {
        this.listener = listener;
        storageResolver = RecycleBinManager.getInstance();
    }

    private long getUsableSpace(String root) {
        // A cached remainder takes precedence over a fresh query; e.g. 100 MB free and two 40 MB
        // files on one root leave 60 MB, then 20 MB.
        if (sizes.containsKey(root))
            return (long) sizes.get(root);
        return new File(root).getUsableSpace();
    }

    @Override protected Boolean doInBackground(File... params) {
        for (File file : params) {
            String path = storageResolver.getRootFor(file.getAbsolutePath());
            // A file with no resolvable root is skipped and counts as fitting.
            if (path != null) {
                // Only an exact string match with the external storage path sets the flag, and
                // setIgnoreRoot(true) forces it off before it reaches FileUtils.getSize.
                boolean isExternal = (path.compareTo(Environment.getExternalStorageDirectory().getPath()) == 0);
                if (isExternal && ignoreRoot) {
                    isExternal = false;
                }

                long usableSpace = getUsableSpace(path);
                long neededSpace = FileUtils.getSize(file, isExternal);

                usableSpace -= neededSpace;

                // The first file that does not fit ends the check with false, and the files after
                // it are not examined.
                if (usableSpace < 0) {
                    return false;
                }

                sizes.put(path, usableSpace);
                if (isStopped()) {
                    // A stop leaves the loop and still returns true, but onPostExecute then sees
                    // the stop and skips the listener.
                    break;
                }
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // stopped is set on both branches, so a later stopTask call does nothing.
        if (isStopped()) {
            stopped = true;
            return;
        }
        stopped = true;

        if (listener != null) {
            listener.onResult(result);
        }
    }

    /**
     * @param ignoreRoot the ignoreRoot to set
     */
    public void setIgnoreRoot(boolean ignoreRoot) {
        this.ignoreRoot = ignoreRoot;
    }

    public void stopTask() {
        if (!stopped) {
            stopped = true;
            // cancel(false) does not interrupt a running doInBackground; the loop notices the stop
            // through isStopped after each file.
            cancel(false);
        }
    }

}
