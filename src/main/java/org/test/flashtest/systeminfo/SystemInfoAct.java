/*
 * Shows a pull-to-refresh list of device facts such as CPU, memory, storage, build, screen,
 * network, sensors and battery, gathered by a StorageHelper, and opens a detail dialog when a row
 * is tapped. On resume an InfoLoadTask runs collectInfo in the background. When it finishes, it
 * turns the helper's info bundle into InfoItem rows for InfoAdapter, in the fixed order of its key
 * list. Battery facts come from a broadcast receiver instead, which is registered between onResume
 * and onPause and writes formatted strings into infoMap; the list builder and the Battery detail
 * both read that map. The dataLoaded flag and the loadTask field keep a second load from starting
 * while one is pending, and the floating button's popup reuses the options menu and its handler.
 */
package org.test.flashtest.systeminfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ads.AdManager;

import callback.ResultCallback;

import app.dialog.ListItem;

import java.util.ArrayList;
import java.util.Hashtable;

import org.sellatec.app.PackageUtil;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.NetworkStatus;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import app.bitmapcache.ViewerSettings;

import app.mount.CpuFreqDialog;
import app.mount.StorageHelper;

/**
 * Serves as its own row-click listener and pull-to-refresh listener, so tapping a row lands in
 * onItemClick and a swipe lands in onRefresh.
 */
