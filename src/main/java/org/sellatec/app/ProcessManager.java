package org.sellatec.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;

/**
 * The running app processes with their memory; a tap offers to end the app's background
 * processes. The free memory shows on top.
 */
public class ProcessManager extends MyAppCompatActivity implements AdapterView.OnItemClickListener {
	private final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private TextView memoryTv;
	private ActivityManager activityManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.process_manager_activity);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.process_manager);
		}
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		memoryTv = findViewById(R.id.memoryTv);
		ListView listView = findViewById(R.id.listView);
		listView.setEmptyView(findViewById(R.id.emptyTv));
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		loadProcesses();
	}

	private void loadProcesses() {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memory);
		memoryTv.setText(getString(R.string.process_manager_free_memory, Formatter.formatFileSize(this, memory.availMem)));

		processes.clear();
		List<ActivityManager.RunningAppProcessInfo> running = activityManager.getRunningAppProcesses();
		if (running != null) {
			processes.addAll(running);
		}
		List<String> rows = new ArrayList<>();
		PackageManager pm = getPackageManager();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			String label = process.processName;
			try {
				label = pm.getApplicationLabel(pm.getApplicationInfo(process.pkgList[0], 0)) + " (" + process.processName + ")";
			} catch (Exception e) {
				// not an installed package: the process name alone
			}
			rows.add(label);
		}
		adapter.clear();
		adapter.addAll(rows);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ActivityManager.RunningAppProcessInfo process = processes.get(position);
		new RoundCornerAlertDialogBuilder(this)
				.setTitle(adapter.getItem(position))
				.setMessage(R.string.process_manager_end_question)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					for (String pkg : process.pkgList) {
						activityManager.killBackgroundProcesses(pkg);
					}
					loadProcesses();
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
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
