package scaninfo;

/**
 * A port tried on a scanned host: its number, the service usually on it, and whether a
 * connection to it was accepted.
 */
public class PortInfo {
    private final int portNumber;
    private final String portInfo;
    private final boolean connected;

    public PortInfo(int portNumber, String portInfo, boolean connected) {
        this.portNumber = portNumber;
        this.portInfo = portInfo;
        this.connected = connected;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public String getPortInfo() {
        return portInfo;
    }

    public boolean isConnected() {
        return connected;
    }
}