public class SystemInfoAct extends GalaxyMenuAppCompatActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private Toolbar toolbar;

    private SwipeRefreshLayout refreshView;
    private ListView listView;
    private ProgressBar progressBar;

    private CircleButton fabButton;

    /**
     * Obtained once in onCreate and used by InfoAdapter.getView to inflate row layouts.
     */
    private LayoutInflater inflater;
    private InfoAdapter adapter;
    /**
     * Raw Hashtable of String keys to String values, written only by batteryReceiver. It holds the
     * summary under "Battery" and the details under "Level", "Health", "Status", "Technology",
     * "Voltage", "Temperature" and "Plugged".
     */
    private Hashtable infoMap;

    /**
     * Created on the first showInfoDialog call and reused for every later detail view.
     */
    private SystemDetailDialog detailDialog;
    private ResultCallback<Integer> detailCallback;

    /**
     * The most recent load; onResume starts one only while it is null, and refreshData replaces it
     * with a new task.
     */
    private InfoLoadTask loadTask = null;
    /**
     * Set to true at the end of InfoLoadTask.onPostExecute and back to false when refreshData
     * starts a new load; it gates both onResume and refreshData.
     */
    private boolean dataLoaded = false;
    /**
     * Source of the info bundle, sensor list and CPU or memory details read by the load task and
     * by onItemClick.
     */
    private StorageHelper infoProvider;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's chosen language after a configuration change so later string lookups
        // use it.
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_act);

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        /* Set the title */
        getSupportActionBar().setTitle(R.string.sysinfo_system_information);
        initGalaxyMenu();

        refreshView= (SwipeRefreshLayout) findViewById(R.id.refreshView);
        listView = (ListView) findViewById(R.id.list);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        fabButton = findViewById(R.id.fab);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        adapter = new InfoAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setDrawSelectorOnTop(true);
        // Keeps row children from taking focus, so a tap on a row reaches the list's own item
        // click listener.
        listView.setItemsCanFocus(false);
        refreshView.setOnRefreshListener(this);

        // Created here, before onResume registers the battery receiver, because the receiver
        // writes into this map.
        infoMap = new Hashtable();
        infoProvider = new StorageHelper(this);

        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view);
            }
        });

        // Loading the ad is guarded by catching Throwable, so even an Error from the ad code is
        // only logged and the activity still finishes creating.
        try {
            __loadAd();
        } catch (Throwable e) {
            AppLog.logThrowable(e);
        }
    }

    private void __loadAd() {
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
        int type = NetworkStatus.getInstance().getNetworkType(this);
        // The ad strip is hidden when the network type is 0 or -1 or when
        // FileIntentUtils.isEnabled is false. Otherwise AdManager fills the container.
        if (type == 0 || type == -1 || !FileIntentUtils.isEnabled()) {
            adLayout.setVisibility(View.GONE);
        } else {
            adLayout.setVisibility(View.VISIBLE);
            ImageView selfAdIv = (ImageView) findViewById(R.id.selfAdIv);
            ViewGroup adContainerLayout = (ViewGroup) findViewById(R.id.adContainerLayout);
            AdManager.loadAd(this, adContainerLayout, adLayout, selfAdIv);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both checks are needed: dataLoaded skips reloading on every resume after a finished
        // load, and the null check skips a second task while the first has not finished.
        if (!dataLoaded && loadTask == null) {
            loadTask = new InfoLoadTask();
            loadTask.startTask((Void) null);
        }
        // Battery-changed is a sticky broadcast, so registering delivers the last known battery
        // state right away and fills infoMap soon after each resume. It is paired with the
        // unregister in onPause.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume; without it the receiver would keep firing after
        // the activity leaves the foreground.
        unregisterReceiver(batteryReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The ids 103, 106 and 112 chosen here are the ones onOptionsItemSelected compares
        // against.
        menu.add(0, 103, 0, R.string.refresh).setIcon(android.R.drawable.ic_menu_rotate);

        // The usage-stats and battery-use entries appear only when PackageUtil returns an intent
        // for those settings screens, so devices without them show only Refresh.
        Intent usageStatsIntent = PackageUtil.getActivityIntent(getPackageManager(), "com.android.settings.UsageStats");
        if (usageStatsIntent != null) {
            menu.add(0, 106, 0, R.string.usage_stats).setIcon(android.R.drawable.ic_menu_recent_history);
        }
        Intent batteryUseStatsIntent = PackageUtil.getActivityIntent(getPackageManager(), "com.android.settings.fuelgauge.PowerUsageSummary");
        if (batteryUseStatsIntent != null) {
            menu.add(0, 112, 0, R.string.battery_use_stats).setIcon(android.R.drawable.ic_menu_info_details);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 106) {
            // The intent is resolved again at click time; if it comes back null, the item is still
            // consumed and nothing opens.
            Intent intent = PackageUtil.getActivityIntent(getPackageManager(), "com.android.settings.UsageStats");
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                    // A failed launch is logged, and a toast is shown only when the exception
                    // carries a message.
                    if (e.getMessage() != null) {
                        Toasts.showToastDuration(SystemInfoAct.this, e.getMessage(),Toast.LENGTH_SHORT);
                    }
                }
            }
            return true;
        } else if (item.getItemId() == 112) {
            // Unlike the usage-stats branch, this launch is not wrapped in a try block.
            Intent intent = PackageUtil.getActivityIntent(getPackageManager(), "com.android.settings.fuelgauge.PowerUsageSummary");
            if (intent != null) {
                startActivity(intent);
            }
            return true;
        } else if (item.getItemId() == 103) {
            refreshData();
            return true;
        }
        // Any id not listed here returns false without calling the superclass.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (loadTask != null) {
                // cancelLoad sets the task's own flag first, so onPostExecute and updateList skip
                // touching the adapter. cancel(true) then asks the task framework to interrupt the
                // work.
                loadTask.cancelLoad();
                loadTask.cancel(true);
                loadTask = null;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // getItem returns null for a position outside the list, which ends the click here.
        InfoItem item = adapter.getItem(position);
        if (item == null) {
            return;
        }

        if (infoProvider == null) {
            return;
        }
        // One bundle is fetched for the whole click. Each branch below formats entries as
        // "header\nvalue" strings, and keys absent from the bundle are skipped.
        Bundle b = infoProvider.getInfoBundle();
        // Dispatch goes on the fixed internal key, not the shown label, because labels may be
        // localized strings.
        if ("Build ID".equals(item.key)) {
            // If none of these keys are present, an empty array is still passed to showInfoDialog.
            String keys[] = {"Build version", "Build name", "Build device", "Build board", "Build manufacturer", "Build brand", "Build model", "Build type", "Build fingerprint"};
            ArrayList<String> infoTextList = new ArrayList<String>();

            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String key = keys[i];
                if (b.containsKey(key)) {
                    sb.append(key + "\n").append(b.getString(key));
                    infoTextList.add(sb.toString());
                }
            }
            String[] infoTexts = infoTextList.toArray(new String[infoTextList.size()]);
            showInfoDialog(infoTexts);
        } else if ("Screen".equals(item.key)) {
            String keys[] = {"Screen width", "Screen height", "Screen size", "Screen density", "Screen density bucket", "Xdpi", "Ydpi"};
            ArrayList<String> infoTextList = new ArrayList<String>();

            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String key = keys[i];
                if (b.containsKey(key)) {
                    // Values here are read with get().toString(), so non-String bundle values
                    // still show as text; a key present with a null value would throw at this
                    // point.
                    sb.append(key + "\n").append(b.get(key).toString());
                    infoTextList.add(sb.toString());
                }
            }
            String[] infoTexts = infoTextList.toArray(new String[infoTextList.size()]);
            showInfoDialog(infoTexts);
        } else if ("Features".equals(item.key)) {
            // The row appears even when the bundle lacks "Features details"; in that case the
            // click does nothing.
            if (b.get("Features details") != null) {
                ArrayList<String> infoTextList = new ArrayList<String>();
                infoTextList.add(item.label + "\n" + b.get("Features details").toString());
                String[] infoTexts = infoTextList.toArray(new String[infoTextList.size()]);
                showInfoDialog(infoTexts);
            }
        } else if ("Network".equals(item.key)) {
            String keys[] = { "Network type", "Extra Info", "Roaming State", "Network address", "Wifi State" };
            ArrayList<String> infoTextList = new ArrayList<String>();

            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String key = keys[i];
                if (b.containsKey(key)) {
                    String header = key;
                    if (header.equals("Network address")) {
                        // Only these three keys get localized headers; "Extra Info" and "Roaming
                        // State" keep the raw key as their header.
                        header = getString(R.string.local_address);
                    } else if (header.equals("Network type")) {
                        header = getString(R.string.network_type);
                    } else if (header.equals("Wifi State")) {
                        header = getString(R.string.wifi_state);
                    }
                    sb.append(header + "\n").append(b.get(key).toString());
                    infoTextList.add(sb.toString());
                }
            }
            String[] infoTexts = infoTextList.toArray(new String[infoTextList.size()]);
            showInfoDialog(infoTexts);
        } else if ("Sensor".equals(item.key)) {
            // With no sensors, or a null list, no dialog is shown at all.
            if (infoProvider.getSensorList() == null || infoProvider.getSensorList().size() <= 0) {
                return;
            }
            ArrayList<String> infoTextList = new ArrayList<String>();
            for (int i = 0; i < infoProvider.getSensorList().size(); i++) {
                StringBuilder sb = new StringBuilder();
                Sensor sensor = infoProvider.getSensorList().get(i);
                String sensorName = getString(R.string.unknown);
                if (!TextUtils.isEmpty(sensor.getName())) {
                    sensorName = sensor.getName();
                }
                // Each entry is the sensor name, or the unknown string when the name is empty,
                // followed by sensor_msg filled with vendor, version, power, resolution and
                // maximum range. An empty vendor is also replaced by the unknown string.
                sb.append(sensorName + "\n").append(
                        getString(R.string.sensor_msg, (TextUtils.isEmpty(sensor.getVendor()) ? getString(R.string.unknown) : sensor.getVendor()),
                                sensor.getVersion(), sensor.getPower(), sensor.getResolution(), sensor.getMaximumRange()));
                infoTextList.add(sb.toString());
            }
            String infoTexts[] = infoTextList.toArray(new String[infoTextList.size()]);
            showInfoDialog(infoTexts);
        } else if ("CPU".equals(item.key)) {
            String keys[] = new String[] { "Model", "Current Frequency", "CPU Frequency Range", "Scaling Range", "Scaling Governor" };

            // loadCpuInfo runs before the keys are looked up in b. The result goes to a
            // CpuFreqDialog rather than the shared detail dialog.
            infoProvider.loadCpuInfo(this);

            ArrayList<String> infoTextList = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String key = keys[i];
                if (b.containsKey(key)) {
                    String header = key;
                    if (header.equals("Model")) {
                        header = getString(R.string.model);
                    } else if (header.equals("Current Frequency")) {
                        header = getString(R.string.cur_freq);
                    } else if (header.equals("CPU Frequency Range")) {
                        header = getString(R.string.cpu_freq_range);
                    } else if (header.equals("Scaling Range")) {
                        header = getString(R.string.scaling_range);
                    } else if (header.equals("Scaling Governor")) {
                        header = getString(R.string.scaling_governor);
                    }
                    sb.append(header + "\n").append(b.get(key).toString());
                    infoTextList.add(sb.toString());
                }
            }
            String infoTexts[] = infoTextList.toArray(new String[infoTextList.size()]);
            CpuFreqDialog cpuDialog = new CpuFreqDialog();
            cpuDialog.show(this, infoTexts);
        } else if ("Battery".equals(item.key)) {
            String keys[] = { "Level", "Health", "Status", "Technology", "Voltage", "Temperature", "Plugged" };
            ArrayList<String> infoTextList = new ArrayList<String>();

            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String key = keys[i];
                // Battery details come from infoMap, not the bundle, so they reflect the latest
                // broadcast received while the activity was resumed.
                if (infoMap.containsKey(key)) {
                    sb.append(key + "\n").append(((String) infoMap.get(key)).toString());
                    infoTextList.add(sb.toString());
                }
            }
            String[] infoTexts = infoTextList.toArray(new String[infoTextList.size()]);
            showInfoDialog(infoTexts);
        } else if ("RAM memory".equals(item.key)) {
            String keys[] = { "Total", "Free", "Idle", "Threshold", "Buffers", "Cached", "Swap Total", "Swap Free" };

            // loadMemoryInfo runs on each click, before the memory keys are looked up.
            infoProvider.loadMemoryInfo(this);

            ArrayList<String> infoTextList = new ArrayList<String>();

            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String key = keys[i];
                if (b.containsKey(key)) {
                    sb.append(key + "\n").append(b.get(key).toString());
                    infoTextList.add(sb.toString());
                }
            }
            String[] infoTexts = infoTextList.toArray(new String[infoTextList.size()]);
            showInfoDialog(infoTexts);
        } else if ("sd card2".equals(item.key)) {
            String keys[] = { "sd card2 path" };
            // labels is parallel to keys: labels[i] is shown as the header for keys[i].
            String labels[] = { "Path" };
            ArrayList<String> infoTextList = new ArrayList<String>();

            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String key = keys[i];
                if (b.containsKey(key)) {
                    sb.append(labels[i] + "\n").append(b.get(key).toString());
                    infoTextList.add(sb.toString());
                }
            }
            String[] infoTexts = infoTextList.toArray(new String[infoTextList.size()]);
            showInfoDialog(infoTexts);
        }
    }

    /**
     * Starts a fresh load and returns true only when a previous load has finished. Otherwise, or
     * when starting throws, it returns false.
     */
    private boolean refreshData() {
        // Returning false while the first load is still running keeps two tasks from racing over
        // the same provider.
        if (!this.dataLoaded) return false;
        try {
            this.dataLoaded = false;
            if (loadTask != null) {
                loadTask.cancelLoad();
                loadTask.cancel(true);
            }

            // Clearing the provider drops the old values before the new task collects fresh ones.
            infoProvider.clear();

            loadTask = new InfoLoadTask();
            loadTask.startTask((Void) null);
            return true;
        } catch (Exception e) {
            AppLog.logThrowable(e);
            return false;
        }
    }

    @Override
    public void onRefresh() {
        // On true, the spinner is left running until InfoLoadTask.onPostExecute stops it; on
        // false, nothing will stop it later, so it is stopped here.
        if (!refreshData()) {
            refreshView.setRefreshing(false);
        }
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against a broadcast that arrives before onCreate has created the provider.
            if (infoProvider == null) return;
            try {
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    int level = intent.getIntExtra("level", 0);
                    int scale = intent.getIntExtra("scale", 100);
                    // The percentage uses integer math: level 45 with scale 50 gives 45*100/50 =
                    // 90, shown as "90%". A scale extra of 0 would throw, and the catch below
                    // would log it, leaving infoMap unchanged for that broadcast.
                    String levelStr = String.valueOf(level * 100 / scale) + "%";

                    int health = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN);
                    String healthStr = getString(R.string.unknown);
                    // Any health code not listed keeps the unknown string.
                    switch (health) {
                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        healthStr = getString(R.string.good);
                        break;
                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        healthStr = getString(R.string.dead);
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        healthStr = getString(R.string.over_heat);
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        healthStr = getString(R.string.over_voltage);
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                        healthStr = getString(R.string.failure);
                        break;
                    }

                    // The combined "health (level)" string is what onPostExecute shows as the
                    // Battery row's value.
                    infoMap.put("Battery", healthStr + " (" + levelStr + ")");
                    infoMap.put("Level", levelStr);
                    infoMap.put("Health", healthStr);

                    int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                    String statusStr = context.getString(R.string.unknown);
                    switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        statusStr = getString(R.string.charging);
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        statusStr = getString(R.string.discharging);
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        statusStr = getString(R.string.full);
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        statusStr = getString(R.string.not_charging);
                        break;
                    }
                    infoMap.put("Status", statusStr);

                    // A missing or blank technology extra is replaced by the unknown string.
                    String technology = StringUtils.defaultIfBlank(intent.getStringExtra("technology"), getString(R.string.unknown));
                    infoMap.put("Technology", technology);

                    // The voltage extra is shown as-is with an "mV" suffix, and 0 is used when it
                    // is absent.
                    String voltage = String.valueOf(intent.getIntExtra("voltage", 0)) + "mV";
                    infoMap.put("Voltage", voltage);

                    int temperature = intent.getIntExtra("temperature", 0);
                    // The extra is in tenths of a degree Celsius, and the sign is built apart from
                    // the digits so small negatives keep it: -15 gives abs 15, 15/10 = 1 and 15%10
                    // = 5, shown as "-1.5"; -5 gives "-0.5".
                    String c = (temperature < 0 ? "-" : "") + Integer.toString(Math.abs(temperature) / 10) + "." + (Math.abs(temperature) % 10);
                    // tenths of a degree Celsius * 18 = hundredths of a degree Fahrenheit (before adding 32)
                    int fahrenheit = temperature * 18;
                    // The last two digits of the product are hundredths of a degree Fahrenheit.
                    // With 305, fahrenheit is 5490; adding 3200 for the 32 degrees gives 8690,
                    // so the whole part is 86 and the fraction is 90.
                    int fraction = Math.abs(fahrenheit + 3200) % 100;
                    // The fraction is zero-padded to two digits. For 302, 302*18 = 5436, and 5436
                    // + 3200 = 8636, shown as "86.36"; for 5, 90 + 3200 = 3290, shown as "32.90".
                    // A fraction of 5 would show as ".05", not ".5".
                    String f = (fahrenheit + 3200 < 0 ? "-" : "") + Integer.toString(Math.abs(fahrenheit + 3200) / 100) + "." + (fraction >= 0 && fraction < 10 ? "0" : "") + fraction;
                    String temperatureStr = c + "\u00B0C / " + f + "\u00B0F";
                    infoMap.put("Temperature", temperatureStr);

                    // plug type
                    int plugged = intent.getIntExtra("plugged", 0);
                    String plugType = context.getString(R.string.unknown);
                    // A value of 0 means unplugged. The AC and USB flags map to their names, both
                    // flags together give "AC USB", and any other value keeps the unknown string.
                    switch (plugged) {
                    case 0:
                        plugType = getString(R.string.unplugged);
                        break;
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        plugType = "AC";
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        plugType = "USB";
                        break;
                    case BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB:
                        plugType = "AC USB";
                        break;
                    }
                    infoMap.put("Plugged", plugType);
                }
            } catch (Exception e) {
                // Any failure is only logged, and entries already put into infoMap during this
                // call stay.
                AppLog.logThrowable(e);
            }
        }
    };

    /**
     * Shows each string as one row in the shared detail dialog, filling and scrolling the same
     * dialog instance on every call.
     */
    public void showInfoDialog(String[] infoText) {
        // The dialog and its callback are built once, and the window feature is requested only at
        // creation, never on reuse.
        if (detailDialog == null) {
            if (detailCallback == null) {
                // The callback does nothing with its result.
                detailCallback = new ResultCallback<Integer>() {
                    @Override
                    public void run(Integer result) {

                    }
                };
            }
            detailDialog = new SystemDetailDialog(this, null, detailCallback);
            detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        }
        // Each string becomes a ListItem with 0 and two nulls, so the dialog gets exactly one row
        // per entry, in array order.
        ArrayList<ListItem> itemList = new ArrayList<>();
        for (int i = 0; i < infoText.length; i++)
            itemList.add(new ListItem(infoText[i], 0, null, null));

        detailDialog.setCallback(detailCallback);
        detailDialog.setItems(itemList);
        detailDialog.setTag(null);
        // Scrolling to the top keeps a reused dialog from opening at the position left by an
        // earlier, longer list.
        detailDialog.scrollToTop();
        detailDialog.show();
    }

    /**
     * Backs the main list with InfoItem rows. The label, value and arrow visibility of each row
     * come from the item at that position.
     */
    private class InfoAdapter extends BaseAdapter {
        private ArrayList<InfoItem> items;
        /**
         * These view references are reassigned on every getView call and hold only the last row
         * bound.
         */
        private TextView labelView;
        private TextView contentView;
        private ImageView icon;

        /**
         * Stores the given list itself rather than a copy, and redraws the rows.
         */
        public void setItems(ArrayList<InfoItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Before the first load finishes, items is null and the list shows no rows.
            return (items == null) ? 0 : items.size();
        }

        @Override
        public InfoItem getItem(int position) {
            // Returns null for a null list or an out-of-range position; both getView and
            // onItemClick check for that.
            if (items == null || position < 0 || position >= items.size()) return null;
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout layout;
            // Recycled rows are reused, and only views missing from the pool are inflated.
            if (convertView == null) {
                layout = (LinearLayout) inflater.inflate(R.layout.system_list_item, parent, false);
            } else {
                layout = (LinearLayout) convertView;
            }
            labelView = (TextView) layout.findViewById(R.id.label);
            contentView = (TextView) layout.findViewById(R.id.content);
            icon = (ImageView) layout.findViewById(R.id.rightarrow);

            InfoItem holder = getItem(position);
            if (holder != null) {
                labelView.setText(holder.label);
                contentView.setText(holder.value);
                if (holder.showArrow) {
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
            } else {
                // When no item exists for the position, only the arrow is hidden; the label and
                // content are left as they were.
                icon.setVisibility(View.GONE);
            }
            return layout;
        }
    }

    /**
     * Collects device info off the main thread and builds the list rows on completion. A flag set
     * by cancelLoad is checked at each step alongside the framework's own cancellation.
     */
    private class InfoLoadTask extends CommonTask<Void, Void, Void> {
        private boolean cancelled;
        private String keys[];

        public InfoLoadTask() {
            // The order of this array is the order of rows in the list; keys absent from the
            // bundle are dropped, except Features and Battery.
            keys = new String[] { "CPU", "RAM memory", "sd card", "sd card2", "internal memory", "A2SD storage", "System storage", "System cache", "Build ID", "Screen", "Network", "Sensor", "Battery", "Android platform version", "Touch", "Navigation", "OpenGLES version", "camera picture size", "camera preview size", "Features" };

            this.cancelled = false;
        }

        public void cancelLoad() {
            this.cancelled = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A task cancelled before it starts skips collection entirely.
            if (cancelled) {
                cancel(true);
                return null;
            }

            // Catching both Exception and Error means a failure partway through only gets logged,
            // and onPostExecute still builds rows from whatever the bundle holds.
            try {
                infoProvider.collectInfo();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } catch (Error e) {
                AppLog.logThrowable(e);
            }

            // The flag is checked again after collection, since cancelLoad may have been called
            // while collectInfo ran.
            if (cancelled) cancel(true);
            return null;
        }

        protected void updateList(Void... values) {
            // Redraws only when cancelLoad has not been called.
            if (!cancelled) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateList(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Rows are rebuilt only if neither cancelLoad nor the framework's cancel has taken
            // effect.
            if (!cancelled && !isCancelled()) {
                Bundle b = infoProvider.getInfoBundle();
                ArrayList<InfoItem> items = new ArrayList<InfoItem>();

                for (int i = 0; i < keys.length; i++) {
                    if (b.containsKey(keys[i])) {
                        String label = "";
                        boolean showArrow = false;
                        if (keys[i].equals("RAM memory")) {
                            label = getString(R.string.ram_memory);
                            showArrow = true;
                        } else if (keys[i].equals("sd card")) {
                            // The "sd card" row uses internal_sdcard when the viewer setting
                            // isKorean is true. In that case the "sd card2" row below takes the
                            // external_stroage label instead of external_stroage2.
                            label = getString(R.string.external_stroage);
                            if (ViewerSettings.getInstance().isKorean)
                                label = getString(R.string.internal_sdcard);
                        } else if (keys[i].equals("sd card2")) {
                            label = getString(R.string.external_stroage2);
                            showArrow = true;
                            if (ViewerSettings.getInstance().isKorean)
                                label = getString(R.string.external_stroage);
                        } else if (keys[i].equals("internal memory")) {
                            label = getString(R.string.internal_stroage);
                        } else if (keys[i].equals("A2SD storage")) {
                            label = getString(R.string.a2sd_stroage);
                        } else if (keys[i].equals("System storage")) {
                            label = getString(R.string.system_storage);
                        } else if (keys[i].equals("System cache")) {
                            label = getString(R.string.system_cache);
                        } else if (keys[i].equals("Build ID")) {
                            label = getString(R.string.build_id);
                            showArrow = true;
                        } else if (keys[i].equals("Network")) {
                            label = getString(R.string.network);
                            showArrow = true;
                        } else if (keys[i].equals("Sensor")) {
                            // The Sensor and CPU rows show the raw key as their label, like the
                            // fallback branch, but with an arrow.
                            label = keys[i];
                            showArrow = true;
                        } else if (keys[i].equals("CPU")) {
                            label = keys[i];
                            showArrow = true;
                        } else if (keys[i].equals("Screen")) {
                            label = getString(R.string.screen);
                            showArrow = true;
                        } else {
                            label = keys[i];
                        }
                        // The row value is the bundle value's toString(), and the key is kept so
                        // onItemClick can dispatch on it.
                        InfoItem item = new InfoItem(keys[i], label, b.get(keys[i]).toString(), showArrow);
                        items.add(item);
                    } else if (keys[i].equals("Features")) {
                        // Features is always listed, with an empty value and an arrow, even when
                        // the bundle lacks it.
                        InfoItem item = new InfoItem(keys[i], keys[i], "", true);
                        items.add(item);
                    } else if (keys[i].equals("Battery")) {
                        // The Battery row is always listed; its text is empty if no battery
                        // broadcast has reached infoMap yet. It is a snapshot and does not change
                        // with later broadcasts until the list is rebuilt.
                        String batteryText = (String) infoMap.get("Battery");
                        if (batteryText == null) batteryText = "";
                        InfoItem item = new InfoItem(keys[i], getString(R.string.battery), batteryText, true);
                        items.add(item);
                    }
                }

                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }

            // Runs even when the rows were not rebuilt, so a later refresh is allowed and both the
            // progress bar and the swipe spinner stop.
            dataLoaded = true;
            progressBar.setVisibility(View.GONE);
            if (refreshView.isRefreshing())
                refreshView.setRefreshing(false);
        }
    }

    /**
     * One list row: key is the fixed internal name used for dispatch, label and value are the
     * shown texts, and showArrow marks rows with details.
     */
    private class InfoItem {
        public String key;
        public String label;
        public String value;
        public boolean showArrow;

        public InfoItem(String key, String label, String value, boolean showArrow) {
            this.key = key;
            this.label = label;
            this.value = value;
            this.showArrow = showArrow;
        }
    }


    /** float action button **/
    private void showPopupMenu(View anchor) {
        // Lets the floating button offer the same entries as the options menu.
        PopupMenu popup = new PopupMenu(this, anchor);
        // Reusing onCreateOptionsMenu and onPrepareOptionsMenu fills the popup with the same ids
        // and the same conditional settings entries.
        onCreateOptionsMenu(popup.getMenu());
        onPrepareOptionsMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every popup click goes to onOptionsItemSelected and is reported as handled,
                // whatever that method returns.
                onOptionsItemSelected(item);
                return true;
            }
        });

        popup.show();
    }
}
