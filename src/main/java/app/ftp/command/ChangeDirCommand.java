/*
 * Command object holding a path string, identified by the name ChangeDir.
 */
package app.ftp.command;

public class ChangeDirCommand extends FtpCommand {
    public static String NAME = "ChangeDir";
    public String path;

    public ChangeDirCommand(String path) {
        super(NAME);
        this.path = path;
    }

}
