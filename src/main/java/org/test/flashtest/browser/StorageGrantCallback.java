/*
 * Handles a storage grant result. When the STARTED_LOLLIPOP_GRANT_ACT extra is true and the result
 * is null, it only sets activityResultReady and returns. In every other case it hides the copy
 * info bar, clears the selected paths and refreshes the listing.
 */
package org.test.flashtest.browser;

import android.view.View;

import callback.ResultCallback;

class StorageGrantCallback extends ResultCallback {
    final FileBrowserActivity browser;

    StorageGrantCallback(FileBrowserActivity activity) {
        this.browser = activity;
    }

    public void onStorageGrantResult(final Boolean granted) {
        Boolean startedGrant = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
        if ((startedGrant != null) && startedGrant && granted == null) {
        	browser.activityResultReady.set(true);
        	return;
        }
        browser.copyInfoBar.setVisibility(View.GONE);
        browser.selectedPaths.clear();
        browser.refreshAfterChange();
    }

    @Override
    public void run(Object value) {
        onStorageGrantResult((Boolean) value);
    }
}
