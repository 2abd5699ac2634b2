/*
 * Runs SMB directory-listing tasks one at a time on one low-priority worker thread. Callers add
 * tasks with enqueue; run takes them in order from a LinkedList guarded by this object's monitor.
 * A running flag lets stop end the worker and finish every pending task with code 2; init must run
 * before getInstance returns anything but null.
 */
package tasks;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

import org.test.flashtest.util.AppLog;

import app.imageload.BlockingTask;
import app.imageload.SmbFileItem;
import app.imageload.SmbListTask;

public class TaskThread extends Thread {

  /**
   * Single shared instance; init replaces it, and getInstance returns null until init has run.
   */
  private static TaskThread ins = null;

  /**
   * Priority one step below normal.
   */
  private TaskThread() {
    this.setPriority(Thread.NORM_PRIORITY - 1);
  }

  public static void init() {
    ins = new TaskThread();
  }

  public static TaskThread getInstance() {
    return ins;
  }

  /**
   * Pending tasks in FIFO order; read and changed only while holding this thread's monitor.
   */
  private LinkedList queue = new LinkedList();
  private AtomicBoolean running = new AtomicBoolean(false);

  /**
   * A task is abandoned if the worker was stopped or the task was cancelled.
   */
  private boolean shouldAbort(BlockingTask task) {
    return !running.get() || task.cancelled;
  }

  /**
   * Finishes aborted tasks with complete(2); for a list task with a parent it hands the array to
   * setFiles and returns without calling complete here. Every other task gets complete(-1), or 2
   * if aborted.
   */
  private void execute(final BlockingTask task) throws SmbException {
    if (shouldAbort(task)) {
      task.complete(2);
      return;
    }
    if (task instanceof SmbListTask) {
      SmbListTask tmp = (SmbListTask) task;
      SmbFile parentFile = tmp.parent.smbFile;
      if (parentFile != null) {
        SmbFile[] files = null;
        // With the recursive flag set, the filter keeps only subdirectories; otherwise every entry
        // is listed.
        if (tmp.recursive) {
          SmbFileFilter filter = new SmbFileFilter() {

            @Override
            public boolean accept(SmbFile smbFile) throws SmbException {
              if (smbFile.isDirectory()) {
                return true;
              }
              return false;
            }
          };
          files = parentFile.listFiles(filter);
        } else {
          files = parentFile.listFiles();
        }
        SmbFileItem[] arr = null;
        if (shouldAbort(task)) {
          task.complete(2);
          return;
        }
        // The array stays null when the listing is empty or null; a break caused by an abort
        // leaves trailing nulls, and the check below then finishes the task with 2 instead.
        if (files != null && files.length > 0) {
          arr = new SmbFileItem[files.length];
          for (int i = 0; i < files.length; i++) {
            arr[i] = new SmbFileItem(files[i]);
            if (shouldAbort(task))
              break;
          }
        }
        if (shouldAbort(task)) {
          task.complete(2);
          return;
        }
        tmp.setFiles(arr);
        return;
      } else {
        if (shouldAbort(task)) {
          task.complete(2);
          return;
        }
      }
    }
    task.complete(shouldAbort(task) ? 2 : -1);
  }

  /**
   * Under the monitor it clears the running flag, finishes every queued task with 2, empties the
   * queue and wakes the worker so run returns.
   */
  public void stop(boolean join) {
    synchronized (this) {
      running.set(false);
      try {
        for (int i = 0; i < queue.size(); i++) {
          BlockingTask t = (BlockingTask) queue.get(i);
          t.complete(2);
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }
      queue.clear();
      this.notify();
    }
    // Waits at most 3 seconds for the worker to end.
    if (join) {
      try {
        join(3000);
      } catch (InterruptedException e) {
        AppLog.logThrowable(e);
      }
    }
  }

  public void enqueue(BlockingTask task) {
    synchronized (this) {
      queue.add(task);
      notify();
    }
  }

  /**
   * Thread.start can run only once per thread, so once stopped, this instance cannot restart; init
   * creates a new one.
   */
  public void startWorker() {
    if (running.get() == false) {
      running.set(true);
      start();
    }
  }

  /**
   * Waits while the queue is empty, takes the head task under the lock, then runs it outside the
   * lock so enqueue and stop are not blocked.
   */
  @Override
  public void run() {
    BlockingTask task;
    try {
      while (true) {
        synchronized (this) {
          if (!running.get())
            return;
          try {
            if (queue.isEmpty())
              this.wait();
          } catch (InterruptedException e) {
          }
          if (!running.get())
            return;
          // The thread also ends if it wakes and finds the queue still empty.
          if (queue.isEmpty())
            return;
          task = (BlockingTask) queue.removeFirst();
        }
        // An exception from a task is logged and the task finishes with -1, and the loop goes on.
        try {
          execute(task);
        } catch (Exception e) {
          AppLog.logThrowable(e);
          task.complete(-1);
        }
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }
}
