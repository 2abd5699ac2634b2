/*
 * Renames a search result off the main thread and reports the outcome on it. run gets the new name
 * from the rename dialog. tryRename checks the name, renames the file and updates the ImageInfo's
 * title and path. showRenameResult then refreshes the list on success or shows a toast when the
 * name is taken.
 */
package org.test.flashtest.browser;

import android.widget.Toast;

import callback.ResultCallback;

import app.bitmapcache.ImageInfo;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Single;
import app.result.ExistStatus;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.Toasts;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

class RenameCallback extends ResultCallback {

    final SearchActivity activity;

    final File file;

    final ImageInfo item;

    RenameCallback(SearchActivity act, File parent, ImageInfo item) {
        activity = act;
        file = parent;
        this.item = item;
    }


    /**
     * Returns FAILURE for an invalid name or a failed rename, EXIST when another file already has
     * the new name, and SUCCESS otherwise. The new path is curFile's parent plus newName, e.g.
     * "/sd/a.txt" renamed to "b.txt" gives "/sd/b.txt".
     */
    private ExistStatus tryRename(String newName, File curFile, ImageInfo item) {
        if (!FileIntentUtils.isValidName(newName))
            return ExistStatus.FAILURE;
        File newFile = new File(curFile.getParent() + File.separator + newName);
        // A target that exists but is the same file as curFile, as judged by
        // FileUtils2.isSameFile, does not count as a clash.
        if (newFile.exists() && !FileUtils2.isSameFile(curFile, newFile))
            return ExistStatus.EXIST;
        if (FileUtils.renameFileNotify(activity, curFile, newName, true)) {
            item.title = newFile.getName();
            item.path = newFile.getAbsolutePath();
            return ExistStatus.SUCCESS;
        }
        return ExistStatus.FAILURE;
    }

    private void showRenameResult(String newName, ExistStatus status) {
        switch (status) {
            case SUCCESS:
                activity.refreshResults();
                break;
            case EXIST:
                String msg = String.format(
                    activity.getString(R.string.msg_exist_filename),
                    newName
                );
                Toasts.showToastDuration(activity, msg, Toast.LENGTH_SHORT);
                break;
            // FAILURE shows nothing to the user.
            default:
                break;
        }
    }

    private static void logError(Throwable error) {
        AppLog.logThrowable(error);
    }

    public void startRename(final String newName) {
        final RenameCallback callback = this;
        // The rename runs on the io scheduler and its result is delivered on the main thread,
        // because showRenameResult touches views. Errors are only logged.
        Single.fromCallable(()-> callback.tryRename(newName, file, item))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                (status)-> showRenameResult(newName, status),
                (error)-> logError(error)
        );
    }

    @Override
    public void run(Object arg) {
        startRename((String) arg);
    }

}
