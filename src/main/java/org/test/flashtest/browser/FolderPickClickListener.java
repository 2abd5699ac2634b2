/*
 * Opens the folder browser from the search settings dialog, starting at the current search folder.
 * It passes a FolderPickCallback that writes the chosen folder back.
 */
package org.test.flashtest.browser;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;

class FolderPickClickListener implements View.OnClickListener {

    final SearchActivity activity;

    final TextView pathView;

    FolderPickClickListener(SearchActivity activity, TextView pathView) {
        this.activity = activity;
        this.pathView = pathView;
    }

    @Override
    public void onClick(View v) {
        // If the start folder no longer exists, it is replaced with external storage and the label
        // is updated, so the browser opens at a path that exists.
        if (!this.activity.searchParams.folder.exists()) {
            this.activity.searchParams.folder = Environment.getExternalStorageDirectory();
            this.pathView.setText(
                    this.activity.searchParams.folder.getAbsolutePath());
        }
        CmdBrowserDialog.createDialog(
                this.activity,
                this.activity.getString(R.string.search_search_folder),
                this.activity.searchParams.folder.getAbsolutePath(),
                4, "", false, new FolderPickCallback(this));
    }

}
