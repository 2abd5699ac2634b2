package scaninfo;

import java.util.Locale;

/**
 * A host found by the LAN scan: its IP address, MAC address (from the ARP table, or this device's
 * own), NetBIOS name and the MAC's vendor. This device and the gateway are marked.
 */
public class HostInfo {
    private final String ipAddress;
    private String macAddress;
    private String deviceName;
    private String vendor = "";
    private boolean myDevice;
    private boolean gateway;

    public HostInfo(String ipAddress, String macAddress, String deviceName) {
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.deviceName = deviceName == null ? "" : deviceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /** The vendor part of the MAC address, "AA:BB:CC" in upper case; empty without a MAC. */
    public String getMacPrefix() {
        return macAddress == null || macAddress.length() < 8 ? "" : macAddress.substring(0, 8).toUpperCase(Locale.US);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setMyDevice(boolean myDevice) {
        this.myDevice = myDevice;
    }

    public void setGateway(boolean gateway) {
        this.gateway = gateway;
    }

    /** This device or the gateway. */
    public boolean isMarked() {
        return myDevice || gateway;
    }

    @Override
    public String toString() {
        return ipAddress + " " + macAddress + " " + deviceName + " " + vendor;
    }
}
