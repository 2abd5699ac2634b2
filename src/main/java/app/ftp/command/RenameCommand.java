/*
 * Command object named Rename that holds the current name and the new name, both stored as passed.
 */
package app.ftp.command;

public class RenameCommand extends FtpCommand {
    public static String NAME = "Rename";

    public String fromName;
    public String toName;

    public RenameCommand(String fromName, String toName) {
        super(NAME);
        this.fromName = fromName;
        this.toName = toName;
    }

}
