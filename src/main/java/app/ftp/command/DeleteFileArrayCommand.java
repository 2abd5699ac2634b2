/*
 * Command object named DeleteFileArray that holds a raw ArrayList of files, with no element type
 * fixed by the code.
 */
package app.ftp.command;

import java.util.ArrayList;

public class DeleteFileArrayCommand extends FtpCommand {
    public static String NAME = "DeleteFileArray";

    public ArrayList files;

    public DeleteFileArrayCommand(ArrayList files) {
        super(NAME);
        this.files = files;
    }
}
