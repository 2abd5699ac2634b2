package org.test.flashtest.netscan;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.netscan.fragment.IPListFragment;
import org.test.flashtest.solrelia.adapter.PortListAdapter;

import scaninfo.HostInfo;
import scaninfo.PortInfo;

/**
 * The LAN scan the SMB account screen opens: the hosts on this device's Wi-Fi network
 * (IPListFragment; pull down or "Scan" to scan, long-press copies an address), and for a tapped
 * host the well-known service ports that accept a connection.
 */
public class NetScanActivity extends MyAppCompatActivity {
    /** Ports tried on a host, with the service usually behind each. */
    private static final int[] PORTS = {21, 22, 23, 80, 139, 443, 445, 548, 3389, 8080};
    private static final String[] SERVICES = {"FTP", "SSH", "Telnet", "HTTP", "NetBIOS", "HTTPS", "SMB", "AFP", "RDP", "HTTP (8080)"};
    private static final int CONNECT_TIMEOUT = 1000;

    private IPListFragment ipListFragment;
    private final ExecutorService portScanner = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ipscan_main);
        setTitle(R.string.ipscan_title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.ipListLayout, new IPListFragment()).commitNow();
        }
    }

    @Override
    protected void onDestroy() {
        portScanner.shutdownNow();
        super.onDestroy();
    }

    public void setIpListFragment(IPListFragment fragment) {
        ipListFragment = fragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.menu_scan, 0, R.string.ipscan_scan).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_scan && ipListFragment != null) {
            ipListFragment.startScan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tries the well-known ports of host and lists them, open ones marked. */
    public void showPortResult(final HostInfo host) {
        final PortListAdapter adapter = new PortListAdapter(this);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
        builder.setTitle(host.getIpAddress());
        builder.setView(list);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
        portScanner.execute(() -> {
            final ArrayList ports = new ArrayList();
            for (int i = 0; i < PORTS.length; i++) {
                ports.add(new PortInfo(PORTS[i], SERVICES[i], isOpen(host.getIpAddress(), PORTS[i])));
            }
            runOnUiThread(() -> adapter.replacePorts(ports));
        });
    }

    private static boolean isOpen(String ip, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
