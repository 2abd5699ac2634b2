/*
 * Runs when the copy job ends: it empties the shared path list, navigates the right panel to
 * destDir after a successful paste whose side is 2, and then refreshes both panels.
 */
package org.test.flashtest.browser.smb;

import callback.ResultCallback;

class CopyDoneCallback extends ResultCallback {
    final CopyConfirmCallback parent;

    CopyDoneCallback(CopyConfirmCallback parent) {
        super();
        this.parent = parent;
    }

    public void onResult(Boolean result) {
        parent.paths.clear();
        if (result != null && result) {
            if (parent.parent.side == 2)
                parent.parent.activity.rightPanel.navigateToDir(parent.parent.destDir, null, true);
        }
        parent.parent.activity.refreshPanels();
    }

    @Override
    public void run(Object o) {
        onResult((Boolean) o);
    }
}
