/*
 * Handles the end of a copy started by TransferChoiceHandler. run takes a Boolean, and buildFile
 * resolves the handler's target folder on the io scheduler. onFileReady then runs on the main
 * thread and either passes that folder to processFile or refreshes the listing.
 */
package org.test.flashtest.browser;

import androidx.documentfile.provider.DocumentFile;

import callback.ResultCallback;

import app.otg.OtgFileUtils;
import app.otg.SafFile;

import java.io.File;

import org.test.flashtest.util.AppLog;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

class CopyJobCallback extends ResultCallback {

    final TransferChoiceHandler handler;

    CopyJobCallback(final TransferChoiceHandler handler) {
        this.handler = handler;
    }

    /**
     * Returns null when ok is not true or no existing document is found; Maybe.fromCallable treats
     * null as empty, so the completion branch calls onFileReady(null) and the listing is
     * refreshed.
     */
    private File buildFile(final String targetDir, final Boolean ok) {
        File f = new File(targetDir);
        if (ok != null && ok) {
            // A folder the plain File API does not see, but whose path needs the document API, is
            // replaced by a SafFile over the existing document's Uri.
            if (!f.exists() && OtgFileUtils.needsDocumentApi(f.getAbsolutePath())) {
                final DocumentFile df = OtgFileUtils.getExistingDocument(handler.browser, f);
                if (df == null) return null;
                f = new SafFile(handler.browser, df.getUri(), true, f.getName());
            }
        } else {
            f = null;
        }
        return f;
    }

    private void onFileReady(final File f) {
        final Boolean openButton;
        // The folder is processed only when the OPEN_BUTTON extra is present and true.
        if (f != null && (openButton = (Boolean) getExtra("OPEN_BUTTON")) != null && openButton) {
            handler.browser.processFile(f, false);
        } else {
            handler.browser.refreshAfterChange();
        }
    }

    private static void logError(final Throwable throwable) {
        AppLog.logError("Error", throwable.getMessage());
    }

    public void execute(final Boolean ok) {
        // resolve the target on a background scheduler, handle it on the main thread
        Maybe.fromCallable(() -> buildFile(handler.targetDir, ok)).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(obj -> this.onFileReady(obj), throwable -> logError(throwable),
                        () -> this.onFileReady(null));
    }

    @Override
    public void run(Object value) {
        execute((Boolean) value);
    }
}
