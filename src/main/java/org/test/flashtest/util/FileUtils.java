/*
 * Creates, copies, moves, renames and deletes files and folders, trying plain java.io calls first
 * and falling back to storage-specific helpers when those fail: OtgLauncher or OtgFileUtils for
 * paths flagged by OtgFileUtils.needsDocumentApi, ExternalStorage for the external SD card on
 * Lollipop and later, and ContentResolverFile before Lollipop. copyFile and moveFile share one
 * sequence: validate the destination name, clear an existing destination, then either create a
 * directory or stream bytes and compare lengths; moveFile first tries a plain rename. Most methods
 * report failure as false and log exceptions through AppLog, while canWriteToDirectory,
 * ensureWritableDirectory and renameFileNotifyOrThrow can throw instead.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;

import app.file.DocumentFileUtils;
import app.file.ExternalStorage;
import app.otg.OtgFileUtils;
import app.otg.OtgLauncher;
import recyclebin.NamedFile;
import recyclebin.RecycledFileView;

public abstract class FileUtils {
    /**
     * Probes write access by creating and deleting an empty file. If that fails for an external SD
     * path on Lollipop or later, SAF write permission decides instead, and when that permission is
     * missing it requests access and throws with a localized message the caller can show.
     */
    public static boolean canWriteToDirectory(final Context context, final File directory) throws Exception {
        if (!directory.isDirectory() || !directory.exists()) {
            return false;
        }
        // The timestamp keeps the probe name from clashing with an existing file; the same File is
        // handed to the SAF permission check below.
        final File dummy = new File(directory, "__dummy_" + System.currentTimeMillis() + ".dat");
        try {
            final FileOutputStream fos = new FileOutputStream(dummy);
            fos.close();
            dummy.delete();
            return true;
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        // Reached only when the plain probe failed; outside the external SD card, or before
        // Lollipop, the directory counts as not writable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(ImageViewerApp.instance, directory.getAbsolutePath())) {
            if (!DocumentFileUtils.hasSafWritePermission(ImageViewerApp.instance, dummy)) {
                ExternalStorage.requestFileAccess(context, directory);
                throw new Exception(context.getString(R.string.lollipop_file_write_permission_error));
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the destination ends up as a full copy: valid name, distinct source
     * and destination, any old destination removed, and matching lengths. A directory source only
     * gets an empty destination directory; its contents are not copied here.
     */
    public static boolean copyFile(final Context context, final File srcFile, final File destFile, final AtomicBoolean isCancelled) throws IOException {
        if (!FileIntentUtils.isValidName(destFile.getName())) {
            return false;
        }
        if (FileUtils2.isSameFile(srcFile, destFile)) {
            return false;
        }
        // When both parents are writable through java.io a stale destination is deleted directly;
        // the result is ignored because the exists check below decides.
        if (srcFile.getParentFile().canWrite() && destFile.getParentFile().canWrite() && destFile.exists()) {
            boolean ok = destFile.delete();
        }
        // If the destination survived the plain delete and sits on the external SD card, deletion
        // goes through ExternalStorage, and a failure there aborts the copy.
        if (destFile.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, destFile.getParentFile().getAbsolutePath())) {
            boolean ok = ExternalStorage.deleteFile(context, destFile.getParentFile(), destFile.getName());
            if (!ok)
                return false;
        }
        // Any destination that could not be removed ends the copy here, so the copy does not write
        // over an existing file.
        if (destFile.exists())
            return false;

        if (srcFile.isDirectory()) {
            boolean ok = createDirectory(context, destFile.getParentFile(), destFile.getName());
            if (!ok)
                return false;
            if (isCancelled.get())
                return false;
            if (FileUtils2.isSameFile(srcFile, destFile))
                return false;

            return true;
        }

        InputStream is = null;
        OutputStream os = null;
        // The SAF output stream is tried only when the input opened and the failure came from the
        // destination on the external SD card; an unreadable source ends the copy with false.
        try {
            is = new FileInputStream(srcFile);
            os = new FileOutputStream(destFile);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            if (is != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, destFile.getParentFile().getAbsolutePath())) {
                os = ExternalStorage.openOutputStream(context, destFile.getParentFile(), destFile.getName());
            }
        }
        // No writable stream: close the input that may already be open and report failure.
        if (os == null) {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            return false;
        }
        try {
            // Copies in 8 KB chunks; the cancel flag is checked after each read, so a cancelled
            // copy stops before writing that chunk.
            byte[] buf = new byte[8 * 1024];
            int n = -1;
            while ((n = is.read(buf)) != -1) {
                if (isCancelled.get())
                    break;
                os.write(buf, 0, n);
            }
        } finally {
            try {
                if (is != null)
                    is.close();
                os.close();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        // The length comparison is the only check of the result: a 20,000-byte source cancelled on
        // the third read has 16,384 bytes written, so false is returned.
        if (FileUtils2.isSameFile(srcFile, destFile))
            return false;
        if (srcFile.length() != destFile.length())
            return false;

        return true;
    }

    /**
     * Creates an empty file named name in dir and returns true only when a new file was made.
     * createNewFile returns false for an existing file, so an existing name also falls through to
     * the fallbacks below.
     */
    public static boolean createFile(final Context context, final File dir, final String name) {
        if (!FileIntentUtils.isValidName(name)) {
            return false;
        }
        final File newFile = new File(dir + File.separator + name);
        try {
            if (newFile.createNewFile()) {
                return true;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        // Paths flagged by needsDocumentApi are handled by OtgLauncher whatever the Android
        // version.
        if (OtgFileUtils.needsDocumentApi(dir.getAbsolutePath())) {
            return OtgLauncher.createFileIn(context, dir, name);
        }
        // On Lollipop and later only the external SD card has a fallback; other locations return
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ExternalStorage.isInExternalSd(context, dir.getAbsolutePath())) {
                return ExternalStorage.createFile(context, dir, name);
            }
        } else {//KITKAT
            // Before Lollipop ContentResolverFile is tried for every location, and a failure on
            // the external SD card also shows a short toast with the write-permission message.
            final ContentResolverFile root = new ContentResolverFile(context.getContentResolver(), newFile);
            boolean ok = false;
            try {
                ok = root.createFile();
                if (ok) {
                    return true;
                }
            } catch (IOException e) {
                AppLog.logThrowable(e);
            } finally {
                if (!ok && ExternalStorage.isInExternalSd(context, dir.getAbsolutePath())) {
                    try {
                        Toasts.showToastOnMainThread(context.getString(R.string.kitkat_file_write_permission_error), Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true when anything already exists at dir/name or mkdirs succeeds there; a null dir
     * or invalid name returns false. Fallbacks follow the same order as createFile: document API,
     * then ExternalStorage on the SD card for Lollipop and later, then ContentResolverFile.mkdir
     * with a toast on SD failure before Lollipop.
     */
    public static boolean createDirectory(final Context context, final File dir, final String name) {
        if (!FileIntentUtils.isValidName(name)) {
            return false;
        }
        if (dir == null) {
            return false;
        }
        final File file = new File(dir + File.separator + name);
        if (!file.exists()) {
            try {
                if (file.mkdirs()) {
                    return true;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            if (OtgFileUtils.needsDocumentApi(dir.getAbsolutePath())) {
                return OtgLauncher.createDirIn(context, dir, name);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (ExternalStorage.isInExternalSd(context, dir.getAbsolutePath())) {
                    return ExternalStorage.createFolder(context, dir, name);
                }
            } else {//KITKAT
                final ContentResolverFile root = new ContentResolverFile(context.getContentResolver(), file);
                boolean ok = false;
                try {
                    ok = root.mkdir();
                    if (ok) {
                        return true;
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } finally {
                    if (!ok && ExternalStorage.isInExternalSd(context, dir.getAbsolutePath())) {
                        try {
                            Toasts.showToastOnMainThread(context.getString(R.string.kitkat_file_write_permission_error), Toast.LENGTH_SHORT);
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Creates the directory chain if absent and throws with the path in the message when creation
     * fails or the directory is not writable; it never returns false, so callers rely on the
     * exception.
     */
    public static boolean ensureWritableDirectory(final String path) throws Exception {
        final File file = new File(path);
        if (!file.exists() && !file.mkdirs()) {
            throw new Exception("cannot create directory: " + file.getPath());
        }
        if (!file.canWrite()) {
            throw new Exception("missing permission to write to " + file.getPath());
        }

        return true;
    }

    /**
     * Splits the file into parent and name so deletion goes through deleteChild and its fallbacks.
     */
    public static boolean deleteFile(final Context context, final File file) {
        return deleteChild(context, file.getParentFile(), file.getName());
    }

    /**
     * Deletes parent/childName with File.delete first, then through ExternalStorage on the
     * external SD card for Lollipop and later, or ContentResolverFile before Lollipop. On Lollipop
     * and later a path outside the SD card that plain delete could not remove returns false, and
     * exceptions caught from the fallbacks are logged and yield false.
     */
    public static boolean deleteChild(final Context context, final File parent, final String childName) {
        if (!FileIntentUtils.isValidName(childName)) {
            return false;
        }

        final File file = new File(parent + File.separator + childName);
        try {
            if (file.delete()) {
                return true;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ExternalStorage.isInExternalSd(context, parent.getAbsolutePath())) {
                try {
                    return ExternalStorage.deleteFile(context, parent, childName);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        } else { //KITKAT
            final ContentResolverFile root = new ContentResolverFile(context.getContentResolver(), file);
            try {
                if (root.delete()) {
                    return true;
                }
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
        }
        return false;
    }

    /**
     * 디렉토리 또는 폴더 통채 재귀적으로 삭제한다.
     */
    public static boolean deleteRecursively(final File f) {
        // Uses java.io deletes only, without the SD card or document fallbacks of the other
        // helpers; it returns false at the first failed delete, and anything removed before that
        // stays removed.
        if (f.exists()) { //파일이 없을 경우 return true
            if (f.isDirectory()) {
                //폴더 삭제시 폴더내 파일을 검색해서 모두 삭제
                final ArrayList<File> allParents = new ArrayList<File>();
                // Breadth-first walk: parents is the work queue, while allParents records every
                // directory in the order it was queued, so a child always comes after its parent.
                final LinkedList<File> parents = new LinkedList<File>();
                parents.add(f);
                allParents.add(f);
                while (!parents.isEmpty()) {
                    File sf = parents.poll();
                    if (sf != null) {
                        // listFiles returns null for a directory that cannot be read; it is
                        // skipped here, and its delete below then fails if it still holds entries.
                        File[] files = sf.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                if (file.isDirectory()) {
                                    parents.add(file);
                                    allParents.add(file);
                                } else if (file.isFile()) {
                                    if (!file.delete()) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }

                // Deleting in reverse queue order removes children before parents: for a/b/c.txt,
                // c.txt goes during the walk, then allParents [a, a/b] is deleted as a/b, then a.
                for (int i = allParents.size() - 1; i >= 0; i--) {
                    if (allParents.get(i).exists() && !allParents.get(i).delete()) {
                        return false;
                    }
                }
            } else { // 파일인경우 파일 삭제
                if (!f.delete()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same as openOutputStreamTracked without reporting which route opened the stream.
     */
    public static OutputStream openOutputStream(Context context, File dstFile) throws FileNotFoundException {
        return openOutputStreamTracked(context, dstFile, null);
    }

    /**
     * Opens dstFile with java.io. When that throws for a file whose parent is on the external SD
     * card (Lollipop and later), it asks ExternalStorage for a stream instead and sets
     * fromLollipopUtil, if given, only when that stream is non-null. If the fallback does not
     * apply or throws, the original exception is rethrown; a fallback returning null makes this
     * method return null.
     */
    public static OutputStream openOutputStreamTracked(Context context, File dstFile, AtomicBoolean fromLollipopUtil) throws FileNotFoundException {
        try {
            return new FileOutputStream(dstFile);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, dstFile.getParentFile().getAbsolutePath())) {
                try {
                    OutputStream os = ExternalStorage.openOutputStream(context, dstFile.getParentFile(), dstFile.getName());
                    if (os != null && fromLollipopUtil != null) {
                        fromLollipopUtil.set(true);
                    }
                    return os;
                } catch (Exception ee) {
                    AppLog.logThrowable(ee);
                }
            }
            throw e;
        }
    }

    /**
     * Moves by renaming when possible and otherwise copies and then deletes the source, after the
     * same destination checks as copyFile. For a directory that cannot be renamed, only an empty
     * destination directory is made, and true is returned without checking that the source
     * deletion worked.
     */
    public static boolean moveFile(final Context context, final File srcFile, final File destFile, final AtomicBoolean isCancelled) throws IOException {
        if (!FileIntentUtils.isValidName(destFile.getName())) {
            return false;
        }
        if (FileUtils2.isSameFile(srcFile, destFile)) {
            return false;
        }
        if (srcFile.getParentFile().canWrite() && destFile.getParentFile().canWrite() && destFile.exists()) {
            boolean ok = destFile.delete();
        }
        if (destFile.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, destFile.getParentFile().getAbsolutePath())) {
            boolean ok = ExternalStorage.deleteFile(context, destFile.getParentFile(), destFile.getName());
            if (!ok)
                return false;
        }
        if (destFile.exists())
            return false;

        // A rename moves a file or a whole directory in one step; java.io renames can fail across
        // file systems, which leads to the copy path below.
        if (srcFile.renameTo(destFile)) {
            return true;
        }
        boolean dirCopied = false;
        int dirLen = 0;
        if (srcFile.isDirectory()) {
            String[] fileList;
            boolean ok = createDirectory(context, destFile.getParentFile(), destFile.getName());
            if (!ok)
                return false;
            if (isCancelled.get())
                return false;
            if (FileUtils2.isSameFile(srcFile, destFile))
                return false;

            // If listing throws or returns null, dirLen stays 0, which still lets the source
            // directory be deleted below.
            try {
                fileList = destFile.list();
                dirLen = fileList.length;
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            dirCopied = true;
        } else {
            dirCopied = false;
            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(srcFile);
                os = new FileOutputStream(destFile);
            } catch (Exception e) {
                AppLog.logThrowable(e);
                if (is != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, destFile.getParentFile().getAbsolutePath())) {
                    os = ExternalStorage.openOutputStream(context, destFile.getParentFile(), destFile.getName());
                }
            }
            if (os == null) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
                return false;
            }
            try {
                byte[] buf = new byte[8 * 1024];
                int n = -1;
                while ((n = is.read(buf)) != -1) {
                    if (isCancelled.get())
                        break;
                    os.write(buf, 0, n);
                }
            } finally {
                try {
                    if (is != null)
                        is.close();
                    os.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            if (FileUtils2.isSameFile(srcFile, destFile))
                return false;
            if (srcFile.length() != destFile.length())
                return false;

            dirCopied = true;
        }

        // The source is deleted only when dirLen is 0 and the cancel flag is clear; a file copy
        // leaves dirLen at 0, so its source is deleted whenever the flag is not set.
        if (dirCopied && !isCancelled.get()) {
            if (0 == dirLen) {
                // For RecycledFileView and NamedFile, the file returned by getOriginal or getFile
                // is deleted instead of the wrapper itself; deleteFile's result is not checked.
                if (!(srcFile instanceof RecycledFileView) && !(srcFile instanceof NamedFile)) {
                    deleteFile(context, srcFile);
                } else if (srcFile instanceof RecycledFileView) {
                    deleteFile(context, ((RecycledFileView) srcFile).getOriginal());
                } else if (srcFile instanceof NamedFile) {
                    deleteFile(context, ((NamedFile) srcFile).getFile());
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts only renames within one directory: when both parents are known and differ it returns
     * false without throwing. The rename goes through renameFileNotify with notification on, and
     * only when throwOnFailure is set does a failure throw an IOException carrying the localized
     * write-permission message.
     */
    public static boolean renameFileNotifyOrThrow(final Context context, final File file, final File newFile, final boolean throwOnFailure) throws IOException {
        final File fileParentFile = file.getParentFile();
        final File newFileParentFile = newFile.getParentFile();
        if (fileParentFile != null && newFileParentFile != null && !FileUtils2.isSameFile(fileParentFile, newFileParentFile)) {
            return false;
        }
        boolean ok = renameFileNotify(context, file, newFile.getName(), true);
        if (!ok && throwOnFailure) {
            throw new IOException(context.getString(R.string.kitkat_file_write_permission_error));
        }
        return ok;
    }

    /**
     * Renames without posting a rename notification.
     */
    public static boolean renameFile(final Context context, final File file, final String name) {
        return renameFileNotify(context, file, name, false);
    }

    /**
     * Renames file to name in its current directory. Listeners are told only when notifyListeners
     * is set and a java.io rename succeeded, and the notification runs later on the app task
     * executor rather than on the caller's thread.
     */
    public static boolean renameFileNotify(final Context context, final File file, final String name, final boolean notifyListeners) {
        if (!FileIntentUtils.isValidName(name)) {
            return false;
        }
        final File newFile = new File(file.getParent() + File.separator + name);
        boolean ok;
        // A target differing only in letter case is reached through a temporary name, since a
        // case-insensitive file system would treat both names as one: photo.jpg to Photo.jpg goes
        // photo.jpg, Photo.jpg_TMP_, Photo.jpg.
        if (file.getAbsolutePath().equalsIgnoreCase(newFile.getAbsolutePath())) {
            final File file_tmp = new File(file.getParent(), newFile.getName() + "_TMP_");
            if (file.renameTo(file_tmp) && file_tmp.renameTo(newFile)) {
                if (notifyListeners) {
                    final File oldFile = file;
                    final File movedFile = newFile;
                    ImageViewerApp.getTaskExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            FileStateChangeNotifier.instance.notifyRenamed(ImageViewerApp.instance, oldFile, movedFile);
                        }
                    });
                }
                return true;
            }
        } else {
            // A different existing target is never replaced.
            if (newFile.exists()) {
                return false;
            }

            if (file.renameTo(newFile)) {
                if (notifyListeners) {
                    final File oldFile = file;
                    final File movedFile = newFile;
                    ImageViewerApp.getTaskExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            FileStateChangeNotifier.instance.notifyRenamed(ImageViewerApp.instance, oldFile, movedFile);
                        }
                    });
                }
                return true;
            }
        }
        // Fallbacks after java.io failed: the document route for flagged paths, skipped when
        // getIntPref returns true, then ExternalStorage on the SD card with the same two-step case
        // change, and before Lollipop only a toast on the SD card; every other case returns false.
        if (OtgFileUtils.needsDocumentApi(file.getAbsolutePath())) {
            if (!OtgFileUtils.getIntPref(context, file.getAbsolutePath())) {
                return OtgFileUtils.renameFile(context, file.getParentFile(), file.getName(), name);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ExternalStorage.isInExternalSd(context, file.getParentFile().getAbsolutePath())) {
                if (file.getAbsolutePath().equalsIgnoreCase(newFile.getAbsolutePath())) {
                    final File file_tmp = new File(file.getParent(), newFile.getName() + "_TMP_");
                    ok = ExternalStorage.renameFile(context, file.getParentFile(), file.getName(), file_tmp.getName());
                    if (ok) {
                        ok = ExternalStorage.renameFile(context, file_tmp.getParentFile(), file_tmp.getName(), name);
                        return ok;
                    }
                    return false;
                } else {
                    return ExternalStorage.renameFile(context, file.getParentFile(), file.getName(), name);
                }
            }
        } else {
            if (ExternalStorage.isInExternalSd(context, file.getParentFile().getAbsolutePath())) {
                try {
                    Toasts.showToastOnMainThread(context.getString(R.string.kitkat_file_write_permission_error), Toast.LENGTH_SHORT);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
        return false;
    }
}
