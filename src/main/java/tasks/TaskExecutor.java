package tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The app's pool of background threads (and the HTTP server's pool for its requests). Tasks
 * handed in before start() start the pool.
 */
public class TaskExecutor {

    private final int threadCount;
    private ExecutorService pool;

    public TaskExecutor() {
        this(Math.max(2, Runtime.getRuntime().availableProcessors()));
    }

    public TaskExecutor(int threadCount) {
        this.threadCount = threadCount;
    }

    public synchronized void start() {
        if (pool == null || pool.isShutdown()) {
            pool = Executors.newFixedThreadPool(threadCount);
        }
    }

    public void execute(Runnable task) {
        pool().execute(task);
    }

    public Future<?> submit(Runnable task) {
        return pool().submit(task);
    }

    /** Lets the queued tasks finish, then ends the threads. */
    public synchronized void shutdown() {
        if (pool != null) {
            pool.shutdown();
        }
    }

    /** Drops the queued tasks and interrupts the running ones. */
    public synchronized void stop() {
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    private synchronized ExecutorService pool() {
        start();
        return pool;
    }
}
