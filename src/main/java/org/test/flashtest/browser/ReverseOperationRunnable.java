/*
 * Runs on the app's task executor and adds a favorite through a new FavoriteDao, passing the
 * listener's paths in reverse order, pathB before pathA.
 */
package org.test.flashtest.browser;

import favorite.FavoriteDao;

import org.test.flashtest.ImageViewerApp;

class ReverseOperationRunnable implements Runnable {
    final ChoiceResultListener listener;

    ReverseOperationRunnable(ChoiceResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        FavoriteDao dao = new FavoriteDao(ImageViewerApp.thumbnailCache);
        dao.add(listener.pathB, listener.pathA);
    }
}
