package org.dalvero.appperm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.List;

import org.dalvero.appperm.controller.MenuBuildTask;
import org.dalvero.appperm.controller.PackageSelectTask;
import org.dalvero.appperm.view.PackageListAdapter;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;

import app.model.ScanItem;
import app.ui.permission.PermissionHeaderView;
import app.ui.permission.PermissionMenuView;

/**
 * The permission manager: how many installed apps hold each sensitive permission, and for one
 * permission the apps that hold it; an app's row opens its settings, where the permission is
 * turned on or off.
 */
public class AppPermActivity extends MyAppCompatActivity implements View.OnClickListener {
    /** The permissions listed, each with the string that names it. */
    static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.READ_SMS,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.BODY_SENSORS,
            Manifest.permission.READ_EXTERNAL_STORAGE };
    static final int[] NAMES = {
            R.string.appperm_camera, R.string.appperm_microphone, R.string.appperm_location,
            R.string.appperm_contacts, R.string.appperm_calendar, R.string.appperm_sms,
            R.string.appperm_phone, R.string.appperm_phone_state, R.string.appperm_sensors,
            R.string.appperm_storage };

    private ScrollView menuScroll;
    private ListView packageList;
    private PackageListAdapter adapter;
    private PermissionHeaderView header;
    private MenuBuildTask menuTask;
    private PackageSelectTask selectTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appperm_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.fun_permission_mgr);
        }
        menuScroll = findViewById(R.id.menuScroll);
        packageList = findViewById(R.id.packageList);
        header = new PermissionHeaderView(this);
        packageList.addHeaderView(header.getView(), null, false);
        adapter = new PackageListAdapter(this);
        adapter.setItemClickListener(this);
        packageList.setAdapter(adapter);

        menuTask = new MenuBuildTask(this);
        for (int i = 0; i < PERMISSIONS.length; i++) {
            menuTask.addItem(0, getString(NAMES[i]), PERMISSIONS[i]);
        }
        menuTask.setCallback(new MenuBuildTask.MenuBuildCallback() {
            @Override
            public void onMenuBuilt(List<ScanItem> items) {
                PermissionMenuView menu = new PermissionMenuView(AppPermActivity.this);
                menu.setOnItemClickListener(AppPermActivity.this);
                menu.setItems(items);
                menuScroll.addView(menu.getView());
            }
        });
        menuTask.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        menuTask.stopTask();
        if (selectTask != null) {
            selectTask.stopTask();
        }
    }

    /** A permission row lists its apps; an app row's overflow opens the app's settings. */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof ScanItem) {
            showPackages((ScanItem) tag);
        } else if (tag instanceof PackageInfo) {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", ((PackageInfo) tag).packageName, null));
                startActivity(intent);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    private void showPackages(ScanItem item) {
        header.setName(item.getName());
        header.setPermission(item.getPath());
        header.setDescription(getString(R.string.appperm_holders, item.getCount()));
        if (selectTask != null) {
            selectTask.stopTask();
        }
        selectTask = new PackageSelectTask(this);
        selectTask.setQuery(item.getPath());
        selectTask.setCallback(new PackageSelectTask.PackageSelectCallback() {
            @Override
            public void onPackagesSelected(List<PackageInfo> packages) {
                adapter.replaceItems(packages);
                adapter.notifyDataSetChanged();
                menuScroll.setVisibility(View.GONE);
                packageList.setVisibility(View.VISIBLE);
            }
        });
        selectTask.start();
    }

    @Override
    public void onBackPressed() {
        if (packageList.getVisibility() == View.VISIBLE) {
            packageList.setVisibility(View.GONE);
            menuScroll.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
