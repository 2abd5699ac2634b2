/*
 * Runs on the UI thread and opens the task's start path with nav false.
 */
package app.filetree;

class NavigateRunnable implements Runnable {
    final LoadRootsTask task;

    NavigateRunnable(LoadRootsTask ta) {
        task = ta;
    }

    public void run() {
        task.panel.navigateTo(task.startPath, false);
    }
}
