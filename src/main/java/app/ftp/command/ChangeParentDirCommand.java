/*
 * Argument-free command object identified by the name ChangeParentDir.
 */
package app.ftp.command;

public class ChangeParentDirCommand extends FtpCommand {
    public static String NAME = "ChangeParentDir";

    public ChangeParentDirCommand() {
        super(NAME);
    }

}
