/*
 * Builds an archive from a list of source paths inside a modal dialog, running the work on a
 * background task and showing a per-entry bar and an overall bar. showArchiveDialog copies the
 * options into fields and shows the dialog, and onCreate then starts the ArchiveTask.
 * archiveInBackground picks one of five routes from the format, password, split size and fast
 * mode: a streamed zip, a native zip, a jar, an encrypted or split zip, or 7-Zip. Every loop and
 * engine listener polls the shared volatile running flag, which the cancel paths clear. The task
 * writes its counters into fields that showProgress reads on the UI thread, and every ending
 * reaches onFinished exactly once: true on success, null on failure or cancel, false from the
 * cancel button.
 */
package org.test.flashtest.browser.dialog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.ZipNative;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import app.dialog.DialogHelper;

import app.archive.SevenZipArchiver;

import callback.ResultCallback;

import progress.ProgressListener;

import imageloader.FileScanner;

import app.zip.EncryptedZipArchive;

import net.lingala.zip4j.exception.ZipException;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.serviceback.UnZipServiceHelper;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.FileUtils2;
import org.apache.tools.zip.ZipOutputStream;
import org.test.flashtest.zip.seven.ISevenNotify;

import net.lingala.zip4j.model.ZipParameters;

import zipprogress.ProgressMonitor;

import app.file.DocumentFileUtils;
import app.file.ExternalStorage;

/**
 * 파일 압축을 실제로 수행하는 다이얼로그
 *
 */
