/*
 * Builds the label and value rows for a remote item's details and hands them to
 * FileInfoDisplayRunnable through runOnUiThread. showFileInfo submits it to the task executor only
 * after showReadingProgress has opened a new spinner, and the display step closes that spinner.
 */
package org.test.flashtest.browser.smb;

import android.graphics.Bitmap;
import android.text.format.Formatter;

import java.util.ArrayList;

import org.dalvero.zipperplus.R;

import app.imageload.SmbFileItem;

class FileInfoTask implements Runnable {
    final SmbFileBrowserAct2 activity;
    final SmbFileItem item;
    Bitmap thumbnail;

    FileInfoTask(SmbFileBrowserAct2 act, SmbFileItem item) {
        this.activity = act;
        this.item = item;
        thumbnail = null;
    }

    @Override
    public void run() {
        thumbnail = null;
        String title;
        // kind 2 picks the folder title and a leading "d"; kind 1 adds the size and hash rows; any
        // other kind gets neither.
        if (item.kind == 2)
            title = activity.getString(R.string.folder_details);
        else
            title = activity.getString(R.string.file_details);
        String date = item.dateText;
        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        labels.add(activity.getString(R.string.file_info_path));
        values.add(item.url);
        labels.add(activity.getString(R.string.file_info_name));
        values.add(item.name);
        labels.add(activity.getString(R.string.file_info_date));
        values.add(date);
        if (item.kind == 1) {
            labels.add(activity.getString(R.string.file_info_size));
            values.add(Formatter.formatFileSize(activity, item.modified));
        }

        // Example: a readable and writable folder gives "drw", and a read-only file of kind 1
        // gives "-r".
        String attrs = "-";
        if (item.kind == 2)
            attrs = "d";
        if (item.canRead)
            attrs += "r";
        if (item.canWrite)
            attrs += "w";
        labels.add(activity.getString(R.string.file_info_permission));
        values.add(attrs);

        if (item.kind == 1) {
            labels.add("Hash");
            values.add(String.valueOf(item.hash));
        }

        // labels and values are filled in the same order, so entry i of each list forms one row of
        // the dialog.
        activity.runOnUiThread(new FileInfoDisplayRunnable(this, title, labels, values));
    }
}
