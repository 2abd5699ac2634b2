/*
 * Runs on the UI thread after FileDetailsTask has built the detail rows. It dismisses the root
 * browser's progress indicator, picks an icon and opens a FileDetailsDialog with the title, the
 * rows and the file.
 */
package org.test.flashtest.browser.root;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

import app.dialog.DialogHelper;

import app.details.FileDetailsDialog;

import org.test.flashtest.util.ThemeUtils;

class DetailsDialogTask implements Runnable {
    final FileDetailsTask task;
    final String title;
    final ArrayList details;

    DetailsDialogTask(FileDetailsTask task, String title, ArrayList details) {
        this.task = task;
        this.title = title;
        this.details = details;
    }

    @Override
    public void run() {
        task.activity.dismissProgress();
        Drawable thumbnail = null;
        // The item's own thumbnail bitmap is preferred. Without one, a theme-dependent info icon
        // is loaded instead, with index 2 for a light theme and 0 otherwise.
        if (task.item.thumbnail != null) {
            thumbnail = new BitmapDrawable(task.item.thumbnail);
        }
        if (thumbnail == null) {
            if (ThemeUtils.isLightTheme(task.activity)) {
                thumbnail = ResourcesCompat.getDrawable(task.activity.getResources(), DialogHelper.getInfoIcon(2), null);
            } else {
                thumbnail = ResourcesCompat.getDrawable(task.activity.getResources(), DialogHelper.getInfoIcon(0), null);
            }
        }
        FileDetailsDialog dialog = new FileDetailsDialog();
        // task.thumbnail is passed separately from the icon; FileDetailsTask.run sets it to null
        // before posting this task.
        dialog.showDialog(task.activity, title, details, task.item.getFile(), thumbnail, task.thumbnail, "", -1, -1, false);
    }
}
