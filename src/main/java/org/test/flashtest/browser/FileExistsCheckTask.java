/*
 * Renames the file held by a CachedImage to a new name inside the browser's current folder, unless
 * a different entry already has that name. execute skips all work when the activity is finishing,
 * runs checkAndCreate on the io scheduler and passes the ExistStatus to handleResult on the main
 * thread. handleResult shows a toast on a clash, refreshes after success when reloadOnSuccess is
 * set, and then runs the optional onDone.
 */
package org.test.flashtest.browser;

import android.widget.Toast;

import callback.ResultCallback;

import app.filebrowser.copymove.CachedImage;

import app.otg.OtgFileUtils;
import app.otg.SafFile;

import app.result.ExistStatus;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.Toasts;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

class FileExistsCheckTask extends ResultCallback {
    final CachedImage image;
    final FileBrowserActivity browser;
    final boolean reloadOnSuccess;
    final Runnable onDone; // nullable

    FileExistsCheckTask(final FileBrowserActivity activity, final CachedImage image, final boolean reloadOnSuccess, final Runnable runnable) {
        this.browser = activity;
        this.image = image;
        this.reloadOnSuccess = reloadOnSuccess;
        this.onDone = runnable;
    }

    private ExistStatus checkAndCreate(final String fname, final CachedImage cachedImage) {
        if (!FileIntentUtils.isValidName(fname)) {
            return ExistStatus.FAILURE;
        }
        final File f = new File(this.browser.currentFolder + File.separator + fname);
        // A target that exists but is the same file as the source is not a clash, so renaming a
        // file to its own name still goes on to renameFileNotify.
        if (f.exists() && !FileUtils2.isSameFile(cachedImage.file, f)) {
            return ExistStatus.EXIST;
        }
        // The rename runs unless the current folder is a SafFile and OtgFileUtils reports the path
        // exists as a different file; only that case returns EXIST_OTG.
        if (!(this.browser.currentFolder instanceof SafFile) || !OtgFileUtils.exists(this.browser, f.getAbsolutePath()) || FileUtils2.isSameFile(cachedImage.file, f)) {
            return FileUtils.renameFileNotify(this.browser, cachedImage.file, fname, true) ? ExistStatus.SUCCESS : ExistStatus.FAILURE;
        }
        return ExistStatus.EXIST_OTG;
    }

    private void handleResult(final String fname, final boolean reload,
            final Runnable onDone, final ExistStatus result) {
        switch (result) {
            case EXIST :
            case EXIST_OTG :
                final String msg = String.format(this.browser.getString(R.string.msg_exist_filename), fname);
                Toasts.showToastDuration(this.browser, msg, Toast.LENGTH_SHORT);
                break;
            case SUCCESS :
                if (reload) this.browser.refreshAfterChange();
                break;
            default :
        }
        // onDone runs after every result, including FAILURE and both clash cases, but not when
        // checkAndCreate throws, because the error path only logs.
        if (onDone != null) onDone.run();
    }

    private static void logError(Throwable throwable) {
        AppLog.logThrowable(throwable);
    }

    public void execute(final String fname) {
        try {
            // Returning here means neither handleResult nor onDone runs for a finishing activity.
            if (this.browser.isFinishing()) return;
            // rename on a background scheduler, handle the result on the main thread
            Single.fromCallable(() -> this.checkAndCreate(fname, image))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(obj -> this.handleResult(fname, this.reloadOnSuccess, this.onDone, obj),
                            throwable -> logError(throwable));
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    @Override
    public void run(Object value) {
        execute((String) value);
    }
}
