/*
 * Moves or copies a source file to a destination path that is held as a string, and turns that
 * path into a File lazily, caching the result. Both moveTo and copyTo first deal with an existing
 * destination according to the ConflictPolicy. They then make sure the parent directory exists and
 * pass the transfer, with the stop flag, to FileUtils. Subclasses set targetPath in their
 * constructors. getResolvedFile and the transfer methods share the cached resolvedFile, so a
 * Rename clash changes what later calls return.
 */
package recyclebin;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.FileUtils;

import trashcan.except.MoveFileException;
import trashcan.except.MoveFileException.Reason;

public abstract class AbstractRecycleTarget implements RecycleTarget {

    /**
     * Leaves targetPath null, so the subclass constructor must set it before resolveFile runs,
     * since new File(null) throws NullPointerException.
     */
    protected AbstractRecycleTarget(File from) {
        this.sourceFile = from;
    }

    /**
     * Places the target as a child of next's target path: next named "/a/.bin" with name ".x"
     * gives "/a/.bin/.x".
     */
    protected AbstractRecycleTarget(File from, RecycleTarget next, String name) {
        this.sourceFile = from;
        this.targetPath = next.getName() + "/" + name;
    }

    private RecycleBinManager manager = (RecycleBinManager.getInstance());

    /**
     * Destination built from targetPath on first use, and replaced by a unique name when the
     * Rename policy finds an existing file.
     */
    protected File resolvedFile;

    protected File sourceFile;

    protected String targetPath;

    private static final String TAG = "f";

    /**
     * The File is built only once, so changes to targetPath after the first call are not seen.
     */
    private File resolveFile() {
        if (null == resolvedFile) {
            resolvedFile = new File(getName());
        }
        return resolvedFile;
    }

    @Override
    public boolean moveTo(ConflictPolicy conflictPolicy, AtomicBoolean aquireToStop) throws IOException {
        File file = resolveFile();

        // OverWrite deletes an existing plain file but leaves an existing directory in place;
        // Rename picks a free name; any other policy, ReqConfirm included, throws ALREADY_EXIST
        // when the destination exists.
        switch (conflictPolicy) {
            case OverWrite:
                if (file.exists()) {
                    AppLog.logDebug(TAG, "deleted old file " + file.getAbsolutePath());
                    if (!file.isDirectory()) {
                        if (!FileUtils.deleteFile(ImageViewerApp.getInstance(), file)) {
                            AppLog.logDebug(TAG, "failed to deleted old file " + file.getAbsolutePath());
                            return false;
                        }
                    }
                }
                break;
            case Rename:
                if (file.exists()) {
                    file = FileTypeDetector.makeUniqueFile(file);
                    // Stored so that getResolvedFile and later calls report the name actually
                    // used.
                    resolvedFile = file;
                }
                break;
            default:
                if (file.exists()) {
                    Reason reason = Reason.ALREADY_EXIST;
                    String msg = "";
                    throw new MoveFileException(reason, msg, file.getAbsolutePath());
                }
        }

        // The missing parent is created from its own parent and name; if that fails, the call
        // returns false and nothing is moved.
        File dir = new File(file.getParent());
        if (!dir.exists()) {
            if (!FileUtils.createDirectory(ImageViewerApp.getInstance(), dir.getParentFile(), dir.getName())) {
                app.storage2.FileUtils.ensureFreeSpace(4096L, file);
                return false;
            }
        }

        // Returns FileUtils.moveFile's result, with aquireToStop passed through unchanged.
        return FileUtils.moveFile(ImageViewerApp.getInstance(), sourceFile, file, aquireToStop);
    }

    @Override
    public File getFile() {
        return sourceFile;
    }

    @Override
    public String getName() {
        return targetPath;
    }

    public File getResolvedFile() {
        return resolveFile();
    }

    /**
     * Copies the source file to the target path.
     */
    public boolean copyTo(ConflictPolicy conflictPolicy, AtomicBoolean aquireToStop) throws IOException {
        File file = resolveFile();

        // Same conflict handling as moveTo, so the source stays in place but OverWrite still
        // deletes an existing destination file.
        switch (conflictPolicy) {
            case OverWrite:
                if (file.exists()) {
                    AppLog.logDebug(TAG, "deleted old file " + file.getAbsolutePath());
                    if (!file.isDirectory()) {
                        if (!FileUtils.deleteFile(ImageViewerApp.getInstance(), file)) {
                            AppLog.logDebug(TAG, "failed to deleted old file " + file.getAbsolutePath());
                            return false;
                        }
                    }
                }
                break;
            case Rename:
                if (file.exists()) {
                    file = FileTypeDetector.makeUniqueFile(file);
                    resolvedFile = file;
                }
                break;
            default:
                if (file.exists()) {
                    Reason reason = Reason.ALREADY_EXIST;
                    String msg = "";
                    throw new MoveFileException(reason, msg, file.getAbsolutePath());
                }
        }

        File dir = new File(file.getParent());
        if (!dir.exists()) {
            if (!FileUtils.createDirectory(ImageViewerApp.getInstance(), dir.getParentFile(), dir.getName())) {
                app.storage2.FileUtils.ensureFreeSpace(4096L, file);
                return false;
            }
        }

        // Returns FileUtils.copyFile's result.
        return FileUtils.copyFile(ImageViewerApp.getInstance(), sourceFile, file, aquireToStop);
    }

}
