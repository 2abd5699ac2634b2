package tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Completes a Task once, with a result or an exception.
 */
public class TaskCompleter<TResult> {
  private final CompletedTask task = new CompletedTask();

  public Task<TResult> getTask() {
    return task;
  }

  public void setResult(TResult result) {
    task.complete(result, null);
  }

  public void setException(Exception exception) {
    task.complete(null, exception);
  }

  private final class CompletedTask extends Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> pending = new ArrayList<Runnable>();

    void complete(TResult result, Exception exception) {
      List<Runnable> toRun;
      synchronized (this) {
        if (complete) {
          throw new IllegalStateException("Task is already complete");
        }
        complete = true;
        this.result = result;
        this.exception = exception;
        toRun = new ArrayList<Runnable>(pending);
        pending.clear();
      }
      for (Runnable r : toRun) {
        r.run();
      }
    }

    @Override
    public synchronized boolean isComplete() {
      return complete;
    }

    @Override
    public boolean isCanceled() {
      return false;
    }

    @Override
    public synchronized Exception getException() {
      return exception;
    }

    @Override
    public synchronized TResult getResult() {
      if (exception != null) {
        throw new IllegalStateException(exception);
      }
      return result;
    }

    @Override
    public Task<TResult> addOnCompleteListener(final Executor executor, final OnCompleteListener<TResult> listener) {
      Runnable call = new Runnable() {
        @Override
        public void run() {
          executor.execute(new Runnable() {
            @Override
            public void run() {
              listener.onComplete(CompletedTask.this);
            }
          });
        }
      };
      synchronized (this) {
        if (!complete) {
          pending.add(call);
          return this;
        }
      }
      call.run();
      return this;
    }
  }
}
