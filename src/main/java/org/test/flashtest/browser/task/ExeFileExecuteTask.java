/*
 * Checks on a background thread whether an item's file is a ZIP or RAR archive and reports the
 * outcome to an ExecuteListener. doInBackground first tries to parse ZIP headers and falls back to
 * RarDetector when that throws ZipException. On success it writes a new fileType into the item and
 * sets extracted or encrypted. onPreExecute and onPostExecute drive the listener's progress calls
 * on the UI thread. onResult gets true when either flag was set, unless stopTask ran first. The
 * item is held weakly and may be a CachedImage or an ImageInfo, though the constructor accepts
 * only ImageInfo.
 */
package org.test.flashtest.browser.task;

import app.filebrowser.copymove.CachedImage;

import app.bitmapcache.ImageInfo;

import java.lang.ref.WeakReference;

import net.lingala.zip4j.exception.ZipException;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;

import app.archive2.RarDetector;
import app.archive2.ZipHeaderReader;

public class ExeFileExecuteTask extends CommonTask<Void, Void, Void> {

    /**
     * Weak, so an item that is collected before the work runs ends the task with no result.
     */
    private WeakReference<Object> itemRef;
    private boolean stopped = false;
    /**
     * Set when ZipHeaderReader.parse completes without throwing; when set, the RAR check is
     * skipped.
     */
    private boolean extracted = false;
    /**
     * Set only when the RAR check succeeds after the ZIP parse failed.
     */
    private boolean encrypted = false;

    public interface ExecuteListener {
        void showProgress();

        void hideProgress();

        void onResult(boolean executable, Object item);
    }

    private ExecuteListener listener;

    public ExeFileExecuteTask(ImageInfo item, ExecuteListener listener) {
        itemRef = new WeakReference<Object>(item);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null)
            listener.hideProgress();
        if (listener != null)
            listener.showProgress();
    }

    public void stopTask() {
        // Guarded so progress is hidden once. Setting stopped also makes onPostExecute return
        // before calling onResult.
        if (!stopped) {
            stopped = true;
            cancel(false);
            if (listener != null)
                listener.hideProgress();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (itemRef == null || itemRef.get() == null) {
            return null;
        }

        if (itemRef.get() instanceof CachedImage) {
            CachedImage item = (CachedImage) itemRef.get();
            if (item.file == null) {
                return null;
            }

            // A ZipException from parse means the file did not read as ZIP; it is logged and the
            // RAR check by path follows.
            ZipHeaderReader detector = new ZipHeaderReader(item.file);
            try {
                detector.parse();
                extracted = true;
                // CachedImage.fileType and ImageInfo.fileType receive the same values, 94 after
                // extraction and 128 for RAR, so both item kinds carry the same marker.
                item.fileType = 94;
            } catch (ZipException e) {
                AppLog.logThrowable(e);
            }
            if (!extracted) {
                RarDetector rarDetector = new RarDetector(item.absolutePath);
                if (rarDetector.isRarArchive()) {
                    encrypted = true;
                    item.fileType = 128;
                }
            }
        } else if (itemRef.get() instanceof ImageInfo) {
            ImageInfo item = (ImageInfo) itemRef.get();
            if (item.file == null) {
                return null;
            }

            // Same steps as the CachedImage branch, except the RAR check uses ImageInfo.path
            // instead of absolutePath.
            ZipHeaderReader detector = new ZipHeaderReader(item.file);
            try {
                detector.parse();
                extracted = true;
                item.fileType = 94;
            } catch (ZipException e) {
                AppLog.logThrowable(e);
            }
            if (!extracted) {
                RarDetector rarDetector = new RarDetector(item.path);
                if (rarDetector.isRarArchive()) {
                    encrypted = true;
                    item.fileType = 128;
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // A stop before completion suppresses both hideProgress and onResult here, since stopTask
        // already hid the progress.
        if (stopped) {
            return;
        }
        try {
            if (listener != null)
                listener.hideProgress();
            // When the item has been collected, progress is still hidden but the listener gets no
            // onResult.
            if (itemRef.get() != null) {
                if (extracted || encrypted) {
                    if (listener != null)
                        listener.onResult(true, itemRef.get());
                } else {
                    if (listener != null)
                        listener.onResult(false, itemRef.get());
                }
                // The weak reference is cleared after reporting, so the result is delivered once.
                itemRef.clear();
            }
        } finally {
            // Marking stopped after completion makes a later stopTask a no-op, so hideProgress is
            // not called again.
            stopped = true;
        }
    }

}
