/*
 * Turns an integer choice result into work on the app's task executor: -1 runs a task that adds a
 * bookmark from the two stored paths, -2 runs a task that adds a favorite from them, and null or
 * any other value does nothing.
 */
package org.test.flashtest.browser;

import listener.ResultListener;

import org.test.flashtest.ImageViewerApp;

class ChoiceResultListener implements ResultListener {
    final FileBrowserActivity browser;
    final String pathA;
    final String pathB;

    ChoiceResultListener(FileBrowserActivity activity, String key, String value) {
        this.browser = activity;
        this.pathA = key;
        this.pathB = value;
    }

    @Override
    public void accept(Object value) {
        // The cast is unchecked, so a value that is not an Integer throws ClassCastException here.
        onChoice((Integer) value);
    }

    public void onChoice(final Integer result) {
        if (result != null) {
            if (result == -1) {
                final Runnable action = new RefreshAfterChoiceRunnable(this);
                ImageViewerApp.getTaskExecutor().execute(action);
            } else if (result == -2) {
                final Runnable action = new ReverseOperationRunnable(this);
                ImageViewerApp.getTaskExecutor().execute(action);
            }
        }
    }
}
