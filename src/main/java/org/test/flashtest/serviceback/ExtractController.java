/*
 * Extracts one archive job, described by an UnZipWork, into its destination directory by choosing
 * a route from work.archiveType: Java stream readers or the native Un7Zip, UnRar and UnEgg
 * engines. start resets per-job flags and runs a new ExtractTask on the calling thread. extractAll
 * dispatches to one extract method, which writes files, updates the shared work counters and calls
 * reportProgress, which forwards to the service. work is the shared state: work.finished stops
 * loops, work.cancelled with an empty work.tempPath asks for a password, and work.paused with
 * work.status carries a failure. Every run ends in finishTask.
 */
package org.test.flashtest.serviceback;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import archivesize.ArchiveSizeReader;

import org.apache.tools.bzip2.CBZip2InputStream;

import app.settings.AppPaths;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnEgg;
import decorder.scapDec.UnRar;

import app.archive.extract.ArchiveExtractor;

import app.zip.EncryptedZipArchive;

import app.archive.LegacyZipExtractor;
import app.archive.RarExtractor;
import app.archive.SevenZipExtractor;
import app.archive.SevenZipSimpleExtractor;
import app.archive.ThreadedZipExtractor;
import app.archive.ThreadedZipFileExtractor;
import app.archive.ZipExtractor;

import ziparchive.ArchiveHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.zip.org.apache.tools.tar.SizeLimiterInputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.test.flashtest.zip.org.apache.tools.zip.DateTimeFolder;
import org.apache.tools.zip.ZipEncoding;
import org.apache.tools.zip.ZipEncodingHelper;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.test.flashtest.zip.org.apache.tools.zip.password.PasswordZipEntry;
import org.test.flashtest.zip.org.apache.tools.zip.password.PasswordZipFile;
import org.test.flashtest.zip.org.apache.tools.zip.password.ZipPasswordException;

import app.archive.progress.EggNotifier;
import app.archive.progress.RarNotifier;
import app.archive.progress.SevenZipNotifier;
import app.archive.progress.SevenZipRarNotifier;
import app.archive.progress.SevenZipTaskNotifier;
import app.archive.progress.ZipFileNotifier;
import app.archive.progress.ZipNotifier;
import app.archive.progress.ZipSessionNotifier;

import app.file.ExternalStorage;

import streamarchive.ArchiveEntry;
import streamarchive.ArchiveStreamReader;

import app.zip.model.ZipEntryHeader;

import net.lingala.zip4j.io.ZipInputStream;

import ziputil.FileAttributes;


/**
 * Owns the state that outlives a single ExtractTask: the current job, the zip reader that cancel
 * or a later start may abort, and the flags that steer the fallback to the UnRar engine across a
 * password retry.
 */
public class ExtractController {

    public final String logTag = "zipper:UnZipProgressDialogEx";

    /**
     * The current job, set by start and read by both classes; cancel dereferences it when no
     * reader is open, so cancel expects start to have run at least once.
     */
    private UnZipWork work;

    /**
     * EncryptedZipArchive opened by the 80/93 and 94 branches of extractAll and reused there if
     * already set. It is a field so that cancel and the next start can abort it; start sets it
     * back to null once runTask returns.
     */
    private EncryptedZipArchive archiveReader;

    private boolean useLocalEncoding = true;

    /**
     * Set by extractRar when the 7zip engine fails within 2000 ms and the job is handed to
     * extractRar50. extractAll reads it on a password retry so that the retry goes to extractRar50
     * again, and cancel reads it to decide whether UnRar needs cancelling.
     */
    private boolean rarFallback = false;

    /**
     * The ExtractTask of the current job. finishTask reruns it after a password prompt, and
     * extractAlzEgg passes it to EggNotifier.
     */
    private ExtractTask task = null;

    /**
     * Passed to extractRar50 as its extract mode on a password retry after rarFallback. start
     * resets it to 0, and the first extractRar50 call passes 0 directly.
     */
    public int archiveMode = 0;

    /**
     * Receives progress through sendNameUpdate, sendErrorUpdate and sendFinishUpdate, shows toasts
     * through toastHandler and opens the password prompt.
     */
    private UnZipService1 service;

    private Context context;

    public ExtractController(UnZipService1 service, Context context) {
        this.service = service;
        this.context = context;
    }

    /**
     * Runs the whole job on the calling thread: runTask returns only after extractAll and
     * finishTask have finished, including any rerun after a password prompt. A reader left over
     * from a previous job is aborted first, so the new archive does not inherit it.
     */
    public void start(UnZipWork work) {
        if (this.archiveReader != null) {
            this.archiveReader.abort();
        }

        this.work = work;
        // Per-job flags are reset here, but archiveType is left as the caller set it because it
        // selects the extraction route.
        work.deleted = false;
        rarFallback = false;
        archiveMode = 0;

        // A fresh ExtractTask is built for each job, so its buffers, nameMap and encoding start
        // empty and its buffer sizes are chosen from the memory free at this moment.
        this.task = new ExtractTask(context);
        this.task.runTask();
        // Clearing the reader after the run means a later start or cancel does not abort an
        // archive that is already done.
        this.archiveReader = null;
    }

