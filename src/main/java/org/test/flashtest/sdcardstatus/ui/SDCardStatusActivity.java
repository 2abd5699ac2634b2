package org.test.flashtest.sdcardstatus.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.sdcardstatus.ui.custom.DrivePathNavigationView;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.FileIntentUtils;

import app.mount.StorageHelper;
import wf.FileItem;

/**
 * Storage usage: the files and folders of one folder with their sizes (a folder's is everything
 * under it) and their shares of the volume's used space, largest first. Tapping a folder goes
 * into it, back goes out again; the drive button switches between the storage volumes.
 * Extras: "extra_start_mountpath" (the volume to show; the primary storage when missing).
 */
public class SDCardStatusActivity extends MyAppCompatActivity implements AdapterView.OnItemClickListener,
		DrivePathNavigationView.OnDrivePathListener {

	private DrivePathNavigationView pathView;
	private ListView listView;
	private TextView statusTv;
	private ProgressBar progressBar;

	private final ArrayList<FileItem> items = new ArrayList<>();
	private FileItemAdapter adapter;
	private final Stack<String> historyStack = new Stack<>();
	private String rootPath;
	private String currentPath;
	private ScanTask scanTask;
	/** Index into comparators: largest first until the user picks another order. */
	private int sortIndex = 0;
	private final List<Comparator<FileItem>> comparators = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdcardstatus_activity);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.startpage_sdcard_usage);
		}
		pathView = findViewById(R.id.pathView);
		listView = findViewById(R.id.listView);
		statusTv = findViewById(R.id.statusTv);
		progressBar = findViewById(R.id.progressBar);
		listView.setEmptyView(findViewById(R.id.emptyTv));
		listView.setOnItemClickListener(this);
		pathView.setOnDriveListClickListener(this);

		// rank 1 is the largest, so rank order is size order with ties broken by name
		comparators.add(new RankAscNameComparator());
		comparators.add(new RankDescNameComparator());
		comparators.add(new NameAscComparator());
		comparators.add(new NameDescComparator());
		comparators.add(new TimeDescNameComparator());
		comparators.add(new TimeAscNameComparator());

		adapter = new FileItemAdapter(this, R.layout.sdcardstatus_list_item, items, false, null);
		listView.setAdapter(adapter);

		String start = getIntent().getStringExtra("extra_start_mountpath");
		if (TextUtils.isEmpty(start) || !new File(start).isDirectory()) {
			start = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		openVolume(start);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (scanTask != null) {
			scanTask.stopTask();
		}
		adapter.cancelImageLoads();
	}

	private void openVolume(String path) {
		rootPath = path;
		historyStack.clear();
		File root = new File(path);
		long total = StorageHelper.getTotal(root);
		long free = StorageHelper.getFree(root);
		long used = total - free;
		adapter.setTotalSize(total > 0 && free >= 0 ? used : 0);
		if (total > 0 && free >= 0) {
			statusTv.setText(getString(R.string.used) + ": " + Formatter.formatFileSize(this, used) + " / "
					+ Formatter.formatFileSize(this, total));
		} else {
			statusTv.setText("");
		}
		navigateToDir(path, true);
	}

	public String getCurrentPath() {
		return currentPath;
	}

	public Stack<String> getHistoryStack() {
		return historyStack;
	}

	/** Shows the folder; unless going back, the folder shown so far is kept for the way back. */
	public void navigateToDir(String path, boolean back) {
		if (!back && currentPath != null) {
			historyStack.push(currentPath);
		}
		currentPath = path;
		pathView.setPath(path);
		if (scanTask != null) {
			scanTask.stopTask();
		}
		scanTask = new ScanTask(new File(path));
		scanTask.startTask();
	}

	@Override
	public void onBackPressed() {
		if (!historyStack.isEmpty()) {
			new StorageCheckCallback(this).run(Boolean.TRUE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileItem item = adapter.getItem(position);
		if (item == null) {
			return;
		}
		if (item.parentEntry) {
			onBackPressed();
		} else if (item.file.isDirectory()) {
			navigateToDir(item.file.getAbsolutePath(), false);
		} else if (item.file.isFile()) {
			FileIntentUtils.openWithChooser(this, item.file, false);
		}
	}

	@Override
	public void onDriveButtonClicked() {
		final List<SDCardListPopupAdapter.PopupItem> volumes = new ArrayList<>();
		final List<String> paths = StorageHelper.getStoragePaths(false);
		for (String path : paths) {
			volumes.add(new SDCardListPopupAdapter.PopupItem(path, path, android.R.drawable.ic_menu_save));
		}
		new RoundCornerAlertDialogBuilder(this)
				.setAdapter(new SDCardListPopupAdapter(this, 0, volumes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openVolume(paths.get(which));
					}
				})
				.show();
	}

	@Override
	public void onSegmentClicked(String path, int index) {
		String target = path.startsWith("/") ? path : "/" + path;
		if (!target.equals(currentPath) && new File(target).isDirectory()) {
			navigateToDir(target, false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menu_sort, 0, R.string.sort_type);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.menu_sort) {
			showSortDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showSortDialog() {
		String asc = " (" + getString(R.string.ascending) + ")";
		String desc = " (" + getString(R.string.descending) + ")";
		String[] labels = { getString(R.string.popup_menitem_sort_size) + desc, getString(R.string.popup_menitem_sort_size) + asc,
				getString(R.string.popup_menitem_sort_name) + asc, getString(R.string.popup_menitem_sort_name) + desc,
				getString(R.string.popup_menitem_sort_date) + desc, getString(R.string.popup_menitem_sort_date) + asc };
		new RoundCornerAlertDialogBuilder(this)
				.setTitle(R.string.sort_type)
				.setSingleChoiceItems(labels, sortIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sortIndex = which;
						sortItems();
						adapter.notifyDataSetChanged();
					}
				})
				.show();
	}

	/** The ".." row stays on top; the others follow the chosen order. */
	private void sortItems() {
		FileItem parentRow = null;
		if (!items.isEmpty() && items.get(0).parentEntry) {
			parentRow = items.remove(0);
		}
		Collections.sort(items, comparators.get(sortIndex));
		if (parentRow != null) {
			items.add(0, parentRow);
		}
	}

	/**
	 * Lists a folder and measures each entry: a folder's size and file count cover everything
	 * under it, links and other volumes' roots left out.
	 */
	class ScanTask extends CommonTask2<Void, Void, ArrayList<FileItem>> {
		private final File dir;
		private final List<String> volumes = StorageHelper.getStoragePaths(false);

		ScanTask(File dir) {
			this.dir = dir;
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<FileItem> doInBackground(Void... params) {
			ArrayList<FileItem> result = new ArrayList<>();
			File[] children = dir.listFiles();
			if (children == null) {
				return result;
			}
			for (File child : children) {
				if (isStopped()) {
					break;
				}
				FileItem item = new FileItem(child, child.getName());
				item.folder = child.isDirectory();
				if (item.folder && volumes.contains(child.getAbsolutePath())) {
					item.mountedFolder = true;
					item.size = 0;
				} else if (item.folder) {
					long[] sizeAndCount = measure(child);
					item.size = sizeAndCount[0];
					item.childCount = (int) sizeAndCount[1];
				} else {
					item.size = child.length();
				}
				result.add(item);
			}
			// rank 1 is the largest
			ArrayList<FileItem> bySize = new ArrayList<>(result);
			Collections.sort(bySize, new SizeDescNameComparator());
			for (int i = 0; i < bySize.size(); i++) {
				bySize.get(i).rank = i + 1;
			}
			return result;
		}

		/** Bytes and files under the folder. */
		private long[] measure(File folder) {
			long[] total = new long[2];
			Stack<File> pending = new Stack<>();
			pending.push(folder);
			while (!pending.isEmpty() && !isStopped()) {
				File[] children = pending.pop().listFiles();
				if (children == null) {
					continue;
				}
				for (File child : children) {
					if (child.isDirectory()) {
						if (!volumes.contains(child.getAbsolutePath()) && !isLink(child)) {
							pending.push(child);
						}
					} else {
						total[0] += child.length();
						total[1]++;
					}
				}
			}
			return total;
		}

		private boolean isLink(File file) {
			try {
				return app.files.PathUtils.isSymbolicLink(file);
			} catch (Exception e) {
				return true;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<FileItem> result) {
			if (isStopped() || isFinishing()) {
				return;
			}
			progressBar.setVisibility(View.GONE);
			items.clear();
			items.addAll(result);
			sortItems();
			if (!dir.getAbsolutePath().equals(rootPath) && dir.getParentFile() != null) {
				FileItem parentRow = new FileItem(dir.getParentFile(), "..");
				parentRow.parentEntry = true;
				parentRow.nonSelectable = true;
				items.add(0, parentRow);
			}
			adapter.notifyDataSetChanged();
			listView.setSelection(0);
		}
	}
}
