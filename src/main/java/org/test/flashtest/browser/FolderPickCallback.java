/*
 * Applies the folder chosen in the browse dialog. The first returned path becomes
 * searchParams.folder, and its absolute path is shown in the settings label.
 */
package org.test.flashtest.browser;

import callback.ResultCallback;

import java.io.File;

class FolderPickCallback extends ResultCallback {

    final FolderPickClickListener listener;

    FolderPickCallback(FolderPickClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run(Object result) {
        this.run((String[]) result);
    }

    public void run(String[] result) {
        // A null or empty result leaves the folder unchanged.
        if (result == null || result.length < 1)
            return;
        this.listener.activity.searchParams.folder = new File(result[0]);
        this.listener.pathView.setText(
                this.listener.activity.searchParams.folder.getAbsolutePath());
    }

}
