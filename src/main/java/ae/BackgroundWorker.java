package ae;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for the browser's loading work; release() stops it when the screen goes.
 */
public class BackgroundWorker {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void release() {
        executor.shutdownNow();
    }
}
