/*
 * Runs on the UI thread after a bookmark is added and calls updateViewToggle(true, 1) on the
 * browser, reached through the parent listener.
 */
package org.test.flashtest.browser;

class RefreshRunnable implements Runnable {
    final RefreshAfterChoiceRunnable parent;
    RefreshRunnable(RefreshAfterChoiceRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.listener.browser.updateViewToggle(true, 1);
    }
}
