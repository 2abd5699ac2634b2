/*
 * Takes an incoming content URI, from an ACTION_SEND stream extra or the intent data, and opens it
 * in a viewer or in the ScrollMain file browser. A local file is looked for on an IO thread first.
 * When none is found, openStream either copies the content into AppPaths.tempDeleteDir with
 * CopyStreamTask or, for very large content, opens it through its descriptor. Whether and when the
 * activity finishes depends on the copyTask and encodingTask fields: finishIfIdle acts only while
 * both are null. Otherwise the copy task's onPostExecute or the encoding callback calls finish.
 */
package org.test.flashtest.webbrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import components.NamedFile;

import decorder.scapDec.FileDescriptorUtil;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Single;

import media.UriUtils;

import app.bitmapcache.ViewerSettings;

import app.settings.AppPaths;

import callback.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public class UnArchiveOpenActivity extends MyAppCompatActivity {

    private final String TAG = UnArchiveOpenActivity.class.getSimpleName();
    /**
     * Once assigned, this is never cleared, so finishIfIdle stops finishing and
     * CopyStreamTask.onPostExecute takes over finishing.
     */
    private CopyStreamTask copyTask;
    /**
     * Non-null once a text encoding check has started; its callback then calls finish, and the
     * copy task leaves finishing to it.
     */
    private EncodingCheckerTask encodingTask;
    /**
     * While true, finishIfIdle does not finish; the next onResume clears it and finishes.
     */
    private AtomicBoolean finishOnResume = new AtomicBoolean(false);
    /**
     * Makes sure the incoming intent is handled only on the first onResume.
     */
    private AtomicBoolean loadScheduled = new AtomicBoolean(false);

    /**
     * Copies the intent's data URI into AppPaths.tempDeleteDir on a background task, then opens
     * the copy.
     */
    class CopyStreamTask extends CommonTask2<Void, Void, Void> {
        private Intent intent;
        private String fileName;
        private File outputFile;

        public CopyStreamTask(Intent intent, String name) {
            this.intent = intent;
            this.fileName = name;
        }

        @Override
        protected Void doInBackground(Void... params) {
            InputStream is = null;
            FileOutputStream fos = null;
            boolean cancel = false;

            try {
                // Stopping before the stream is opened writes nothing and leaves outputFile null.
                if (isStopped()) {
                    return null;
                }
                is = getContentResolver().openInputStream(intent.getData());
                // With a null stream nothing is written; fos stays null and the method returns
                // without a file.
                if (is != null) {
                    if (TextUtils.isEmpty(fileName)) {
                        try {
                            String name = intent.getData().getLastPathSegment();
                            if (StringUtils.isNotEmpty(name)) {
                                fileName = name;
                            } else {
                                String ext = FileTypeDetector.getExtensionFromPath(intent.getData().toString());
                                fileName = "temp__" + System.currentTimeMillis();
                                if (StringUtils.isNotEmpty(ext) && ext.length() < 6) {
                                    fileName += "." + ext;
                                }
                            }
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }
                    // This also covers a name left empty because working it out above threw.
                    if (TextUtils.isEmpty(fileName) || !FileIntentUtils.isValidName(fileName)) {
                        fileName = System.currentTimeMillis() + ".dat";
                    }
                    // Cuts only the base name to 200 characters and keeps the extension. For
                    // example, a 250-character base with "zip" becomes 200 characters plus ".zip".
                    if (fileName.length() > 200) {
                        String[] nameAndExt = FileTypeDetector.splitPathNameAndExt(fileName);
                        String fn = nameAndExt[0];
                        String fe = nameAndExt[1];
                        fn = fn.substring(0, Math.min(200, fn.length()));
                        if (StringUtils.isNotEmpty(fe)) {
                            fileName = fn + "." + fe;
                        } else {
                            fileName = fn;
                        }
                    }

                    File dir = new File(AppPaths.tempDeleteDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    outputFile = new File(dir, fileName);
                    fos = new FileOutputStream(outputFile);
                    int n = 0;
                    long totalSize = 0;
                    byte[] buffer = new byte[16 * 1024];
                    while ((n = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, n);
                        totalSize += n;
                        // Both checks run after the chunk is written, so a cancelled copy may
                        // already hold one chunk past the limit. The deletion below removes it.
                        if (isStopped()) {
                            cancel = true;
                            break;
                        }
                        // 1024 * 1024 * 1024L is 1,073,741,824 bytes.
                        if (totalSize > 1024 * 1024 * 1024L) {
                            // 더 이상 복사 안한다.
                            cancel = true;
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                AppLog.logThrowable(e);
                // a partially written file is removed
                cancel = true;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        AppLog.logThrowable(e);
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
            // No output stream was opened, so there is no partial file to delete.
            if (fos == null) {
                return null;
            }
            // Covers a stop request, the size cap and any failure during the copy.
            if (cancel) {
                // 파일을 삭제한다.
                outputFile.delete();
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (isStopped()) {
                    return;
                }
                if (outputFile != null && outputFile.exists() && outputFile.length() > 0) {
                    openFile(outputFile);
                }
            } finally {
                // Marks the task as finished. finishIfIdle never finishes once copyTask is set, so
                // finishing is done here, unless openFile started an encoding check whose callback
                // finishes instead.
                stopRequested = true; // 중단된 상태로 만든다.
                if (encodingTask == null) {
                    finish();
                }
            }
        }
    }

    /**
     * Treats the URI string as a path under external storage so the type can be judged from its
     * name. It launches the browser only for the listed types and only when a descriptor above 0
     * is obtained. The return value tells whether the browser was started.
     */
    private boolean tryOpenArchive(Uri uri, String fileName) {
        NamedFile nf = new NamedFile(Environment.getExternalStorageDirectory(), uri.toString(), fileName);
        int fileType = FileTypeDetector.getFileType(nf);
        // only these file types are opened straight from the descriptor
        switch (fileType) {
            case 80:
            case 82:
            case 85:
            case 86:
            case 87:
                break;
            default:
                return false;
        }
        int fd = FileDescriptorUtil.getFileDescriptor(uri.toString());
        if (fd > 0) {
            startBrowser(nf.getPath(), Environment.getExternalStorageDirectory().getAbsolutePath());
            return true;
        }
        return false;
    }

    /**
     * Prefers an ACTION_SEND stream extra that is a Uri and otherwise uses the intent data. If
     * neither exists, nothing opens and the finally block finishes the activity.
     */
    private void handleIncomingIntent() {
        Uri uri = null;
        Intent intent = null;
        boolean resolving = false;
        try {
            intent = getIntent();
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                    Object extra = extras.get(Intent.EXTRA_STREAM);
                    if (extra != null && extra instanceof Uri) {
                        uri = (Uri) extra;
                    }
                }
            }
            if (uri == null) {
                uri = intent.getData();
            }
            if (uri != null) {
                // file type 확인을 위해 local file path를 얻어와야 한다.
                final Uri target = uri;
                // resolveFile's result goes to openResolvedFile. A URI with no local file (null
                // result or a failure) is read as a stream by openStream.
                resolving = true;
                // The resolve runs on the IO scheduler and both callbacks run on the main thread.
                Single.fromCallable(() -> resolveFile(target))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                f -> { openResolvedFile(f); finishIfIdle(); },
                                e -> { logError(e); openStream(target); finishIfIdle(); }
                        );
            }
        } catch (IllegalArgumentException error) {
            // The fallback to openStream runs here, and finishIfIdle still runs in the finally
            // block because resolving stays false only if subscribing never happened.
            AppLog.logThrowable(error);
            if (uri != null) {
                openStream(uri);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            // Once resolving is true, the subscribe callbacks call finishIfIdle after the
            // asynchronous work. Finishing here would close the activity before the result
            // arrives.
            if (!resolving) {
                finishIfIdle();
            }
        }
    }

    /**
     * Copies the content to AppPaths.tempDeleteDir and opens the copy; a very large archive is
     * opened through its descriptor instead.
     */
    private void openStream(Uri uri) {
        String fileName = "";
        // -1 means the provider reported no size, which sends the content down the copy path
        // below.
        long size = -1;
        try {
            Map<String, Object> map = UriUtils.queryMetadata(this, uri, null, null);
            Object value = map.get(OpenableColumns.SIZE);
            if (value != null && value instanceof Long) {
                size = ((Long) value).longValue();
            }
            value = map.get(MediaStore.MediaColumns.DISPLAY_NAME);
            if (value != null && value instanceof String) {
                fileName = (String) value;
                if (StringUtils.isNotEmpty(fileName)) {
                    // An invalid display name is dropped so that CopyStreamTask works out its own
                    // name.
                    if (!FileIntentUtils.isValidName(fileName)) {
                        fileName = "";
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        File sdcardDir = Environment.getExternalStorageDirectory();
        long freeSpace = sdcardDir.getUsableSpace();
        // With 5 GiB free, a 2 GiB item opens through tryOpenArchive. A 2 GiB item with 1 GiB
        // free, or a 300 MB item with 100 MB free, shows the no-space toast. A 500 MB item with 1
        // GiB free, or one of unknown size, is copied.
        if (size > 1024 * 1024 * 1024 || size > freeSpace) {
            if (freeSpace > size) {
                tryOpenArchive(uri, fileName);
            } else {
                Toasts.showResToast(UnArchiveOpenActivity.this, R.string.no_space_fail);
            }
        } else {
            // copy file
            startCopyTask(new Intent(Intent.ACTION_VIEW, uri), fileName);
        }
    }

    /**
     * The task fields are never reset to null, so after any copy or encoding check this no longer
     * finishes. Those paths finish on their own.
     */
    private void finishIfIdle() {
        if (copyTask == null && encodingTask == null) {
            if (!finishOnResume.get()) {
                finish();
            }
        }
    }

    /**
     * Returns true when a viewer was launched or an encoding check was started; false tells
     * openFile to show the file in the browser instead. Exact codes are tested before their groups
     * where they overlap: 97 & 0xf0 is 96, so testing 96 and 97 first keeps them out of
     * openOfficeFile.
     */
    private boolean openByFileType(File f) {
        boolean ret = true;
        StringBuilder sb = new StringBuilder();
        // sb receives the extension that the code-file test below uses.
        int fileType = FileTypeDetector.getFileTypeAndExtension(f, sb);
        if (fileType == 32) {
            FileIntentUtils.openFlashFile(UnArchiveOpenActivity.this, f, true);
        } else {
            // the high nibble holds the general file type
            int majorType = fileType & 0xf0;
            if (majorType == 16) {
                FileIntentUtils.openImage(UnArchiveOpenActivity.this, f, true);
            } else if (majorType == 48) {
                FileIntentUtils.openAudioFile(UnArchiveOpenActivity.this, f, true);
            } else if (majorType == 64) {
                FileIntentUtils.openVideo(UnArchiveOpenActivity.this, f, true);
            } else if (majorType == 80) {
                ret = false;
            } else if (fileType == 96 || fileType == 97) {
                FileIntentUtils.openTextPlain(this, f, true);
            } else if (majorType == 96) {
                FileIntentUtils.openOfficeFile(this, f, fileType, true);
            } else if (fileType == 33) {
                FileIntentUtils.openPdf(this, f, true);
            } else if (fileType == 35) {
                FileIntentUtils.openApkInstaller(this, f, false);
            } else if (fileType == 36) {
                FileIntentUtils.openFile(this, f, false);
            } else if (ViewerSettings.getInstance().openWithText && FileIntentUtils.isCodeFile(sb.toString())) {
                startEncodingCheck(f);
            } else {
                ret = false;
            }
        }
        return ret;
    }

    private void openFile(File f) {
        // A type-specific viewer is tried only while the start page is alive. Otherwise, or when
        // no viewer claims the file, the browser shows it.
        if (StartPageActivity.alive) {
            // StartPage를 표시한 상태라면 wiewer를 열도록 한다.
            boolean opened = openByFileType(f);
            if (opened) {
                return;
            }
        }
        // 디렉토리에 파일을 펼쳐서 보여준다.
        openInBrowser(f);
    }

    private void openInBrowser(File f) {
        String root = null;
        if (f.isDirectory()) {
            root = f.getAbsolutePath();
        } else {
            root = f.getParent();
        }
        startBrowser(f.getName(), root);
    }

    /**
     * Both root extras are set to the same folder, and "lauchfile" names the entry to open inside
     * it.
     */
    private void startBrowser(String fileName, String root) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ScrollMain.class);
        intent.putExtra("startpath", root);
        intent.putExtra("browserroot", root);
        intent.putExtra("lauchfile", fileName);
        startActivity(intent);
    }

    /**
     * Like startBrowser but without a file to launch, so the browser only shows the folder.
     */
    private void openDirectory(File dir) {
        String root = null;
        if (dir.isDirectory()) {
            root = dir.getAbsolutePath();
        } else {
            root = dir.getParent();
        }
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ScrollMain.class);
        // set the initial root path
        intent.putExtra("startpath", root);
        // set the root path
        intent.putExtra("browserroot", root);
        startActivity(intent);
    }

    private void startCopyTask(Intent intent, String fileName) {
        // Stopping the previous task means its onPostExecute skips opening a stale copy.
        if (copyTask != null) {
            copyTask.stopTask();
        }
        copyTask = new CopyStreamTask(intent, fileName);
        copyTask.startTask(new Void[]{null});
    }

    /**
     * Runs on the IO thread. Returning null for a URI with no real path, or with a path that does
     * not exist, sends the flow to openStream.
     */
    private File resolveFile(Uri uri) {
        File f = null;
        String path = UriUtils.getRealPath(this, uri);
        if (StringUtils.isNotEmpty(path)) {
            f = new File(path);
            if (!f.exists()) {
                f = null;
            }
        }
        return f;
    }

    private void openResolvedFile(File f) {
        // A null result, or a path that is neither a file nor a directory, opens nothing;
        // finishIfIdle then closes the activity.
        if (f != null) {
            if (f.isFile()) {
                openFile(f);
            } else if (f.isDirectory()) {
                openDirectory(f);
            }
        }
    }

    private static void logError(Throwable e) {
        AppLog.logThrowable(e);
    }

    /**
     * Replaces any running check. The callback opens the file as text only when the activity is
     * still alive and an encoding was found, and finishes the activity in every case.
     */
    void startEncodingCheck(final File file) {
        if (encodingTask != null) {
            encodingTask.stopTask();
        }
        encodingTask = new EncodingCheckerTask(this, file, new ResultCallback<String>() {
            public void onResult(String encoding) {
                if (!ActivityUtils.isActivityGone(UnArchiveOpenActivity.this)) {
                    if (StringUtils.isNotEmpty(encoding)) {
                        FileIntentUtils.openTextFile(UnArchiveOpenActivity.this, file, encoding, false);
                    }
                }
                finish();
            }

            @Override
            public void run(String encoding) {
                onResult(encoding);
            }
        });
        encodingTask.startCheck();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (copyTask != null) {
            copyTask.stopTask();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        } else {
            setTitle("");
        }
        setContentView(R.layout.unarchive_open_activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (copyTask != null) {
            copyTask.stopTask();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!loadScheduled.get()) {
            loadScheduled.set(true);
            ImageViewerApp.getInstance().mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleIncomingIntent();
                }
            }, 100L);
        } else {
            if (finishOnResume.get()) {
                finishOnResume.set(false);
                finish();
            }
        }
    }
}
