package ads.loader;

/**
 * The runnable BackgroundTask submits: records the thread it runs on, then runs the task.
 */
final class ResolverListAdapter implements Runnable {
  private final BackgroundTask task;

  ResolverListAdapter(BackgroundTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    BackgroundTask.setWorker(task, Thread.currentThread());
    task.execute();
  }
}
