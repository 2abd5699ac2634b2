package wi;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;

/**
 * Takes files that left their place (moved to the recycle bin or the hidden zone, or gone) out of
 * the media database, so galleries and players stop showing them.
 */
public final class FileOps {

    private FileOps() {
    }

    /** A path that no longer exists: its rows and, if it was a folder, the rows below it. */
    public static void removeMissing(File file) {
        delete(file, true);
    }

    /** A folder and everything under it. */
    public static void removeFolder(File folder) {
        delete(folder, true);
    }

    public static void removeFile(File file) {
        delete(file, false);
    }

    private static void delete(File file, boolean withChildren) {
        try {
            ContentResolver resolver = ImageViewerApp.instance.getContentResolver();
            Uri uri = MediaStore.Files.getContentUri("external");
            String path = file.getAbsolutePath();
            if (withChildren) {
                resolver.delete(uri, MediaStore.MediaColumns.DATA + "=? OR " + MediaStore.MediaColumns.DATA + " LIKE ?",
                        new String[]{path, path + "/%"});
            } else {
                resolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
}
