package app.replace;

/**
 * Log of a transfer in progress: its start (file name and size; INFO download, DEBUG upload) and
 * the bytes moved so far.
 */
public interface ProgressLogger {
    void logAt(LogLevel level, String msg, long size);

    void logBytes(long bytes);
}
