/*
 * Collects a file's details off the main thread and shows them in a details dialog. run() builds
 * five label/value rows for the search hit's file: path, name, formatted date, size and a short
 * type/permission string. It then posts a ShowFileInfoRunnable to the activity's UI thread. That
 * runnable dismisses the activity's "reading" dialog and opens a FileDetailsDialog. The activity's
 * showFileDetails only starts a loader while its reading dialog is null, so only one loader runs
 * at a time.
 */
package org.test.flashtest.mediafiles.fullsearch;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import search.SearchHit;

import app.bitmapcache.ViewerSettings;
import app.details.DetailItem;
import app.details.FileDetailsDialog;
import app.dialog.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FormatUtil;

class FileInfoLoader implements Runnable {
    final TextSearchOnLocalFileActivity2 activity;
    final SearchHit hit;
    Bitmap bitmap;

    FileInfoLoader(TextSearchOnLocalFileActivity2 activity, SearchHit hit) {
        this.activity = activity;
        this.hit = hit;
        bitmap = null;
    }

    @Override
    public void run() {
        bitmap = null;
        File file = hit.file;
        String name = file.getName();
        String ext = "";
        name = name.toLowerCase();
        int idx = name.lastIndexOf('.');
        if (idx >= 0 && idx < name.length() - 1) {
            ext = name.substring(idx + 1);
        }

        String attr = "";
        String title = "";

        // The string starts with "-" for a regular file or "d" for a directory, then adds "r" and
        // "w" as allowed, so a readable, writable file gives "-rw". If the path is neither a file
        // nor a directory, there is no leading character and the title stays empty.
        if (file.isFile()) {
            attr += "-";
            title = activity.getString(R.string.file_details);
        } else if (file.isDirectory()) {
            attr += "d";
            title = activity.getString(R.string.folder_details);
        }
        if (file.canRead()) {
            attr += "r";
        }
        if (file.canWrite()) {
            attr += "w";
        }

        // The modification time goes through a Date so the shared ViewerSettings.dateFormat can
        // format it.
        Date date = new Date();
        date.setTime(file.lastModified());
        String strDate = ViewerSettings.dateFormat.format(date);

        ArrayList<DetailItem> infos = new ArrayList<DetailItem>();
        infos.add(new DetailItem(activity.getString(R.string.file_info_path), file.getAbsolutePath()));
        infos.add(new DetailItem(activity.getString(R.string.file_info_name), file.getName()));
        infos.add(new DetailItem(activity.getString(R.string.file_info_date), strDate));
        infos.add(new DetailItem(activity.getString(R.string.file_info_size), FormatUtil.formatFileSizeWithBytes(activity, file.length())));
        infos.add(new DetailItem(activity.getString(R.string.file_info_permission), attr));

        // With five rows, the dialog receives 4 and 3: the indices of the permission row and the
        // size row, the last two added.
        final int size = infos.size();
        activity.runOnUiThread(new ShowFileInfoRunnable(this, title, infos, size - 1, size - 2));
    }

    /**
     * Runs on the UI thread, because it dismisses a dialog and shows another. It reads the
     * enclosing loader's bitmap field, which run() resets to null.
     */
    class ShowFileInfoRunnable implements Runnable {
        final FileInfoLoader outer;
        final String title;
        final ArrayList<DetailItem> infos;
        final int lastIndex;
        final int secondLastIndex;

        ShowFileInfoRunnable(FileInfoLoader loader, String title, ArrayList<DetailItem> infos, int lastIndex, int secondLastIndex) {
            this.outer = loader;
            this.title = title;
            this.infos = infos;
            this.lastIndex = lastIndex;
            this.secondLastIndex = secondLastIndex;
        }

        @Override
        public void run() {
            outer.activity.dismissReadingDialog();
            // Picks the info icon variant from the current theme: 2 for a light theme, 0
            // otherwise.
            Drawable icon = DeviceUtil.isLightTheme(outer.activity) ? ResourcesCompat.getDrawable(outer.activity.getResources(), DialogHelper.getInfoIcon(2), null) : ResourcesCompat.getDrawable(outer.activity.getResources(), DialogHelper.getInfoIcon(0), null);
            FileDetailsDialog dialog = new FileDetailsDialog();
            dialog.showDialog(outer.activity, title, infos, outer.hit.file, icon, bitmap, "", lastIndex, secondLastIndex, false);
        }
    }
}