public class ZipProgressDialogEx extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    /** Log tag */
    private String logTag = "Zip";
    /** context */
    private Context context;
    /** 작업 완료시 결과 콜백 */
    private ResultCallback onFinished;
    /** zip 아카이브 대상 파일(폴더) 목록 */
    private ArrayList sourcePaths;
    /** 저장할 Charset */
    private String charsetName;
    /** zip 아카이브 파일 */
    private File archiveFile;
    /** split size */
    private long splitSize;
    /** 암호 */
    private String password;
    /** archive format */
    private String archiveFormat;
    /** 압축 율 */
    private int compressionLevel;
    /** fast mode */
    private boolean fastMode;
    /** 진행상황 표시 */
    private TextView progressTitleView = null;
    /**
     * Hidden at first; showProgress makes it visible only when the overall count overshoots its
     * total while the current entry is at least 97% done.
     */
    private View topProgressLayout = null;
    /** info text1 */
    private TextView infoText1View = null;
    /** progress1 */
    private ProgressBar progressBar1 = null;
    /** info text2 */
    private TextView infoText2View = null;
    /** progress2 */
    private ProgressBar progressBar2 = null;
    /** 버튼 */
    private Button openButton = null;
    /**
     * Its label becomes the close text once the task finishes; its click path reports false to
     * onFinished.
     */
    private Button cancelButton = null;
    private TextView subExplainView = null;
    /** zip 결과를 비지니스 로직에서 분리하기 위한 콜백 처리기 */
    private ProgressMonitor progressListener;
    /**
     * Volatile because the UI thread clears it on cancel while the background thread and the
     * engine listener callbacks poll it to stop early.
     */
    private volatile boolean running = false;
    /**
     * Created in onCreate; the handler and the cancel paths reach it only after that point.
     */
    private ArchiveTask archiveTask = null;
    /**
     * Set by archiveInBackground from errorMessage or from a caught throwable, and read once in
     * finishArchive to choose between the success and error endings.
     */
    private boolean hasError = false;
    /**
     * The compress helpers record failures here rather than throwing, so an empty value after the
     * routing step means success; it also becomes the toast and message-dialog text.
     */
    private String errorMessage = "";
    /**
     * Set only on success, just before cancel(), so that onCancel reports true instead of null.
     */
    private boolean completed = false;
    /**
     * Started in archiveInBackground with the handler, and stopped by every ending path (cancel,
     * onCancelled, the end of the background work and finishArchive).
     */
    private FileScanner progressMonitor;

    public final String wakeLockTag = "zipper:ZipProgressDialogEx";
    private PowerManager.WakeLock wakeLock;
    /**
     * True selects a full wake lock that keeps the screen on; false would select a partial one
     * that keeps only the CPU running.
     */
    private boolean screenWakeLockEnabled = true;

    /** constructor */
    public ZipProgressDialogEx(Context context) {
        super(context);
        // Registering itself means every cancel(), including the ones finishArchive issues, ends
        // up in onCancel and reports to onFinished.
        setOnCancelListener(this);
        this.context = context;
    }

    /** receives the total file count */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message code 1 carries two counts whose sum becomes the overall total; other codes
            // are ignored.
            switch (msg.what) {
                case 1:
                    if (archiveTask != null) {
                        // For example, arg1 = 3 and arg2 = 10 give a total of 13 entries. The null
                        // check covers a message that arrives before onCreate has created the
                        // task. The native and 7-Zip routes reset totalCount to 0 when they start,
                        // so only a message arriving after that reset survives there.
                        archiveTask.setTotalCount(msg.arg1 + msg.arg2);
                    }
                    break;
            }
        }
    };

    /**
     * showing Archive Dialog
     *
     * @param context          context
     * @param archiveName      현재 작업 아카이브 이름
     * @param archiveFile      zip 아카이브 파일 객체
     * @param charsetName      파일 아카이브 문자셋
     * @param password         zip 아카이브 암호
     * @param archiveType      zip 아카이브 옵션
     * @param compressionLevel 압착율
     * @param splitSize        split size
     * @param fastMode         fast mode
     * @param sourcePaths      zip 아카이브 대상 파일(폴더) 목록
     * @param onFinished       작업 완료시 결과 콜백
     * @return zip 아카이브 다이얼로그 창
     */
    public static ZipProgressDialogEx showArchiveDialog(Context context, String archiveName, File archiveFile, String charsetName, String password, String archiveType, int compressionLevel, long splitSize, boolean fastMode, ArrayList sourcePaths, ResultCallback onFinished) {
        // If the background unzip service is active, the user gets a long toast and null is
        // returned, so callers must handle a null dialog. A failure of the check itself is only
        // logged, and the dialog is shown anyway.
        try {
            if (UnZipServiceHelper.isServiceAvailable() == true) {
                Toasts.showToastDuration(context, context.getString(R.string.msg_doing_archive_work_do_it_again_afterward), Toast.LENGTH_LONG);
                return null;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        // Touch-outside and back-key cancelling are both off, so the dialog closes only through
        // the cancel button or the explicit cancel() issued when the task finishes.
        ZipProgressDialogEx dlg = new ZipProgressDialogEx(context);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setCancelable(false);
        dlg.onFinished = onFinished;
        dlg.archiveFile = archiveFile;
        dlg.charsetName = charsetName;
        dlg.archiveFormat = archiveType;
        dlg.password = password;
        dlg.compressionLevel = compressionLevel;
        dlg.splitSize = splitSize;
        dlg.fastMode = fastMode;
        dlg.sourcePaths = sourcePaths;
        dlg.setTitle(archiveName);
        // show() triggers onCreate, which starts the archive task, so every field above must be
        // set before this call.
        dlg.show();
        return dlg;
    }

    /**
     * Nulling the field lets a later acquireWakeLock build a fresh lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Builds the lock lazily on first use; with reference counting off, any number of acquire
     * calls is undone by a single release in onStop.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (screenWakeLockEnabled) {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
            } else {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            }
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    /**
     * Exceptions from the base cancel are logged rather than thrown, because finishArchive calls
     * this from the UI thread at the end of every run.
     */
    @Override
    public void cancel() {
        try {
            super.cancel();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Runs for every cancel(), whether from the user or from finishArchive. If work is still
     * running, it cancels the task, the encrypted-zip monitor and the scanner. It then reports
     * true only when finishArchive marked the run completed, and null otherwise (error or
     * interruption).
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (running == true) {
            archiveTask.cancel(true);
            running = false;
            if (progressListener != null) {
                progressListener.cancelAllTasks();
            }
            if (progressMonitor != null) {
                progressMonitor.cancel();
            }
        }
        if (completed == true) {
            onFinished.run(true);
        } else {
            onFinished.run(null);
        }
    }

    /**
     * The cancel button stops any running work the same way onCancel does, then reports false. It
     * uses dismiss rather than cancel, so the cancel listener does not run and onFinished is
     * called only once.
     */
    @Override
    public void onClick(View v) {
        if (cancelButton == v) {
            if (running == true) {
                archiveTask.cancel(true);
                running = false;
                if (progressListener != null) {
                    progressListener.cancelAllTasks();
                }
                if (progressMonitor != null) {
                    progressMonitor.cancel();
                }
            }
            onFinished.run(false);
            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before the content view is added, so this comes
        // before super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_progressbar_dialog);
        // Icon variant 0 is the default; on a light theme variant 2 replaces it.
        int iconResId = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(getContext())) {
            iconResId = DialogHelper.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconResId);

        applyMaxWidth();

        // Held from creation until onStop, so the device stays awake for the whole archive run.
        acquireWakeLock();

        progressTitleView = (TextView) findViewById(R.id.progressTitle);
        topProgressLayout = findViewById(R.id.topPreogressLayout);

        infoText1View = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2View = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);
        openButton = (Button) findViewById(R.id.openBtn);
        // This dialog never offers to open the result, so the open button stays hidden.
        openButton.setVisibility(View.GONE);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        subExplainView = (TextView) findViewById(R.id.subExplainTv);
        cancelButton.setOnClickListener(this);
        // Both bars run from 0 to 100, and showProgress feeds them whole percentages.
        progressBar1.setMax(100);
        progressBar2.setMax(100);

        subExplainView.setVisibility(View.VISIBLE);
        progressTitleView.setText(R.string.preparing);
        try {
            String str = context.getString(R.string.msg_be_closed_when_complete_archive_tag);
            subExplainView.setText(Html.fromHtml(str));
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        // Starting the task here ties the start of the archive work to the dialog being shown.
        archiveTask = new ArchiveTask(context);
        archiveTask.startTask(new Void[]{null});
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing here means that if the dialog stops being visible, the work can continue
        // without keeping the device awake.
        releaseWakeLock();
    }

    /**
     * 비동기 작업을 위한 클래스 정의 - zip 아카이브 생성
     *
     */
    private class ArchiveTask extends CommonTask {
        /**
         * Holds the counters that the background work writes and showProgress reads. Each
         * publishProgress call snapshots them as [currentFileSize, processedBytes, totalCount,
         * doneCount].
         */
        private Context context;
        private String archiveName;
        /**
         * totalCount comes from the scan handler; doneCount counts the entries started. On the
         * native route the first two counters instead hold a percent against a fixed size of 100.
         */
        private long totalCount;
        private long doneCount;
        private long currentFileSize;
        private long processedBytes;
        private String currentEntryName;
        /**
         * Used only by the 7-Zip route, whose listener reports a whole-archive percent instead of
         * byte counts.
         */
        private int percent;

        private final boolean streamingEnabled = true;
        /**
         * These defaults are replaced in the constructor, and the buffers are allocated only in
         * onPreExecute and only for routes other than 7-Zip.
         */
        private int readBufferSize = 20 * 1024;
        private int writeBufferSize = 20 * 1024;
        private byte[] readBuffer = null;
        private byte[] writeBuffer = null;

        /**
         * Caches of the last names seen and their shortened display forms, so that truncation runs
         * only when the name changes.
         */
        private String lastArchiveName;
        private String displayArchiveName;
        private String lastEntryName;
        private String displayEntryName;

        public ArchiveTask(Context context) {
            this.context = context;
            // With more than 50 MB of available memory, each buffer is 63535 bytes; otherwise each
            // is 4 KB.
            long ami = SystemUtils.getAvailableMemoryMb(context);
            if (ami > 50) {
                readBufferSize = 63535;
                writeBufferSize = 63535;
            } else {
                readBufferSize = 4 * 1024;
                writeBufferSize = 4 * 1024;
            }
        }

        /**
         * Walks the tree breadth-first, adding the root and then each readable directory and
         * regular file. A parent directory therefore always comes before its contents, which the
         * jar route relies on when it writes entries. An unreadable root adds nothing, and
         * listings that return null are skipped. The walk stops early once running is false.
         */
        private void collectFiles(ArrayList resultList, File from) {
            if (!from.canRead()) {
                return;
            }

            resultList.add(from);
            if (from.isDirectory() == true) {
                Queue queue = new LinkedList();
                queue.add(from);
                while (!queue.isEmpty()) {
                    if (running == false) {
                        return;
                    }
                    File candidate = (File) queue.poll();
                    if (candidate != null) {
                        File[] fs = candidate.listFiles();
                        if (fs == null) {
                            continue;
                        }
                        for (File f : fs) {
                            if (running == false) {
                                return;
                            }
                            if (f.canRead()) {
                                if (f.isDirectory()) {
                                    resultList.add(f);
                                    queue.add(f);
                                } else if (f.isFile()) {
                                    resultList.add(f);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * The 7-Zip route reports only a whole-archive percent and does not use these byte
         * buffers, so it hides the per-entry bar and allocates nothing. Every other route gets
         * buffers allocated here on the UI thread, before the background work reads them.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (archiveFormat.equalsIgnoreCase("7zip")) {
                progressBar1.setVisibility(View.GONE);
            } else {
                if (readBuffer == null) {
                    readBuffer = new byte[readBufferSize];
                }
                if (writeBuffer == null) {
                    writeBuffer = new byte[writeBufferSize];
                }
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // Every publishProgress call in this task passes a Long array, which makes this cast
            // hold.
            showProgress((Long[]) values);
        }

        /**
         * Expects values laid out as [currentFileSize, processedBytes, totalCount, doneCount].
         * Names longer than 30 characters are shortened to "..." followed by their last 30
         * characters; a 45-character name, for example, keeps characters 15 through 44.
         */
        protected void showProgress(Long... values) {
            super.onProgressUpdate(values);

            // Compares references, not contents, so the display string is rebuilt whenever the
            // field holds a different string object.
            if (lastEntryName != currentEntryName) {
                lastEntryName = currentEntryName;

                if (currentEntryName != null && currentEntryName.length() > 30) {
                    displayEntryName = "..." + lastEntryName.substring(lastEntryName.length() - 30);
                } else {
                    displayEntryName = lastEntryName;
                }
            }

            if (lastArchiveName != archiveName) {
                lastArchiveName = archiveName;

                if (archiveName != null && archiveName.length() > 30) {
                    displayArchiveName = "..." + lastArchiveName.substring(lastArchiveName.length() - 30);
                } else {
                    displayArchiveName = lastArchiveName;
                }
            }

            // The first update hides the "preparing" title that onCreate set.
            if (progressTitleView.getVisibility() != View.GONE) {
                progressTitleView.setVisibility(View.GONE);
            }

            // For 7-Zip, the lower bar shows the percent field and the entry line shows a fixed
            // "adding" suffix; the byte values passed in are not used.
            if (archiveFormat.equalsIgnoreCase("7zip")) {
                if (displayEntryName != null && displayEntryName.length() > 0) {
                    infoText1View.setText(displayEntryName + " (adding ... )");
                }

                progressBar2.setProgress(percent);
                String txt = "";
                if (displayEntryName != null && displayEntryName.length() > 0) {
                    txt = displayArchiveName + " (" + percent + "%)";
                }
                infoText2View.setText(txt);
            } else {
                boolean isEncrypted = fastMode;
                double pct = 0;

                String txt = "";
                // Per-entry percent is processedBytes divided by currentFileSize. For example, 50
                // of 200 bytes gives 25. A zero-size entry shows no text and leaves the bar
                // unchanged.
                if (values[0] > 0) {
                    pct = values[1] / (double) values[0] * 100.0;
                    progressBar1.setProgress((int) pct);
                    txt = String.format("%s (%d)%%", displayEntryName, (int) pct);
                }
                infoText1View.setText(txt);
                txt = "";
                // Overall percent is doneCount divided by totalCount. For example, 12 of 10 gives
                // 120, which is held at 99 so the bar never reads full before finishArchive runs.
                // The label still shows the raw 12/10.
                if (values[2] > 0) {
                    double x = values[3] / (double) values[2] * 100.0;
                    if (x >= 100) {
                        if (pct >= 97) {
                            // 100%가 넘으면 폴더 밑 하위 파일개수가 예상이 빗나간 경우이다.
                            if (topProgressLayout.getVisibility() != View.VISIBLE) {
                                topProgressLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        x = 99;
                    }
                    progressBar2.setProgress((int) x);
                    txt = String.format("%s (%d/%d)", displayArchiveName, values[3], values[2]);
                }
                infoText2View.setText(txt);
            }
        }

        /**
         * Receives the sum the handler computed; the int is widened into the long counter.
         */
        public void setTotalCount(int totalFileCount) {
            this.totalCount = totalFileCount;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return archiveInBackground((Void[]) params);
        }

        /**
         * Mirrors the stop steps of archiveInBackground and drops both buffers so they can be
         * collected.
         */
        @Override
        protected void onCancelled() {
            running = false;
            if (progressMonitor != null) {
                progressMonitor.cancel();
            }
            super.onCancelled();
            readBuffer = null;
            writeBuffer = null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background work always returns 0, so only the state it left in the fields
            // decides the outcome.
            finishArchive((Long) result);
        }

        /**
         * Sets running at the start, so the cancel paths only stop work once it has begun. Any
         * failure is recorded in hasError and errorMessage instead of being thrown, so
         * onPostExecute always receives 0. The routing step expects a non-null password, where an
         * empty password means no encryption.
         */
        protected Long archiveInBackground(Void... params) {
            running = true;
            ZipOutputStream zos = null;
            try {
                progressMonitor = new FileScanner();
                progressMonitor.startScan(handler, sourcePaths, String.class);
                // Priority 7 is above the normal thread priority of 5 and below the maximum of 10.
                Thread.currentThread().setPriority(7);

                archiveName = archiveFile.getName();
                doneCount = 0;
                // With no password and no split: zip uses the native route in fast mode and the
                // streamed route otherwise, jar goes to compressJar, and any other format goes to
                // 7-Zip. With a password or a split: a fast-mode zip without a split stays native,
                // and other zips use the encrypted route. A jar with a password or a split also
                // goes to 7-Zip.
                if (password.length() <= 0 && splitSize <= 0) {
                    if (archiveFormat.equalsIgnoreCase("zip")) {
                        if (fastMode == true) {
                            // native library를 이용한 zip
                            compressWithNative();
                        } else {
                            try {
                                // If the direct open fails, Lollipop and later try a stream from
                                // ExternalStorage for a target on the external SD card. The
                                // original exception is rethrown only when that fallback also
                                // yields nothing.
                                zos = new ZipOutputStream(new FileOutputStream(archiveFile));
                            } catch (FileNotFoundException e) {
                                AppLog.logThrowable(e);
                                if (Build.VERSION.SDK_INT >= 21) {
                                    // Lollipop and later
                                    if (ExternalStorage.isInExternalSd(context, archiveFile.getParentFile().getAbsolutePath())) {
                                        try {
                                            zos = new ZipOutputStream(ExternalStorage.openOutputStream(context, archiveFile.getParentFile(), archiveFile.getName()));
                                        } catch (Exception e1) {
                                            AppLog.logThrowable(e1);
                                        }
                                    }
                                }
                                if (zos == null) {
                                    throw e;
                                }
                            }
                            // A null charset leaves the stream at its default entry-name encoding.
                            if (charsetName != null) {
                                zos.setEncoding(charsetName);
                            }
                            zos.setLevel(compressionLevel);
                            // Each source path starts with an empty prefix, so its own name
                            // becomes a top-level entry in the archive.
                            for (int i = 0; i < sourcePaths.size(); i++) {
                                if (running == false) {
                                    break;
                                }
                                addEntryRecursive(zos, new File((String) sourcePaths.get(i)), "");
                            }
                        }
                    } else if (archiveFormat.equalsIgnoreCase("jar")) {
                        compressJar();
                    } else {
                        compressWith7Zip();
                    }
                } else {
                    if (archiveFormat.equalsIgnoreCase("zip")) {
                        if (fastMode == true) {
                            if (splitSize == 0) {
                                // native library를 이용한 zip
                                compressWithNative();
                            } else {
                                compressEncrypted();
                            }
                        } else {
                            compressEncrypted();
                        }
                    } else {
                        compressWith7Zip();
                    }
                }
                // The native, jar, encrypted and 7-Zip helpers record failures in errorMessage, so
                // an empty message here means the chosen route succeeded.
                hasError = !TextUtils.isEmpty(errorMessage);
            } catch (Exception e) {
                hasError = true;
                errorMessage = e.getMessage();
                AppLog.logThrowable(e);
            } catch (OutOfMemoryError e) {
                hasError = true;
                errorMessage = e.getMessage();
                AppLog.logThrowable(e);
                SystemUtils.requestGarbageCollection();
            } finally {
                // Closing writes out the streamed zip; a failure while closing is ignored and does
                // not set hasError.
                if (zos != null) {
                    try {
                        zos.close();
                    } catch (IOException e) {
                    }
                }
            }
            running = false;
            if (progressMonitor != null) {
                progressMonitor.cancel();
            }

            return 0L;
        }

        /**
         * Runs on the UI thread after the background work. It stops the scanner and whichever
         * native engine the route used, and relabels the button as close. On success it marks the
         * run completed before cancel(), so onCancel reports true. On failure it reports null
         * through cancel(), then shows the message, or a generic archive error when none was
         * recorded, as both a toast and a message dialog.
         */
        protected void finishArchive(Long result) {
            super.onPostExecute(result);
            running = false;
            if (progressMonitor != null) {
                progressMonitor.cancel();
            }
            if (archiveFormat.equalsIgnoreCase("7zip")) {
                try {
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            } else {
                if (fastMode == true) {
                    if (archiveFormat.equalsIgnoreCase("zip")) {
                        try {
                            ZipNative.CancelWrapper();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            cancelButton.setText(context.getString(R.string.close_btn));
            if (hasError == false && !isCancelled()) {
                completed = true;
                // 작업이 성공적으로 끝나면 창을 닫는다.
                ZipProgressDialogEx.this.cancel();
            } else {
                // 오류 발생
                ZipProgressDialogEx.this.cancel();
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = context.getString(R.string.error_archive_zip_file);
                }
                Toasts.showToastDuration(ZipProgressDialogEx.this.getContext(), errorMessage, Toast.LENGTH_SHORT);
                DialogHelper.showMessageDialogSafely(context, context.getString(R.string.notice_caption), errorMessage);
            }
            // Drops the buffers and asks for a collection, since a run may have held two buffers
            // of about 62 KB each.
            readBuffer = null;
            writeBuffer = null;
            SystemUtils.requestGarbageCollection();
        }

        /**
         * Writes entries depth-first, writing a directory entry with a trailing slash before its
         * children. For example, prefix "" and directory "docs" give "docs/", and a file "a.txt"
         * inside it gives "docs/a.txt". Each file and directory increments doneCount and publishes
         * a zeroed per-entry progress. The recursion returns as soon as running is false.
         */
        private void addEntryRecursive(org.apache.tools.zip.ZipOutputStream zos, File file, String prefix) throws IOException {
            if (running == false) {
                return;
            }

            doneCount++;
            processedBytes = 0;
            currentEntryName = file.getName();
            currentFileSize = file.length();
            publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});
            if (file.isDirectory()) {
                String newPrefix;
                if (prefix.length() == 0) {
                    newPrefix = file.getName();
                } else {
                    newPrefix = prefix + "/" + file.getName();
                }
                org.apache.tools.zip.ZipEntry ze = new org.apache.tools.zip.ZipEntry(newPrefix + "/");
                ze.setTime(file.lastModified());
                zos.putNextEntry(ze);

                File[] filearr = file.listFiles();
                if (filearr != null) {
                    for (int i = 0; i < filearr.length; i++) {
                        addEntryRecursive(zos, filearr[i], newPrefix);
                    }
                }
            } else {
                String compressedFileName;
                if (prefix.length() == 0) {
                    compressedFileName = file.getName();
                } else {
                    compressedFileName = prefix + "/" + file.getName();
                }
                org.apache.tools.zip.ZipEntry ze = new org.apache.tools.zip.ZipEntry(compressedFileName);
                ze.setTime(file.lastModified());
                zos.putNextEntry(ze);

                // The entry header is already written at this point, so an unreadable file ends up
                // as an empty entry in the archive.
                if (!file.canRead()) {
                    return;
                }

                FileInputStream in = new FileInputStream(file);
                try {
                    int len = 0;
                    int cnt = 0;
                    while ((len = in.read(readBuffer)) != -1) {
                        if (!running) {
                            break;
                        }
                        zos.write(readBuffer, 0, len);
                        processedBytes += len;
                        // cnt runs through 0 to 4, so progress is published on every fifth chunk;
                        // with 63535-byte buffers, that is about every 317,675 bytes.
                        if (cnt++ > 3) {
                            publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});
                            cnt = 0;
                        }
                    }
                } finally {
                    in.close();
                }
            }
        }

        /**
         * Hands the whole job to the native zip library. Paths are given relative to the parent of
         * the first source, and the native progress callbacks are mapped onto the shared counters.
         * Failures go into errorMessage instead of being thrown. The finally block clears, cancels
         * and closes the native state so nothing from this run stays registered.
         */
        private void compressWithNative() {
            if (running == false) {
                return;
            }
            errorMessage = "";
            archiveName = archiveFile.getName();
            processedBytes = 0;
            // A fixed size of 100 makes processedBytes, which onProgress fills with the native
            // percent, read directly as a percentage on the upper bar.
            currentFileSize = 100;
            doneCount = 0;
            totalCount = 0;
            percent = 0;
            publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});

            // Only sources that sit directly under this parent are joined. For example, with the
            // parent /sdcard/Docs, the sources /sdcard/Docs/a.txt and /sdcard/Docs/sub give
            // "a.txt|sub"; a source under a different parent is left out.
            File dirFile = new File((String) sourcePaths.get(0)).getParentFile();
            String parentFolder = dirFile.getAbsolutePath();
            String sourcesFiles = "";
            for (int i = 0; i < sourcePaths.size(); i++) {
                if (((String) sourcePaths.get(i)).indexOf(parentFolder + "/") == 0) {
                    if (sourcesFiles.length() > 0) {
                        sourcesFiles += "|";
                    }
                    sourcesFiles += ((String) sourcePaths.get(i)).substring(parentFolder.length() + 1);
                }
            }
            try {
                ZipNative.clearListener();
                ZipNative.load();
                ZipNative.listeners.add(new ProgressListener() {
                    long lastReportTime = 0;
                    // Entry-start updates are limited to one every 300 ms, so a burst of many
                    // small entries does not flood the UI thread.
                    final int reportIntervalMs = 300;

                    @Override
                    public void onFileStart(String msg, int totalReaded) {
                        if (msg != null && msg.length() != 0) {
                            currentEntryName = msg;
                            doneCount++;
                            long current = System.currentTimeMillis();
                            if (current - lastReportTime > reportIntervalMs) {
                                publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});
                                lastReportTime = current;
                            }

                            if (running == false) {
                                // The native library is stopped from inside its own callbacks,
                                // because the cancel paths only clear running.
                                ZipNative.CancelWrapper();
                            }
                        }
                    }

                    @Override
                    public void onProgress(int percent1) {
                        // Progress is published only when the percent changes.
                        if (processedBytes != percent1) {
                            processedBytes = percent1;
                            publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});
                        }

                        if (running == false) {
                            ZipNative.CancelWrapper();
                        }
                    }
                });

                boolean result = false;
                if (charsetName == null) {
                    charsetName = "UTF-8";
                }
                int fd;
                // On Lollipop and later, when the target cannot be created directly but lies on
                // the external SD card, a descriptor is opened through the storage access
                // framework and detached for the native side to own. Otherwise 0 is passed; the
                // absolute path is passed in both cases.
                if (!FileUtils2.canCreateFile(archiveFile) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && ExternalStorage.isInExternalSd(context, archiveFile.getParentFile().getAbsolutePath())) {
                    // Without write permission, access is requested from the user and the run
                    // fails with the permission message, so the user must start the run again
                    // after granting it.
                    if (!DocumentFileUtils.hasSafWritePermission(context, archiveFile)) {
                        ExternalStorage.requestFileAccess(context, archiveFile);
                        throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                    }
                    DocumentFile documentFile = DocumentFileUtils.getDocumentFile(context, archiveFile, false, false, DocumentFileUtils.FileOperation.CREATE_FILE);
                    ContentResolver content = context.getContentResolver();
                    ParcelFileDescriptor pfd = content.openFileDescriptor(documentFile.getUri(), "rw");
                    fd = pfd.detachFd();
                } else {
                    fd = 0;
                }
                int ret = ZipNative.OpenZipFileWrapper(archiveFile.getAbsolutePath(), compressionLevel, fd);
                // The archive is written only when the open call returns 1. Any other return
                // value, or a false result from the write, leads to the generic archive error
                // below.
                if (ret == 1) {
                    result = ZipNative.EncryptWrapper(archiveFile.getAbsolutePath(), sourcesFiles, parentFolder, password, charsetName);
                    AppLog.logDebug(logTag, "result=" + result);
                }
                if (!result) {
                    throw new IOException(context.getString(R.string.error_archive_zip_file));
                }
                // Marks both bars full once the native call succeeds.
                currentFileSize = 100;
                processedBytes = 100;
                doneCount = totalCount;
                publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});
            } catch (Exception e) {
                AppLog.logThrowable(e);
                errorMessage = TextUtils.isEmpty(e.getMessage()) ? context.getString(R.string.error_archive_zip_file) : e.getMessage();
            } finally {
                try {
                    ZipNative.clearListener();
                    ZipNative.CancelWrapper();
                    ZipNative.CloseWrapper();
                } catch (Exception e) {
                }
            }
        }

        /**
         * Writes a jar with a version 1.0 manifest from the collected file list. Entry names are
         * relative to the parent of the first source, and directories come before their contents
         * because of the breadth-first collection order. Failures are gathered into errorMessage
         * and rethrown after the stream is closed, so archiveInBackground sees them.
         */
        private void compressJar() throws Exception {
            errorMessage = "";
            JarOutputStream jarOut = null;
            try {
                if (running == false) {
                    return;
                }
                File dirFile = new File((String) sourcePaths.get(0)).getParentFile();
                String parentFolder;
                // A first source with no parent stops the route without recording any error.
                if (dirFile != null) {
                    parentFolder = dirFile.getAbsolutePath();
                } else {
                    return;
                }

                // Create Manifest page
                Manifest manifest = new Manifest();
                manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
                // Uses the same external-SD fallback as the streamed zip route; the original
                // exception is rethrown only when no stream could be opened.
                try {
                    jarOut = new JarOutputStream(new FileOutputStream(archiveFile), manifest);
                } catch (FileNotFoundException e) {
                    AppLog.logThrowable(e);
                    if (Build.VERSION.SDK_INT >= 21) {
                        // Lollipop and later
                        if (ExternalStorage.isInExternalSd(context, archiveFile.getParentFile().getAbsolutePath())) {
                            try {
                                jarOut = new JarOutputStream(ExternalStorage.openOutputStream(context, archiveFile.getParentFile(), archiveFile.getName()), manifest);
                            } catch (Exception e1) {
                                AppLog.logThrowable(e1);
                            }
                        }
                    }
                    if (jarOut == null) {
                        throw e;
                    }
                }

                // 선택된 파일에서 하위 파일들 찾아보기
                ArrayList<File> candidateFiles = new ArrayList<File>();
                for (int i = 0; i < sourcePaths.size(); i++) {
                    collectFiles(candidateFiles, new File((String) sourcePaths.get(i)));
                }
                // Collection stops early on cancel, so the partial list is not written.
                if (running == false) {
                    return;
                }

                for (File f : candidateFiles) {
                    if (running == false) {
                        break;
                    }

                    if (f.exists()) {
                        processedBytes = 0;
                        doneCount++;
                        currentEntryName = f.getName();
                        currentFileSize = f.length();

                        publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});
                        String absFilePath = f.getAbsolutePath();
                        String entryName;
                        if (f.isDirectory()) {
                            if (!absFilePath.endsWith("/")) {
                                absFilePath += "/";
                            }
                        }
                        // Strips the base folder and the separator after it. For example,
                        // /sdcard/Docs/sub with the base /sdcard/Docs becomes "sub/" once the
                        // slash for directories is added.
                        entryName = absFilePath.replace(parentFolder, "").substring(1);
                        if (File.separatorChar == '/') {
                            entryName = entryName.replace(File.separatorChar, '/');
                        } else {
                            entryName = entryName.replace(File.separatorChar, '/');
                        }
                        // Files get their bytes copied; directories get an empty entry that is
                        // closed at once.
                        if (!f.isDirectory()) {
                            ZipEntry entry = new JarEntry(entryName);
                            entry.setTime(f.lastModified());

                            jarOut.putNextEntry(entry);
                            BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
                            try {
                                int len = 0;
                                while ((len = in.read(readBuffer)) != -1) {
                                    jarOut.write(readBuffer, 0, len);

                                    // A chunk already read is written before the cancel check, so
                                    // a cancelled entry keeps the data read so far.
                                    if (!running) {
                                        break;
                                    } else {
                                        processedBytes += len;
                                        publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});
                                    }
                                }
                                jarOut.closeEntry();
                            } finally {
                                try {
                                    in.close();
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            ZipEntry entry = new JarEntry(entryName);
                            entry.setTime(f.lastModified());
                            jarOut.putNextEntry(entry);
                            jarOut.closeEntry();
                        }
                        // Sets the upper bar to 100 out of 100 once an entry is finished.
                        if (running) {
                            currentFileSize = 100;
                            processedBytes = 100;
                            publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
                if (!TextUtils.isEmpty(e.getMessage())) {
                    errorMessage = e.getMessage();
                }
            } finally {
                if (jarOut != null) {
                    try {
                        jarOut.close();
                    } catch (Exception e) {
                    }
                }
            }

            // Converts the recorded message into an exception so archiveInBackground sets hasError
            // and keeps the message.
            if (errorMessage.length() > 0) {
                throw new Exception(errorMessage);
            }
        }

        /**
         * Creates an encrypted and/or split zip from the collected files through
         * EncryptedZipArchive. The monitor built here is stored in progressListener so onCancel
         * can call cancelAllTasks. Its callbacks feed the shared counters and cancel the work once
         * running is false. Errors are reported through onError into errorMessage, which is
         * rethrown at the end.
         */
        private void compressEncrypted() throws Exception {
            errorMessage = "";
            try {
                if (running == false) {
                    return;
                }
                File dirFile = new File((String) sourcePaths.get(0)).getParentFile();
                String parentFolder;
                if (dirFile != null) {
                    parentFolder = dirFile.getAbsolutePath();
                } else {
                    return;
                }

                progressListener = new ProgressMonitor() {
                    @Override
                    public void cancelAllTasks() {
                        super.cancelAllTasks();
                        AppLog.logDebug(logTag, "cancelled by user");
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        AppLog.logDebug(logTag, "happened to error");
                        // A throwable with no message falls back to the generic archive error, so
                        // errorMessage is never left empty after an error is reported.
                        if (e != null && e.getMessage() != null && e.getMessage().length() > 0) {
                            errorMessage = e.getMessage();
                        } else {
                            errorMessage = context.getString(R.string.error_archive_zip_file);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        AppLog.logDebug(logTag, "completed success");
                    }

                    @Override
                    public void onFileStarted(String fileName, int cmd, long totalSize) {
                        if (!running) {
                            cancelAllTasks();
                            return;
                        }
                        processedBytes = 0;
                        ++doneCount;
                        currentEntryName = fileName;
                        currentFileSize = totalSize;
                        publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});
                    }

                    @Override
                    public void onFileFinished(String fileName) {
                        if (!running) {
                            cancelAllTasks();
                        } else {
                            currentFileSize = processedBytes = 100;
                            publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});
                        }
                    }

                    @Override
                    public void onBytesRead(long totalReaded) {
                        if (!running) {
                            cancelAllTasks();
                            return;
                        }
                        processedBytes = totalReaded;
                        publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});
                    }

                    @Override
                    public void onPercent(long percent) {
                        super.onPercent(percent);
                        AppLog.logDebug(logTag, "percent=" + percentDone);
                    }
                };

                EncryptedZipArchive zipFile = new EncryptedZipArchive(archiveFile, progressListener);
                if (charsetName != null) {
                    zipFile.setCharset(charsetName);
                }

                // 선택된 파일에서 하위 파일들 찾아보기
                ArrayList<File> candidateFiles = new ArrayList<File>();
                for (int i = 0; i < sourcePaths.size(); i++) {
                    collectFiles(candidateFiles, new File((String) sourcePaths.get(i)));
                }

                // Including the root folder with the common parent as the base keeps each source's
                // own name at the top of its entry paths.
                ZipParameters params = new ZipParameters();
                params.setIncludeRootFolder(true);
                params.setDefaultFolderPath(parentFolder);

                // Level 0 uses ZIP method 0 (stored) and every other level uses method 8
                // (deflate); level -1 maps to 5, and any other level passes through unchanged.
                if (compressionLevel == 0) {
                    params.setCompressionMethod(0);
                } else {
                    params.setCompressionMethod(8);
                    if (compressionLevel == -1) {
                        params.setCompressionLevel(5);
                    } else {
                        params.setCompressionLevel(compressionLevel);
                    }
                }

                // Encryption is turned on only for a non-empty password; otherwise this route only
                // splits.
                if (password != null && password.length() > 0) {
                    params.setEncryptFiles(true);
                    params.setEncryptionMethod(0);
                    params.setPassword(password);
                }
                if (running == false) {
                    return;
                }
                // Splitting is on only for a positive split size, and the buffers from
                // onPreExecute are passed in for reading and writing.
                zipFile.createZipFile(candidateFiles, params, splitSize > 0, splitSize, readBuffer, writeBuffer);
            } catch (ZipException e) {
                AppLog.logThrowable(e);
            }

            if (errorMessage.length() > 0) {
                throw new Exception(errorMessage);
            }
        }

        /**
         * Runs the 7-Zip archiver over the source paths and maps its whole-archive percent into
         * the percent field, which showProgress reads for this format. Unlike the native zip
         * route, it checks external-SD write permission but passes no descriptor. Failures go into
         * errorMessage, and the finally block clears the listener and stops the engine.
         */
        private void compressWith7Zip() {
            if (running == false) {
                return;
            }
            errorMessage = "";
            archiveName = archiveFile.getName();
            processedBytes = 0;
            currentFileSize = 0;
            doneCount = 0;
            totalCount = 0;
            percent = 0;
            publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});
            final SevenZipArchiver archiver = new SevenZipArchiver();
            try {
                // An archive path the archiver rejects ends the route with the generic error
                // before any listener is registered.
                if (archiver.setArchivePath(archiveFile.getAbsolutePath()) == false) {
                    AppLog.logDebug("Zipper", "7Zip 파일 압축하기 실패");
                    errorMessage = context.getString(R.string.error_archive_zip_file);
                    return;
                }
                if (!FileUtils2.canCreateFile(archiveFile) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (ExternalStorage.isInExternalSd(context, archiveFile.getParentFile().getAbsolutePath())) {
                        if (!DocumentFileUtils.hasSafWritePermission(context, archiveFile)) {
                            ExternalStorage.requestFileAccess(context, archiveFile);
                            throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                        }
                    }
                }
                Un7Zip.clearListener();
                Un7Zip.addListener(new ISevenNotify() {
                    long lastReportTime = 0;
                    final int reportIntervalMs = 300;

                    @Override
                    public void onProgress(int percent1) {
                        // Publishes only when the percent changes, and stops the engine from
                        // inside its callback once running is false.
                        if (percent != percent1) {
                            percent = percent1;
                            publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});
                        }

                        if (running == false) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onFileStart(String entryName) {
                        if (entryName == null || entryName.length() == 0) {
                            return;
                        }
                        currentEntryName = entryName;
                        doneCount++;
                        long current = System.currentTimeMillis();
                        // As on the native route, entry-start updates are limited to one every 300
                        // ms.
                        if (current - lastReportTime > reportIntervalMs) {
                            publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});
                            lastReportTime = current;
                        }
                        if (running == false) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onFileEnd(String errorMsg) {

                        if (running == false) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onTotalFileCnt(int curVolume) {

                    }

                    @Override
                    public void onFileInfoList(String[] volumes) {

                    }
                });
                // A return value of 0 means success: the percent is set to 100 and doneCount to
                // totalCount. Any other value records the generic archive error.
                int ret = archiver.create(compressionLevel, password, splitSize, sourcePaths);
                if (ret == 0) {
                    percent = 100;
                    doneCount = totalCount;
                    publishProgress(new Long[]{currentFileSize, processedBytes, totalCount, doneCount});
                } else {
                    AppLog.logDebug("Zipper", "Failed to Archive (7zip)");
                    errorMessage = context.getString(R.string.error_archive_zip_file);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
                errorMessage = TextUtils.isEmpty(e.getMessage()) ? context.getString(R.string.error_archive_zip_file) : e.getMessage();
            } finally {
                try {
                    Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            }
        }
    }
}
