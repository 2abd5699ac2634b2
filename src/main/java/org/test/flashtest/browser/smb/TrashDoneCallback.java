/*
 * Reports the end of a move to the trash started by DeleteSelectedCallback. Only a true result
 * reaches refreshPanel, so failure or null leaves the panel as it is.
 */
package org.test.flashtest.browser.smb;

import callback.ResultCallback;

class TrashDoneCallback extends ResultCallback {
    final DeleteSelectedCallback parent;

    TrashDoneCallback(DeleteSelectedCallback parent) {
        this.parent = parent;
    }

    public void onResult(Boolean result) {
        if (result != null && result) {
            parent.activity.refreshPanel(parent.side, result);
        }
    }

    @Override
    public void run(Object o) {
        onResult((Boolean) o);
    }
}
