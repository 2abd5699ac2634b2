/*
 * Runs on the app's task executor and adds a bookmark from the listener's two paths. Only when the
 * store accepts it does it save the new bookmark count in the browser and post a view update to
 * the UI thread.
 */
package org.test.flashtest.browser;

import fc.BookmarkStore;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;

class RefreshAfterChoiceRunnable implements Runnable {
    final ChoiceResultListener listener;
    RefreshAfterChoiceRunnable(ChoiceResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        BookmarkStore store = ImageViewerApp.getCacheManager().getBookmarks();
        if (store.addBookmark(listener.pathA, listener.pathB)) {
            // A failing count lookup is only logged, and the UI update is still posted.
            try { listener.browser.folderCount = ImageViewerApp.getCacheManager().getBookmarks().getBookmarkCount(); }
            catch (Exception e) {
                AppLog.logThrowable(e);
            }
            listener.browser.runOnUiThread(new RefreshRunnable(this));
        }
    }
}
