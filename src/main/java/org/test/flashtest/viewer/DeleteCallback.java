package org.test.flashtest.viewer;

import callback.ResultCallback;

/**
 * Updates the viewer only when the delete job reports success. The flag passed on is the
 * confirmation value, not done.
 */
class DeleteCallback extends ResultCallback {

    final DeleteConfirmCallback callback;
    final Boolean result;

    DeleteCallback(DeleteConfirmCallback callback, final Boolean result) {
        this.callback = callback;
        this.result = result;
    }

    public void onResult(Boolean done) {
        if (this.callback.activity.isFinishing()) {
            return;
        }

        if (done == null || done == false) {
            return;
        }

        final Boolean delResult = Boolean.valueOf(this.result.booleanValue());
        this.callback.activity.removeDeletedImages(this.callback.paths, delResult);
    }

    @Override
    public void run(Object done) {
        onResult((Boolean) done);
    }
}
