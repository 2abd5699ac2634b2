/*
 * Background start-up step for the panel: loads the storage roots off the UI thread, then posts
 * NavigateRunnable to open the start path.
 */
package app.filetree;

import org.test.flashtest.browser.root.RootFileActGroup;

class LoadRootsTask implements Runnable {
    final FileTreePanel panel;
    final String startPath;

    LoadRootsTask(FileTreePanel p, String s) {
        panel = p;
        startPath = s;
    }

    public void run() {
        RootFileActGroup act = (RootFileActGroup) panel.activityRef.get();
        if (act == null || act.isFinishing())
            return;
        act = null;
        panel.loadRootPaths();
        // Read again after loading, since the activity may have finished in the meantime.
        act = (RootFileActGroup) panel.activityRef.get();
        if (act == null || act.isFinishing())
            return;
        act.runOnUiThread(new NavigateRunnable(this));
    }

}
