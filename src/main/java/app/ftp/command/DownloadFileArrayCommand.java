/*
 * Command object named DownloadFileArray that holds a raw ArrayList of files and a local directory
 * string, both stored as passed.
 */
package app.ftp.command;

import java.util.ArrayList;

public class DownloadFileArrayCommand extends FtpCommand {
    public static String NAME = "DownloadFileArray";
    public ArrayList files;
    public String localDir;

    public DownloadFileArrayCommand(ArrayList files, String localDir) {
        super(NAME);
        this.files = files;
        this.localDir = localDir;
    }
}
