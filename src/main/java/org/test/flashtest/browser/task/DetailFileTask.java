/*
 * Builds and shows a details dialog for one file or folder. A constructor normalizes its input
 * into a CachedImage, reading type and folder status from the file when it starts as an ImageInfo.
 * On the background thread, loadFileInfo reads permissions, date and size into DetailItem rows. It
 * records where the MD5 and permission rows sit and loads a small thumbnail for certain file
 * types. The optional weakly held callback gets the rows on that same thread. onPostExecute then
 * shows FileInfoDialog for a folder or FileDetailsDialog for a file, and drops the rows and the
 * bitmap.
 */
package org.test.flashtest.browser.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import app.filebrowser.copymove.CachedImage;

import app.mount.StorageHelper;

import app.bitmapcache.ViewerSettings;

import app.bitmapcache.ImageInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.details.DetailItem;
import app.details.FileDetailsDialog;
import app.details.FileInfoDialog;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.FormatUtil;
import org.test.flashtest.util.ProgressDialogTask;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import permission.PermissionReader;

import callback.BiCallback;

public class DetailFileTask extends ProgressDialogTask {

    /**
     * For the ImageInfo constructor, this is a new CachedImage built from the entry's file.
     */
    private final CachedImage item;
    private ArrayList<DetailItem> rows;
    /**
     * permissionIndex and md5Index locate those rows for FileDetailsDialog; they are set only
     * after the rows are added.
     */
    private int permissionIndex;
    private int md5Index;
    /**
     * Held weakly so the task does not keep the caller alive; the caller must keep its own strong
     * reference until the callback fires.
     */
    private WeakReference<BiCallback<ArrayList<DetailItem>, Boolean>> callback;

    private DisplayImageOptions opts;
    private ImageSize imageSize;
    private String typeInfo;
    private Bitmap thumbnail;

    public DetailFileTask(Context context, CachedImage item) {
        super(context, true, context.getString(R.string.reading_a_file));
        rows = new ArrayList<DetailItem>();
        this.item = item;

        initImageConfig(context);
    }

    /**
     * Thumbnails are cached in memory, follow EXIF orientation, and are requested as a square 90
     * dp on each side, converted to pixels for this context.
     */
    private void initImageConfig(Context context) {
        opts = new DisplayImageOptions.Builder().cacheInMemory(true)
                .considerExifParams(true)
                .build();

        int thumbWidth = (int)DensityUtil.dpToPixels(context, 90.0F);
        imageSize = new ImageSize(thumbWidth, thumbWidth);
    }

