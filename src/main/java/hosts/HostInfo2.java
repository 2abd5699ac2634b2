package hosts;

import java.net.InetAddress;

/**
 * An address that answered the scan's ping, with the NetBIOS name found for it.
 */
public class HostInfo2 {
    private InetAddress inetAddress;
    private String name = "";

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public void setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
