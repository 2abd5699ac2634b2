package com.renvanix.apk;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * Picks installed apps to send over the Wi-Fi transfer: the apps the user installed, each with
 * its icon and name; the chosen apps' package files (APKs) go back under "extra_select_files",
 * as the gallery, audio and video pickers return their files.
 */
public class CustomApkActivity extends MyAppCompatActivity implements View.OnClickListener {

    static class AppItem {
        String label;
        String apkPath;
        ApplicationInfo info;
        boolean checked;
    }

    private final List<AppItem> items = new ArrayList<>();
    private AppAdapter adapter;
    private Button selectButton;
    private Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_apk_list);
        setTitle(R.string.application);
        setResult(RESULT_CANCELED);

        selectButton = findViewById(R.id.selectBtn);
        cancelButton = findViewById(R.id.cancelBtn);
        selectButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        loadApps();
        ListView list = findViewById(R.id.list);
        adapter = new AppAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppItem item = items.get(position);
                item.checked = !item.checked;
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void loadApps() {
        PackageManager pm = getPackageManager();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || info.sourceDir == null
                    || !new File(info.sourceDir).isFile()) {
                continue;
            }
            AppItem item = new AppItem();
            item.info = info;
            item.label = String.valueOf(info.loadLabel(pm));
            item.apkPath = info.sourceDir;
            items.add(item);
        }
        Collections.sort(items, (a, b) -> a.label.compareToIgnoreCase(b.label));
    }

    @Override
    public void onClick(View v) {
        if (v == selectButton) {
            ArrayList<String> paths = new ArrayList<>();
            for (AppItem item : items) {
                if (item.checked) {
                    paths.add(item.apkPath);
                }
            }
            if (paths.size() > 0) {
                Intent data = new Intent();
                data.putExtra("extra_select_files", paths.toArray(new String[0]));
                setResult(RESULT_OK, data);
            }
            finish();
        } else if (v == cancelButton) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView != null ? convertView
                    : LayoutInflater.from(CustomApkActivity.this).inflate(R.layout.wifi_server_audioitem, parent, false);
            AppItem item = items.get(position);
            ((ImageView) v.findViewById(R.id.thumbIv)).setImageDrawable(item.info.loadIcon(getPackageManager()));
            ((TextView) v.findViewById(R.id.nameTv)).setText(item.label);
            CheckBox check = v.findViewById(R.id.itemCheckBox);
            check.setChecked(item.checked);
            check.setClickable(false);
            return v;
        }
    }
}
