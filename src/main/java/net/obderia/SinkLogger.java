/*
 * Turns logger callbacks into calls on a FileOperations sink, each tagged with the current tag.
 * The INFO level maps to the download callbacks and DEBUG to the upload ones, and any other level
 * is dropped. With a null sink every call is dropped, except that logAt still records its message.
 */
package net.obderia;

import app.replace.ChannelLogger;
import app.replace.FileOperations;
import app.replace.LogLevel;
import app.replace.ProgressLogger;
import app.replace.StatusLogger;

/**
 * ログ出力セッター
 */
public class SinkLogger implements ChannelLogger, ProgressLogger, StatusLogger {

    /**
     * Affects only later calls. tag may be null, as with the one-argument constructor.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void logReply(String message) {
        if (sink != null) {
            sink.replyReceived(tag, message);
        }
    }

    @Override
    public void logCommand(String msg) {
        if (sink != null) {
            sink.commandSent(tag, msg);
        }
    }

    @Override
    public void log(LogLevel level, String s) {
        if (sink != null) {
            // level must be non-null, since equals is called on it.
            if (level.equals(LogLevel.INFO)) {
                sink.downloadCompleted(tag, s);
            }
            else if (level.equals(LogLevel.DEBUG)) {
                sink.uploadCompleted(tag, s);
            }
        }
    }

    private String tag;
    private FileOperations sink;

    public SinkLogger(FileOperations sink) {
        this(null, sink);
    }

    public SinkLogger(String tag, FileOperations sink) {
        this.tag = tag;
        this.sink = sink;
    }

    @Override
    public void logAt(LogLevel level, String msg, long size) {
        // Stored even without a sink. logBytes pairs its value with this latest message, which is
        // null before any logAt call.
        lastMessage = msg;
        if (sink != null) {
            if (level.equals(LogLevel.INFO)) {
                sink.downloadStarted(tag, msg, size);
            }
            else if (level.equals(LogLevel.DEBUG)) {
                sink.uploadStarted(tag, msg, size);
            }
        }
    }

    @Override
    public void logBytes(long bytes) {
        if (sink != null) {
            // bytes carries no level, so it goes to bytesTransferred for either direction.
            sink.bytesTransferred(tag, lastMessage, bytes);
        }
    }

    private String lastMessage;
}
