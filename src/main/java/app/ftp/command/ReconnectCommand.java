/*
 * Argument-free command object identified by the name ReconnectFtpCmd rather than Reconnect.
 */
package app.ftp.command;

public class ReconnectCommand extends FtpCommand {

    public static String NAME = "ReconnectFtpCmd";

    public ReconnectCommand() {
        super(NAME);
    }

}
