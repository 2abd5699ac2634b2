/*
 * Ends the in-place unzip of a remote archive. After success, when results[0] is an existing
 * directory, it opens that folder in the local browser and finishes this activity if openInBrowser
 * returned true.
 */
package org.test.flashtest.browser.smb;

import callback.ResultCallback;

import java.io.File;

class UnzipRemoteResultCallback extends ResultCallback {
    final UnzipRemoteCallback parent;
    final String[] results;

    UnzipRemoteResultCallback(UnzipRemoteCallback parent, String[] results) {
        this.parent = parent;
        this.results = results;
    }

    public void onResult(Boolean result) {
        if (result != null && result) {
            File retFile = new File(results[0]);
            if (retFile.exists() && retFile.isDirectory()) {
                if (parent.activity.openInBrowser(retFile))
                    parent.activity.finish();
            }
        }
    }

    @Override
    public void run(Object o) {
        onResult((Boolean) o);
    }
}
