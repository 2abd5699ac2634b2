/*
 * Computes the MD5 of a file on a background thread and posts the hex string to the dialog's
 * setHash on the main thread. SafFile entries are opened through the content resolver by their
 * URI, other files directly with FileInputStream. The read loop checks isStopped before each
 * 1024-byte chunk, so cancel(), a finishing Activity or a collected context ends hashing early and
 * nothing is delivered. The stream is closed in the finally block on every path.
 */
package app.details;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;

import app.otg.SafFile;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;

public class FileHashTask extends Thread {

    private WeakReference callbackRef;
    private WeakReference contextRef;
    private String hash;
    private File file;
    private boolean cancelled;

    public FileHashTask(Context context, FileDetailsDialog callback, File file) {
        this.contextRef = new WeakReference(context);
        this.callbackRef = new WeakReference(callback);
        this.file = file;
        cancelled = false;
    }

    private void clearRefs() {
        if (callbackRef != null) {
            callbackRef.clear();
            callbackRef = null;
        }
        if (contextRef != null) {
            contextRef.clear();
            contextRef = null;
        }
    }

    /**
     * Latches cancelled when the context is gone or its Activity is finishing, so every later
     * check also reports stopped.
     */
    private boolean isStopped() {
        if (cancelled) {
            return true;
        }
        if (contextRef != null && contextRef.get() != null) {
            if (contextRef.get() instanceof Activity && ((Activity) contextRef.get()).isFinishing()) {
                cancelled = true;
                return true;
            }
        } else {
            cancelled = true;
            return true;
        }

        return false;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        InputStream is = null;
        try {
            if (file instanceof SafFile) {
                is = ((Context) contextRef.get()).getContentResolver().openInputStream(((SafFile) file).getUri());
            } else {
                is = new FileInputStream(file);
            }
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // isStopped is evaluated before each read, so cancellation takes effect within one
            // chunk; a zero-length read skips the update.
            while (!isStopped() && (numRead = is.read(buffer)) != -1) {
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }
            if (!isStopped()) {
                byte[] md5 = digest.digest();
                StringBuilder hexString = new StringBuilder();
                for (int i = 0; i < md5.length; i++) {
                    // Adding 0x100 forces three hex digits so dropping the first keeps a leading
                    // zero: byte 0x0a gives 10+256=266, "10a", then "0a". The 16-byte MD5 becomes
                    // 32 characters.
                    hexString.append(Integer.toString((md5[i] & 0xff) + 0x100, 16).substring(1));
                }
                if (hexString.length() > 0) {
                    hash = hexString.toString();
                    if (!isStopped()) {
                        if (contextRef != null && contextRef.get() != null) {
                            if (contextRef.get() instanceof Activity) {
                                Activity act = (Activity) contextRef.get();
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rechecked on the main thread because the dialog may have
                                        // been dismissed, which cancels this task, while the
                                        // runnable was queued.
                                        if (!isStopped() && callbackRef != null && callbackRef.get() != null) {
                                            ((FileDetailsDialog) callbackRef.get()).setHash(hash);
                                        }
                                        clearRefs();
                                    }
                                });
                            } else {
                                // Non-Activity contexts post through the application's main
                                // handler.
                                ImageViewerApp.instance.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isStopped() && callbackRef != null && callbackRef.get() != null) {
                                            ((FileDetailsDialog) callbackRef.get()).setHash(hash);
                                        }
                                        clearRefs();
                                    }
                                });
                            }
                        }
                    } else {
                        clearRefs();
                    }
                }
            } else {
                // Stopped during reading: the partial digest is discarded and references are
                // dropped.
                clearRefs();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            // Closing in finally releases the stream whether hashing finished, stopped early or
            // threw.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }
}
