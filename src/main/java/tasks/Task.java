package tasks;

/**
 * A piece of work that completes once, with a result, an exception or a cancellation.
 */
public abstract class Task<TResult> {

  public abstract boolean isComplete();

  public abstract boolean isCanceled();

  /** The exception the task failed with, or null. */
  public abstract Exception getException();

  public abstract TResult getResult();

  /** Calls the listener on the executor once the task is complete (at once if it already is). */
  public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);
}
