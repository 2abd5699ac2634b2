/*
 * Eagerly created single shared instance whose public settings field starts as a default
 * FtpSettings and can be read or replaced by any caller.
 */
package app.ftp.command;

public class SessionHolder {
    public FtpSettings settings = null;
    private static SessionHolder INSTANCE = new SessionHolder();

    private SessionHolder() {
        settings = new FtpSettings();
    }

    public static SessionHolder getInstance() {
        return INSTANCE;
    }
}
