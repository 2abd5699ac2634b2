/*
 * Scans the Wi-Fi subnet for live hosts and lists them, with a progress dialog while the scan
 * runs. A swipe or a startScan() call starts a ScanTask. Its onPreExecute reads Wi-Fi and DHCP
 * data on the UI thread into shared fields such as subnet, localIp, gatewayIp and macAddress, and
 * opens the dialog through UIHandler. doInBackground runs 256 DiscoverTasks and keeps only hosts
 * that have an ARP MAC, tagging each with a vendor. onPostExecute shows the host count and passes
 * the list to the adapter. onCreateView must run before a scan, because it creates the views and
 * uiHandler that the task uses.
 */
package org.test.flashtest.netscan.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.ArgsClearingFragment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import scaninfo.HostInfo;
import hosts.HostInfo2;

import app.dialog.DialogHelper;

import solrelia.discover.DiscoverTask;

import org.dalvero.zipperplus.R;
import org.test.flashtest.netscan.NetScanActivity;
import org.test.flashtest.solrelia.adapter.IPListAdapter;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.NetworkStatus;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;

import clipboard.ClipboardHelper;

public class IPListFragment extends ArgsClearingFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private final String tag = "IPListFragment";

    private TextView foundDeviceCountTextView, ssidTextView, bssidTextView;
    private ViewGroup clickExplainLayout;
    private ProgressBar loadingProgressBar;
    private ListView listView;

    private SwipeRefreshLayout refreshLayout;
    private IPListAdapter adapter;

    /**
     * Raw list of HostInfo written by doInBackground and read by onPostExecute. scanSubnet sets it
     * to null when the scan is stopped partway.
     */
    private ArrayList hostList;
    private ScanTask scanTask;
    private UIHandler uiHandler;
    /**
     * Filled by onPreExecute of each scan. subnet holds the first three octets of localIp, for
     * example "192.168.1".
     */
    private String ssid = "";
    private String macAddress = "", subnet = "", gatewayIp = "", dns1 = "", dns2 = "",
            netmask = "", interfaceName = "",
            localIp = "", serverAddress = "";
    /**
     * Maps an IP string to a MAC string read from /proc/net/arp. It is filled on every scan and
     * never cleared, so entries from earlier scans stay.
     */
    private HashMap arpTable = new HashMap();
    private HashMap macVendors = new HashMap();

    private void clearTexts() {
        foundDeviceCountTextView.setText("");
        ssidTextView.setText("");
        bssidTextView.setText("");
    }

    public NetScanActivity getSolreLiaActivity() {
        return (NetScanActivity) getActivity();
    }

    /**
     * Guard used by the handler and the task before they touch views or resources, since both can
     * run after the fragment has left its activity.
     */
    public boolean isActivityUnavailable() {
        return getActivity() == null || isDetached();
    }

    /**
     * The scan needs Wi-Fi; without it a notice dialog is shown instead. A call made while a task
     * is running is ignored, so repeated swipes don't start parallel scans. Each scan gets a fresh
     * ScanTask.
     */
    public void startScan() {
        clickExplainLayout.setVisibility(View.GONE);
        if (!NetworkStatus.getInstance().isWifiConnected(getActivity())) {
            DialogHelper.showMessageDialogSafely(getActivity(), getString(R.string.notice_caption), getString(R.string.wifi_not_enable));
            return;
        }

        if (scanTask != null && scanTask.isRunning())
            return;
        scanTask = new ScanTask();
        scanTask.startTask((Void) null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here, after onCreateView has bound listView.
        adapter = new IPListAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Items are HostInfo objects supplied by replaceHosts in onPostExecute. A tap
                // opens the port view for that host through the activity.
                HostInfo hostInfo = (HostInfo) adapter.getItem(position);
                if (hostInfo != null) {
                    getSolreLiaActivity().showPortResult(hostInfo);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView parent, View view,
                                           int position, long id) {

                HostInfo hostInfo = (HostInfo) adapter.getItem(position);
                if (hostInfo != null) {
                    ClipboardHelper.copyText(hostInfo.getIpAddress(), IPListFragment.this.getContext());
                    // Returning true consumes the long press, so the item click doesn't also fire
                    // after the IP is copied.
                    return true;
                }
                return false;
            }
        });

        // SolreLiaActivity에 이것의 레퍼런스를 설정한다.
        ((NetScanActivity) getActivity()).setIpListFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.ipscan_iplist_fragment, container, false);
        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.refreshView);
        refreshLayout.setOnRefreshListener(this);

        loadingProgressBar = (ProgressBar) layout.findViewById(R.id.loadingPb);

        listView = (ListView) layout.findViewById(R.id.ipListview);
        ssidTextView = (TextView) layout.findViewById(R.id.mySsidTv);
        bssidTextView = (TextView) layout.findViewById(R.id.bssidTv);
        foundDeviceCountTextView = (TextView) layout.findViewById(R.id.foundDeviceCntTv);
        clickExplainLayout = (ViewGroup) layout.findViewById(R.id.clickExplainLayout);

        loadingProgressBar.setVisibility(View.GONE);
        clearTexts();

        // The handler is created on the main thread, so its messages run there even when they are
        // sent from the background scan.
        uiHandler = new UIHandler(this);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the task closes the dialog at once and lets the background work end at its next
        // isStopped() check.
        if (scanTask != null) {
            scanTask.stopTask();
            scanTask = null;
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is hidden after one second whatever the scan state, because the scan
        // shows its own progress dialog.
        startScan();

        // swipe refresh를 중지한다.
        Runnable r = new Runnable() {
            public void run() {
                try {
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        };
        refreshLayout.postDelayed(r, 1000);
    }

    /**
     * Static class that holds the fragment weakly, so queued messages don't keep it alive. Codes:
     * 0 opens the dialog with arg1 as its maximum, 1 advances it by one, 2 closes it, and 3
     * replaces its text with an IP string. The handler is also passed to each DiscoverTask.
     */
    public static class UIHandler extends Handler {
        private WeakReference fragmentRef;
        private ProgressDialog progressDialog;
        /**
         * Counts the step messages since the last code 0.
         */
        private int progressValue = 0;

        public UIHandler(IPListFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment is collected or detached are dropped.
            if (fragmentRef == null || fragmentRef.get() == null || ((IPListFragment) fragmentRef.get()).isActivityUnavailable())
                return;

            try {
                switch (msg.what) {
                    case 0:
                        // Any dialog left from an earlier scan is dismissed before the new one is
                        // built, so two dialogs are never open at once.
                        progressValue = 0;
                        ((IPListFragment) fragmentRef.get()).getSolreLiaActivity().setSupportProgressBarIndeterminateVisibility(true);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        String text = ((IPListFragment) fragmentRef.get()).getString(R.string.msg_wait_a_moment)
                                + "\n\n" + ((IPListFragment) fragmentRef.get()).getString(R.string.ipscan_take_ten_seconds_complete_ipscan);
                        // 맨 마지막 "\n" 문자 위치 찾기
                        int last = text.lastIndexOf("\n");
                        int defaultFontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, ((IPListFragment) fragmentRef.get()).getResources().getDisplayMetrics());
                        Spannable sText = new SpannableStringBuilder(text);
                        // The span runs from the last newline to the end, so only the final line
                        // is drawn at 14sp. For "A\n\nB" the span covers indices 2 to 4, which is
                        // "\nB".
                        sText.setSpan(new AbsoluteSizeSpan(defaultFontSize), last, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        progressDialog = ProgressDialogs.createProgressDialog(((IPListFragment) fragmentRef.get()).getSolreLiaActivity());
                        progressDialog.setMessage(sText);
                        progressDialog.setIndeterminate(false);
                        // onPreExecute sends 256 here, one step per final octet probed.
                        progressDialog.setMax(msg.arg1);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        break;
                    case 1:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            // Pre-increment means the first step shows 1, and after 256 steps the
                            // bar reaches its maximum of 256.
                            progressDialog.setProgress(++progressValue);
                        }
                        break;
                    case 2:
                        // A second code 2, from onPostExecute and stopTask, finds the dialog null
                        // and only hides the indeterminate bar again.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        ((IPListFragment) fragmentRef.get()).getSolreLiaActivity().setSupportProgressBarIndeterminateVisibility(false);

                        break;
                    case 3:
                        // The IP string replaces the whole message, including the sized text set
                        // by code 0. Empty or non-string objects are ignored.
                        if (progressDialog != null && msg.obj != null && msg.obj instanceof String) {
                            String ip = (String) msg.obj;
                            if (StringUtils.isNotEmpty(ip))
                                progressDialog.setMessage(ip);
                        }
                        break;
                }
            } catch (Exception e) {
                // Errors in dialog handling are logged rather than thrown on the main thread.
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * Inner class, so it reads and writes the fragment's Wi-Fi fields and hostList directly.
     */
    class ScanTask
            extends CommonTask<Void, Void, Void> {

        /**
         * cancelled is set by stopTask and at the end of onPostExecute. wifiReady is set only in
         * onPreExecute.
         */
        boolean cancelled = false;
        boolean wifiReady = false;
        boolean running = false;

        /**
         * Combines the task's own flag with the framework cancel state. Scan steps check it
         * between phases.
         */
        private boolean isStopped() {
            return cancelled || isCancelled();
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * running is set after the task is started.
         */
        @Override
        public void startTask(Void... params) {
            super.startTask(params);
            running = true;
        }

        /**
         * The guard lets this run once per task: message 2 is handled only once and cancel(false) is
         * called only once. cancel(false) does not interrupt, so the background work stops only at
         * its isStopped() checks.
         */
        public void stopTask() {
            running = false;
            if (!cancelled) {
                // Handled at once, not posted, so the dialog is gone before the activity's window.
                uiHandler.handleMessage(uiHandler.obtainMessage(2));
                cancelled = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // wifiReady comes from onPreExecute, which runs first. If the supplicant was
            // uninitialized, no scan is done.
            if (isStopped() || isActivityUnavailable() || !wifiReady)
                return null;
            // The result goes into the shared field, not the return value.
            hostList = scanSubnet(subnet);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isStopped() || isActivityUnavailable())
                return;

            // sendMessage queues code 0, so the dialog opens after onPreExecute returns.
            uiHandler.sendMessage(uiHandler.obtainMessage(0, 256, 0));

            WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            DhcpInfo dhcp = wm.getDhcpInfo();
            // DhcpInfo packs each address into an int with the first octet in the low byte.
            // intToIp unpacks it.
            if (dhcp != null) {
                dns1 = intToIp(dhcp.dns1);
                dns2 = intToIp(dhcp.dns2);
                gatewayIp = intToIp(dhcp.gateway);
                netmask = intToIp(dhcp.netmask);
                serverAddress = intToIp(dhcp.serverAddress);
            }
            if (wi != null) {
                macAddress = wi.getMacAddress();
                localIp = String.format(Locale.US, "%d.%d.%d.%d",
                        wi.getIpAddress() & 0xff, wi
                                .getIpAddress() >> 8 & 0xff, wi
                                .getIpAddress() >> 16 & 0xff, wi
                                .getIpAddress() >> 24 & 0xff);
                int last = localIp.lastIndexOf(".");
                subnet = localIp.substring(0, last).trim();

                String bssid = "";
                // In the UNINITIALIZED state only the placeholder SSID is set and wifiReady stays
                // false.
                if (wi.getSupplicantState().equals(
                        SupplicantState.UNINITIALIZED))
                    ssid = "No Wifi Connection";
                else {
                    ssid = wi.getSSID();
                    if (StringUtils.isNotEmpty(ssid)) {
                        ssid = ssid.trim();
                        // getSSID can return the name wrapped in double quotes, so the quotes are
                        // removed for display.
                        ssid = StringUtils.replace(ssid, "\"", "");
                    }

                    if (!TextUtils.isEmpty(wi.getBSSID())) {
                        bssid = wi.getBSSID();
                    }

                    wifiReady = true;

                    // Common interface names are tried in order and the first that exists is kept.
                    // If none exists, the first interface not named "lo" is taken.
                    String[] ifNames = {"wlan0", "wlan1", "eth0", "eth1", "tiwlan0"};
                    NetworkInterface iFace = null;
                    try {
                        for (int i = 0; i < ifNames.length; i++) {
                            try {
                                iFace = NetworkInterface.getByName(ifNames[i]);
                                if (iFace != null) {
                                    interfaceName = ifNames[i];
                                    break;
                                }
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                        }
                        if (iFace == null) {
                            Enumeration nets = NetworkInterface
                                    .getNetworkInterfaces();
                            while (nets != null && nets.hasMoreElements()) {
                                NetworkInterface netint = (NetworkInterface) nets
                                        .nextElement();
                                if (netint == null)
                                    continue;
                                String name = netint.getName().trim();
                                if (!name.equals("lo")) {
                                    interfaceName = netint.getName();
                                    break;
                                }
                            }
                        }
                    } catch (SocketException e) {
                        AppLog.logThrowable(e);
                    }
                }

                // The SSID and BSSID labels are updated only when WifiInfo was available.
                ssidTextView.setText(ssid);
                bssidTextView.setText(bssid);
            }
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The task is marked as not running before anything else, so startScan can start a new
            // scan from here on.
            running = false;
            if (!isActivityUnavailable())
                uiHandler.sendEmptyMessage(2);

            // A stopped scan still closes the dialog above but shows no results.
            if (isStopped())
                return;

            if (hostList != null) {
                foundDeviceCountTextView.setText(String.valueOf(hostList.size()));
                for (HostInfo hostInfo : (ArrayList<HostInfo>) hostList) {
                    AppLog.logDebug(tag, hostInfo.toString());
                }
                // The adapter gets the list that has already been filtered by MAC and tagged with
                // vendors.
                adapter.replaceHosts(hostList);
            }
            // Set after completion so that a later stopTask, such as from onDestroyView, doesn't
            // send code 2 again or cancel a finished task.
            cancelled = true;
        }

        private String intToIp(int address) {
            return (address & 0xFF) + "." + (0xFF & address >>> 8) + "."
                    + (0xFF & address >>> 16) + "."
                    + (0xFF & address >>> 24);
        }

        /**
         * Runs on the background thread. It blocks until all 256 DiscoverTasks, one for each final
         * octet 0..255, have finished on a pool of 100 threads.
         */
        private ArrayList scanSubnet(String subnetStr) {
            LinkedList foundHosts = new LinkedList();
            ArrayList tasks = new ArrayList();
            ExecutorService executor = Executors.newFixedThreadPool(100);
            for (int i = 0; i < 256; i++) {
                DiscoverTask task = new DiscoverTask(uiHandler, subnetStr, i, 1);
                tasks.add(task);
                executor.execute(task);
            }
            executor.shutdown();
            try {
                // After shutdown, awaitTermination with Long.MAX_VALUE in effect waits with no
                // limit. If the wait is interrupted, the error is logged and processing goes on
                // with whatever the tasks have gathered.
                executor.awaitTermination(Long.MAX_VALUE,
                        TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                AppLog.logThrowable(e);
            }

            // The stop check comes after the wait, so a stop during probing still waits for every
            // DiscoverTask to finish.
            if (isStopped()) return null;

            Iterator taskIterator = tasks.iterator();

            while (taskIterator.hasNext()) {
                // Hosts from all tasks are gathered in task order, that is, by ascending final
                // octet.
                Iterator hostIterator = ((DiscoverTask) taskIterator.next()).getHosts().iterator();
                while (hostIterator.hasNext()) {
                    HostInfo2 host = (HostInfo2) hostIterator.next();
                    try {
                        InetAddress addr = host.getInetAddress();
                        // Each address is rebuilt from its own literal string. If that fails, the
                        // original address is kept.
                        addr = InetAddress.getByName(addr.getHostAddress());
                        host.setInetAddress(addr);
                    } catch (UnknownHostException e) {
                        AppLog.logThrowable(e);
                    }
                    foundHosts.add(host);
                }
            }

            ArrayList hosts = new ArrayList(foundHosts.size());
            for (Iterator iter = foundHosts.iterator();
                 iter.hasNext(); ) {
                HostInfo2 hostInfo2 = (HostInfo2) iter
                        .next();
                InetAddress inetAddr = hostInfo2.getInetAddress();
                // The MAC starts empty; it is filled either by the own-device check below or by
                // the ARP table.
                HostInfo hostInfo = new HostInfo(inetAddr.getHostAddress(),
                        "", hostInfo2.getName());

                // 자기 자신인지 체크한다.
                if (localIp.equals(hostInfo.getIpAddress())) {
                    // The own device gets the WifiInfo MAC only when that MAC is non-empty.
                    // Otherwise its entry depends on the ARP table like any other host.
                    if (!TextUtils.isEmpty(macAddress)) {
                        hostInfo.setMacAddress(macAddress);
                        hostInfo.setDeviceName(getString(R.string.ipscan_my_device));
                        hostInfo.setMyDevice(true);
                    }
                }

                // 게이트웨이인지 체크한다.
                if (hostInfo.getIpAddress().equals(gatewayIp))
                    hostInfo.setGateway(true);

                // The gateway flag is set by an exact string match against the DHCP gateway IP.
                hosts.add(hostInfo);
            }
            if (isStopped()) return null;

            // The order matters. ARP fills in MACs, then hosts with no MAC are dropped, and only
            // the hosts left get a vendor lookup. Stop checks between phases let a cancel cut the
            // work short.
            loadArpTable(hosts);

            if (isStopped()) return null;

            removeEmptyHosts(hosts);

            if (isStopped()) return null;

            loadMacVendors(hosts);

            if (isStopped()) return null;

            // Only local working lists are cleared; the returned list is separate.
            tasks.clear();
            foundHosts.clear();

            return hosts;
        }

        // ARP 테이블 로드
        private void loadArpTable(ArrayList hosts) {
            /* arp 테이블 파일의 내용은 다음과 같은 형식이다.
              IP address    Hardware-Type  Flags     HW Address          Mask  Device
              10.0.2.2       0x1            0x2      02:00:00:00:00:02   *     eth0
              10.0.2.3       0x1            0x2      02:00:00:00:00:03   *     eth0
              */
            BufferedReader br = null;
            try {
                // Each line is split on runs of spaces. Column 0 is the IP and column 3 the MAC.
                // The header line fails the MAC pattern and so is skipped.
                br = new BufferedReader(new FileReader("/proc/net/arp"));
                String line;
                while ((line = br.readLine()) != null) {
                    String[] splitted = line.split(" +");
                    if (splitted != null && splitted.length >= 4) {
                        // Basic sanity check
                        String mac = splitted[3];
                        if (mac.matches("..:..:..:..:..:..")) {
                            // A later line for the same IP overwrites the earlier MAC.
                            arpTable.put(splitted[0], mac);
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                try {
                    if (br != null) br.close();
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }

            for (int i = 0; i < hosts.size(); i++) {
                HostInfo hostInfo = (HostInfo) hosts.get(i);
                String hostAddress = hostInfo.getIpAddress();
                String mac = (String) arpTable.get(hostAddress);

                // Hosts with no ARP entry keep an empty MAC, and removeEmptyHosts drops them
                // afterwards.
                if (mac == null) continue;
                hostInfo.setMacAddress(mac);

                if (TextUtils.isEmpty(hostInfo.getMacAddress())) {
                    // The index steps back after a removal so the element that shifts into place
                    // isn't skipped.
                    hosts.remove(i);
                    i--;
                }
            }
        }

        // mac address vendor load
        private void loadMacVendors(ArrayList hosts) {
            // The copy lets a matched host be removed from the search, so it isn't compared
            // against later lines. The caller's list is not changed in size.
            ArrayList hostList = new ArrayList(hosts);

            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.ipscan_mac_vendor)));
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines have the form prefix=vendor. Lines without '=', or with '=' first,
                    // give eqIndex of -1 or 0 and are skipped.
                    int eqIndex = line.indexOf("=");
                    if (eqIndex <= 0) {
                        continue;
                    }

                    String key = line.substring(0, eqIndex).toUpperCase();
                    for (int i = 0; i < hostList.size(); i++) {
                        HostInfo hostInfo = (HostInfo) hostList.get(i);
                        // The uppercased key must equal the host's MAC prefix exactly. The first
                        // matching line sets the vendor, because the host then leaves the copy.
                        if (hostInfo.getMacPrefix().equals(key)) {
                            hostInfo.setVendor(line.substring(eqIndex + 1).trim());
                            hostList.remove(i);
                            i--;
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                try {
                    if (br != null) br.close();
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }
            hostList.clear();
        }

        /**
         * Removes hosts whose MAC is still empty after the ARP step, working in place on the list.
         * The index steps back after each removal so adjacent hosts with empty MACs are both
         * removed.
         */
        private void removeEmptyHosts(ArrayList hosts) {
            for (int i = 0; i < hosts.size(); i++) {
                HostInfo hostInfo = (HostInfo) hosts.get(i);
                if (TextUtils.isEmpty(hostInfo.getMacAddress())) {
                    hosts.remove(i);
                    i--;
                }
            }
        }

    }

}
