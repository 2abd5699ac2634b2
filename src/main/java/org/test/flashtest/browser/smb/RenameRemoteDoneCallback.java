/*
 * Finishes a remote rename. After success with refreshAfter set it refreshes the left panel, and
 * it runs onDone when one was given, whether or not the rename succeeded.
 */
package org.test.flashtest.browser.smb;

import callback.ResultCallback;

class RenameRemoteDoneCallback extends ResultCallback {
    final RenameRemoteCallback parent;

    RenameRemoteDoneCallback(RenameRemoteCallback parent) {
        this.parent = parent;
    }

    public void onResult(Boolean presult) {
        if (presult != null && presult) {
            if (parent.refreshAfter)
                parent.activity.leftPanel.refresh();
        }
        if (parent.onDone != null)
            parent.onDone.run();
    }

    @Override
    public void run(Object o) {
        onResult((Boolean) o);
    }
}
