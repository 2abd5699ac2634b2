package app.replace;

/**
 * Log of finished transfers: the name of the file whose download (INFO) or upload (DEBUG) ended.
 */
public interface StatusLogger {
    void log(LogLevel level, String s);
}
