/*
 * Runs file detail extraction on a background thread and hands the filled list to a
 * FileDetailsDialog on the main thread. The context and dialog are held through weak references,
 * so the task does not keep them alive; cancel() or a finishing or collected Activity stops
 * delivery. The extractor receives the shared cancelled flag, and isStopped is checked again on
 * the main thread because the dialog may be dismissed while the result is queued. References are
 * dropped once the result is delivered or discarded.
 */
package app.details;

import android.app.Activity;
import android.content.Context;

import app.filebrowser.copymove.CachedImage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileInfoExtractor;

public class DetailsLoadTask extends Thread {

    WeakReference callbackRef;
    WeakReference contextRef;
    private CachedImage request;
    /**
     * AtomicBoolean because cancel() is called from the dialog's listeners on the main thread
     * while run() reads the flag on this thread.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Filled by the extractor on this thread, then handed to addItems on the main thread.
     */
    private ArrayList items = new ArrayList();

    public DetailsLoadTask(Context context, FileDetailsDialog callback, CachedImage request) {
        this.contextRef = new WeakReference(context);
        this.callbackRef = new WeakReference(callback);
        this.request = request;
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
     * Returns true once cancelled, or when the context has been collected or is a finishing
     * Activity; both of those cases also latch the cancelled flag so later checks stay stopped.
     */
    private boolean isStopped() {
        if (cancelled.get()) {
            return true;
        }
        if (contextRef != null && contextRef.get() != null) {
            if (contextRef.get() instanceof Activity && ((Activity) contextRef.get()).isFinishing()) {
                cancelled.set(true);
                return true;
            }
        } else {
            cancelled.set(true);
            return true;
        }

        return false;
    }

    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public void run() {
        try {
            FileInfoExtractor.extractFileInfo(request.file, request.extension, request.fileType, (Context) contextRef.get(), items, cancelled);
            if (!isStopped()) {
                if (contextRef != null && contextRef.get() != null) {
                    if (contextRef.get() instanceof Activity) {
                        Activity act = (Activity) contextRef.get();
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isStopped() && callbackRef != null && callbackRef.get() != null) {
                                    ((FileDetailsDialog) callbackRef.get()).addItems(items);
                                }
                                clearRefs();
                            }
                        });
                    } else {
                        // A non-Activity context has no runOnUiThread, so the application's main
                        // handler posts the delivery instead.
                        ImageViewerApp.instance.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isStopped() && callbackRef != null && callbackRef.get() != null) {
                                    ((FileDetailsDialog) callbackRef.get()).addItems(items);
                                }
                                clearRefs();
                            }
                        });
                    }
                }
            } else {
                clearRefs();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
        }
    }
}
