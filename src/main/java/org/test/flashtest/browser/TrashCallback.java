/*
 * Finishes a move to trash. Only a true result removes the rows from the list, and the shared path
 * and position lists are cleared whatever the outcome.
 */
package org.test.flashtest.browser;

import callback.ResultCallback;

class TrashCallback extends ResultCallback {

    final DeleteConfirmCallback confirm;

    TrashCallback(DeleteConfirmCallback confirm) {
        this.confirm = confirm;
    }

    public void onTrashResult(Boolean result) {
        if (result != null && result.booleanValue()) {
            this.confirm.activity.removeSelectedItems(this.confirm.positions,
                    this.confirm.results, result);
        }
        this.confirm.paths.clear();
        this.confirm.positions.clear();
    }

    @Override
    public void run(Object result) {
        this.onTrashResult((Boolean) result);
    }
}
