package fileops;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;

/**
 * Drops the media library's rows of files the app removed or moved away (trash, restore), one
 * job after another in the background; isBusy tells whether any is still pending.
 */
public abstract class FileOps {

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final AtomicInteger pending = new AtomicInteger();

    public static boolean isBusy() {
        return pending.get() > 0;
    }

    /** The row of one file. */
    public static void removeFile(File file) {
        submit(file.getAbsolutePath(), false);
    }

    /** The rows of a folder and of everything in it. */
    public static void removeFolder(File folder) {
        submit(folder.getAbsolutePath(), true);
    }

    /** A path that is gone: its row, and those below it if it was a folder. */
    public static void removeMissing(File file) {
        submit(file.getAbsolutePath(), true);
    }

    private static String escapeLike(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static void submit(final String path, final boolean withChildren) {
        pending.incrementAndGet();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentResolver resolver = ImageViewerApp.instance.getContentResolver();
                    Uri files = MediaStore.Files.getContentUri("external");
                    if (withChildren) {
                        resolver.delete(files, MediaStore.MediaColumns.DATA + "=? OR " + MediaStore.MediaColumns.DATA + " LIKE ? ESCAPE '\\'",
                                new String[]{path, escapeLike(path) + "/%"});
                    } else {
                        resolver.delete(files, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } finally {
                    pending.decrementAndGet();
                }
            }
        });
    }
}
