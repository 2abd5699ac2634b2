/*
 * Builds an archive from the paths in an UnZipWork job and reports its progress to UnZipService1.
 * start stores the job and runs a ZipTask. Its execute starts a FileScanner that feeds counts to
 * the handler, sizes the buffers and calls doInBackground. doInBackground picks one writer: Apache
 * ZipOutputStream through addToZip, a JarOutputStream, the native zip library, Zip4j or 7-Zip.
 * onPostExecute then either toasts the failure message or sets deleted. Every writer and callback
 * writes into the shared zipWork fields, which publishProgress reads, and all of them poll
 * zipWork.finished as the cancel flag.
 */
package org.test.flashtest.serviceback;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import app.archive.SevenZipArchiver;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.ZipNative;

import app.file.DocumentFileUtils;
import app.file.ExternalStorage;

import imageloader.FileScanner;

import progress.ProgressListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import net.lingala.zip4j.exception.ZipException;

import org.dalvero.zipperplus.R;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.SystemUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.test.flashtest.zip.seven.ISevenNotify;

import app.zip.EncryptedZipArchive;

import net.lingala.zip4j.model.ZipParameters;

import zipprogress.ProgressMonitor;

/**
 * Holds one job and the task that runs it. Each start call replaces both, so handler messages
 * always reach the most recent task.
 */
public class ZipWorker {

    public final String progressTag = "zipper:ZipProgressDialogEx";
    private Context context;
    private UnZipService1 service;
    private UnZipWork zipWork;
    /**
     * Stays null until start is called, which is why the handler checks it before forwarding a
     * count.
     */
    private ZipTask task;
    private boolean enabled = true;

    private String logTag = "Zip";

    /**
     * Only what == 1 messages count, and their arg1 + arg2 becomes zipWork.totalCount. The
     * no-argument Handler binds to the Looper of the thread that builds this worker, so messages
     * are handled only when that Looper runs.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (task != null) {
                    task.setProgress(msg.arg1 + msg.arg2);
                }
            }
        };
    };
    /**
     * Holds the Zip4j monitor built in archiveWithZip4j. Its callbacks update zipWork and cancel
     * the Zip4j work once zipWork.finished is set.
     */
    private ProgressMonitor progressListener;

    /**
     * The service receives every progress update and the failure toast. The context supplies
     * strings, storage checks and the content resolver.
     */
    public ZipWorker(UnZipService1 service, Context context) {
        task = null;
        this.service = service;
        this.context = context;
    }

    /**
     * deleted is cleared before work starts because onPostExecute sets it only on success. execute
     * runs doInBackground and onPostExecute on the calling thread, so start returns only after the
     * archive is written or has failed.
     */
    public void start(UnZipWork works) {
        zipWork = works;
        zipWork.deleted = false;

        task = new ZipTask(context);
        task.execute();
    }

    /**
     * Runs every archive route for one job and owns the read and write buffers. Each route writes
     * its progress into the zipWork fields and then calls publishProgress.
     */
    private class ZipTask {
        private FileScanner worker;
        private Context context;
        private final boolean ready = true;

        /**
         * These are starting values only; the constructor always replaces both.
         */
        private int readBufferSize = 20 * 1024;
        private int writeBufferSize = 20 * 1024;

        /**
         * Allocated by prepareBuffers, or by archiveAsJar when still null, and dropped in
         * onPostExecute.
         */
        private byte[] inputBuffer = null;
        private byte[] outputBuffer = null;

        public ZipTask(Context context) {
            this.context = context;

            // Example: with 80 MB available both buffers become 63535 bytes; with 40 MB, or
            // exactly 50, both become 4096 bytes.
            int memSize = SystemUtils.getAvailableMemoryMb(context);
            if (memSize > 50) {
                readBufferSize = 63535;
                writeBufferSize = 63535;
            } else {
                readBufferSize = 1024 * 4;
                writeBufferSize = 1024 * 4;
            }
        }

        /**
         * Failures here are logged and rethrown unchecked, so doInBackground marks the job paused.
         */
        private void archiveWith7Zip() {
            if (zipWork.finished) {
                return;
            }

            // Counters are zeroed so that only the 7-Zip callbacks drive the report. With
            // currentSize 0, this first publishProgress goes to sendFinishUpdate.
            zipWork.tempPath = "";
            zipWork.fileName = zipWork.sourceFile.getName();
            zipWork.totalSize = 0;
            zipWork.currentSize = 0;
            zipWork.totalCount = 0;
            zipWork.currentCount = 0;
            zipWork.errorCode = 0;
            publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);

