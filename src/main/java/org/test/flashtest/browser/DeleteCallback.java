/*
 * Finishes a plain delete started by the confirm step. It passes the outcome to the activity's
 * removeSelectedItems, then empties the shared path and position lists.
 */
package org.test.flashtest.browser;

import callback.ResultCallback;

class DeleteCallback extends ResultCallback {

    final DeleteConfirmCallback confirm;

    DeleteCallback(DeleteConfirmCallback confirm) {
        this.confirm = confirm;
    }

    public void onDeleteResult(Boolean result) {
        this.confirm.activity.removeSelectedItems(this.confirm.positions,
               this.confirm.results, result);
        // The lists are cleared only after the removal, because removeSelectedItems reads the
        // positions.
        this.confirm.paths.clear();
        this.confirm.positions.clear();
    }

    @Override
    public void run(Object result) {
        this.onDeleteResult((Boolean) result);
    }
}
