package ftp.remotesite;

/**
 * Messages of the FTP worker thread: the command log, and notices (errors, finished transfers)
 * the remote browser shows to the user.
 */
public interface FtpListener {
    void onMessage(String msg);

    void onProgressMessage(String msg);
}
