/*
 * Creates a new file or folder, named by the callback value, inside the browser's current folder.
 * execute runs createFileOrFolder on the io scheduler and hands the FileCreateResult to showResult
 * on the main thread. showResult shows a toast when the name is taken and refreshes the listing
 * after a successful creation.
 */
package org.test.flashtest.browser;

import android.widget.Toast;

import callback.ResultCallback;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.Toasts;

import app.otg.OtgFileUtils;
import app.otg.SafFile;

import app.result.FileCreateResult;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

class CreateItemTask extends ResultCallback {
    final FileBrowserActivity browser;
    final boolean[] flags;

    CreateItemTask(final FileBrowserActivity activity, final boolean[] flags) {
        this.browser = activity;
        this.flags = flags;
    }

    // flags[0] set: create a file, otherwise a folder
    private FileCreateResult createFileOrFolder(final String fname, final boolean[] flags) {
        if (!FileIntentUtils.isValidName(fname)) {
            return FileCreateResult.INVALID_FILE_NAME;
        }
        // The path is built from the current folder's string form; for a SafFile folder the
        // existence test is repeated through OtgFileUtils after the plain File check.
        final File f = new File(this.browser.currentFolder + File.separator + fname);
        if (f.exists()) {
            return FileCreateResult.FILE_ALREADY_EXISTS;
        } else if (this.browser.currentFolder instanceof SafFile && OtgFileUtils.exists(this.browser, f.getAbsolutePath())) {
            return FileCreateResult.FILE_ALREADY_EXISTS;
        } else if (flags[0]) {
            if (FileUtils.createFile(this.browser, this.browser.currentFolder, fname)) {
                return FileCreateResult.FILE_CREATION_SUCCESS;
            }
        } else if (FileUtils.createDirectory(this.browser, this.browser.currentFolder, fname)) {
            return FileCreateResult.FOLDER_CREATION_SUCCESS;
        }
        // Reached when the name is valid and unused but createFile or createDirectory returned
        // false, so a failed creation reports the same result as a bad name.
        return FileCreateResult.INVALID_FILE_NAME;
    }

    private void showResult(final String fname, final FileCreateResult result) {
        // INVALID_FILE_NAME has no case, so neither a bad name nor a failed creation produces any
        // message.
        switch (result) {
            case FILE_ALREADY_EXISTS:
                Toasts.showToastOnMainThread(String.format(this.browser.getString(R.string.msg_exist_filename), fname), Toast.LENGTH_SHORT);
                break;
            case FOLDER_CREATION_SUCCESS:
            case FILE_CREATION_SUCCESS:
                this.browser.refreshAfterChange();
        }
    }

    private static void logError(Throwable throwable) {
        AppLog.logThrowable(throwable);
    }

    public void execute(final String fname) {
        // The try only catches errors thrown while the chain is built; an exception inside the
        // callable goes to logError instead.
        try {
            // create on a background scheduler, show the result on the main thread
            Single.fromCallable(() -> this.createFileOrFolder(fname, this.flags)).
                    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(obj -> this.showResult(fname, obj), throwable -> logError(throwable));
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    @Override
    public void run(Object value) {
        execute((String) value);
    }
}
