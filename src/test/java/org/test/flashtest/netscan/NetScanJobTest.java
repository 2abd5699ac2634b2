package org.test.flashtest.netscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import org.test.flashtest.browser.smb.SmbInputAccountAct;
import org.test.flashtest.browser.smb.SmbSelectAccountAct;

import scaninfo.HostInfo;
import scaninfo.PortInfo;
import tasks.Ui;

/**
 * The LAN scan as the SMB account screen's "IP scan" button opens it, on a Wi-Fi whose address
 * is this machine's loopback: the scan pings the network, lists this device, and a tap on it
 * shows which well-known service ports accept a connection.
 */
@RunWith(RobolectricTestRunner.class)
public class NetScanJobTest {

    @Test
    public void scanListsThisDeviceAndItsOpenPorts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setMacAddress("02:00:00:00:00:01");
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ServerSocket web = null;
        try {
            web = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"));
        } catch (IOException inUse) {
            // something already listens there: the port is open all the same
        }

        ActivityController<SmbSelectAccountAct> select = Robolectric.buildActivity(SmbSelectAccountAct.class).setup();
        Ui.until("accounts loaded", () -> select.get().findViewById(R.id.addServerBtn).isEnabled());
        select.get().findViewById(R.id.addServerBtn).performClick();
        Intent add = shadowOf(select.get()).getNextStartedActivityForResult().intent;
        SmbInputAccountAct input = Robolectric.buildActivity(SmbInputAccountAct.class, add).setup().get();
        input.findViewById(R.id.ipScanBtn).performClick();
        NetScanActivity scan = Robolectric.buildActivity(NetScanActivity.class, shadowOf(input).getNextStartedActivity()).setup().get();

        shadowOf(scan).clickMenuItem(R.id.menu_scan);
        ListView hosts = scan.findViewById(R.id.ipListview);
        Ui.until("scan result", () -> hosts.getAdapter().getCount() > 0);
        HostInfo me = (HostInfo) hosts.getAdapter().getItem(0);
        assertEquals("127.0.0.1", me.getIpAddress());
        assertEquals(scan.getString(R.string.ipscan_my_device), me.getDeviceName());
        assertEquals("1", ((TextView) scan.findViewById(R.id.foundDeviceCntTv)).getText().toString());

        hosts.performItemClick(null, 0, 0);
        AlertDialog ports = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter portList = ((ListView) shadowOf(ports).getView()).getAdapter();
        Ui.until("port scan", () -> portList.getCount() == 10);
        for (int i = 0; i < portList.getCount(); i++) {
            PortInfo port = (PortInfo) portList.getItem(i);
            if (port.getPortNumber() == 8080) {
                assertTrue(port.isConnected());
            }
        }
        if (web != null) {
            web.close();
        }
    }
}
