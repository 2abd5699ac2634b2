/*
 * Takes the copy-or-move choice for a drag-and-drop paste, keeps the absolute paths of the
 * selected items and asks for confirmation through FCConfirmDialog with CopyConfirmCallback or
 * MoveConfirmCallback. Those callbacks, and the done callbacks they create, read activity, side,
 * destPath and destDir from this object and share the one paths list, which the done step clears.
 */
package org.test.flashtest.browser.smb;

import callback.ResultCallback;

import fc.dialogs.FCConfirmDialog;

import app.filebrowser.copymove.CachedImage;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;

/**
 * Choice from the copy/move dialog; null means cancel. Only items with selected set are used, and
 * an empty result redraws side and stops.
 */
class PasteFilesCallback extends ResultCallback {
    /**
     * Only the constructor writes these fields; the chained callbacks read them through their
     * parent field.
     */
    final SmbFileBrowserAct2 activity;
    final ArrayList<CachedImage> items;
    final int side;
    final String destPath;
    final File destDir;

    PasteFilesCallback(SmbFileBrowserAct2 act, ArrayList<CachedImage> items, int side, String destPath, File destDir) {
        this.activity = act;
        this.items = items;
        this.side = side;
        this.destPath = destPath;
        this.destDir = destDir;
    }

    // choice: 1 = copy, 2 = move
    public void onChoice(Integer choice) {
        if (choice != null) {
            ArrayList<String> paths = new ArrayList<String>();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).selected) {
                    paths.add(items.get(i).absolutePath);
                }
            }
            if (paths.size() == 0) {
                if (side == 1)
                    activity.leftPanel.refreshAdapter();
                else
                    activity.rightPanel.refreshAdapter();
                return;
            }
            // A choice other than 1 or 2 still collects paths but opens no dialog.
            if (choice == 1) {
                FCConfirmDialog.show(activity, activity.getString(R.string.copy), activity.getString(R.string.msg_do_you_want_run),
                        new CopyConfirmCallback(this, paths));
            } else if (choice == 2) {
                FCConfirmDialog.show(activity, activity.getString(R.string.move), activity.getString(R.string.msg_do_you_want_run),
                        new MoveConfirmCallback(this, paths));
            }
        }
        // Reached after a confirm dialog is opened and also on cancel, so the adapter for side is
        // redrawn at once, whichever way the user later answers.
        if (side == 1)
            activity.leftPanel.refreshAdapter();
        else
            activity.rightPanel.refreshAdapter();
    }

    @Override
    public void run(Object o) {
        onChoice((Integer) o);
    }
}
