package app.replace;

/**
 * Log of the FTP control channel: the commands sent and the replies received.
 */
public interface ChannelLogger {
    /** A reply received from the server. */
    void logReply(String message);

    /** A command sent to the server. */
    void logCommand(String msg);
}
