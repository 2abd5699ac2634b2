package app.filetree;

import org.test.flashtest.browser.root.RootFileActGroup;

/**
 * Runs on the task executor so storage refresh and exists checks stay off the UI thread. It stops
 * if the activity is gone or finishing, then posts the first navigation.
 */
class LoadRootsTask implements Runnable {
    final FileTreePanel panel;
    final String startPath;

    LoadRootsTask(FileTreePanel p, String s) {
        panel = p;
        startPath = s;
    }

    public void run() {
        if (panel.activityRef.get() == null || ((RootFileActGroup) panel.activityRef.get()).isFinishing())
            return;
        panel.loadRootPaths();
        ((RootFileActGroup) panel.activityRef.get()).runOnUiThread(new NavigateRunnable(this));
    }

}
