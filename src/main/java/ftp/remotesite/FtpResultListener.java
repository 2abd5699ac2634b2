package ftp.remotesite;

import app.ftp.command.FtpCommand;

/**
 * Result of each command the FTP worker thread ran: the command's name, whether it succeeded, and
 * the command itself with the listing it left in its items.
 */
public interface FtpResultListener {
    void onResult(String cmd, boolean result, FtpCommand command);
}
