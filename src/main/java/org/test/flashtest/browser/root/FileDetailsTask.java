/*
 * Gathers the path, name, date text, formatted size, link target (links only) and permission text
 * of a root-browser FileItem into DetailItem rows. It then hands the rows and a folder or file
 * title to a DetailsDialogTask, which runs on the UI thread. Only that last step goes through
 * runOnUiThread, so the gathering itself does not touch any views.
 */
package org.test.flashtest.browser.root;

import android.graphics.Bitmap;
import android.text.format.Formatter;

import rootfile.FileItem;

import java.util.ArrayList;

import app.details.DetailItem;

import org.dalvero.zipperplus.R;

class FileDetailsTask implements Runnable {
    final RootFileBrowserAct activity;
    final FileItem item;
    /**
     * Read by DetailsDialogTask when it builds the dialog; run resets it to null before posting.
     */
    Bitmap thumbnail;

    FileDetailsTask(RootFileBrowserAct activity, FileItem item) {
        this.activity = activity;
        this.item = item;
        this.thumbnail = null;
    }

    @Override
    public void run() {
        thumbnail = null;
        String title;
        if (item.directory) {
            title = activity.getString(R.string.folder_details);
        } else {
            title = activity.getString(R.string.file_details);
        }
        // The date row shows the item's info text exactly as stored, with no date formatting
        // applied here.
        String dateString = item.info;

        ArrayList<DetailItem> infos = new ArrayList<DetailItem>();
        infos.add(new DetailItem(activity.getString(R.string.file_info_path), item.getPath()));
        infos.add(new DetailItem(activity.getString(R.string.file_info_name), item.getName()));
        infos.add(new DetailItem(activity.getString(R.string.file_info_date), dateString));
        // Formatter turns the raw byte count into a short size string with units, for example kB
        // or MB.
        infos.add(new DetailItem(activity.getString(R.string.file_info_size), Formatter.formatFileSize(activity, item.getSize())));

        // The "linked to" row is added only for links, so the rows for a link sit one place
        // further down than for a plain file.
        if (item.isLink()) {
            String linkedTo = item.getLinkTarget();
            infos.add(new DetailItem(activity.getString(R.string.file_info_linked_to), linkedTo));
        }

        String permission = item.permissionsText;
        infos.add(new DetailItem(activity.getString(R.string.file_info_permission), permission));

        // This task is passed along so the dialog can read activity, item and thumbnail from it on
        // the UI thread.
        activity.runOnUiThread(new DetailsDialogTask(this, title, infos));
    }
}
