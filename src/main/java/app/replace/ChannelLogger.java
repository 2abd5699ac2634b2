package app.replace;

/**
 * Log of the FTP control channel: the commands sent and the replies received.
 */
public interface ChannelLogger {
    /** A reply received from the server. */
    void logError(String message);

    /** A command sent to the server. */
    void logWarning(String msg);
}
