package org.test.flashtest.browser.smb;

import java.io.File;

import org.test.flashtest.serviceback.ServiceStateListener;
import org.test.flashtest.serviceback.UnZipServiceManager;

/**
 * Waits for the unzip service to connect, then extracts into destDir using item.fileType. It removes
 * itself on either event, so it acts once.
 */
class UnzipLocalServiceListener implements ServiceStateListener {
    final UnzipLocalCallback parent;
    final File destDir;
    final String[] results;

    UnzipLocalServiceListener(UnzipLocalCallback parent, File destDir, String[] results) {
        this.parent = parent;
        this.destDir = destDir;
        this.results = results;
    }

    @Override
    public void onDisconnected() {
        UnZipServiceManager.getInstance().removeListener(this);
        if (parent.activity.isFinishing()) return;
    }

    @Override
    public void onConnected() {
        UnZipServiceManager.getInstance().removeListener(this);
        if (parent.activity.isFinishing()) return;
        // Skipped when the activity is already finishing.
        UnZipServiceManager.getInstance().unzipFile(parent.sourceFile, destDir, parent.item.fileType, results[1]);
    }
}
