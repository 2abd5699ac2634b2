/*
 * Base for work defined in execute(); submit passes one shared Runnable built around this task to
 * f40.a.F and returns its ww2 handle.
 */
package ads.loader;

import com.google.android.gms.internal.ads.f40;
import com.google.android.gms.internal.ads.ww2;

public abstract class BackgroundTask {
  private volatile Thread worker;
  private final Runnable runnable = new ResolverListAdapter(this);

  static void setWorker(BackgroundTask task, Thread worker) {
    task.worker = worker;
  }

  public ww2<?> submit() {
    return f40.a.F(runnable);
  }

  public abstract void execute();
}
