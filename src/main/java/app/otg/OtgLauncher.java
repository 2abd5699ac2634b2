/*
 * Creates a file or folder in a directory only when that directory lies inside the granted tree.
 * Otherwise it opens the OTG access screen and reports false. launchOtgActivity retries with
 * FLAG_ACTIVITY_NEW_TASK if the first start throws AndroidRuntimeException.
 */
package app.otg;

import android.content.Context;
import android.content.Intent;
import android.util.AndroidRuntimeException;

import java.io.File;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.otg.OTGFileActivity;

public abstract class OtgLauncher {
    public static boolean createFileIn(Context context, File dir, String fileName) {
        boolean found = false;
        if (OtgFileUtils.isInOtgTree(context, dir)) {
            found = OtgFileUtils.createFile(context, new File(dir, fileName));
        } else {
            launchOtgActivity(context);
        }
        return found;
    }

    public static boolean createDirIn(Context context, File dir, String dirName) {
        boolean found = false;
        if (OtgFileUtils.isInOtgTree(context, dir)) {
            found = OtgFileUtils.createDirectory(context, new File(dir, dirName));
        } else {
            launchOtgActivity(context);
        }
        return found;
    }

    public static void launchOtgActivity(Context context) {
        Intent intent = new Intent(context, OTGFileActivity.class);
        try {
            context.startActivity(intent);
        } catch (AndroidRuntimeException e) {
            AppLog.logThrowable(e);
            // The flag lets a context that is not an Activity start the screen. A second failure
            // is not caught.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
