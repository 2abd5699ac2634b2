/*
 * Makes sure a folder of SVG drawables is present before handing its files to a callback.
 * doInBackground counts the .svg files in AppPaths.svgDrawableDir; if fewer than 500 are found, it
 * wipes AppPaths.svgDir, copies the bundled 7z archive there, extracts it, counts again and then
 * deletes the archive. onPreExecute shows a blocking progress dialog; onPostExecute closes it and
 * passes the listed files to the callback only on success. stopTask or cancellation makes the
 * intermediate checks return false.
 */
package org.test.flashtest.shortcutmake;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import callback.ResultCallback;

import java.io.File;
import java.io.FilenameFilter;

import app.archive.SevenZipExtractor;
import app.settings.AppPaths;

import org.dalvero.zipperplus.R;
import org.test.flashtest.serviceback.UnZipServiceHelper;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;

public class SVGLoadTask extends CommonTask<Void, Void, Boolean> {
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Set by stopTask and at the end of onPostExecute; doInBackground polls it through isStopped
     * between steps, so a stop takes effect only at those checks.
     */
    private boolean stopped = false;
    /**
     * Filled by the last listing in doInBackground and read by onPostExecute; it is null if the
     * listing failed.
     */
    private File[] svgFiles;

    private ResultCallback callback;

    public SVGLoadTask(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private boolean isStopped() {
        if (stopped || isCancelled())
            return true;
        return false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File folder = new File(AppPaths.svgDrawableDir);
        boolean result = true;
        // Minimum number of .svg files for the folder to count as complete; for example, 499 files
        // trigger a fresh extraction.
        final int fileCount = 500;
        int svgFilesCount = 0;
        if (folder.exists()) {
            svgFiles = folder.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.endsWith(".svg"))
                        return true;
                    return false;
                }
            });
            // listFiles returns null when the folder can't be listed; that counts as 0 files, so
            // the folder is treated as incomplete.
            svgFilesCount = svgFiles != null ? svgFiles.length : 0;
            if (svgFilesCount < fileCount) {
                result = false;
            }
        } else {
            result = false;
        }

        if (isStopped()) {
            return false;
        }
        if (!result) {
            // The old destination is deleted first so extraction starts from an empty folder.
            File destFolder = new File(AppPaths.svgDir);
            if (destFolder.exists())
                FileUtils.deleteRecursively(destFolder);
            // Free space is checked only when the destination lies on external storage; with less
            // than 10 MiB (10,485,760 bytes) free, the task gives up.
            if (destFolder.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                long freeSpace = Environment.getExternalStorageDirectory().getUsableSpace();
                if (freeSpace < 10 * 1024 * 1024) {
                    return false;
                }
            }

            if (isStopped()) {
                return false;
            }

            // Returns false if the asset copy fails; on success the archive is expected inside
            // svgDir under the same name.
            boolean copyOk = FileUtils2.copyAssetToFile(context, "svg_drawable.7z", AppPaths.svgDir);
            if (!copyOk) {
                return false;
            }

            File f = new File(destFolder, "svg_drawable.7z");
            try {
                // An archive that is missing or under 170 KiB (174,080 bytes) is not extracted and
                // result stays false; the finally block still deletes it.
                if (f.exists() && f.length() >= 170 * 1024) {
                    // check
                    try {
                        // If UnZipServiceHelper reports its service available, the task stops
                        // without extracting; if the check itself throws, the error is only logged
                        // and extraction goes ahead.
                        if (UnZipServiceHelper.isServiceAvailable()) {
                            return false;// can't try to
                                         // unzip
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }

                    if (isStopped()) {
                        return false;
                    }

                    SevenZipExtractor extractor = new SevenZipExtractor();
                    // Files are written next to the archive, into svgDir.
                    extractor.outputDir = f.getParentFile().getAbsolutePath();
                    try {
                        if (extractor.setArchive(f) == false) {
                            AppLog.logDebug("Zipper", "7Zip \uc5f4\uae30 \uc2e4\ud328");
                            return false;
                        }

                        int resultCode = extractor.extract();

                        // 0 means the archive was extracted successfully
                        if (resultCode == 0) {
                            // After a successful extract, svgDrawableDir is counted again against
                            // the same 500-file threshold, so result is true only if enough files
                            // exist there now.
                            result = true;
                            if (folder.exists()) {
                                svgFilesCount = 0;
                                svgFiles = folder.listFiles(new FilenameFilter() {

                                    @Override
                                    public boolean accept(File dir, String filename) {
                                        if (filename.endsWith(".svg"))
                                            return true;
                                        return false;
                                    }
                                });
                                svgFilesCount = svgFiles != null ? svgFiles.length : 0;
                                if (svgFilesCount < fileCount) {
                                    result = false;
                                }
                            } else {
                                result = false;
                            }
                        } else {
                            return false;
                        }

                    } catch (Exception e) {
                        // An exception while opening or extracting is logged, and result keeps its
                        // prior value, which is false unless the recount already set it.
                        AppLog.logThrowable(e);
                    }
                }
            } finally {
                // The archive is deleted on every path out of the try, including the early
                // returns.
                if (f.exists()) {
                    f.delete();
                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        try {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }

            // A stop or cancel after the work has finished suppresses the callback, as does a
            // false result.
            if (isStopped())
                return;

            if (!result) {
                return;
            }

            callback.run(svgFiles);
        } finally {
            // Marks the task stopped on every exit, so a later stopTask call does nothing.
            stopped = true;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog can't be dismissed by touch or back, so it closes only in onPostExecute or
        // stopTask.
        progressDialog = ProgressDialogs.showProgressDialog(context, "", context.getString(R.string.msg_wait_a_moment));
        progressDialog.setMessage(this.context.getString(R.string.msg_wait_a_moment));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    /**
     * Runs at most once: it sets the flag, dismisses the dialog and calls cancel(false), and
     * doInBackground returns false at its next isStopped check.
     */
    public void stopTask() {
        if (!stopped) {
            stopped = true;
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            cancel(false);
        }
    }
}