            SevenZipArchiver mSevenZipArchiver = new SevenZipArchiver();
            try {
                // A false result returns without an exception, so doInBackground still clears
                // paused for this job.
                if (!mSevenZipArchiver.setArchivePath(zipWork.sourceFile.getAbsolutePath())) {
                    AppLog.logDebug("Zipper", "7Zip 파일 압축하기 실패");
                    return;
                }
                // Applies when the file cannot be created directly on an external SD card on
                // Lollipop or later and there is no SAF write grant. It asks for access and aborts
                // with a localized message, which the catch below logs and rethrows.
                if (FileTypeDetector.canCreateFile(zipWork.sourceFile) == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        ExternalStorage.isInExternalSd(context, zipWork.sourceFile.getParentFile().getAbsolutePath()) &&
                        DocumentFileUtils.hasSafWritePermission(context, zipWork.sourceFile) == false) {
                    ExternalStorage.requestFileAccess(context, zipWork.sourceFile);
                    throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                }

                // The static listener list is cleared first so callbacks registered by an earlier
                // job cannot write into this zipWork.
                Un7Zip.clearListener();
                Un7Zip.addListener(new ISevenNotify() {
                    @Override
                    public void onProgress(int error) {
                        // The native value is stored as errorCode and the counters are
                        // republished. onProgress, onFileStart and onFileEnd each cancel the
                        // native task once finished is set, so a cancel takes effect at the next
                        // notification.
                        zipWork.errorCode = error;
                        publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);
                        if (zipWork.finished) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onFileStart(String strFileName) {
                        // A null or empty name changes neither fileName nor currentCount.
                        if (strFileName != null && strFileName.length() != 0) {
                            zipWork.fileName = strFileName;
                            zipWork.currentCount++;
                            publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);
                            if (zipWork.finished) {
                                Un7Zip.cancelTask();
                            }
                        }
                    }

                    @Override
                    public void onFileEnd(String strFileName) {
                        if (zipWork.finished) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onTotalFileCnt(int iValue) {

                    }

                    @Override
                    public void onFileInfoList(String[] strFileNames) {

                    }
                });
                // A return of 0 counts as success. The count is copied so currentCount equals
                // totalCount in the final report.
                if (0 == mSevenZipArchiver.create(zipWork.compressionLevel, zipWork.archivePassword, zipWork.splitSize, zipWork.entries)) {
                    zipWork.errorCode = 100;
                    zipWork.currentCount = zipWork.totalCount;
                    publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);
                } else {
                    AppLog.logDebug("Zipper", "Failed to Archive (7zip)");
                    throw new IOException(context.getString(R.string.error_archive_zip_file));
                }
            } catch (Exception e) {
                // The message is kept on the unchecked wrapper so that doInBackground can copy it
                // into tempPath for the toast.
                AppLog.logThrowable(e);
                throw new RuntimeException(e.getMessage(), e);
            } finally {
                // Runs after success, failure and the early return alike. The static listener is
                // removed and any native task cancelled before another route can use Un7Zip.
                try {
                    Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception e2) {
                }
            }
        }

        /**
         * Breadth-first walk that appends file itself, then every readable folder and file beneath
         * it, with parents before their children. Example: for A holding B/c.txt and d.txt, the
         * list gains A, then B and d.txt in listFiles order, then c.txt. An unreadable root adds
         * nothing, and an unreadable child is skipped together with its subtree. A set finished
         * flag returns with the partial list.
         */
        private void collectFiles(ArrayList<File> pathList, File file) {
            if (file.canRead() == false)
                return;
            pathList.add(file);
            if (file.isDirectory() == false) {
                return;
            }

            LinkedList<File> folderQueue = new LinkedList<File>();
            folderQueue.add(file);
            while (!folderQueue.isEmpty()) {
                if (zipWork.finished) {
                    return;
                }
                File folder = folderQueue.poll();
                if (folder == null)
                    continue;
                // listFiles gives null when the folder cannot be listed; such a folder contributes
                // only its own entry.
                File[] files = folder.listFiles();
                if (files == null)
                    continue;
                for (File f : files) {
                    if (zipWork.finished) {
                        return;
                    }
                    if (f.canRead() == false)
                        continue;
                    if (f.isDirectory()) {
                        pathList.add(f);
                        folderQueue.add(f);
                    } else if (f.isFile()) {
                        pathList.add(f);
                    }
                }
            }
        }

        /**
         * Writes a JAR whose manifest holds only Manifest-Version 1.0, with entry names relative
         * to the parent of the first entry. Errors end up in tempPath and are thrown as a plain
         * Exception at the end. A cancel returns without an exception, leaving onPostExecute to
         * report it through isCancelled.
         */
        private void archiveAsJar() throws Exception {
            zipWork.tempPath = "";
            File parent;
            OutputStream stream = null;
            JarOutputStream jout = null;
            try {
                if (zipWork.finished) {
                    return;
                }

                // Only the first entry's parent is used, and later entries are also named relative
                // to it.
                parent = new File(zipWork.entries.get(0)).getParentFile();
                if (parent == null)
                    return;
                String parentPath = parent.getAbsolutePath();
                // prepareBuffers skips allocation when fastMode is set, and this route can run in
                // fastMode, so the buffer may still be null here.
                if (inputBuffer == null)
                    inputBuffer = new byte[readBufferSize];

                Manifest manifest = new Manifest();
                Attributes attributes = manifest.getMainAttributes();
                attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
                try {
                    // A FileNotFoundException on Lollipop or later inside the external SD card is
                    // retried through ExternalStorage.openOutputStream. stream marks that the
                    // fallback worked; if it stays null, the original exception goes to the outer
                    // catch.
                    jout = new JarOutputStream(new FileOutputStream(zipWork.sourceFile), manifest);
                } catch (FileNotFoundException e) {
                    AppLog.logThrowable(e);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                            ExternalStorage.isInExternalSd(context, zipWork.sourceFile.getParentFile().getAbsolutePath())) {
                        try {
                            OutputStream out = ExternalStorage.openOutputStream(context, zipWork.sourceFile.getParentFile(), zipWork.sourceFile.getName());
                            jout = new JarOutputStream(out, manifest);
                            stream = out;
                        } catch (Exception e2) {
                            AppLog.logThrowable(e2);
                            jout = null;
                        }
                    } else {
                        jout = null;
                    }
                    if (stream == null) {
                        throw e;
                    }
                }

                // Every entry is expanded before any file entry is written, so a cancel during the
                // walk returns before the archive gets content.
                ArrayList<File> pathList = new ArrayList<File>();
                for (int i = 0; i < zipWork.entries.size(); i++) {
                    collectFiles(pathList, new File(zipWork.entries.get(i)));
                }
                if (zipWork.finished) {
                    return;
                }

                for (File file : pathList) {
                    if (zipWork.finished) {
                        return;
                    }
                    // Files removed after the walk are skipped without advancing currentCount.
                    if (file.exists() == false) {
                        continue;
                    }

                    // For each file, currentSize holds its length and totalSize counts bytes
                    // written. For a non-empty file, totalSize 0 makes publishProgress call
                    // sendNameUpdate with the new name.
                    zipWork.totalSize = 0;
                    zipWork.currentCount++;
                    zipWork.fileName = file.getName();
                    zipWork.currentSize = file.length();
                    publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);

                    String filePath = file.getAbsolutePath();
                    if (file.isDirectory()) {
                        if (filePath.endsWith("/") == false)
                            filePath += "/";
                    }
                    // Example: parentPath /sdcard/A and file /sdcard/A/B/c.txt give B/c.txt;
                    // folder /sdcard/A/B gets its slash first and becomes B/. substring(1) drops
                    // the separator left after parentPath is removed, and separators become '/'
                    // for the entry name.
                    final String entryName = filePath.replace(parentPath, "").substring(1).replace(File.separatorChar, '/');

                    if (file.isDirectory()) {
                        JarEntry entry = new JarEntry(entryName);
                        entry.setTime(file.lastModified());
                        jout.putNextEntry(entry);
                        jout.closeEntry();
                    } else {
                        JarEntry jarEntry = new JarEntry(entryName);
                        jarEntry.setTime(file.lastModified());
                        jout.putNextEntry(jarEntry);
                        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                        try {
                            int len;
                            // The chunk is written before finished is checked, so a cancel stops
                            // after one more buffer and still closes the entry.
                            while ((len = in.read(inputBuffer)) != -1) {
                                jout.write(inputBuffer, 0, len);
                                if (zipWork.finished) {
                                    break;
                                }
                                zipWork.totalSize += len;
                                // Progress is sent after every buffer on this route, unlike the
                                // every-fifth-buffer rate in addToZip.
                                publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);
                            }
                            jout.closeEntry();
                        } finally {
                            try {
                                in.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (zipWork.finished == false) {
                        // After each entry both fields become 100. publishProgress then sees
                        // currentSize equal to totalSize and calls sendErrorUpdate.
                        zipWork.totalSize = 100;
                        zipWork.currentSize = zipWork.totalSize;
                        publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
                // A non-empty message is kept; otherwise the default archive error is kept, so the
                // check below rethrows in both cases.
                if (TextUtils.isEmpty(e.getMessage()) == false) {
                    zipWork.tempPath = e.getMessage();
                } else {
                    zipWork.tempPath = context.getString(R.string.error_archive_zip_file);
                }
            } finally {
                // Closing the JarOutputStream also closes the file or SAF stream under it. A close
                // failure is ignored.
                if (jout != null)
                    try {
                        jout.close();
                    } catch (Exception e) {
                    }
            }
            // tempPath was cleared at the start, so it is non-empty only when the catch above ran.
            if (zipWork.tempPath.length() > 0) {
                throw new Exception(zipWork.tempPath);
            }
        }

        /**
         * Writes a file, or a folder with everything under it recursively, into the Apache
         * ZipOutputStream. zipEntryPath is the prefix with no trailing slash and is empty at the
         * top level. Example: a top-level folder docs holding a.txt yields docs/ and then
         * docs/a.txt. Each call, folders included, advances currentCount. inputBuffer is allocated
         * on this route because it runs only with fastMode off.
         */
        private void addToZip(ZipOutputStream stream, File file, String zipEntryPath) throws IOException {
            if (zipWork.finished) {
                return;
            }

            zipWork.currentCount++;
            zipWork.totalSize = 0;
            zipWork.fileName = file.getName();
            // currentSize takes the file length; with totalSize 0 the next report announces the
            // new name.
            zipWork.currentSize = file.length();
            publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);

            // A file returns right after its data is written; the folder handling below runs only
            // for directories.
            if (file.isDirectory() == false) {
                String zipEntryName;
                if (zipEntryPath.length() == 0)
                    zipEntryName = file.getName();
                else
                    zipEntryName = zipEntryPath + "/" + file.getName();
                ZipEntry mZipEntry = new ZipEntry(zipEntryName);
                mZipEntry.setTime(file.lastModified());
                stream.putNextEntry(mZipEntry);

                int len;
                FileInputStream in = new FileInputStream(file);
                try {
                    // cnt counts buffers since the last report. The check sees 0 to 3 without
                    // reporting and 4 on the fifth buffer, so progress goes out on every fifth
                    // buffer and cnt restarts at 0.
                    int cnt = 0;
                    while ((len = in.read(inputBuffer)) != -1) {
                        // Unlike the JAR route, finished is checked before writing, so the chunk
                        // read at cancel time is dropped.
                        if (zipWork.finished) {
                            break;
                        }
                        stream.write(inputBuffer, 0, len);
                        zipWork.totalSize += len;
                        // Report progress only every few buffers
                        if (cnt++ > 3) {
                            publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);
                            cnt = 0;
                        }
                    }
                } finally {
                    in.close();
                }
                return;
            }

            String zipEntryName;
            if (zipEntryPath.length() == 0)
                zipEntryName = file.getName();
            else
                zipEntryName = zipEntryPath + "/" + file.getName();
            // The trailing slash marks a folder entry, and children are named under zipEntryName
            // without it.
            ZipEntry mZipEntry = new ZipEntry(zipEntryName + "/");
            mZipEntry.setTime(file.lastModified());
            stream.putNextEntry(mZipEntry);

            File[] list = file.listFiles();
            // A folder that cannot be listed keeps its folder entry but adds no children.
            if (list == null)
                return;

            for (int i = 0; i < list.length; i++) {
                if (zipWork.finished) {
                    break;
                }
                // Recursion depth follows folder nesting depth. Each child checks finished on
                // entry, so a cancel also stops deeper levels.
                addToZip(stream, list[i], zipEntryName);
            }
        }

        /**
         * Progress here is in percent: currentSize stays 100 and totalSize takes the native
         * percentage. Failures are logged and rethrown unchecked.
         */
        private void archiveWithNativeZip() {
            if (zipWork.finished) {
                return;
            }

            // currentSize 100 with totalSize 0 makes this first report call sendNameUpdate.
            // totalCount starts at 0 and can be raised by scanner messages through setProgress.
            zipWork.tempPath = "";
            zipWork.fileName = zipWork.sourceFile.getName();
            zipWork.totalSize = 0;
            zipWork.currentSize = 100;
            zipWork.totalCount = 0;
            zipWork.currentCount = 0;
            zipWork.errorCode = 0;
            publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);

            // Entry paths are sent relative to this folder, the parent of the first entry.
            String parentPath = new File(zipWork.entries.get(0)).getParentFile().getAbsolutePath();
            String str = "";

            // Entries relative to the parent folder, joined by '|'
            for (int i = 0; i < zipWork.entries.size(); i++) {
                // Example: with parentPath /sdcard/A, entries /sdcard/A/x.txt and /sdcard/A/B give
                // x.txt|B. An entry outside /sdcard/A/ is left out of the list.
                if (zipWork.entries.get(i).indexOf(parentPath + "/") == 0) {
                    if (str.length() > 0)
                        str += "|";
                    String tempPath = zipWork.entries.get(i);
                    str += tempPath.substring(parentPath.length() + 1);
                }
            }
            try {
                ZipNative.clearListener();
                // Clearing before load keeps a listener from an earlier job out of this run.
                ZipNative.load();
                ZipNative.listeners.add(new ProgressListener() {
                    @Override
                    public void onProgress(int percent) {
                        // Worked cycle with currentSize fixed at 100: percent 0 calls
                        // sendNameUpdate, 1 to 99 call sendFinishUpdate, and 100 calls
                        // sendErrorUpdate.
                        zipWork.totalSize = percent;
                        publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);
                        if (zipWork.finished) {
                            ZipNative.CancelWrapper();
                        }
                    }

                    @Override
                    public void onFileStart(String fileName, int size) {
                        if (fileName != null && fileName.length() != 0) {
                            zipWork.fileName = fileName;
                            zipWork.currentCount++;
                            publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);
                            if (zipWork.finished) {
                                ZipNative.CancelWrapper();
                            }
                        }

                    }
                });
                // A null charset is replaced with "UTF-8" before it reaches EncryptWrapper as its
                // last argument.
                if (zipWork.charset == null) {
                    zipWork.charset = "UTF-8";
                }


                // Stays 0 unless the SAF branch below opens a descriptor for the archive.
                int fileDescriptor = 0;
                ParcelFileDescriptor pfd = null;
                // On an external SD card the archive is written through a SAF file descriptor
                if (FileTypeDetector.canCreateFile(zipWork.sourceFile) == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        ExternalStorage.isInExternalSd(context, zipWork.sourceFile.getParentFile().getAbsolutePath())) {
                    if (DocumentFileUtils.hasSafWritePermission(context, zipWork.sourceFile)) {
                        DocumentFile df = DocumentFileUtils.getDocumentFile(context, zipWork.sourceFile, false, false, DocumentFileUtils.FileOperation.CREATE_FILE);
                        pfd = context.getContentResolver().openFileDescriptor(df.getUri(), "rw");
                        // detachFd hands ownership of the raw descriptor to the caller, so pfd no
                        // longer closes it; it goes to the native open call.
                        fileDescriptor = pfd.detachFd();
                    } else {
                        ExternalStorage.requestFileAccess(context, zipWork.sourceFile);
                        throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                    }
                }
                // EncryptWrapper runs only when the open call returns 1. Any other return is
                // treated as an error.
                if (ZipNative.OpenZipFileWrapper(zipWork.sourceFile.getAbsolutePath(), zipWork.compressionLevel, fileDescriptor) == 1) {
                    // result is only logged, and the final report below runs for either value.
                    boolean result = ZipNative.EncryptWrapper(zipWork.sourceFile.getAbsolutePath(), str, parentPath, zipWork.archivePassword, zipWork.charset);
                    AppLog.logDebug(logTag, "result=" + result);
                } else {
                    throw new IOException(context.getString(R.string.error_archive_zip_file));
                }
                // The 100/100 report makes publishProgress call sendErrorUpdate, the same
                // completion signal the other routes send per entry.
                zipWork.currentSize = 100;
                zipWork.totalSize = zipWork.currentSize;
                zipWork.currentCount = zipWork.totalCount;
                publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);
            } catch (Exception e) {
                AppLog.logThrowable(e);
                throw new RuntimeException(e.getMessage(), e);
            } finally {
                // Runs after success or failure: the listener is removed, native work is cancelled
                // and the archive is closed. Cleanup errors are ignored.
                try {
                    ZipNative.clearListener();
                    ZipNative.CancelWrapper();
                    ZipNative.CloseWrapper();
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Builds the full file list, sets the ZipParameters and hands both to
         * EncryptedZipArchive.createZipFile. Errors reported through the monitor's onError land in
         * tempPath, which is thrown as a plain Exception after the try. A ZipException thrown
         * directly is only logged, and other exceptions go on to doInBackground.
         */
        private void archiveWithZip4j() throws Exception {
            zipWork.tempPath = "";
            try {
                if (zipWork.finished) {
                    return;
                }
                File parent = new File(zipWork.entries.get(0)).getParentFile();
                if (parent == null)
                    return;
                String parentPath = parent.getAbsolutePath();

                progressListener = new ProgressMonitor() {
                    @Override
                    public void onFileStarted(String filePath, int totalPercent, long percent) {
                        if (zipWork.finished) {
                            cancelAllTasks();
                            return;
                        }
                        zipWork.totalSize = 0;
                        zipWork.currentCount++;
                        zipWork.fileName = filePath;
                        zipWork.currentSize = percent;
                        publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);
                    }

                    @Override
                    public void cancelAllTasks() {
                        super.cancelAllTasks();
                        AppLog.logDebug(logTag, "cancelled by user");
                    }

                    @Override
                    public void onFileFinished(String zipFilePath) {
                        if (zipWork.finished) {
                            cancelAllTasks();
                            return;
                        }
                        // A finished file sets both fields to 100, so the report goes to
                        // sendErrorUpdate.
                        zipWork.totalSize = 100;
                        zipWork.currentSize = zipWork.totalSize;
                        publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);
                    }

                    @Override
                    public void onBytesRead(long totalSize) {
                        if (zipWork.finished) {
                            cancelAllTasks();
                            return;
                        }
                        zipWork.totalSize = totalSize;
                        publishProgress(zipWork.currentSize, zipWork.totalSize, zipWork.currentCount, zipWork.totalCount);
                    }

                    @Override
                    public void onPercent(long percent) {
                        super.onPercent(percent);
                        AppLog.logDebug(logTag, "percent=" + writeBufferSize);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        AppLog.logDebug(logTag, "happened to error");
                        // An error without a message falls back to the default archive error.
                        // tempPath is then non-empty and the check after the try throws.
                        if (throwable != null && TextUtils.isEmpty(throwable.getMessage()) == false)
                            zipWork.tempPath = throwable.getMessage();
                        else
                            zipWork.tempPath = context.getString(R.string.error_archive_zip_file);
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        AppLog.logDebug(logTag, "completed success");
                    }
                };
                // The monitor is attached at construction, so its callbacks write into this job's
                // zipWork for the whole createZipFile call.
                EncryptedZipArchive zipArchive = new EncryptedZipArchive(zipWork.sourceFile, progressListener);
                // A non-empty charset field is used as the archive charset name.
                if (TextUtils.isEmpty(zipWork.charset) == false)
                    zipArchive.setCharset(zipWork.charset);

                ArrayList<File> pathList = new ArrayList<File>();
                for (int i = 0; i < zipWork.entries.size(); i++) {
                    collectFiles(pathList, new File(zipWork.entries.get(i)));
                }

                ZipParameters zipParameters = new ZipParameters();
                // compressionLevel 0 selects method 0. Any other compressionLevel selects method 8, with level 5
                // for -1 and the compressionLevel itself otherwise.
                zipParameters.setIncludeRootFolder(true);
                zipParameters.setDefaultFolderPath(parentPath);
                if (zipWork.compressionLevel == 0) {
                    zipParameters.setCompressionMethod(0);
                } else {
                    zipParameters.setCompressionMethod(8);
                    if (zipWork.compressionLevel == -1) {
                        zipParameters.setCompressionLevel(5);
                    } else {
                        zipParameters.setCompressionLevel(zipWork.compressionLevel);
                    }
                }

                // A non-empty archivePassword turns on encryption with method 0 and serves as the
                // password.
                if (zipWork.archivePassword != null && zipWork.archivePassword.length() > 0) {
                    zipParameters.setEncryptFiles(true);
                    zipParameters.setEncryptionMethod(0);
                    zipParameters.setPassword(zipWork.archivePassword);
                }

                // Last cancel check before createZipFile; after it, cancellation depends on the
                // monitor callbacks calling cancelAllTasks.
                if (zipWork.finished) {
                    return;
                }
                // The splitSize is passed both as a flag (> 0) and as a value. The buffers are
                // null when fastMode is set, because prepareBuffers skips them then.
                zipArchive.createZipFile(pathList, zipParameters, zipWork.splitSize > 0, zipWork.splitSize, inputBuffer, outputBuffer);
            } catch (ZipException e1) {
                AppLog.logThrowable(e1);
            }
            if (zipWork.tempPath.length() > 0) {
                throw new Exception(zipWork.tempPath);
            }
        }

        /**
         * Dispatch rules. With an empty archivePassword and splitSize <= 0: archiveType 80 uses native
         * zip when fastMode is set, otherwise addToZip. Value 81 builds a JAR, and any other
         * value uses 7-Zip. Otherwise, 80 uses native zip only when fastMode is set and splitSize
         * == 0, else Zip4j, and any other value uses 7-Zip. Any Exception or OutOfMemoryError
         * marks the job paused and keeps its message.
         */
        protected Long doInBackground() {
            // Declared outside the try so finally can close it on any outcome. Only the addToZip
            // route assigns it.
            ZipOutputStream mZipOutputStream = null;
            try {
                // NORM_PRIORITY is 5, so the thread runs at priority 7 for the job.
                Thread.currentThread().setPriority(Thread.currentThread().NORM_PRIORITY + 2);
                zipWork.fileName = zipWork.sourceFile.getName();

                // totalCount starts as the number of top-level entries. Scanner messages then
                // replace it through setProgress, and the 7-Zip and native routes reset it to 0.
                zipWork.totalCount = zipWork.entries.size();
                zipWork.currentCount = 0;

                AppLog.logDebug("hello", "mZipWork.mCompressType=" + zipWork.archiveType + ", mZipWork.useTuroboArchive= " + zipWork.fastMode);

                // archivePassword must be non-null, since its length is read directly.
                if (zipWork.archivePassword.length() <= 0 && zipWork.splitSize <= 0) {
                    if (zipWork.archiveType == 80) {
                        if (zipWork.fastMode) {
                            archiveWithNativeZip();
                        } else {
                            try {
                                // Same fallback as the JAR route: on Lollipop or later inside the
                                // external SD card, a SAF output stream is tried. The original
                                // exception is rethrown if none opens.
                                mZipOutputStream = new ZipOutputStream(new FileOutputStream(zipWork.sourceFile));
                            } catch (FileNotFoundException e1) {
                                AppLog.logThrowable(e1);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                                        ExternalStorage.isInExternalSd(context, zipWork.sourceFile.getParentFile().getAbsolutePath())) {
                                    try {
                                        mZipOutputStream = new ZipOutputStream(ExternalStorage.openOutputStream(context, zipWork.sourceFile.getParentFile(), zipWork.sourceFile.getName()));
                                    } catch (Exception e2) {
                                        AppLog.logThrowable(e2);
                                    }
                                }
                                if (mZipOutputStream == null) {
                                    throw e1;
                                }
                            }
                            // The charset field is used as the entry-name encoding when it is not
                            // empty.
                            if (TextUtils.isEmpty(zipWork.charset) == false)
                                mZipOutputStream.setEncoding(zipWork.charset);
                            // compressionLevel is passed unchanged as the deflate level of the
                            // Apache stream.
                            mZipOutputStream.setLevel(zipWork.compressionLevel);
                            for (int i = 0; i < zipWork.entries.size(); i++) {
                                // Cancel is checked between top-level entries, and addToZip checks
                                // it again inside each one.
                                if (zipWork.finished)
                                    break;
                                File mFile = new File(zipWork.entries.get(i));
                                addToZip(mZipOutputStream, mFile, "");
                            }
                        }
                    } else if (zipWork.archiveType == 81) {
                        archiveAsJar();
                    } else {
                        archiveWith7Zip();
                    }
                } else {
                    if (zipWork.archiveType == 80) {
                        if (zipWork.fastMode) {
                            if (zipWork.splitSize == 0) {
                                archiveWithNativeZip();
                            } else {
                                archiveWithZip4j();
                            }
                        } else {
                            archiveWithZip4j();
                        }
                    } else {
                        archiveWith7Zip();
                    }
                }
                // Routes that stop on finished without throwing also reach this line;
                // onPostExecute still reports them through isCancelled.
                zipWork.paused = false;
            } catch (Exception e) {
                zipWork.paused = true;
                zipWork.tempPath = e.getMessage();
                AppLog.logThrowable(e);
            } catch (OutOfMemoryError e) {
                zipWork.paused = true;
                zipWork.tempPath = e.getMessage();
                AppLog.logThrowable(e);
                SystemUtils.requestGarbageCollection();
            } finally {
                if (mZipOutputStream != null)
                    try {
                        mZipOutputStream.close();
                    } catch (IOException e) {
                    }
                // The scanner started in execute is stopped on every outcome.
                if (worker != null)
                    worker.cancel();
            }
            return 0L;
        }

        /**
         * The order matters. The scanner starts first so counts can arrive while archiving, and
         * the buffers are sized before any route reads them. doInBackground and onPostExecute then
         * run in turn on the calling thread. doInBackground returns 0, so the check below does not
         * return early.
         */
        public void execute() {
            worker = new FileScanner();
            worker.startScan(handler, zipWork.entries, String.class);

            prepareBuffers();

            Long result = doInBackground();
            if (result < 0)
                return;
            onPostExecute(result);
        }

        /**
         * zipWork.finished is the cancel flag polled throughout the task.
         */
        public boolean isCancelled() {
            return zipWork.finished;
        }

        protected void onPostExecute(Long result) {
            // archiveType 86 calls Un7Zip.cancelTask and fast type 80 calls
            // ZipNative.CancelWrapper. Exceptions from either are ignored.
            if (zipWork.archiveType == 86) {
                try {
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            } else {
                if (zipWork.fastMode && zipWork.archiveType == 80) {
                    try {
                        ZipNative.CancelWrapper();
                    } catch (Exception ex) {
                    }
                }
            }
            // On failure or cancel, tempPath, or the default archive error when it is empty, is
            // sent as message 0 to the service's toastHandler. Only a clean finish sets deleted.
            if (zipWork.paused || isCancelled()) {
                if (TextUtils.isEmpty(zipWork.tempPath))
                    zipWork.tempPath = context.getString(R.string.error_archive_zip_file);
                service.toastHandler.sendMessage(service.toastHandler.obtainMessage(0, zipWork.tempPath));
            } else {
                zipWork.deleted = true;
            }
            // Buffers are dropped after every job; the next ZipTask allocates its own.
            inputBuffer = null;
            outputBuffer = null;
            SystemUtils.requestGarbageCollection();
        }

        /**
         * Skipped when archiveType is 86 or fastMode is set. Otherwise existing arrays are reused.
         */
        protected void prepareBuffers() {
            if (zipWork.archiveType == 86 || zipWork.fastMode) {
                return;
            }
            if (inputBuffer == null) {
                inputBuffer = new byte[readBufferSize];
            }
            if (outputBuffer == null) {
                outputBuffer = new byte[writeBufferSize];
            }
        }

        /**
         * Picks the service call from the zipWork fields, not from its arguments. currentSize
         * above 0 with totalSize 0 calls sendNameUpdate, and currentSize above 0 equal to
         * totalSize calls sendErrorUpdate. Everything else calls sendFinishUpdate. Example: 100
         * and 40 give sendFinishUpdate; 100 and 100 give sendErrorUpdate.
         */
        public void publishProgress(Long... values) {
            if (zipWork.currentSize > 0) {
                if (zipWork.totalSize == 0) {
                    service.sendNameUpdate();
                    return;
                } else if (zipWork.currentSize == zipWork.totalSize) {
                    service.sendErrorUpdate();
                    return;
                }
            }
            service.sendFinishUpdate();
        }

        /**
         * Called only from the handler with the scanner's arg1 + arg2. The value replaces
         * totalCount outright rather than adding to it.
         */
        public void setProgress(int value) {
            if (zipWork != null)
                zipWork.totalCount = value;
        }
    }
}
