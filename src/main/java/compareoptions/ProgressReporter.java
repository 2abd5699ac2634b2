package compareoptions;

import android.os.Handler;
import android.os.Message;

import compare.folder.ProgressTracker;

/**
 * Sends the compare progress to the folder compare screen as message 4, its percent in arg1.
 */
public class ProgressReporter extends ProgressTracker {

    private final Handler handler;

    public ProgressReporter(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected void onProgressChanged() {
        if (handler != null) {
            Message msg = handler.obtainMessage(4, percent, 0);
            handler.sendMessage(msg);
        }
    }
}
