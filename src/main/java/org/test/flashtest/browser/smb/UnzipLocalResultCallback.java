/*
 * Ends the in-place unzip of a local archive. After success it refreshes the right panel, but only
 * if results[0] names an existing directory.
 */
package org.test.flashtest.browser.smb;

import callback.ResultCallback;

import java.io.File;

class UnzipLocalResultCallback extends ResultCallback {
    final UnzipLocalCallback parent;
    final String[] results;

    UnzipLocalResultCallback(UnzipLocalCallback parent, String[] results) {
        this.parent = parent;
        this.results = results;
    }

    public void onResult(Boolean result) {
        if (result != null && result) {
            // results is the array the folder dialog returned, so index 0 is the chosen target
            // folder.
            File retFile = new File(results[0]);
            if (retFile.exists() && retFile.isDirectory()) {
                parent.activity.rightPanel.refresh();
            }
        }
    }

    @Override
    public void run(Object o) {
        onResult((Boolean) o);
    }
}
