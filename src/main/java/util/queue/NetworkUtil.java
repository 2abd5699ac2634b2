package util.queue;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.NetworkStatus;

/**
 * This device's address on the Wi-Fi network, which the transfer server and the LAN tools bind
 * and announce.
 */
public abstract class NetworkUtil {

    /**
     * Null when Wi-Fi is off or has no address yet.
     */
    public static InetAddress getWifiAddress(Context context) {
        if (!NetworkStatus.getInstance().isWifiEnabled(context)) {
            return null;
        }
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr == null ? null : wifiMgr.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getIpAddress() == 0) {
            return null;
        }
        return FileIntentUtils.intToInetAddress(wifiInfo.getIpAddress());
    }

    public static InetAddress getIpAddress(Context context) {
        return getWifiAddress(context);
    }

    public static InetAddress getLocalAddress(Context context) {
        return getWifiAddress(context);
    }
}
