/*
 * Holds the connection settings for one FTP server: address, port, user name, password, starting
 * path, encoding name, connect and send modes, an anonymous flag and a row id. The no-argument
 * constructor starts from defaults that the setters then fill in, while the full constructor sets
 * everything at once. copyFrom overwrites an existing instance in place, so every holder of that
 * same object sees the new values.
 */
package app.ftp.command;

public class FtpSettings {

    /**
     * -1 means no row id has been recorded yet.
     */
    private int id = -1;
    private String address = "";

    /**
     * Defaults to 21, the standard FTP control port.
     */
    private int port = 21;
    private String userName = "";
    private String password = "";
    private String initialPath = "";
    /**
     * Stored as a charset name rather than a Charset object, so it is not checked here.
     */
    private String encoding = "UTF-8";
    private int connectMode = 0;
    /**
     * connectMode and sendMode have no setters; only the full constructor or copyFrom changes them.
     */
    private int sendMode = 0;
    /**
     * Kept separately from userName and password; setting it does not clear either of them.
     */
    private boolean anonymous = false;

    public FtpSettings() {
    }

    public FtpSettings(int id, String address, int port,
                       String userName, String password, String initialPath, String encoding,
                       int connectMode, int sendMode, boolean anonymous) {
        this.id = id;
        this.address = address;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.initialPath = initialPath;
        this.encoding = encoding;
        this.connectMode = connectMode;
        this.sendMode = sendMode;
        this.anonymous = anonymous;
    }

    public String getAddress() {
        return address;
    }

    public int getConnectMode() {
        return connectMode;
    }

    public String getEncoding() {
        return encoding;
    }

    public int getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getInitialPath() {
        return initialPath;
    }

    public int getPort() {
        return port;
    }

    public int getSendMode() {
        return sendMode;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    /**
     * Copies every field, including id and address. The strings are shared, which is
     * harmless because they are immutable.
     */
    public void copyFrom(FtpSettings settings) {
        this.id = settings.id;
        this.address = settings.address;

        this.port = settings.port;
        this.userName = settings.userName;
        this.password = settings.password;
        this.initialPath = settings.initialPath;
        this.encoding = settings.encoding;
        this.connectMode = settings.connectMode;
        this.sendMode = settings.sendMode;
        this.anonymous = settings.anonymous;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAnonymous(boolean value) {
        this.anonymous = value;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setInitialPath(String initialPath) {
        this.initialPath = initialPath;
    }

    public void setPort(int value) {
        this.port = value;
    }

    /**
     * Returns only the address, so two settings with the same address but different ports or users
     * print the same.
     */
    @Override
    public String toString() {
        return address;
    }

}
