/*
 * Command object holding a folder name string, identified by the name CreateFolder.
 */
package app.ftp.command;

public class CreateFolderCommand extends FtpCommand {
    public static String NAME = "CreateFolder";
    public String folderName;

    public CreateFolderCommand(String folderName) {
        super(NAME);
        this.folderName = folderName;
    }

}
