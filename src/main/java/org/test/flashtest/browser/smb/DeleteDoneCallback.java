/*
 * Passes the plain delete job's result to refreshPanel, which reloads the panel for side on true
 * and only redraws its adapter on false or null.
 */
package org.test.flashtest.browser.smb;

import callback.ResultCallback;

class DeleteDoneCallback extends ResultCallback {
    final DeleteSelectedCallback parent;

    DeleteDoneCallback(DeleteSelectedCallback parent) {
        this.parent = parent;
    }

    public void onResult(Boolean presult) {
        parent.activity.refreshPanel(parent.side, presult);
    }

    @Override
    public void run(Object o) {
        onResult((Boolean) o);
    }
}
