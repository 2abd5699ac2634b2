/*
 * Shows the details dialog on the UI thread for a FileInfoTask: it closes the reading spinner,
 * copies the item's thumbnail into the task and hands the label and value lists, which line up by
 * index, to FileDetailsDialog.
 */
package org.test.flashtest.browser.smb;

import java.util.ArrayList;

import filedetails2.FileDetailsDialog;

class FileInfoDisplayRunnable implements Runnable {
    final FileInfoTask parent;
    final String title;
    final ArrayList labels;
    final ArrayList values;

    FileInfoDisplayRunnable(FileInfoTask parent, String title, ArrayList labels, ArrayList values) {
        this.parent = parent;
        this.title = title;
        this.labels = labels;
        this.values = values;
    }

    @Override
    public void run() {
        parent.activity.dismissProgress();
        parent.thumbnail = parent.item.thumbnail;
        FileDetailsDialog dlg = new FileDetailsDialog();
        dlg.show(parent.activity, title, labels, values, null, parent.thumbnail);
    }
}
