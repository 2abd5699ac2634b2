package logging;

import org.test.flashtest.util.AppLog;

/**
 * A named log of the network code, written through AppLog.
 */
public class Logger {

    private static final Logger instance = new Logger("network");

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getInstance() {
        return instance;
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public void logInfo(String message) {
        AppLog.logDebug(tag, message);
    }
}
