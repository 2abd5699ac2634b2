/*
 * After a move to the trash, removes the moved paths from the viewer's list, but only when the
 * activity is still running and the result is true.
 */
package org.test.flashtest.viewer;

import callback.ResultCallback;

class TrashCallback extends ResultCallback {

    final DeleteConfirmCallback callback;

    TrashCallback(DeleteConfirmCallback callback) {
        this.callback = callback;
    }

    public void onResult(Boolean ok) {
        if (this.callback.activity.isFinishing()) {
            return;
        }

        if (ok == null || ok == false) {
            return;
        }

        this.callback.activity.removeDeletedImages(this.callback.paths, ok);
    }

    @Override
    public void run(Object result) {
        onResult((Boolean) result);
    }
}
