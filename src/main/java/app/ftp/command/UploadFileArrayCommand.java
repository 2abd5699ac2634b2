/*
 * Command object named UploadFileArray that holds a raw ArrayList of files and a remote target
 * directory string.
 */
package app.ftp.command;

import java.util.ArrayList;

public class UploadFileArrayCommand extends FtpCommand {
    public static String NAME = "UploadFileArray";

    public ArrayList files;
    public String remoteDir;

    public UploadFileArrayCommand(ArrayList files, String remoteDir) {
        super(NAME);
        this.files = files;
        this.remoteDir = remoteDir;
    }

}
