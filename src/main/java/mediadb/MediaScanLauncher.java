/*
 * Starts a media-file walk over the storage media directories on behalf of an activity. The
 * activity is held only weakly, so a pending launcher does not keep a finished activity alive, and
 * startScan returns quietly once the activity is gone. The scan first checks that external storage
 * is mounted, then collects the directories from StorageHelper and hands them to FileWalker2 as a
 * background task. Any failure is shown as a toast and logged.
 */
package mediadb;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

import app.mount.StorageHelper;

import org.dalvero.zipperplus.R;
import org.test.flashtest.mediascan.FileWalker2;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.Toasts;

public class MediaScanLauncher {
    private WeakReference activityRef;

    public MediaScanLauncher(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    public void startScan() {
        if (activityRef == null || activityRef.get() == null)
            return;

        try {
            boolean mounted = Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED);
            if (!mounted) {
                Toasts.showResToastDuration(
                        (Context) activityRef.get(), R.string.ms_error_extstorage,
                        Toast.LENGTH_SHORT);
                return;
            }
            List media_dirs = StorageHelper.getMediaDirs(true);
            String[] startPath = new String[media_dirs.size()];
            // Fills the presized array with one start path per media directory.
            media_dirs.toArray(startPath);
            FileWalker2 fd = new FileWalker2(startPath);
            fd.startTask(new Void[]{null});
        } catch (Exception e) {
            // Errors raised while reporting the first error are swallowed, so this catch block
            // cannot throw.
            try {
                String msg = e.getMessage();
                if (msg != null)
                    Toasts.showToastDuration((Context) activityRef.get(), msg,
                            Toast.LENGTH_SHORT);
                AppLog.logThrowable(e);
            } catch (Exception e1) {
            }
        }
    }

}
