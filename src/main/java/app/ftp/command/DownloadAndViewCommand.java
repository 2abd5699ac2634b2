/*
 * Command object named DownloadAndView that bundles a remote path, a local directory, an
 * extension, a view mode number and a file size, each stored exactly as passed with no checks.
 */
package app.ftp.command;

public class DownloadAndViewCommand extends FtpCommand {
    public static String NAME = "DownloadAndView";

    public String remotePath;
    public String localDir;
    public String extension;
    public int viewMode;
    public long fileSize;

    public DownloadAndViewCommand(String remotePath, String localDir, String extension, int viewMode, long fileSize) {
        super(NAME);
        this.remotePath = remotePath;
        this.localDir = localDir;
        this.extension = extension;
        this.viewMode = viewMode;
        this.fileSize = fileSize;
    }
}