    /**
     * Runs on the background thread and checks for a stop before and after the permission read,
     * because that is the step that can be slow.
     */
    private void loadFileInfo() {
        thumbnail = null;

        if (isStopRequested())
            return;

        String permission = "";
        try {
            if (StorageHelper.isValidPath(item.absolutePath)) {
                // readPermissions reports in check[0] whether its result is valid; when it is not,
                // the result is blanked so the fallback below applies.
                boolean[] check = new boolean[1];
                permission = PermissionReader.readPermissions(item.file, check);
                if (!check[0]) {
                    permission = ""; // invalid permission information
                }
            } else {
                permission = "";
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
            permission = "";
        }

        if (isStopRequested())
            return;

        String permissionText;
        // Fallback text built from File.canRead and canWrite. For example, a readable but
        // read-only file gives "-r", and a file with neither gives "-".
        if (permission == null || permission.length() == 0) {
            permissionText = "";
            permissionText += "-";
            if (item.file.canRead())
                permissionText += "r";
            if (item.file.canWrite())
                permissionText += "w";
        } else {
            permissionText = "" + permission;
        }

        // typeInfo keeps the raw permission string, empty when unavailable, not the displayed
        // fallback text.
        typeInfo = permission;

        Date lastDate = new Date();
        lastDate.setTime(item.file.lastModified());
        DateFormat s = ViewerSettings.dateFormat;
        String dateStr = s.format(lastDate);

        rows.add(new DetailItem(context.getString(R.string.file_info_path), item.file.getAbsolutePath()));
        rows.add(new DetailItem(context.getString(R.string.file_info_name), item.file.getName()));
        rows.add(new DetailItem(context.getString(R.string.file_info_date), dateStr));
        rows.add(new DetailItem(context.getString(R.string.file_info_size), FormatUtil.formatFileSizeWithBytes(context, item.file.length())));
        // MD5 row starts as a placeholder
        rows.add(new DetailItem("MD5", context.getString(R.string.calculating)));
        rows.add(new DetailItem(context.getString(R.string.file_info_permission), permissionText));
        // Six rows have been added, so permissionIndex is 5 and md5Index is 4. Inserting or
        // reordering rows above requires updating these two lines.
        permissionIndex = rows.size() - 1;
        md5Index = rows.size() - 2;

        // the upper bits of the file type select the thumbnail loader
        if ((item.fileType & 0xf0) == 64) {
            try {
                Uri uri = Uri.fromFile(item.file);
                thumbnail = ImageLoader.getInstance().loadImageSync(uri.toString(), imageSize, opts);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        } else if ((item.fileType & 0xf0) == 48) {
            try {
                Uri uri = Uri.fromFile(item.file);
                thumbnail = ImageLoader.getInstance()
                        .loadImageSync(uri.toString(), imageSize, opts);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        } else if (item.fileType == 35) {
            try {
                thumbnail = ImageLoader.getInstance()
                        .loadImageSync(Uri.fromFile(item.file).toString(), imageSize, opts);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        } else if ((item.fileType & 0xf0) == 16) {
            try {
                Uri uri = Uri.fromFile(item.file);
                thumbnail = ImageLoader.getInstance()
                        .loadImageSync(uri.toString(), imageSize, opts);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        } else if (item.fileType == 80) {
            try {
                Uri uri = Uri.fromFile(item.file);
                thumbnail = ImageLoader.getInstance()
                        .loadImageSync(uri.toString(), imageSize, opts);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * Builds an CachedImage from the image entry. When the entry has no File, one is made from its
     * path.
     */
    public DetailFileTask(Context context, ImageInfo imageInfo) {
        // Setting entryType to 2 for a folder makes doInBackground skip loadFileInfo and
        // onPostExecute show FileInfoDialog instead of the details dialog.
        super(context, true, context.getString(R.string.reading_a_file));
        rows = new ArrayList<DetailItem>();
        File file = imageInfo.file;
        if (file == null) {
            file = new File(imageInfo.path);
        }
        item = new CachedImage(file);
        item.fileType = FileTypeDetector.getFileType(file);
        if (file.isDirectory()) {
            item.entryType = 2;
        }

        initImageConfig(context);
    }

    /**
     * Replacing the callback clears the old weak reference first, so only the latest callback can
     * fire.
     */
    public void setCallback(BiCallback<ArrayList<DetailItem>, Boolean> callback) {
        if (this.callback != null && this.callback.get() != null) {
            this.callback.clear();
        }
        this.callback = new WeakReference<BiCallback<ArrayList<DetailItem>, Boolean>>(callback);
    }

    @Override
    protected void onPreExecute() {
        // A failure in the superclass pre-execute step is logged and swallowed so the background
        // work still runs.
        try {
            super.onPreExecute();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Folders skip this work entirely, so their callback is never invoked.
        if (item.entryType != 2) {
            try {
                loadFileInfo();

                if (!isStopRequested() && callback != null && callback.get() != null) {
                    // Called on the background thread, not the UI thread. It passes the rows list
                    // the dialog will later use, together with the current stop flag.
                    callback.get().onResult(rows, stopRequested.get());
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                // The callback reference is dropped after this run whatever happens, so it fires
                // at most once.
                if (callback != null) {
                    callback.clear();
                    callback = null;
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // On a stop, nothing is shown and the collected rows and bitmap are released; otherwise
        // they are released after the dialog has been handed them.
        boolean stopped = isStopRequested();
        super.onPostExecute(result);
        if (stopped) {
            rows = null;
            thumbnail = null;
        } else {
            try {
                if (item.entryType == 2) {
                    new FileInfoDialog().showFileInfo(context, item.file);
                } else {
                    String title = context.getString(R.string.file_details);
                    new FileDetailsDialog().show(context, title, rows, item.file, null, thumbnail, typeInfo, permissionIndex, md5Index, true,true, item);
                }
            } finally {
                rows = null;
                thumbnail = null;
            }
        }
    }
}
