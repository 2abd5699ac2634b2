/*
 * Shared single instance, created from the application context when the class loads, that maps an
 * absolute path to the storage root containing it.
 */
package recyclebin;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import app.mount.StorageHelper;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import app.storage2.FileUtils;

public class RecycleBinManager {

    private static volatile RecycleBinManager INSTANCE = new RecycleBinManager(ImageViewerApp.getInstance());
    private Context context;

    private ParcelFileDescriptor descriptor = null;
    private RecycleBinManager(Context context) {
        this.context = context;
    }

    public static RecycleBinManager getInstance() {
        return INSTANCE;
    }

    /**
     * Canonicalises the path and passes it through normalizeStoragePath, then returns the first
     * storage root it starts with, or null if none matches. If canonicalisation throws, the
     * original string is still matched. For example, "/storage/sd/x/../a.jpg" becomes
     * "/storage/sd/a.jpg" before being tested against a root such as "/storage/sd".
     */
    public String getRootFor(String absolutePath) {
        try {
            absolutePath = new File(absolutePath).getCanonicalPath();
            absolutePath = FileUtils.normalizeStoragePath(absolutePath);
        } catch (IOException e) {
            AppLog.logThrowable(e);
        }

        String mountRoot = null;
        // The order of the roots decides the result when more than one matches.
        Iterator<String> it = StorageHelper.getStorageRoots(false).iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (absolutePath != null && key != null) {
                if (absolutePath.startsWith(key)) {
                    mountRoot = key;
                    break;
                }
            }
        }

        return mountRoot;
    }
}
