/*
 * Ends the move job by emptying the shared path list and refreshing both panels whatever the
 * result. Unlike the copy ending, it does not navigate the right panel.
 */
package org.test.flashtest.browser.smb;

import callback.ResultCallback;

class MoveDoneCallback extends ResultCallback {
    final MoveConfirmCallback parent;

    MoveDoneCallback(MoveConfirmCallback parent) {
        super();
        this.parent = parent;
    }

    public void onResult(Boolean result) {
        parent.paths.clear();
        parent.parent.activity.refreshPanels();
    }

    @Override
    public void run(Object o) {
        onResult((Boolean) o);
    }
}
