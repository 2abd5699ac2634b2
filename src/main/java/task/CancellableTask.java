package task;

/**
 * Worker thread stopped by cancel(); run() polls isCancelled() between steps. The same shape as
 * PagePrinter's inner task, as a top-level class for the text viewer's split loader.
 */
public abstract class CancellableTask extends Thread {
    protected volatile boolean running = true;

    public void cancel() {
        this.running = false;
    }

    protected boolean isCancelled() {
        return !this.running;
    }
}
