package pelmelix.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import callback.ResultCallback;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.IconSet;
import org.test.flashtest.util.Toasts;

import app.dialog.DialogHelper;
import app.mount.StorageHelper;
import app.storage2.RecycleBinManager;
import pelmelix.dialog.MoveFromHiddenZoneProgressDialog2;
import recyclebin.RecycleItem;
import trashcan.except.MoveFileException;

/**
 * The hidden zone: the files moved into the ".HiddenCabinet" folder of each storage volume.
 * It opens only after the PIN (or a fingerprint) is given on the unlock screen. Folders open in
 * place; checked items move out again, into a folder the user picks, through HiddenzoneService.
 */
public class HiddenZoneActivity extends MyAppCompatActivity implements View.OnClickListener {
	private static final int REQUEST_UNLOCK = 1;

	private ListView listView;
	private TextView emptyTv;
	private final ArrayList<RecycleItem> items = new ArrayList<>();
	private ItemAdapter adapter;
	/** The folders opened so far; empty at the top level. */
	private final Stack<RecycleItem> openFolders = new Stack<>();
	private boolean unlocked;
	private IconSet icons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hidden_zone_activity);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.hidden_cabinet);
		}
		icons = IconSet.create(this);
		listView = findViewById(R.id.listView);
		emptyTv = findViewById(R.id.emptyTv);
		findViewById(R.id.moveOutBtn).setOnClickListener(this);
		adapter = new ItemAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RecycleItem item = items.get(position);
				if (item.isFolder()) {
					openFolders.push(item);
					loadItems();
				} else {
					item.marked = !item.marked;
					adapter.notifyDataSetChanged();
				}
			}
		});

		Class<?> unlockScreen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? UnlockActivityApi23.class : UnlockActivity.class;
		Intent intent = new Intent(this, unlockScreen);
		intent.putExtra("enable_fingerprint_on_unlock", true);
		startActivityForResult(intent, REQUEST_UNLOCK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_UNLOCK) {
			if (resultCode == RESULT_OK) {
				unlocked = true;
				loadItems();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (!openFolders.isEmpty()) {
			openFolders.pop();
			loadItems();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.moveOutBtn) {
			final ArrayList<RecycleItem> marked = new ArrayList<>();
			for (RecycleItem item : items) {
				if (item.marked) {
					marked.add(item);
				}
			}
			if (marked.isEmpty()) {
				Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
				return;
			}
			CmdBrowserDialog.createDialog(this, getString(R.string.hidden_zone_move_out),
					Environment.getExternalStorageDirectory().getAbsolutePath(), 4, "", false, new ResultCallback() {
						@Override
						public void run(Object result) {
							String[] picked = (String[]) result;
							if (picked != null && picked.length > 0 && !isFinishing()) {
								moveOut(marked, new File(picked[0]), false);
							}
						}
					});
		}
	}

	/**
	 * When an item of that name is already in the target folder, the user is asked and, on yes,
	 * the same items move again overwriting it.
	 */
	void moveOut(final List<RecycleItem> marked, final File targetFolder, boolean overwrite) {
		MoveFromHiddenZoneProgressDialog2.createAndShow(this, getString(R.string.hidden_zone_move_out),
				getString(R.string.msg_wait_a_moment), targetFolder, marked, true, overwrite, new ResultCallback() {
					@Override
					public void run(Object result) {
						if (!isFinishing()) {
							loadItems();
						}
					}
				}, new ResultCallback() {
					@Override
					public void run(Object error) {
						if (isFinishing() || !(error instanceof MoveFileException)) {
							return;
						}
						MoveFileException e = (MoveFileException) error;
						DialogHelper.showYesNoDialog(HiddenZoneActivity.this, getString(R.string.hidden_cabinet),
								getString(R.string.hidden_zone_overwrite_question, new File(e.getPath()).getName()),
								new ResultCallback() {
									@Override
									public void run(Object yes) {
										if (Boolean.TRUE.equals(yes) && !isFinishing()) {
											moveOut(marked, targetFolder, true);
										}
									}
								});
					}
				});
	}

	/** Lists the opened folder, or at the top level the hidden zone of every volume. */
	void loadItems() {
		if (!unlocked) {
			return;
		}
		items.clear();
		RecycleBinManager manager = new RecycleBinManager();
		if (openFolders.isEmpty()) {
			for (String root : StorageHelper.getStorageRoots(false)) {
				File[] entries = new File(root, ".HiddenCabinet").listFiles();
				if (entries == null) {
					continue;
				}
				for (File entry : entries) {
					try {
						items.add(new RecycleItem(entry, true));
					} catch (RuntimeException e) {
						// .nomedia and other files that are no entries of the zone
					}
				}
			}
		} else {
			RecycleItem folder = openFolders.peek();
			items.addAll(manager.getNameResolver().listChildren(folder.getFile(), folder));
		}
		adapter.notifyDataSetChanged();
		emptyTv.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setSubtitle(openFolders.isEmpty() ? null : openFolders.peek().getHiddenPath());
		}
	}

	class ItemAdapter extends BaseAdapter implements View.OnClickListener {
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
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(HiddenZoneActivity.this).inflate(R.layout.sdopt_find_large_file_list, parent, false);
			}
			RecycleItem item = items.get(position);
			File file = item.getFile();
			CheckBox check = row.findViewById(R.id.fileSelChk);
			check.setTag(position);
			check.setChecked(item.marked);
			check.setOnClickListener(this);
			((TextView) row.findViewById(R.id.fileNameTv)).setText(item.getName());
			((TextView) row.findViewById(R.id.filePathTv)).setText(item.getHiddenPath());
			((TextView) row.findViewById(R.id.fileSizeTv)).setText(item.isFolder() ? ""
					: Formatter.formatFileSize(HiddenZoneActivity.this, file.length()));
			((TextView) row.findViewById(R.id.fileDateTv)).setText(DateFormat.getDateFormat(HiddenZoneActivity.this)
					.format(item.getTimestamp()));
			((ImageView) row.findViewById(R.id.fileIconIv)).setImageDrawable(item.isFolder() ? icons.folderIcon : icons.defaultIcon);
			row.setBackgroundColor(item.marked ? 0x80CCCCCC : Color.TRANSPARENT);
			return row;
		}

		@Override
		public void onClick(View v) {
			RecycleItem item = items.get((Integer) v.getTag());
			item.marked = ((CheckBox) v).isChecked();
			notifyDataSetChanged();
		}
	}
}