    /**
     * An open EncryptedZipArchive is stopped by aborting it. Otherwise the native engine is
     * stopped according to archiveType. UnRar is cancelled only when rarFallback is set, the only
     * case in which extractRar50 has run.
     */
    public void cancel() {
        if (this.archiveReader != null) {
            this.archiveReader.abort();
            this.archiveReader = null;
        } else if (work.archiveType == 87 || work.archiveType == 82 || work.archiveType == 92 || work.archiveType == 86 || work.archiveType == 128) {
            try {
                // An exception from the native cancel is logged and swallowed, so the UnRar step
                // below still runs.
                Un7Zip.cancelTask();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }

            if (work.archiveType == 82 || work.archiveType == 92 || work.archiveType == 128) {
                try {
                    if (rarFallback) {
                        UnRar.cancelTask();
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

    /**
     * Used by the 85 route before extracting without a password. It reads the entry list with a
     * throwaway ArchiveExtractor. If the list cannot be read, the archive counts as not encrypted
     * and extraction goes ahead, leaving any failure to extractAlzEgg. The result is copied into
     * work.cancelled, so true leads finishTask to the password prompt. Returns false at once when
     * a stop was requested.
     */
    private boolean checkEncrypted() {
        if (work.finished) return false;

        final ArchiveExtractor extractor = new ArchiveExtractor();

        boolean encrypted = false;

        if (extractor.readList(work.sourceFile)) {
            encrypted = extractor.isEncrypted();
        }

        // The throwaway extractor is reset before returning; extractAlzEgg reads the list again
        // with its own instance.
        extractor.reset();
        work.cancelled = encrypted;
        return encrypted;
    }

    /**
     * Holds the per-job buffers and helpers and has one extract method per route. Methods share
     * state through the outer work object and the fields here, and all copy loops read into the
     * same readBuffer, so two runs of one task must not overlap.
     */
    public class ExtractTask {
        private Context context;
        private ByteArrayOutputStream buffer;
        /**
         * Maps an entry name as the ZipFile reader returned it to the name re-decoded with
         * work.label. extractZipEntries and extractZipChecked fill it before their copy loops, and
         * extractZipEntry reads it; entries missing from it keep their reader name. extractAll
         * clears it at the end of each run.
         */
        private HashMap nameMap;
        private int readBufferSize = 20480;
        private int writeBufferSize = 20480;
        /**
         * Shared copy buffer for every Java route. allocateBuffers creates it and finishTask sets
         * it to null.
         */
        private byte[] readBuffer = null;
        /**
         * Not filled by the copy loops; it is handed to the password-capable input streams in
         * extractPasswordZipEntry and extractWithReader.
         */
        private byte[] writeBuffer = null;

        /**
         * Charset most recently chosen by a route: work.label for most routes, fixed to UTF-8 for
         * the tar routes. extractPasswordZipEntries passes it to setPassword, so its value there
         * depends on which routes ran before in this task.
         */
        private String encoding = null;

        ArchiveHelper callback = null;

        /**
         * Both sizes depend on free memory: more than 50 MB available gives 0xF82F (63535) bytes
         * each, otherwise 0x1000 (4096) bytes.
         */
        public ExtractTask(Context context) {
            this.context = context;
            buffer = new ByteArrayOutputStream();
            nameMap = new HashMap();

            if (SystemUtils.getAvailableMemoryMb(context) > 50) {
                readBufferSize = 0xF82F;
                writeBufferSize = 0xF82F;
            } else {
                readBufferSize = 0x1000;
                writeBufferSize = 0x1000;
            }
        }

        /**
         * Writes one entry of a plain ZipFile. The name is replaced by its nameMap value when
         * present, and a decoded name ending in "/" marks a directory even if the entry is not
         * flagged as one. Each path passes ensureInsideDestDir before anything is created.
         * Progress keeps the entry size in work.currentSize and the bytes written in
         * work.totalSize; both are set to 100 at the end so that the last report takes the
         * equal-sizes branch.
         */
        private void extractZipEntry(ZipFile zipFile, ZipEntry zipentry, List<DateTimeFolder> folders) throws Exception {
            boolean isDirectory = false;
            String entryName = null;

            InputStream inputstream = null;

            entryName = zipentry.getName();
            if (nameMap.containsKey(entryName)) {
                entryName = (String) nameMap.get(entryName);

                if (entryName.endsWith("/")) {
                    isDirectory = true;
                }
            }

            work.fileName = entryName;
            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

            // Entry names use "/" as separator, so the path is built by plain concatenation; a
            // name such as "../x" resolves outside destDir and makes the check below throw.
            File file = new File(work.destDir + "/" + entryName);
            ensureInsideDestDir(file);
            AppLog.logDebug("Zipper", "unCompressFile:" + file);
            if (zipentry.isDirectory() || isDirectory) {
                if (!FileUtils.createDirectory(context, file.getParentFile(), file.getName())) {
                    throw new IOException(context.getString(R.string.error_extract_file));
                } else {
                    // Folders are recorded only while the list is smaller than DateTimeFolder.MAX_FOLDERS,
                    // with the current size as the index. Their times are applied after all
                    // entries are written, because creating files inside a directory changes its
                    // modification time.
                    if (folders.size() < DateTimeFolder.MAX_FOLDERS) folders.add(new DateTimeFolder(folders.size(), zipentry.getTime(), file));
                }
            } else {
                // When a file's parent directory is missing, it is created here and recorded like
                // an explicit folder entry, so its time is restored with the others; a failed
                // creation throws error_extract_file.
                File parentFile = file.getParentFile();
                if (!parentFile.exists()) {
                    if (!FileUtils.createDirectory(context, parentFile.getParentFile(), parentFile.getName())) {
                        throw new IOException(context.getString(R.string.error_extract_file));
                    } else {
                        if (folders.size() < DateTimeFolder.MAX_FOLDERS) folders.add(new DateTimeFolder(folders.size(), zipentry.getTime(), parentFile));
                    }
                }

                // work.currentSize holds this entry's size for the whole copy, while
                // work.totalSize counts written bytes; extractZipEntries reset both to 0 before
                // the call.
                work.currentSize = zipentry.getSize();

                // The output is opened in up to three steps, each failure logged before the next:
                // a plain FileOutputStream; on Lollipop or later and only for a path on external
                // SD, ExternalStorage.openOutputStream; and finally a file from
                // FileUtils2.createSafeFile under work.destDir. That last step replaces file, so
                // the modification time below goes to the file actually written.
                OutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    AppLog.logThrowable(e);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (ExternalStorage.isInExternalSd(this.context, file.getParentFile().getAbsolutePath())) {
                            try {
                                os = ExternalStorage.openOutputStream(context, file.getParentFile(), file.getName());
                            } catch (Exception e2) {
                                AppLog.logThrowable(e2);
                            }
                        }
                    }

                    if (os == null) {
                        try {
                            file = FileUtils2.createSafeFile(entryName, work.destDir, true);
                            os = new FileOutputStream(file);
                        } catch (Exception e2) {
                            AppLog.logThrowable(e2);
                        }
                    }
                }

                inputstream = zipFile.getInputStream(zipentry);
                try {

                // cnt starts at 3 so the first chunk reports at once; after that, every fourth
                // chunk reports. With 10 chunks, reports follow chunks 1, 5 and 9.
                int cnt = 3;
                int len = 0;
                // The loop ends on a read of 0 or less, or when work.finished is set; a stopped
                // entry keeps the bytes already written.
                while ((len = inputstream.read(readBuffer)) > 0) {
                    if (work.finished) {
                        break;
                    }

                    os.write(readBuffer, 0, len);
                    work.totalSize += len;
                    if (cnt >= 3) {
                        reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                        cnt = 0;
                    } else {
                        cnt++;
                    }
                }

                } finally {
                    // The nested finally closes the output even when closing the input throws.
                    try {
                        inputstream.close();
                    } finally {
                        os.close();
                    }
                }

                // The entry time is applied after the output is closed and only when it is
                // positive; a failure here is logged and does not stop the job.
                try {
                    long xt = zipentry.getTime();
                    if (xt > 0) {
                        file.setLastModified(xt);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            // Directory entries reach this too, so every entry ends with a 100/100 report.
            work.totalSize = 100;
            work.currentSize = 100;
            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
        }

        /**
         * Follows the same steps and output fallbacks as extractZipEntry for a PasswordZipFile
         * entry, except that nameMap is not consulted. The directory test uses the name the
         * password reader returned, and extractPasswordZipEntries may have reopened that reader
         * with work.label as its charset.
         */
        private void extractPasswordZipEntry(PasswordZipFile zipFile, PasswordZipEntry zipentry, List<DateTimeFolder> folders) throws Exception {
            boolean isDirectory = false;
            String entryName = null;

            InputStream inputstream = null;

            entryName = zipentry.getName();
            isDirectory = entryName.endsWith("/");

            work.fileName = entryName;
            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

            File file = new File(work.destDir + "/" + entryName);
            ensureInsideDestDir(file);
            AppLog.logDebug("Zipper", "unCompressFile:" + file);
            if (zipentry.isDirectory() || isDirectory) {
                if (!FileUtils.createDirectory(context, file.getParentFile(), file.getName())) {
                    throw new IOException(context.getString(R.string.error_extract_file));
                } else {
                    if (folders.size() < DateTimeFolder.MAX_FOLDERS) folders.add(new DateTimeFolder(folders.size(), zipentry.getTime(), file));
                }
            } else {
                File parentFile = file.getParentFile();
                if (!parentFile.exists()) {
                    if (!FileUtils.createDirectory(context, parentFile.getParentFile(), parentFile.getName())) {
                        throw new IOException(context.getString(R.string.error_extract_file));
                    } else {
                        if (folders.size() < DateTimeFolder.MAX_FOLDERS) folders.add(new DateTimeFolder(folders.size(), zipentry.getTime(), parentFile));
                    }
                }

                work.currentSize = zipentry.getSize();

                OutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    AppLog.logThrowable(e);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (ExternalStorage.isInExternalSd(this.context, file.getParentFile().getAbsolutePath())) {
                            try {
                                os = ExternalStorage.openOutputStream(context, file.getParentFile(), file.getName());
                            } catch (Exception e2) {
                                AppLog.logThrowable(e2);
                            }
                        }
                    }

                    if (os == null) {
                        try {
                            file = FileUtils2.createSafeFile(entryName, work.destDir, true);
                            os = new FileOutputStream(file);
                        } catch (Exception e2) {
                            AppLog.logThrowable(e2);
                        }
                    }
                }

                // writeBuffer is handed to the password reader's stream, while the copy below
                // still reads into readBuffer.
                inputstream = zipFile.getInputStream(zipentry, writeBuffer);
                try {

                int cnt = 3;
                int len = 0;
                while ((len = inputstream.read(readBuffer)) > 0) {
                    if (work.finished) {
                        break;
                    }

                    os.write(readBuffer, 0, len);
                    work.totalSize += len;
                    if (cnt >= 3) {
                        reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                        cnt = 0;
                    } else {
                        cnt++;
                    }
                }

                } finally {
                    try {
                        inputstream.close();
                    } finally {
                        os.close();
                    }
                }

                try {
                    long xt = zipentry.getTime();
                    if (xt > 0) {
                        file.setLastModified(xt);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            work.totalSize = 100;
            work.currentSize = 100;
            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
        }

        /**
         * Decides once per process whether the native engines may be used and caches the outcome
         * in ImageViewerApp.instance. The first call sets nativeLibTried and runs the try block;
         * an Exception or Error there sets nativeLibFailed and returns false. Later calls return
         * true unless nativeLibFailed is set, and with no app instance the method returns true
         * without checking. Callers also require a non-x86 device before choosing a native route.
         */
        private boolean loadNativeLibs() {

            ImageViewerApp eApp = ImageViewerApp.instance;
            if (eApp != null) {
                if (eApp.nativeLibTried) {
                    if (!eApp.nativeLibFailed) {
                        return true;
                    }
                } else {
                    eApp.nativeLibTried = true;
                    try {
                        int result = Un7Zip.RESULT_KSUCCESS;
                        return true;
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                        ImageViewerApp.instance.nativeLibFailed = true;
                    } catch (Error e) {
                        AppLog.logThrowable(e);
                        ImageViewerApp.instance.nativeLibFailed = true;
                    }
                }

                return false;
            }

            return true;
        }

        /**
         * Runs the native 7z route with SevenZipExtractor into work.destDir. Returns true on
         * success, on a stop request, and on a first missing-password result, which sets
         * work.cancelled so finishTask prompts. Returns false on a repeated missing-password
         * result, any other non-zero result, a setArchive failure or an exception.
         */
        private boolean extract7z(String archivePassword) {

            if (work.finished) {
                return true;
            }

            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

            int result = 0;
            SevenZipExtractor ext = new SevenZipExtractor();
            ext.outputDir = work.destDir.getAbsolutePath();

            try {
                if (!ext.setArchive(work.sourceFile)) {
                    AppLog.logDebug("Zipper", "7Zip 파일 압축해제 실패");
                    return false;
                }

                // TextUtils.isEmpty treats both null and "" as no password, which selects the
                // branch below.
                ext.password = archivePassword;

                work.currentCount = 0;
                work.totalCount = 0;

                // clearListener before addListener keeps a notifier left by an earlier run from
                // receiving this run's events. The inner finally removes the notifier, and the
                // outer finally clears the list and cancels the native task on every exit.
                Un7Zip.clearListener();
                SevenZipTaskNotifier notifier = new SevenZipTaskNotifier(work, this, ext);
                Un7Zip.addListener(notifier);
                try {
                    // With no password, a missing-password result becomes a prompt instead of a
                    // failure; with a password, any non-zero result, a wrong password included,
                    // fails the job.
                    if (TextUtils.isEmpty(ext.password)) {
                        result = ext.extract();
                        if (Un7Zip.RESULT_KNOPASSWORD_ERROR == result) {
                            // work.cancelled already true means this run follows a password
                            // request, so a second missing-password result fails instead of
                            // prompting again.
                            if (work.cancelled) {
                                return false;
                            } else {
                                AppLog.logDebug("Zipper", "Enter Password:");
                                ext.setCancelled(true);
                                work.cancelled = true;
                            }
                            return true;
                        } else if (result != 0) {
                            return false;
                        }
                    } else {
                        result = ext.extract();
                        if (result != 0) {
                            AppLog.logDebug("Zipper", "Failed to Extract (7zip)");
                            return false;
                        }
                    }
                } finally {
                    Un7Zip.removeListener(notifier);
                }

                // Success sets both sizes to 100 and the count to its total, so the final report
                // takes the equal-sizes branch.
                work.currentSize = 100;
                work.totalSize = 100;

                work.currentCount = work.totalCount;
                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                return true;
            } catch (Exception e) {
                AppLog.logThrowable(e);
                return false;
            } finally {
                try {
                    Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            }
        }

        /**
         * The zip counterpart of extract7z. It runs LegacyZipExtractor with the given charset and
         * password, and handles a missing password in the same way but uses setStopped instead of
         * setCancelled. It is reached through archiveType 87, either directly or after extractAll
         * or extractZipWith7z switched the type to 87.
         */
        private boolean extractZip7zPassword(String encoding, String password) {

            if (work.finished) {
                return true;
            }

            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

            int result = 0;
            LegacyZipExtractor ext = new LegacyZipExtractor();
            ext.outputDir = work.destDir.getAbsolutePath();

            try {
                if (!ext.setArchive(work.sourceFile)) {
                    AppLog.logDebug("Zipper", "Zip 파일 압축해제 실패");
                    return false;
                }
                ext.password = password;
                ext.charset = encoding;

                work.currentCount = 0;
                work.totalCount = 0;

                Un7Zip.clearListener();
                ZipSessionNotifier notifier = new ZipSessionNotifier(work, this, ext);
                Un7Zip.addListener(notifier);
                try {
                    if (TextUtils.isEmpty(ext.password)) {
                        result = ext.extract();
                        if (Un7Zip.RESULT_KNOPASSWORD_ERROR == result) {
                            if (work.cancelled) {
                                return false;
                            } else {
                                AppLog.logDebug("Zipper", "Enter Password:");
                                ext.setStopped(true);
                                work.cancelled = true;
                            }
                            return true;
                        } else if (result != 0) {
                            return false;
                        }
                    } else {
                        result = ext.extract();
                        if (result != 0) {
                            AppLog.logDebug("Zipper", "Failed to Extract (7zip)");
                            return false;
                        }
                    }
                } finally {
                    Un7Zip.removeListener(notifier);
                }

                work.currentSize = 100;
                work.totalSize = 100;

                work.currentCount = work.totalCount;
                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                return true;
            } catch (Exception e) {
                AppLog.logThrowable(e);
                return false;
            } finally {
                try {
                    Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            }
        }

        /**
         * Extracts through ArchiveExtractor with UnEgg progress. An encrypted archive with no
         * password returns true without extracting; on that path checkEncrypted has already set
         * work.cancelled, so finishTask prompts. A false result with error code 19 sets
         * work.cancelled and clears work.tempPath so finishTask prompts again, and any other false
         * result fails the job.
         */
        private boolean extractAlzEgg(String archivePassword) {

            if (work.finished) {
                return true;
            }

            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

            ArchiveExtractor ext = new ArchiveExtractor();
            ext.destDir = work.destDir.getAbsolutePath();

            try {
                if (!ext.readList(work.sourceFile)) {
                    AppLog.logDebug("Zipper", "Alz/Egg 파일 압축해제 실패");
                    return false;
                }

                ext.password = archivePassword;

                if (ext.isEncrypted() && TextUtils.isEmpty(ext.password)) {
                    AppLog.logDebug("Zipper", "Enter Password:");
                    return true;
                }

                // work.totalCount comes from the entry list that readList loaded, so progress
                // counts are known before extraction starts.
                work.totalCount = ext.entryCount;
                work.currentCount = 0;

                UnEgg.clearListener();
                EggNotifier callback = new EggNotifier(work, task);
                UnEgg.addListener(callback);

                // A one-element array lets ext.extract report a code alongside its boolean result.
                int[] errorCode = new int[1];
                try {
                    boolean result = ext.extract(errorCode);

                    if (!result) {
                        if (errorCode[0] == 19) {
                            work.cancelled = true;
                            work.tempPath = "";
                            return true;
                        }

                        AppLog.logDebug("Zipper", "Failed to Extract (Alz/Egg):");
                        return false;
                    }
                } finally {
                    UnEgg.removeListener(callback);
                }

                work.currentCount = work.totalCount;
                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                return true;
            } catch (Exception e) {
                AppLog.logThrowable(e);
                return false;
            } finally {
                try {
                    UnEgg.clearListener();
                    UnEgg.cancelTask();
                } catch (Exception e) {
                }
            }
        }

        /**
         * Decompresses a bz2 file into a single output file; it is used for archiveType 91 when
         * the native route is unavailable. The output name is the archive name without its last
         * extension, made unique in work.destDir.
         */
        private void extractBz2() throws Exception {
            if (work.finished) {
                return;
            }

            encoding = work.label;

            final FileInputStream fin = new FileInputStream(work.sourceFile);

            // The two magic bytes "BZ" are consumed here, so the stream passed to CBZip2InputStream
            // starts right after them. Any other first two bytes throw "Invalid bz2 file".
            int firstByte = fin.read();
            int secondByte = fin.read();
            if (firstByte != 'B') {
                fin.close();
                throw new Exception("Invalid bz2 file");
            }

            if (secondByte != 'Z') {
                fin.close();
                throw new Exception("Invalid bz2 file");
            }

            // Worked: "notes.txt.bz2" gives "notes.txt", while a name with no dot, or one ending
            // in a dot such as "x.", is kept whole.
            String fn = work.archiveName;
            int lastDot = work.archiveName.lastIndexOf('.');
            if (lastDot >= 0 && lastDot < work.archiveName.length() - 1) {
                fn = work.archiveName.substring(0, lastDot);
            }

            fn = FileUtils2.makeUniqueNameWithSuffix(fn, "", work.destDir);

            File file = null;
            file = new File(work.destDir, fn);
            // If the name from makeUniqueNameWithSuffix still exists, the method returns without
            // writing anything.
            if (file.exists()) {
                return;
            }

            final CBZip2InputStream bzipFile = new CBZip2InputStream(fin, true);

            // With one output, the counts go 0/1, then 1/2 after the increments below, and end at
            // 2/2 once currentCount is set to totalCount.
            work.totalCount = 1;
            work.currentCount = 0;

            if (!work.finished) {
                OutputStream os = null;
                // Only two output attempts are made here, FileOutputStream and, on Lollipop or
                // later for a path on external SD, ExternalStorage.openOutputStream; there is no
                // createSafeFile step.
                try {
                    os = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    AppLog.logThrowable(e);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (ExternalStorage.isInExternalSd(this.context, file.getParentFile().getAbsolutePath())) {
                            try {
                                os = ExternalStorage.openOutputStream(context, file.getParentFile(), file.getName());
                            } catch (Exception e2) {
                                AppLog.logThrowable(e2);
                            }
                        }
                    }
                }

                try {

                    int count = 0;
                    int cnt = 3;
                    // work.totalSize grows by each chunk, while work.currentSize is not set by
                    // this route, so the reports use whatever value it already holds.
                    while ((count = bzipFile.read(readBuffer)) != -1) {
                        if (work.finished) {
                            break;
                        }

                        os.write(readBuffer, 0, count);

                        work.totalSize += count;
                        if (cnt >= 3) {
                            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

                            cnt = 0;
                        } else {
                            cnt++;
                        }
                    }
                    bzipFile.close();
                } finally {
                    bzipFile.close();

                    os.close();
                }
                work.currentCount++;
                work.totalCount++;
                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
            }

            work.currentCount = work.totalCount;

            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
        }

        /**
         * Native route for archiveType 91 using ThreadedZipExtractor and SevenZipNotifier, with no
         * password handling. totalCount starts at 1; on success the sizes go to 100 and
         * currentCount to totalCount. A setArchive failure, a non-zero result or an exception
         * returns false, which extractAll turns into error_extract_file.
         */
        private boolean extractZip7z() {
            if (work.finished) {
                return true;
            }

            ThreadedZipExtractor extractor = new ThreadedZipExtractor();
            extractor.outputDir = work.destDir.getAbsolutePath();

            try {
                if (!extractor.setArchive(work.sourceFile)) {
                    AppLog.logDebug("Zipper", "Zip 파일 압축해제 실패");
                    return false;
                }

                work.currentCount = 0;
                work.totalCount = 1;

                Un7Zip.clearListener();

                SevenZipNotifier notifier = new SevenZipNotifier(work, this, extractor);
                Un7Zip.addListener(notifier);

                int result = extractor.extract();

                // This removal is not in a finally, but if extract throws, the clearListener in
                // the outer finally still drops the notifier.
                Un7Zip.removeListener(notifier);

                if (result != 0) {
                    AppLog.logDebug("Zipper", "Failed to Extract (7zip)");
                    return false;
                }

                work.currentSize = 100;
                work.totalSize = 100;
                work.currentCount = work.totalCount;
                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                return true;
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                try {
                    Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            }
            return false;
        }

        /**
         * Follows the same naming, counting and output rules as extractBz2 for archiveType 89.
         * GZIPInputStream checks the gzip header itself and throws if the file is not gzip.
         */
        private void extractGzip() throws Exception {
            if (work.finished) {
                return;
            }

            encoding = work.label;

            String fn = work.archiveName;
            int lastDot = work.archiveName.lastIndexOf('.');
            if (lastDot >= 0 && lastDot < work.archiveName.length() - 1) {
                fn = work.archiveName.substring(0, lastDot);
            }

            fn = FileUtils2.makeUniqueNameWithSuffix(fn, "", work.destDir);

            File file = null;
            file = new File(work.destDir, fn);
            if (file.exists()) {
                return;
            }

            final GZIPInputStream gzfile = new GZIPInputStream(new FileInputStream(work.sourceFile));

            work.totalCount = 1;
            work.currentCount = 0;

            if (!work.finished) {
                OutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    AppLog.logThrowable(e);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (ExternalStorage.isInExternalSd(this.context, file.getParentFile().getAbsolutePath())) {
                            try {
                                os = ExternalStorage.openOutputStream(context, file.getParentFile(), file.getName());
                            } catch (Exception e2) {
                                AppLog.logThrowable(e2);
                            }
                        }
                    }
                }

                try {

                    int count = 0;
                    int cnt = 3;
                    while ((count = gzfile.read(readBuffer)) != -1) {
                        if (work.finished) {
                            break;
                        }

                        os.write(readBuffer, 0, count);

                        work.totalSize += count;
                        if (cnt >= 3) {
                            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

                            cnt = 0;
                        } else {
                            cnt++;
                        }
                    }
                    gzfile.close();
                } finally {
                    gzfile.close();

                    os.close();
                }
                work.currentCount++;
                work.totalCount++;
                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
            }

            work.currentCount = work.totalCount;
            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
        }

        /**
         * Fallback for archiveType 88 when the native engines cannot be used. The file is read
         * twice: ArchiveSizeReader counts entries for work.totalCount, then ArchiveStreamReader
         * streams the entries in order. An IOException while writing one entry is logged and that
         * entry skipped; an IOException elsewhere is logged and rethrown to extractAll.
         */
        private boolean extractStreamArchive() throws Exception {
            if (work.finished) {
                return true;
            }

            work.currentCount = 0;
            work.totalCount = 0;
            work.totalSize = 0;
            work.currentSize = 0;
            ArchiveStreamReader ais = null;
            try {
                // ArchiveEntry.charset is static, so this sets the charset for every ArchiveEntry
                // user in the process, not only for this reader.
                ArchiveEntry.charset = work.label;
                ArchiveSizeReader sizeReader = new ArchiveSizeReader(work.sourceFile);
                work.totalCount = sizeReader.getEntryCount();
                // The size reader is closed before the stream reader opens the same file.
                sizeReader.close();

                ais = new ArchiveStreamReader(new FileInputStream(work.sourceFile));

                ArchiveEntry entry = null;
                while ((entry = ais.getNextEntry()) != null) {
                    if (work.finished) {
                        break;
                    }

                    work.currentCount++;
                    work.totalSize = 0;
                    work.currentSize = entry.getSize();
                    work.fileName = entry.getName();
                    reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

                    String fileNameString = entry.getName();
                    String path = entry.getPath();
                    File destFile;
                    String destPath;
                    // A null or empty path puts the file directly in work.destDir. Example: path
                    // "docs" with name "a.txt" gives destDir/docs/a.txt, and both the directory
                    // and the file are checked with ensureInsideDestDir.
                    if (path != null && path.length() > 0) {
                        destPath = work.destDir + File.separator + path;
                    } else {
                        destPath = work.destDir.getAbsolutePath();
                    }

                    File file = new File(destPath);
                    ensureInsideDestDir(file);
                    // The entry's directory is created when it is missing, or when something with
                    // that name exists but is not a directory.
                    if (!file.exists() || !file.isDirectory()) {
                        if (!FileUtils.createDirectory(context, file.getParentFile(), file.getName())) {
                            throw new IOException(context.getString(R.string.error_extract_file));
                        }
                    }
                    destFile = new File(destPath, fileNameString);
                    ensureInsideDestDir(destFile);
                    OutputStream fos = null;
                    try {
                        try {
                            fos = new FileOutputStream(destFile);
                        } catch (FileNotFoundException e) {
                            AppLog.logThrowable(e);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (ExternalStorage.isInExternalSd(this.context, destFile.getParentFile().getAbsolutePath())) {
                                    try {
                                        fos = ExternalStorage.openOutputStream(context, destFile.getParentFile(), destFile.getName());
                                    } catch (Exception e2) {
                                        AppLog.logThrowable(e2);
                                    }
                                }
                            }
                        }

                        int count = 0;
                        int cnt = 3;
                        while ((count = ais.read(readBuffer)) != -1) {
                            if (work.finished) {
                                break;
                            }
                            fos.write(readBuffer, 0, count);

                            work.totalSize += count;

                            if (cnt >= 3) {
                                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

                                cnt = 0;
                            } else {
                                cnt++;
                            }
                        }

                        // Both sizes set to 1 close the entry with an equal-sizes report.
                        work.currentSize = 1;
                        work.totalSize = 1;
                        reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                    } catch (IOException e) {
                        AppLog.logThrowable(e);
                        continue;
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }
                }

                return true;
            } catch (IOException e) {
                AppLog.logThrowable(e);
                throw e;
            } finally {
                if (ais != null) {
                    try {
                        ais.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Native route for archiveType 88. It switches work.archiveType to 87 first so that cancel
         * and finishTask stop Un7Zip, then extracts with extractZip7zPassword using work.label and
         * the password in work.tempPath; a false result becomes error_extract_file. extractAll
         * does not use the return value.
         */
        private boolean extractZipWith7z() throws Exception {
            if (work.finished) {
                return true;
            }

            work.archiveType = 87;
            if (!extractZip7zPassword(work.label, work.tempPath)) {
                throw new Exception(ExtractController.this.context.getString(R.string.error_extract_file));
            }
            return true;
        }

        /**
         * Extracts with RarExtractor and the UnRar engine. It is reached from extractRar after a
         * quick 7zip failure, with an empty password and mode 0, and from extractAll on the
         * password retry, with work.tempPath and archiveMode. A missing password follows the same
         * rule as extract7z. A stop request returns false here, and both callers turn that into a
         * failure.
         */
        private boolean extractRar50(String archivePassword, int extractMode) {
            AppLog.logDebug("devlog", "__unrar50WithPassword");

            if (work.finished) {
                return false;
            }

            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
            RarExtractor rar = new RarExtractor();
            rar.outputDir = work.destDir.getAbsolutePath();

            try {
                if (!rar.setArchive(work.sourceFile)) {
                    AppLog.logDebug("Zipper", "Rar 파일 압축해제 실패");
                    return false;
                }

                rar.password = archivePassword;
                rar.extractMode = extractMode;

                work.currentCount = 0;
                work.totalCount = 0;

                UnRar.clearListener();
                RarNotifier notifier = new RarNotifier(work, ExtractController.this, this, rar);
                UnRar.addListener(notifier);
                int result = 0;

                AppLog.logDebug("devlog", "__unrar50WithPassword, extract");
                result = rar.extract();
                UnRar.removeListener(notifier);

                // The UnRar result is compared with the Un7Zip missing-password constant.
                if (Un7Zip.RESULT_KNOPASSWORD_ERROR == result) {
                    if (work.cancelled) {
                        return false;
                    } else {
                        work.cancelled = true;
                    }
                    return true; // password required
                } else if (result != 0) {
                    AppLog.logDebug("Zipper", "Failed to Extract (rar)");
                    return false;
                }

                work.currentSize = 100;
                work.totalSize = 100;
                work.currentCount = work.totalCount;
                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                return true;
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                try {
                    UnRar.clearListener();
                    UnRar.cancelTask();
                } catch (Exception e) {
                }
            }
            return false;
        }

        /**
         * Handles archiveTypes 82, 92 and 128 through SevenZipSimpleExtractor and Un7Zip. A later
         * volume of a multi-part set is first redirected to part 1; extraction and password
         * handling then follow extract7z. A non-zero result within 2000 ms sets rarFallback and
         * hands the job to extractRar50 with no password, so cancel and the password retry use the
         * UnRar engine as well.
         */
        private boolean extractRar(String archivePassword) {

            if (work.finished) {
                return true;
            }

            // a later ".partN.rar" volume is redirected to the first volume
            try {
                // Worked: in "/d/a.part3.rar" the last dot precedes "rar" and the one before
                // precedes "part3"; they are 6 apart, sub is "part3" and num is 3, so
                // "/d/a.part1.rar" replaces work.sourceFile if that file exists. "a.part1.rar" is
                // left as is, and a suffix such as "partA" makes parseInt throw, which is logged
                // here.
                String sourcePath = work.sourceFile.getAbsolutePath();
                int dot = sourcePath.lastIndexOf('.');
                if (dot > 0) {
                    String prefix = sourcePath.substring(0, dot);
                    if (prefix.length() > 0) {
                        dot = prefix.lastIndexOf('.');
                        if (dot > 0 && ((sourcePath.lastIndexOf('.') - dot) >= 5)) {
                            String sub = sourcePath.substring(dot + 1, sourcePath.lastIndexOf('.'));
                            if (sub.startsWith("part")) {
                                int num = Integer.parseInt(sub.substring(4));
                                if (num > 1) {
                                    sub = sourcePath.substring(0, dot) + ".part1.rar";
                                    File sourceFile = new File(sub);
                                    if (sourceFile.exists() && sourceFile.isFile()) {
                                        work.sourceFile = sourceFile;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }

            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

            SevenZipSimpleExtractor rar = new SevenZipSimpleExtractor();
            rar.outputDir = work.destDir.getAbsolutePath();

            try {
                if (!rar.setArchive(work.sourceFile)) {
                    AppLog.logDebug("Zipper", "Rar 파일 압축해제 실패");
                    return false;
                }

                rar.password = archivePassword;

                work.currentCount = 0;
                work.totalCount = 0;

                Un7Zip.clearListener();
                SevenZipRarNotifier notifier = new SevenZipRarNotifier(work, this, rar);
                Un7Zip.addListener(notifier);
                int result = 0;

                // The start time is taken just before extract, so only the engine's run counts
                // toward the 2000 ms limit.
                long startTime = System.currentTimeMillis();
                result = rar.extract();
                Un7Zip.removeListener(notifier);
                AppLog.logDebug("devlog", "## rar.Extract() = " + result);

                if (Un7Zip.RESULT_KNOPASSWORD_ERROR == result) {
                    if (work.cancelled) {
                        return false;
                    } else {
                        work.cancelled = true;
                    }
                    return true; // password required
                } else if (result != 0) {
                    AppLog.logDebug("Zipper", "Failed to Extract (rar)");

                    // a quick failure retries with the RAR engine
                    long timeTaken = System.currentTimeMillis() - startTime;
                    if (timeTaken < 2000) {
                        rarFallback = true;
                        return this.extractRar50("", 0);
                    } else {
                        return false;
                    }
                }

                work.currentSize = 100;
                work.totalSize = 100;

                work.currentCount = work.totalCount;
                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                return true;
            } catch (Exception e) {
                AppLog.logThrowable(e);
                return false;
            } finally {
                try {
                    Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            }
        }

        /**
         * Reads a plain tar with UTF-8 names. Each entry path is joined to work.destDir and
         * checked; missing parents and directory entries are created, and a failed creation throws
         * error_extract_file. Counting starts at 0/1 and both counts rise per entry, so three
         * entries end at 3/4 and the last line makes that 4/4.
         */
        private void extractTar() throws Exception {
            if (work.finished) {
                return;
            }

            encoding = "UTF-8";

            File file = null;
            OutputStream os = null;

            TarInputStream archive = new TarInputStream(new FileInputStream(work.sourceFile), encoding);

            work.totalCount = 1;
            work.currentCount = 0;

            TarEntry entry = null;
            try {
                while ((entry = archive.getNextEntry()) != null) {
                    if (work.finished) {
                        break;
                    }

                    file = new File(work.destDir, entry.getName());
                    ensureInsideDestDir(file);

                    File parent = file.getParentFile();

                    // Per entry, work.currentSize is the entry size and work.totalSize restarts at
                    // 0, so the first report takes the name-update branch whenever the size is
                    // positive.
                    work.totalSize = 0;
                    work.currentSize = entry.getSize();
                    work.fileName = file.getName();
                    reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

                    if (!parent.exists()) {
                        if (!FileUtils.createDirectory(context, parent.getParentFile(), parent.getName())) {
                            throw new IOException(context.getString(R.string.error_extract_file));
                        }
                    }

                    if (entry.isDirectory()) {
                        if (!FileUtils.createDirectory(context, file.getParentFile(), file.getName())) {
                            throw new IOException(context.getString(R.string.error_extract_file));
                        }
                    } else {
                        os = null;
                        try {
                            os = new FileOutputStream(file);
                        } catch (FileNotFoundException e) {
                            AppLog.logThrowable(e);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (ExternalStorage.isInExternalSd(this.context, file.getParentFile().getAbsolutePath())) {
                                    try {
                                        os = ExternalStorage.openOutputStream(context, file.getParentFile(), file.getName());
                                    } catch (Exception e2) {
                                        AppLog.logThrowable(e2);
                                    }
                                }
                            }
                        }

                        SizeLimiterInputStream si = null;

                        try {
                            // The copy reads through a SizeLimiterInputStream over the shared tar
                            // stream, with entry.getSize() as its bound, so reading for one entry does
                            // not consume the next.
                            si = new SizeLimiterInputStream(archive, entry.getSize());
                            int count = 0;
                            int cnt = 3;
                            while ((count = si.read(readBuffer)) != -1) {
                                if (work.finished) {
                                    break;
                                }

                                os.write(readBuffer, 0, count);

                                work.totalSize += count;
                                if (cnt >= 3) {
                                    reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

                                    cnt = 0;
                                } else {
                                    cnt++;
                                }
                            }
                            si.close();
                            os.close();

                            // The time is set after the output is closed, so no later write
                            // changes it; a null modification time leaves the file's time as it
                            // is.
                            try {
                                if (entry.getModTime() != null) {
                                    file.setLastModified(entry.getModTime().getTime());
                                }
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                        } finally {
                            if (si != null) {
                                si.close();
                            }
                            os.close();
                        }
                    }
                    work.currentCount++;
                    work.totalCount++;
                    reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                }
            } finally {
                archive.close();
            }

            work.currentCount = work.totalCount;

            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
        }

        /**
         * Extracts work.sourceFile with ZipExtractor and ZipNotifier. Counters are zeroed and
         * reported first, then totalCount is set to 1. On success the sizes go to 100, and with
         * cleanup true work.sourceFile is deleted. Any failure returns false and keeps the file.
         */
        private boolean extract7zAndDelete(boolean cleanup) {

            if (work.finished) {
                return true;
            }

            work.currentCount = 0;
            work.totalCount = 0;
            work.totalSize = 0;
            work.currentSize = 0;
            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

            ZipExtractor ext = new ZipExtractor();
            ext.outputDir = work.destDir.getAbsolutePath();

            try {
                if (!ext.setArchive(work.sourceFile)) {
                    AppLog.logDebug("Zipper", "Zip 파일 압축해제 실패");
                    return false;
                }

                work.currentCount = 0;
                work.totalCount = 1;

                Un7Zip.clearListener();
                ZipNotifier notifier = new ZipNotifier(work, this, ext);
                Un7Zip.addListener(notifier);
                int result = ext.extract();
                Un7Zip.removeListener(notifier);

                if (result != 0) {
                    AppLog.logDebug("Zipper", "Failed to Extract (7zip)");
                    return false;
                }

                work.currentSize = 100;
                work.totalSize = 100;
                work.currentCount = work.totalCount;
                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

                // The result of delete is not checked, so a file that cannot be deleted stays in
                // place without an error.
                if (cleanup) work.sourceFile.delete();

                return true;
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                try {
                    Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            }
            return false;
        }

        /**
         * The bz2-wrapped form of extractTar, used for archiveType 90 when the native route is
         * unavailable. The two "BZ" bytes are checked as in extractBz2, and a TarInputStream then
         * reads the decompressed stream. Unlike extractTar, this route does not set file
         * modification times.
         */
        private void extractTarBz2() throws Exception {
            if (work.finished) {
                return;
            }

            encoding = "UTF-8";

            File file = null;
            OutputStream os = null;

            final FileInputStream fin = new FileInputStream(work.sourceFile);

            int firstByte = fin.read();
            int secondByte = fin.read();
            if (firstByte != 'B') {
                fin.close();
                throw new Exception("Invalid bz2 file");
            }

            if (secondByte != 'Z') {
                fin.close();
                throw new Exception("Invalid bz2 file");
            }

            final CBZip2InputStream bzipFile = new CBZip2InputStream(fin, true);

            TarInputStream archive = new TarInputStream(bzipFile, encoding);

            work.totalCount = 1;
            work.currentCount = 0;

            TarEntry entry = null;

            try {
            while ((entry = archive.getNextEntry()) != null) {
                if (work.finished) {
                    break;
                }

                file = new File(work.destDir, entry.getName());
                ensureInsideDestDir(file);

                File parent = file.getParentFile();

                work.totalSize = 0;
                work.currentSize = entry.getSize();
                work.fileName = file.getName();
                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

                if (!parent.exists()) {
                    if (!FileUtils.createDirectory(context, parent.getParentFile(), parent.getName())) {
                        throw new IOException(context.getString(R.string.error_extract_file));
                    }
                }

                if (entry.isDirectory()) {
                    if (!FileUtils.createDirectory(context, file.getParentFile(), file.getName())) {
                        throw new IOException(context.getString(R.string.error_extract_file));
                    }
                } else {
                    os = null;
                    try {
                        os = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        AppLog.logThrowable(e);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (ExternalStorage.isInExternalSd(this.context, file
                                    .getParentFile().getAbsolutePath())) {
                                try {
                                    os = ExternalStorage.openOutputStream(context,
                                            file.getParentFile(), file.getName());
                                } catch (Exception e2) {
                                    AppLog.logThrowable(e2);
                                }
                            }
                        }
                    }

                    SizeLimiterInputStream si = null;

                    try {
                        si = new SizeLimiterInputStream(archive, entry.getSize());
                        int count = 0;
                        int cnt = 3;
                        while ((count = si.read(readBuffer)) != -1) {
                            if (work.finished) {
                                break;
                            }
                            os.write(readBuffer, 0, count);

                            work.totalSize += count;
                            if (cnt >= 3) {
                                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

                                cnt = 0;
                            } else {
                                cnt++;
                            }
                        }
                        si.close();
                        os.close();
                    } finally {
                        if (si != null) {
                            si.close();
                        }
                        os.close();
                    }
                }
                work.currentCount++;
                work.totalCount++;
                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
            }
            } finally {
                archive.close();
            }

            work.currentCount = work.totalCount;
            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
        }

        /**
         * Native route for archiveType 90, done in two stages. ThreadedZipFileExtractor writes its
         * output to AppPaths.tempDeleteDir, which is created if needed; if that path is not a
         * directory afterwards, false is returned. Both stages use the Un7Zip listener list in
         * turn, and the finally clears it and cancels the native task after both have ended.
         */
        private boolean extractZipToTemp() {

            if (work.finished) {
                return true;
            }

            File outDir = new File(AppPaths.tempDeleteDir);

            if (!outDir.exists()) {
                outDir.mkdirs();
            }

            if (!outDir.isDirectory()) {
                return false;
            }

            ThreadedZipFileExtractor ext = new ThreadedZipFileExtractor();
            ext.outputDir = outDir.getAbsolutePath();

            try {
                if (!ext.setArchivePath(work.sourceFile.getAbsolutePath())) {
                    AppLog.logDebug("Zipper", "Zip 파일 압축해제 실패");
                    return false;
                }

                work.currentCount = 0;
                work.totalCount = 1;

                Un7Zip.clearListener();
                ZipFileNotifier notifier = new ZipFileNotifier(work, this, ext);
                Un7Zip.addListener(notifier);
                int result = ext.extract();
                Un7Zip.removeListener(notifier);

                if (result != 0) {
                    AppLog.logDebug("Zipper", "Failed to Extract (7zip)");
                    return false;
                }

                work.currentSize = 100;
                work.totalSize = 100;
                work.currentCount = work.totalCount;
                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

                // Only a non-empty regular file from getArchiveFile starts the second stage. An
                // empty output or a directory ends after the first stage with true.
                File dest = ext.getArchiveFile();

                // the extracted inner archive is unpacked next and then deleted
                if (dest != null && dest.exists() && dest.isFile() && dest.length() > 0) {
                    // work.sourceFile keeps pointing at the temp file after the run. The counters
                    // are reset so the second stage reports its own progress from 0/1.
                    work.sourceFile = new File(dest.getAbsolutePath());
                    work.totalSize = 0;
                    work.currentSize = 0;
                    work.currentCount = 0;
                    work.totalCount = 1;

                    reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                    // extract7zAndDelete(true) deletes work.sourceFile, which now points at the
                    // temp file, not the archive the user picked. If it fails, this method
                    // returns false.
                    if (!extract7zAndDelete(true)) {
                        return false;
                    }
                }

                return true;
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                try {
                    Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            }
            return false;
        }

        /**
         * Same as extractTarBz2 but with a GZIPInputStream under the tar reader; used for
         * archiveType 84 and likewise sets no modification times.
         */
        private void extractTarGz() throws Exception {
            if (work.finished) {
                return;
            }

            encoding = "UTF-8";
            File file = null;
            OutputStream os = null;

            TarInputStream archive = new TarInputStream(new GZIPInputStream(new FileInputStream(work.sourceFile)), encoding);

            work.totalCount = 1;
            work.currentCount = 0;

            TarEntry entry = null;

            try {
            while ((entry = archive.getNextEntry()) != null) {
                if (work.finished) {
                    break;
                }

                file = new File(work.destDir, entry.getName());
                ensureInsideDestDir(file);

                File parent = file.getParentFile();

                work.totalSize = 0;
                work.currentSize = entry.getSize();
                work.fileName = file.getName();
                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

                if (!parent.exists()) {
                    if (!FileUtils.createDirectory(context, parent.getParentFile(), parent.getName())) {
                        throw new IOException(context.getString(R.string.error_extract_file));
                    }
                }

                if (entry.isDirectory()) {
                    if (!FileUtils.createDirectory(context, file.getParentFile(), file.getName())) {
                        throw new IOException(context.getString(R.string.error_extract_file));
                    }
                } else {
                    os = null;
                    try {
                        os = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        AppLog.logThrowable(e);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (ExternalStorage.isInExternalSd(this.context, file
                                    .getParentFile().getAbsolutePath())) {
                                try {
                                    os = ExternalStorage.openOutputStream(context,
                                            file.getParentFile(), file.getName());
                                } catch (Exception e2) {
                                    AppLog.logThrowable(e2);
                                }
                            }
                        }
                    }

                    SizeLimiterInputStream si = null;

                    try {
                        si = new SizeLimiterInputStream(archive, entry.getSize());
                        int count = 0;
                        int cnt = 3;
                        while ((count = si.read(readBuffer)) != -1) {
                            if (work.finished) {
                                break;
                            }

                            os.write(readBuffer, 0, count);

                            work.totalSize += count;
                            if (cnt >= 3) {
                                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

                                cnt = 0;
                            } else {
                                cnt++;
                            }
                        }
                        si.close();
                        os.close();
                    } finally {
                        if (si != null) {
                            si.close();
                        }
                        os.close();
                    }
                }
                work.currentCount++;
                work.totalCount++;
                reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
            }
            } finally {
                archive.close();
            }

            work.currentCount = work.totalCount;

            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
        }

        /**
         * Extracts a plain zip with the ZipFile reader for archiveType 35, and for
         * extractPasswordZipEntries when nothing is encrypted. It collects the entries, may
         * re-decode their names into nameMap, extracts each with extractZipEntry, then restores
         * folder times in DateTimeFolder order unless the job was stopped. Returns false when the
         * names cannot be decoded or the archive has no entries.
         */
        private boolean extractZipEntries() throws Exception {
            if (work.finished) {
                return true;
            }

            List<ZipEntry> zipEntries = new ArrayList<ZipEntry>();
            List<DateTimeFolder> folders = new ArrayList<DateTimeFolder>();
            ZipFile zipFile = new ZipFile(work.sourceFile);

            try {
                Enumeration localenum = zipFile.getEntries();

                boolean localHeader = false;

                while (localenum.hasMoreElements() && !work.finished) {
                    ZipEntry zipentry = (ZipEntry) localenum.nextElement();
                    zipEntries.add(zipentry);
                    AppLog.logDebug("Zipper", zipentry.getName());

                    // localHeader keeps only the UTF-8 flag of the last entry enumerated, so names
                    // are re-decoded with work.label whenever that entry lacks the flag.
                    localHeader = zipentry.getGeneralPurposeBit().usesUTF8ForNames();
                }

                if (!localHeader && !work.finished) {
                    encoding = work.label;
                    AppLog.logDebug("Zipper", "encoding-->" + encoding);

                    // With UTF-8 selected, a name that fails to decode throws to the catch below
                    // and the method returns false. With any other charset, a failing name falls
                    // back to its raw bytes read as UTF-8 and extraction continues.
                    boolean useUtf8 = "UTF-8".equalsIgnoreCase(encoding);
                    try {
                        ZipEncoding zipEncoding = ZipEncodingHelper.getZipEncoding(encoding);
                        if (useUtf8) {
                            for (int i = 0; i < zipEntries.size(); i++) {
                                if (work.finished) {
                                    break;
                                }

                                ZipEntry entry = zipEntries.get(i);
                                nameMap.put(entry.getName(), zipEncoding.decode(entry.getRawName()));
                            }
                        } else {
                            for (int i = 0; i < zipEntries.size(); i++) {
                                if (work.finished) {
                                    break;
                                }

                                ZipEntry entry = zipEntries.get(i);
                                try {
                                    nameMap.put(entry.getName(), zipEncoding.decode(entry.getRawName()));
                                } catch (Exception e) {
                                    AppLog.logThrowable(e);

                                    // fall back to UTF-8 when the name can't be decoded
                                    nameMap.put(entry.getName(), new String(entry.getRawName(), "UTF-8"));
                                }
                            }
                        }

                        // An archive with no entries always reaches this check because localHeader
                        // stays false. The damaged-header message is only logged by the catch, and
                        // the caller sees false.
                        if (zipEntries.size() <= 0 && !work.finished) {
                            throw new Exception(context.getString(R.string.msg_get_damaged_archive_header));
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                        ZipFile.closeQuietly(zipFile);
                        zipEntries.clear();
                        return false;
                    }
                }

                // currentCount rises before each entry, so with 4 entries the reports show 1/4
                // through 4/4; the sizes are zeroed per entry and extractZipEntry fills them.
                work.totalCount = zipEntries.size();
                work.currentCount = 0;
                for (int j = 0; j < zipEntries.size(); j++) {
                    if (work.finished) {
                        break;
                    }
                    work.currentCount++;
                    work.totalSize = 0;
                    work.currentSize = 0;
                    ZipEntry entry = zipEntries.get(j);
                    extractZipEntry(zipFile, entry, folders);
                }

                // Folder times are restored only after every file is written, since writing into a
                // folder would change its time, and are skipped when the job was stopped.
                if (!work.finished && folders.size() > 0) {
                    Collections.sort(folders);

                    for (DateTimeFolder folder : folders) {
                        folder.restoreTime();
                    }
                }
            } finally {
                ZipFile.closeQuietly(zipFile);
                zipEntries.clear();
                folders.clear();
            }
            return true;
        }

        /**
         * Like extractZipEntries, but stops at the first entry whose general purpose bit marks
         * encryption. It then sets encryptedCheck[0], work.cancelled and an empty work.tempPath
         * and returns true before writing anything, so the caller ends the run with finishTask,
         * which opens the password prompt. Used for archiveTypes 95 and 0, and for 80/93 without a
         * password.
         */
        private boolean extractZipChecked(boolean[] encryptedCheck) throws Exception {
            if (work.finished) {
                return true;
            }

            List<ZipEntry> zipEntries = new ArrayList<ZipEntry>();
            List<DateTimeFolder> folders = new ArrayList<DateTimeFolder>();
            ZipFile zipFile = new ZipFile(work.sourceFile);

            try {
                Enumeration localenum = zipFile.getEntries();

                boolean localHeader = false;
                ZipEntry zipentry = null;

                while (localenum.hasMoreElements() && !work.finished) {
                    zipentry = (ZipEntry) localenum.nextElement();
                    zipEntries.add(zipentry);
                    AppLog.logDebug("Zipper", zipentry.getName());

                    localHeader = zipentry.getGeneralPurposeBit().usesUTF8ForNames();

                    if (zipentry.getGeneralPurposeBit().usesEncryption()) {
                        encryptedCheck[0] = true;

                        ZipFile.closeQuietly(zipFile);
                        zipEntries.clear();

                        work.cancelled = true;
                        work.tempPath = "";
                        return true;
                    }
                }

                if (!localHeader && !work.finished) {
                    encoding = work.label;
                    AppLog.logDebug("Zipper", "encoding-->" + encoding);

                    boolean useUtf8 = "UTF-8".equalsIgnoreCase(encoding);
                    try {
                        ZipEncoding zipEncoding = ZipEncodingHelper.getZipEncoding(encoding);
                        if (useUtf8) {
                            for (int i = 0; i < zipEntries.size(); i++) {
                                if (work.finished) {
                                    break;
                                }

                                ZipEntry entry = zipEntries.get(i);
                                nameMap.put(entry.getName(), zipEncoding.decode(entry.getRawName()));
                            }
                        } else {
                            for (int i = 0; i < zipEntries.size(); i++) {
                                if (work.finished) {
                                    break;
                                }

                                ZipEntry entry = zipEntries.get(i);
                                try {
                                    nameMap.put(entry.getName(), zipEncoding.decode(entry.getRawName()));
                                } catch (Exception e) {
                                    AppLog.logThrowable(e);

                                    // fall back to UTF-8 when the name can't be decoded
                                    nameMap.put(entry.getName(), new String(entry.getRawName(), "UTF-8"));
                                }
                            }
                        }

                        if (zipEntries.size() <= 0 && !work.finished) {
                            throw new Exception(context.getString(R.string.msg_get_damaged_archive_header));
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                        ZipFile.closeQuietly(zipFile);
                        zipEntries.clear();
                        return false;
                    }
                }

                work.totalCount = zipEntries.size();
                work.currentCount = 0;
                for (int j = 0; j < zipEntries.size(); j++) {
                    if (work.finished) {
                        break;
                    }
                    work.currentCount++;
                    work.totalSize = 0;
                    work.currentSize = 0;
                    ZipEntry entry = zipEntries.get(j);
                    extractZipEntry(zipFile, entry, folders);
                }

                if (!work.finished && folders.size() > 0) {
                    Collections.sort(folders);

                    for (DateTimeFolder folder : folders) {
                        folder.restoreTime();
                    }
                }

                // Also returns true when stopped midway. The finally closes the zip file on every
                // exit, the early encrypted return included.
                return true;
            } finally {
                ZipFile.closeQuietly(zipFile);
                zipEntries.clear();
                folders.clear();
            }
        }

        /**
         * extractWithReader without an error-code array.
         */
        private boolean extractWithPassword(EncryptedZipArchive reader, boolean hasPassword) throws Exception {
            return extractWithReader(reader, hasPassword, null);
        }

        /**
         * Extracts every file header of an EncryptedZipArchive for the verified and split 80/93
         * cases and for 94, with work.label as charset and, when hasPassword is set, work.tempPath
         * as password. Any exception, a null header included, is logged and returns false, which
         * extractAll reports as error_extract_file. When errorCode is given, it holds the
         * compression method of the last file header reached.
         */
        private boolean extractWithReader(EncryptedZipArchive reader, boolean hasPassword, int[] errorCode) throws Exception {
            if (work.finished) {
                return true;
            }

            encoding = work.label;
            AppLog.logDebug("Zipper", "encoding-->" + encoding);
            reader.setCharset(encoding);
            if (hasPassword) {
                reader.setPassword(work.tempPath);
            }

            List headers = reader.getFileHeaders();
            List<DateTimeFolder> folders = new ArrayList<DateTimeFolder>();
            work.totalCount = headers.size();
            work.currentCount = 0;

            OutputStream os = null;
            try {
                for (int i = 0; i < headers.size() && !work.finished; i++) {
                    ZipEntryHeader header = (ZipEntryHeader) headers.get(i);
                    if (header == null) {
                        throw new Exception("fileheader is null. Shouldn't be here");
                    }

                    work.currentCount++;
                    work.totalSize = 0;
                    work.currentSize = 0;

                    // The header's name is joined with "/" and checked with ensureInsideDestDir
                    // before anything is created.
                    File file = new File(work.destDir + "/" + header.getFileName());
                    ensureInsideDestDir(file);
                    work.fileName = file.getName();
                    reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);

                    if (header.isDirectory()) {
                        if (!FileUtils.createDirectory(context, file.getParentFile(), file.getName())) {
                            throw new IOException(context.getString(R.string.error_extract_file));
                        }
                        // DateTimeFolder entries obey the same DateTimeFolder.MAX_FOLDERS bound as the
                        // other routes.
                        if (folders.size() < DateTimeFolder.MAX_FOLDERS) folders.add(new DateTimeFolder(folders.size(), header.getLastModifiedTime(), file));

                        // Directory headers report 100/100 at once and skip the stream steps.
                        work.currentSize = 100;
                        work.totalSize = 100;
                        reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                        continue;
                    }

                    File parentFile = file.getParentFile();
                    if (!parentFile.exists()) {
                        if (!FileUtils.createDirectory(context, parentFile.getParentFile(), parentFile.getName())) {
                            throw new IOException(context.getString(R.string.error_extract_file));
                        }
                        if (folders.size() < DateTimeFolder.MAX_FOLDERS) folders.add(new DateTimeFolder(folders.size(), header.getLastModifiedTime(), file.getParentFile()));
                    }

                    // The method is recorded before the stream is opened, so a failure on this
                    // entry leaves its compression method in errorCode[0] for the 94 branch.
                    if (errorCode != null) {
                        errorCode[0] = header.getCompressionMethod();
                    }

                    ZipInputStream inputstream = reader.getInputStream(header, writeBuffer);
                    try {

                    try {
                        os = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        AppLog.logThrowable(e);
                        os = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                && ExternalStorage.isInExternalSd(ExtractController.this.context, file.getParentFile().getAbsolutePath())) {
                            try {
                                os = ExternalStorage.openOutputStream(context, file.getParentFile(), file.getName());
                            } catch (Exception e2) {
                                AppLog.logThrowable(e2);
                                os = null;
                            }
                        }

                        // As a last resort, createSafeFile under work.destDir replaces file, so
                        // FileAttributes.apply below targets the file actually written.
                        if (os == null) {
                            try {
                                file = FileUtils2.createSafeFile(header.getFileName(), work.destDir, true);
                                os = new FileOutputStream(file);
                            } catch (Exception e2) {
                                AppLog.logThrowable(e2);
                            }
                        }
                    }

                    // currentSize is the header's uncompressed size, so the two sizes meet once
                    // every byte is written; both are set to 100 afterwards anyway.
                    work.currentSize = getUncompressedSize(header);

                    int cnt = 3;
                    int len = 0;
                    while ((len = inputstream.read(readBuffer)) != -1) {
                        if (work.finished) {
                            break;
                        }

                        os.write(readBuffer, 0, len);
                        work.totalSize += len;
                        if (cnt >= 3) {
                            reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                            cnt = 0;
                        } else {
                            cnt++;
                        }
                    }

                    work.currentSize = 100;
                    work.totalSize = 100;
                    reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                    } finally {
                        // closeStreams closes the output before the input.
                        closeStreams(inputstream, os);
                    }
                    // FileAttributes.apply runs after both streams are closed, so the attributes
                    // taken from the header are applied to the finished file.
                    FileAttributes.apply(header, file);
                }

                if (!work.finished && folders.size() > 0) {
                    Collections.sort(folders);

                    for (DateTimeFolder folder : folders) {
                        folder.restoreTime();
                    }
                }

                return true;
            } catch (Exception e) {
                AppLog.logThrowable(e);
                return false;
            } finally {
                headers.clear();
                folders.clear();
            }
        }

        /**
         * Used when work.tempPath holds a password. A first PasswordZipFile pass scans every
         * entry: names count as UTF-8 if any entry sets flag bit 11, and the archive counts as
         * encrypted if any entry is. An encrypted archive is extracted entry by entry with
         * extractPasswordZipEntry; an archive with no encrypted entries is closed and handed to
         * extractZipEntries.
         */
        private void extractPasswordZipEntries() throws Exception {
            if (work.finished) {
                return;
            }

            PasswordZipFile zipFile = new PasswordZipFile(work.sourceFile);
            Enumeration localenum = zipFile.getEntries();

            boolean encrypted = false;
            boolean utf8Names = false;
            int entryCount = 0;
            while (localenum.hasMoreElements() && !work.finished) {
                PasswordZipEntry zipentry = (PasswordZipEntry) localenum.nextElement();
                if (!utf8Names) {
                    // general purpose flag bit 11: entry names are UTF-8
                    utf8Names = (zipentry.getGeneralPurposeFlag() & 0x800) != 0;
                }
                if (!encrypted && zipentry.isEncrypted()) {
                    encrypted = true;
                }
                entryCount++;
            }

            if (encrypted && !work.finished) {
                List<DateTimeFolder> folders = new ArrayList<DateTimeFolder>();
                try {
                    // Without UTF-8 names, the first reader is closed before the file is reopened
                    // with work.label as its charset.
                    if (!utf8Names) {
                        zipFile.close();
                        encoding = work.label;
                        zipFile = new PasswordZipFile(work.sourceFile, encoding);
                    }

                    // When the names are UTF-8, encoding keeps whatever an earlier route in this
                    // task left in the field.
                    zipFile.setPassword(work.tempPath, encoding);
                    // totalCount comes from the first scan; the second enumeration walks the
                    // entries again, and currentCount runs from 1 up to that count.
                    work.totalCount = entryCount;
                    work.currentCount = 0;

                    Enumeration entries = zipFile.getEntries();
                    while (entries.hasMoreElements() && !work.finished) {
                        work.currentCount++;
                        work.totalSize = 0;
                        work.currentSize = 0;
                        extractPasswordZipEntry(zipFile, (PasswordZipEntry) entries.nextElement(), folders);
                    }

                    if (!work.finished && folders.size() > 0) {
                        Collections.sort(folders);

                        for (DateTimeFolder folder : folders) {
                            folder.restoreTime();
                        }
                    }
                } finally {
                    zipFile.close();
                    folders.clear();
                }
            } else {
                zipFile.close();
                extractZipEntries();
            }
        }

        private long getUncompressedSize(ZipEntryHeader header) {
            return header.getUncompressedSize();
        }

        /**
         * Both paths are made canonical, which resolves ".." and symbolic links, before
         * comparison. The separator appended to base keeps out a sibling whose name only starts
         * with base: with base "/sdcard/out", "/sdcard/out2/a" fails while "/sdcard/out/a" and
         * "/sdcard/out" itself pass. Failure throws IOException with error_extract_file, which
         * ends the route.
         */
        private void ensureInsideDestDir(File file) throws IOException {
            String base = work.destDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!path.equals(base) && !path.startsWith(prefix)) {
                throw new IOException(context.getString(R.string.error_extract_file));
            }
        }

        /**
         * Null streams are skipped, so this can be called when an output was never opened.
         */
        private void closeStreams(ZipInputStream input, OutputStream output) throws IOException {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
        }

        /**
         * Called by extractAll only after a route completes without throwing; it has no body.
         */
        private void reset() {
        }

        /**
         * Buffers are allocated before extractAll because the Java routes read into readBuffer.
         * finishTask may call runTask again for a password retry, and the buffers are still in
         * place then because its return comes before they are released.
         */
        public void runTask() {
            allocateBuffers();
            extractAll();
        }

        /**
         * work.finished is the stop flag that every extraction loop checks.
         */
        public boolean isStopRequested() {
            return work.finished;
        }

        /**
         * Runs once at the end of every extractAll, early returns included. The native task is
         * stopped according to the current archiveType, which may have been switched to 87 during
         * the run; exceptions are ignored.
         */
        protected void finishTask() {
            // 85 stops UnEgg and 86, 87 and 82 stop Un7Zip; other codes, 92 and 128 among them,
            // get no native cancel here, and each native route has already cancelled its engine in
            // its own finally.
            if (work.archiveType == 85) {
                try {
                    UnEgg.cancelTask();
                } catch (Exception e) {
                }
            } else if (work.archiveType == 86) {
                try {
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            } else if (work.archiveType == 87) {
                try {
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            } else if (work.archiveType == 82) {
                try {
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            }

            // A stopped or failed run ends with a toast of work.status, which falls back to
            // error_extract_file when the route left it empty.
            if (work.paused || isStopRequested()) {
                if (TextUtils.isEmpty(work.status)) {
                    work.status = context.getString(R.string.error_extract_file);
                }

                service.toastHandler.sendMessage(service.toastHandler.obtainMessage(0, work.status));
            } else if (work.cancelled && TextUtils.isEmpty(work.tempPath)) {
                service.launchPasswordPrompt();

                if (work.skipped || !TextUtils.isEmpty(work.tempPath)) {
                    task.runTask();
                    return;
                }
            } else {
                // work.deleted becomes true only on this path, when the run neither failed, was
                // stopped nor is waiting for a password; start resets it for each job.
                work.deleted = true;
            }

            // The buffers are dropped and a garbage collection requested so the large arrays do
            // not outlive the job; the next runTask allocates them again.
            readBuffer = null;
            writeBuffer = null;
            SystemUtils.requestGarbageCollection();
        }

        /**
         * Only missing buffers are allocated, so a rerun keeps the arrays already in place.
         */
        protected void allocateBuffers() {
            // The 85 and 87 routes (extractAlzEgg, extractZip7zPassword) never touch readBuffer or
            // writeBuffer, so they allocate nothing. Routes that switch archiveType to 87 midway
            // were already allocated under their starting code.
            if (work.archiveType == 85 || work.archiveType == 87) {
                // do nothing
            } else {
                if (readBuffer == null) {
                    readBuffer = new byte[readBufferSize];
                }
                if (writeBuffer == null) {
                    writeBuffer = new byte[writeBufferSize];
                }
            }
        }

        /**
         * The arguments are never read; the decision uses work's fields directly. currentSize > 0
         * with totalSize 0 calls sendNameUpdate, currentSize > 0 and equal to totalSize calls
         * sendErrorUpdate, and anything else, a currentSize of 0 or less included, calls
         * sendFinishUpdate. Worked: a 500-byte entry reports 500/0 as a name update, 500/200 as a
         * finish update and 500/500 on the equal branch.
         */
        public void reportProgress(Long... values) {
            if (work.currentSize > 0) {
                if (work.totalSize == 0) {
                    service.sendNameUpdate();
                    return;
                } else if (work.currentSize == work.totalSize) {
                    service.sendErrorUpdate();
                    return;
                }
            }

            service.sendFinishUpdate();
        }

        /**
         * Extracts archiveType 81 with java.util.jar.JarFile. totalCount is jarFile.size().
         * Directory entries keep currentSize 100 and totalSize 0, so they report through the
         * name-update branch. File entries use their size, and an unknown size, which JarEntry
         * reports as -1, sends every report to the finish-update branch. Any Throwable is rethrown
         * unchanged through rethrowUnchecked, so checked exceptions reach extractAll's handlers.
         */
        public void extractJarEntries() {
            try {
                if (work.finished) {
                    return;
                }

                List<DateTimeFolder> folders = new ArrayList<DateTimeFolder>();
                JarFile jarFile = new JarFile(work.sourceFile);
                try {
                    work.totalCount = jarFile.size();
                    work.currentCount = 0;
                    Enumeration<JarEntry> localenum = jarFile.entries();
                    while (localenum.hasMoreElements() && !work.finished) {
                        work.currentCount++;
                        work.totalSize = 0;
                        work.currentSize = 100;
                        JarEntry entry = localenum.nextElement();
                        work.fileName = entry.getName();
                        if (!entry.isDirectory()) {
                            work.currentSize = entry.getSize();
                            File file = new File(work.destDir, entry.getName());
                            ensureInsideDestDir(file);
                            // For each file, its parent directory is created through
                            // FileUtils.createDirectory from the grandparent and the parent's
                            // name, whether or not it exists; a failure throws error_extract_file.
                            if (!FileUtils.createDirectory(context, file.getParentFile().getParentFile(), file.getParentFile().getName())) {
                                throw new IOException(context.getString(R.string.error_extract_file));
                            } else {
                                if (folders.size() < DateTimeFolder.MAX_FOLDERS) folders.add(new DateTimeFolder(folders.size(), entry.getTime(), file.getParentFile()));
                            }

                            InputStream inputstream = jarFile.getInputStream(entry);
                            OutputStream os = null;
                            try {
                            try {
                                os = new FileOutputStream(file);
                            } catch (FileNotFoundException e) {
                                AppLog.logThrowable(e);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    if (ExternalStorage.isInExternalSd(this.context, file.getParentFile().getAbsolutePath())) {
                                        try {
                                            os = ExternalStorage.openOutputStream(context, file.getParentFile(), file.getName());
                                        } catch (Exception e2) {
                                            AppLog.logThrowable(e2);
                                        }
                                    }
                                }
                            }

                            int cnt = 3;
                            int len = 0;
                            while ((len = inputstream.read(readBuffer)) != -1) {
                                if (work.finished) {
                                    break;
                                }

                                os.write(readBuffer, 0, len);
                                work.totalSize += len;
                                if (cnt >= 3) {
                                    reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                                    cnt = 0;
                                } else {
                                    cnt++;
                                }
                            }

                            // The output is flushed before the nested finally closes both streams,
                            // and the entry time is applied after both are closed.
                            os.flush();
                            } finally {
                                try {
                                    inputstream.close();
                                } finally {
                                    os.close();
                                }
                            }
                            try {
                                long xt = entry.getTime();
                                if (xt > 0) {
                                    file.setLastModified(xt);
                                }
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                        } else {
                            File file = new File(work.destDir, entry.getName());
                            ensureInsideDestDir(file);
                            if (!FileUtils.createDirectory(context, file.getParentFile(), file.getName())) {
                                throw new IOException(context.getString(R.string.error_extract_file));
                            } else {
                                if (folders.size() < DateTimeFolder.MAX_FOLDERS) folders.add(new DateTimeFolder(folders.size(), entry.getTime(), file));
                            }
                        }

                        reportProgress(work.currentSize, work.totalSize, work.totalCount, work.currentCount);
                    }
                } finally {
                    jarFile.close();
                    folders.clear();
                }
            } catch (Throwable t) {
                // rethrowUnchecked never returns; the throw keyword only marks this line as ending
                // the method.
                throw rethrowUnchecked(t);
            }
        }

        /**
         * Dispatches on work.archiveType. Several branches switch archiveType to 87 before a 7zip
         * attempt so that cancel() and finishTask stop Un7Zip. Every path ends in exactly one
         * finishTask call.
         */
        protected Long extractAll() {
            if (isStopRequested()) {
                finishTask();
                return 0L;
            }

            // An empty label defaults to UTF-8, so every route below that reads work.label has a
            // charset.
            if (TextUtils.isEmpty(work.label)) work.label = "UTF-8";
            // archiveName comes from the current source file; the bz2 and gzip routes build their
            // output name from it.
            work.archiveName = work.sourceFile.getName();

            try {
                // The priority applies to the calling thread, which is the thread that called
                // start.
                Thread.currentThread().setPriority(7);

                // For 80 and 93, a job already marked verified goes straight to the
                // EncryptedZipArchive reader. An encrypted archive with no password ends here, so
                // finishTask prompts.
                if (work.archiveType == 80 || work.archiveType == 93) {
                    if (work.verified) {
                        if (archiveReader == null) {
                            archiveReader = new EncryptedZipArchive(work.sourceFile);
                        }

                        archiveReader.setCharset(work.label);
                        work.cancelled = archiveReader.isEncrypted();

                        if (work.cancelled) {
                            if (TextUtils.isEmpty(work.tempPath)) {
                                finishTask();
                                return 0L;
                            } else archiveReader.setPassword(work.tempPath);
                        }

                        if (!extractWithPassword(archiveReader, work.cancelled)) {
                            throw new Exception(context.getString(R.string.error_extract_file));
                        }
                    } else if (TextUtils.isEmpty(work.tempPath)) {
                        // a ".z01" part next to the archive marks a split zip
                        String sourcePath = work.sourceFile.getAbsolutePath();
                        int nDotIndex = sourcePath.lastIndexOf(".");
                        if (nDotIndex != -1 && sourcePath.length() > nDotIndex) {
                            // Example: "/d/a.zip" is tested against "/d/a.z01". The job is marked
                            // verified and extracted with the reader only if isSplitArchive
                            // confirms the split. An encrypted split archive ends here with
                            // work.cancelled set for the prompt, and the password rerun then takes
                            // the verified branch above.
                            File file = new File(sourcePath.substring(0, nDotIndex) + ".z01");
                            if (file.exists()) {
                                if (archiveReader == null) {
                                    archiveReader = new EncryptedZipArchive(work.sourceFile);
                                }

                                archiveReader.setCharset(work.label);
                                if (archiveReader.isSplitArchive()) {
                                    work.verified = true;
                                    work.cancelled = archiveReader.isEncrypted();

                                    if (work.cancelled) {
                                        finishTask();
                                        return 0L;
                                    }

                                    if (!extractWithPassword(archiveReader, false)) {
                                        throw new Exception(context.getString(R.string.error_extract_file));
                                    }
                                }
                            }
                        }
                    }

                    if (!work.verified) {
                        boolean nativeLoaded = loadNativeLibs();
                        boolean isX86 = FileIntentUtils.isX86();

                        if (nativeLoaded && !isX86) {
                            long timeSpent0 = System.currentTimeMillis();

                            // archiveType stays 87 even if the Java fallback below runs, so
                            // finishTask and cancel treat the whole run as native.
                            work.archiveType = 87;

                            if (!extractZip7zPassword(work.label, work.tempPath)) {
                                timeSpent0 = System.currentTimeMillis() - timeSpent0;

                                // A failure after 2000 ms or more is final, while a quicker one
                                // falls back to the Java readers. Worked: a failure after 300 ms
                                // falls back to extractZipChecked without a password or
                                // extractPasswordZipEntries with one; a failure after 2500 ms
                                // throws error_extract_file.
                                if (timeSpent0 >= 2000) {
                                    throw new Exception(context.getString(R.string.error_extract_file));
                                }

                                if (TextUtils.isEmpty(work.tempPath)) {
                                    boolean[] encryptedCheck = new boolean[]{false};

                                    if (!extractZipChecked(encryptedCheck)) {
                                        throw new Exception(context.getString(R.string.error_extract_file));
                                    }

                                    if (encryptedCheck[0]) {
                                        finishTask();
                                        return 0L;
                                    }
                                } else {
                                    extractPasswordZipEntries();
                                }
                            }
                        } else if (!TextUtils.isEmpty(work.tempPath)) {
                            extractPasswordZipEntries();
                        } else {
                            boolean[] encryptedCheck = new boolean[]{false};

                            try {
                                if (!extractZipChecked(encryptedCheck)) {
                                    throw new Exception(context.getString(R.string.error_extract_file));
                                }

                                if (encryptedCheck[0]) {
                                    finishTask();
                                    return 0L;
                                }
                            } catch (Exception e) {
                                // Only an IllegalArgumentException from the Java reader is retried
                                // with the 7zip engine; every other exception goes to the outer
                                // handlers. archiveType is switched to 87 first so that cancel()
                                // and finishTask stop Un7Zip for this run.
                                if (!(e instanceof IllegalArgumentException)) {
                                    throw e;
                                }

                                work.archiveType = 87;
                                if (!extractZip7zPassword(work.label, work.tempPath)) {
                                    throw new Exception(context.getString(R.string.error_extract_file));
                                }
                            }
                        }
                    }
                } else if (work.archiveType == 82 || work.archiveType == 92
                        || work.archiveType == 128) {
                    // For 82, 92 and 128, the first run has work.cancelled false and calls
                    // extractRar with no password. After a password request, the retry goes to
                    // extractRar50 if the fallback was used, otherwise to extractRar with
                    // work.tempPath.
                    if (!work.cancelled) {
                        if (!extractRar("")) throw new Exception(context.getString(R.string.error_extract_file));
                    } else if (rarFallback) {
                        if (!extractRar50(work.tempPath, archiveMode))
                            throw new Exception(context.getString(R.string.error_extract_file));
                    } else {
                        if (!extractRar(work.tempPath)) {
                            AppLog.logDebug("devlog", "패스워드 오류");

                            throw new Exception(context.getString(R.string.error_extract_file));
                        }
                    }
                } else if (work.archiveType == 81) {
                    extractJarEntries();
                } else if (work.archiveType == 83) {
                    extractTar();
                } else if (work.archiveType == 84) {
                    extractTarGz();
                } else if (work.archiveType == 85) {
                    // 85 with a password goes straight to extractAlzEgg; without one,
                    // checkEncrypted decides whether to prompt first.
                    if (!TextUtils.isEmpty(work.tempPath)) {
                        if (!extractAlzEgg(work.tempPath)) {
                            throw new Exception(context.getString(R.string.error_extract_file));
                        }
                    } else {
                        if (checkEncrypted()) {
                            finishTask();
                            return 0L;
                        }

                        if (!extractAlzEgg(work.tempPath)) {
                            throw new Exception(context.getString(R.string.error_extract_file));
                        }
                    }
                } else if (work.archiveType == 88) {
                    // 88, 90 and 91 each take the native route when loadNativeLibs returns true
                    // and the device is not x86, and a Java stream route otherwise.
                    boolean nativeLoaded = loadNativeLibs();
                    boolean isX86 = FileIntentUtils.isX86();

                    if (nativeLoaded && !isX86) {
                        extractZipWith7z();
                    } else {
                        extractStreamArchive();
                    }
                } else if (work.archiveType == 89) {
                    extractGzip();
                } else if (work.archiveType == 90) {
                    boolean nativeLoaded = loadNativeLibs();
                    boolean isX86 = FileIntentUtils.isX86();

                    if (nativeLoaded && !isX86) {
                        if (!extractZipToTemp()) {
                            throw new Exception(context.getString(R.string.error_extract_file));
                        }
                    } else {
                        extractTarBz2();
                    }
                } else if (work.archiveType == 91) {
                    boolean nativeLoaded = loadNativeLibs();
                    boolean isX86 = FileIntentUtils.isX86();

                    if (nativeLoaded && !isX86) {
                        if (!extractZip7z()) {
                            throw new Exception(context.getString(R.string.error_extract_file));
                        }
                    } else {
                        extractBz2();
                    }
                } else if (work.archiveType == 86) {
                    if (!extract7z(work.tempPath)) {
                        throw new Exception(context.getString(R.string.error_extract_file));
                    }
                } else if (work.archiveType == 87) {
                    if (!extractZip7zPassword(work.label, work.tempPath)) {
                        throw new Exception(context.getString(R.string.error_extract_file));
                    }
                } else if (work.archiveType == 35) {
                    // Route 35 forces UTF-8 names and overrides work.label for this job.
                    work.label = "UTF-8";
                    if (!extractZipEntries()) {
                        throw new Exception(context.getString(R.string.error_extract_file));
                    }
                } else if (work.archiveType == 94) {
                    // 94 uses the reader as the verified 80 branch does, but always passes
                    // hasPassword false; any password was already set on the reader just above.
                    if (archiveReader == null) {
                        archiveReader = new EncryptedZipArchive(work.sourceFile);
                    }

                    archiveReader.setCharset(work.label);
                    work.cancelled = archiveReader.isEncrypted();

                    if (work.cancelled) {
                        if (TextUtils.isEmpty(work.tempPath)) {
                            finishTask();
                            return 0L;
                        } else archiveReader.setPassword(work.tempPath);
                    }

                    int[] errorCode = new int[1];

                    if (!extractWithReader(archiveReader, false, errorCode)) {
                        // compression method 14 is handed to the 7zip engine
                        if (errorCode[0] == 14) {
                            work.archiveType = 87;

                            if (!extractZip7zPassword(work.label, work.tempPath)) {
                                throw new Exception(context.getString(R.string.error_extract_file));
                            }
                        } else {
                            throw new Exception(context.getString(R.string.error_extract_file));
                        }
                    }
                } else if (work.archiveType == 95 || work.archiveType == 0) {
                    if (!TextUtils.isEmpty(work.tempPath)) {
                        extractPasswordZipEntries();
                    } else {
                        boolean[] encryptedCheck = new boolean[]{false};

                        if (!extractZipChecked(encryptedCheck)) {
                            throw new Exception(context.getString(R.string.error_extract_file));
                        }

                        if (encryptedCheck[0]) {
                            finishTask();
                            return 0L;
                        }
                    }
                }
                // reset and clearing work.paused happen only when the route finished without
                // throwing.
                reset();

                work.paused = false;
            } catch (OutOfMemoryError t) {
                work.paused = true;
                work.status = ImageViewerApp.getInstance().getString(R.string.mgif_gif_complete_err);
                AppLog.logThrowable(t);
                SystemUtils.requestGarbageCollection();
            } catch (ZipPasswordException e) {
                work.paused = true;
                work.status = context.getString(R.string.password_miss);
                AppLog.logThrowable(e);
            } catch (Exception e) {
                work.paused = true;
                work.status = e.getMessage();
                // For 80 and 87, a message containing "offset" in any letter case is replaced with
                // msg_archive_file_is_corrupted; other messages are shown as they are.
                if ((work.archiveType == 80 || work.archiveType == 87) && StringUtils.isNotEmpty(work.status) && work.status.toLowerCase().contains("offset")) {
                    work.status = context.getString(R.string.msg_archive_file_is_corrupted);
                }
                AppLog.logThrowable(e);
            } finally {
                // nameMap is cleared on every exit from the try, so decoded names do not carry
                // into a rerun.
                nameMap.clear();
                try {
                    buffer.close();
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }

            // finishTask runs after the cleanup on every path that entered the try.
            finishTask();
            return 0L;
        }

        /**
         * T is inferred at the call site and the cast to T is unchecked, so the original Throwable
         * is thrown unwrapped, checked or not. The method never returns normally, which lets
         * callers write "throw rethrowUnchecked(t)".
         */
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
