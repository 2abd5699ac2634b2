/*
 * Uploads a list of local files into one remote SMB folder under a horizontal progress dialog,
 * then reports success or failure to a ResultCallback. doInBackground lists the folder once into a
 * lower-cased name set and calls uploadFile for each entry in order; uploadFile consults and
 * extends that set to skip, rename or overwrite on a name clash according to the copyType setting.
 * The cancelled flag, set from the Cancel button, is checked between files and between buffer
 * reads. The list handed in is emptied when the run ends.
 */
package org.test.flashtest.browser.smb.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.bitmapcache.ViewerSettings;
import app.filebrowser.copymove.CachedImage;
import app.imageload.SmbFileItem;
import callback.ResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.Toasts;

@Deprecated
public class UploadFileTask extends CommonTask<Void, Long, Boolean> {

    private ProgressDialog progressDialog;
    private ResultCallback callback;
    private Activity activity;
    private SmbFileItem target;
    /**
     * Raw list whose elements are cast to CachedImage; only their file field is read.
     */
    private ArrayList files;
    private boolean cancelled;
    private String errorMessage;
    private long totalCount;

    public UploadFileTask(Activity activity, ArrayList files, SmbFileItem target, ResultCallback callback) {
        this.activity = activity;
        this.files = files;
        this.target = target;
        this.callback = callback;
        progressDialog = ProgressDialogs.createProgressDialog(activity);
        progressDialog.setMessage(activity.getString(org.dalvero.zipperplus.R.string.upload));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(activity.getString(org.dalvero.zipperplus.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void cancelTask() {
        errorMessage = activity.getString(org.dalvero.zipperplus.R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    /**
     * Returns true both when the file was copied and when it was deliberately skipped, and false
     * only after an exception. hashset holds lower-cased names, so clashes are matched
     * case-insensitively.
     */
    private boolean uploadFile(SmbFileItem target, File file, byte[] buffer, HashSet hashset) {
        // 0: skip names that already exist, 2: upload under a free numbered name, otherwise overwrite
        int mode = ViewerSettings.getInstance().copyType;
        boolean result = false;
        InputStream input = null;
        OutputStream output = null;
        try {
            String name = file.getName();
            if (hashset.contains(name.toLowerCase())) {
                if (mode == 0) {
                    return true;
                }
                if (2 == mode) {
                    int j = name.lastIndexOf('.');
                    String newName = "";
                    String ext;
                    // A trailing dot counts as no extension, while a leading dot does: ".profile"
                    // splits into an empty base and extension "profile".
                    if (j >= 0 && j < name.length() - 1) {
                        ext = name.substring(j + 1);
                        name = name.substring(0, j);
                    } else {
                        ext = "";
                    }
                    // Tries numbered names 0 through 99: if "photo.jpg" and "photo0.jpg" are
                    // taken, the file is written as "photo1.jpg". When all hundred are taken the
                    // file is skipped and reported as success.
                    for (int k = 0; k < 100; k++) {
                        newName = name + k;
                        if (!TextUtils.isEmpty(ext)) {
                            newName = newName + "." + ext;
                        }
                        if (!hashset.contains(newName.toLowerCase())) {
                            break;
                        }
                        if (k >= 99) {
                            return true;
                        }
                    }
                    name = newName;
                }
            }
            SmbFile remoteFile = new SmbFile(target.smbFile, name);
            input = new FileInputStream(file);
            output = new SmbFileOutputStream(remoteFile);
            // The loop also ends when cancelled is set, and that path still falls through to
            // record the name and return true.
            do {
                int count = input.read(buffer);
                if (count == -1 || cancelled) {
                    break;
                }
                output.write(buffer, 0, count);
            } while (true);
            // Recording the written name lets a later file in the same batch clash with it.
            hashset.add(name.toLowerCase());
            result = true;
        } catch (Exception e) {
            AppLog.logThrowable(e);
            errorMessage = e.getMessage();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                }
            }
        }
        // Generic text for an exception without a message; it is also set after success but shown
        // only when the run fails.
        if (!cancelled) {
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = activity.getString(org.dalvero.zipperplus.R.string.error_file_uploading);
            }
        }
        return result;
    }

    private void showToast(final String msg) {
        Toasts.showToastDuration(activity, msg, 1);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean ret = true;
        try {
            errorMessage = "";
            if (cancelled) {
                ret = false;
            } else {
                // Smaller buffer when 50 MB or less is reported free; the same buffer is reused
                // for every file.
                byte[] buffer = new byte[SystemUtils.getAvailableMemoryMb(activity) <= 50 ? 2048 : 4096];
                totalCount = files.size();
                publishProgress(0L, totalCount);
                HashSet hashset = new HashSet();
                try {
                    // If listing fails the set stays empty, so no name is seen as taken and every
                    // file is written under its own name.
                    String list[] = target.smbFile.list();
                    if (list != null && list.length > 0) {
                        for (int i = 0; i < list.length; i++) {
                            hashset.add(list[i].toLowerCase());
                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                long index = 0;
                do {
                    if (index >= totalCount || cancelled) {
                        break;
                    }
                    CachedImage cimg = (CachedImage) files.get((int) index);
                    File file = cimg.file;
                    if (file.exists()) {
                        if (file.isFile()) {
                            // The first failing file ends the run with false; later files are not
                            // tried.
                            if (!uploadFile(target, file, buffer, hashset)) {
                                return false;
                            }
                        } else if (file.isDirectory()) {
                            // directories are not uploaded by this task
                        }
                    }
                    // Missing entries and directories still advance the progress count.
                    publishProgress(index + 1L, totalCount);
                    index++;
                } while (true);
                publishProgress(totalCount, totalCount);
                hashset.clear();
                // A run cancelled midway reports false even though the loop ended normally.
                ret = !cancelled;
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
            AppLog.logThrowable(e);
            ret = false;
        } finally {
            // Runs on every exit, including the early return above, so the list passed to the
            // constructor is empty afterwards.
            files.clear();
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            if (callback != null) {
                callback.run(Boolean.TRUE);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            callback.run(Boolean.FALSE);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (totalCount > 0) {
            // Nearest percent of files handled: 2 of 3 gives 66.67 plus 0.5, cast to 67.
            progressDialog.setProgress((int) (100D * values[0] / values[1] + 0.5D));
        }
    }
}
