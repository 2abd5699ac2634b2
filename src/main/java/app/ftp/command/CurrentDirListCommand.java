/*
 * Argument-free command object identified by the name CurrentDirList.
 */
package app.ftp.command;

public class CurrentDirListCommand extends FtpCommand {

    public static String NAME = "CurrentDirList";

    public CurrentDirListCommand() {
        super(NAME);
    }

}
