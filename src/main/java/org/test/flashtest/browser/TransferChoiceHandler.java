/*
 * Takes the user's copy-or-move choice for the selected files and opens the matching progress
 * dialog toward targetDir. It passes itself to a CopyJobCallback or MoveJobCallback so that
 * callback can reach the browser and target folder once the job ends.
 */
package org.test.flashtest.browser;

import callback.ResultCallback;

import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;

class TransferChoiceHandler extends ResultCallback {
    final ArrayList files;
    final FileBrowserActivity browser;
    final String targetDir;

    TransferChoiceHandler(FileBrowserActivity activity, String targetDir, ArrayList selectedFiles) {
        this.browser = activity;
        this.targetDir = targetDir;
        this.files = selectedFiles;
    }

    public void onChoiceSelected(Integer[] values) {
        // Only a one-element array holding 1 (copy) or 2 (move) starts a job; null, empty or
        // longer arrays and any other value are ignored.
        if (values != null && values.length == 1) {
            // COPY
            if (1 == values[0]) {
                CmdProgressDialog2.show(browser, 1, browser.getString(R.string.copy_job),
                        targetDir, files, new CopyJobCallback(this));
                return;
            }
            // MOVE
            if (2 == values[0]) {
                CmdProgressDialog2.show(browser, 2, browser.getString(R.string.move_job),
                        targetDir, files, new MoveJobCallback(this));
                return;
            }
        }
    }

    @Override
    public void run(Object value) {
        onChoiceSelected((Integer[]) value);
    }
}
