/*
 * Wraps another Executor so that at most permitCount submitted commands are pending or running at
 * once, blocking callers of execute until a slot frees.
 */
package throttle;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

import org.test.flashtest.util.AppLog;

public class BoundedExecutor implements Executor{

    final Executor delegate;
    final Semaphore semaphore;

    public BoundedExecutor(int permitCount, Executor delegate) {
        this.semaphore = new Semaphore(permitCount);
        this.delegate = delegate;
    }

    @Override
    public void execute(final Runnable command) {
        try {
            // Blocks the caller until a permit is free, capping pending or running commands at
            // permitCount; on interrupt the command is rejected unrun.
            semaphore.acquire();
        } catch (InterruptedException e) {
            AppLog.logThrowable(e);
            Thread.currentThread().interrupt();
            throw new RejectedExecutionException(e);
        }
        // The permit is released in finally, so a command that throws still frees its slot.
        Runnable newCommand = new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                }
                finally{
                    semaphore.release();
                }
            }
        };
        try {
            delegate.execute(newCommand);
        } catch (RuntimeException e) {
            semaphore.release();
            throw e;
        }
    }

}
