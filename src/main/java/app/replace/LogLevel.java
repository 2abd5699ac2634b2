package app.replace;

/**
 * Level of a transfer log entry: INFO entries are downloads, DEBUG entries uploads (SinkLogger).
 */
public enum LogLevel {
    INFO, DEBUG
}
