package org.sellatec.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.dalvero.appperm.view.PackageListAdapter;
import org.dalvero.zipperplus.R;
import org.sellatec.app.task.SendAppTask;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUris;

import app.callback.ResultCallback;

/**
 * The installed apps (system apps left out), by name. An app's menu launches it, opens its
 * settings, uninstalls it, or sends its APK to another app.
 */
public class ApplicationManager extends MyAppCompatActivity implements View.OnClickListener {
	private PackageListAdapter adapter;
	private TextView emptyTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_manager_activity);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.app_manager);
		}
		ListView listView = findViewById(R.id.listView);
		emptyTv = findViewById(R.id.emptyTv);
		listView.setEmptyView(emptyTv);
		adapter = new PackageListAdapter(this);
		adapter.setItemClickListener(this);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// an app uninstalled from its menu leaves the list on return
		loadApps();
	}

	private void loadApps() {
		final PackageManager pm = getPackageManager();
		List<PackageInfo> apps = new ArrayList<>();
		for (PackageInfo info : pm.getInstalledPackages(0)) {
			if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				apps.add(info);
			}
		}
		Collections.sort(apps, new Comparator<PackageInfo>() {
			@Override
			public int compare(PackageInfo a, PackageInfo b) {
				return a.applicationInfo.loadLabel(pm).toString().compareToIgnoreCase(b.applicationInfo.loadLabel(pm).toString());
			}
		});
		adapter.replaceItems(apps);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (!(v.getTag() instanceof PackageInfo)) {
			return;
		}
		final PackageInfo app = (PackageInfo) v.getTag();
		final String label = app.applicationInfo.loadLabel(getPackageManager()).toString();
		String[] actions = { getString(R.string.app_manager_launch), getString(R.string.app_manager_info),
				getString(R.string.app_manager_uninstall), getString(R.string.app_manager_send_apk) };
		new RoundCornerAlertDialogBuilder(this).setTitle(label).setItems(actions, (dialog, which) -> {
			try {
				switch (which) {
					case 0: {
						Intent launch = getPackageManager().getLaunchIntentForPackage(app.packageName);
						if (launch != null) {
							startActivity(launch);
						}
						break;
					}
					case 1:
						startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", app.packageName, null)));
						break;
					case 2:
						startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", app.packageName, null)));
						break;
					case 3:
						sendApk(app, label);
						break;
					default:
						break;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}).show();
	}

	/** Copies the APK under the app's name and hands the copy to a share chooser. */
	private void sendApk(PackageInfo app, String label) {
		File source = new File(app.applicationInfo.sourceDir);
		File target = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(),
				label.replaceAll("[\\\\/:*?\"<>|]", "_") + ".apk");
		new SendAppTask(this, source, target, new ResultCallback() {
			@Override
			public void accept(Object file) {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("application/vnd.android.package-archive");
				send.putExtra(Intent.EXTRA_STREAM, FileUris.getShareUri((File) file, send));
				startActivity(Intent.createChooser(send, getString(R.string.app_manager_send_apk)));
			}
		}).startTask();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
