package ftp;

/**
 * A reply of an FTP server: its three-digit code and its text, as FTPException reads them.
 */
public class ServerReply {
    private final String code;
    private final String text;

    public ServerReply(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
