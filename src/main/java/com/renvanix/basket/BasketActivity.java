/*
 * Keeps a persisted basket of file paths in five categories (image, audio, video, application and
 * other files), shown as one list with a header before each category's rows. onCreate builds the
 * views and starts LoadSelectionTask, which reads one "||"-separated preference string per
 * category into itemList and only then attaches BasketAdapter over that same list. Files picked
 * through the spinner's picker activities or the file browser dialog are inserted into itemList by
 * addFiles. The menu selects, deselects or deletes rows in the list. OK runs a save task that
 * writes each category's rows back to default SharedPreferences and then finishes.
 */
package com.renvanix.basket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.renvanix.album.CustomGalleryActivity;
import com.renvanix.apk.CustomApkActivity;
import com.renvanix.audio.CustomAudioActivity;
import com.renvanix.video.CustomVideoActivity;

import app.ftp.command.FtpEntry;

import callback.BiCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

import text.DelimitedList;

/**
 * Serves as the click listener for the OK and close buttons; list clicks are handled by
 * BasketAdapter.
 */
public class BasketActivity extends MyAppCompatActivity implements View.OnClickListener {
	private Toolbar toolbar = null;
	private ListView listView = null;
	private Button okButton = null;
	private Button closeButton = null;
	private Spinner mediaSpinner = null;
	private View loadingBar = null;
	/**
	 * Kept so onPause can cancel the load when the activity is finishing.
	 */
	private LoadSelectionTask loadTask = null;

	/**
	 * Stays null until OK is first pressed; a later OK press only finishes instead of saving
	 * again.
	 */
	private CommonTask saveTask = null;
	/**
	 * Starting folder for the file browser dialog; onCreate sets it to the external storage root
	 * and each browse that reports a folder replaces it.
	 */
	private String currentDir = null;

	/**
	 * TYPE_* values are stored in BasketItem.category, while ITEM_HEADER and ITEM_ROW are view
	 * types; getViewTypeCount returns 2, so the view types must stay 0 and 1.
	 */
	private final int TYPE_IMAGE = 0;
	private final int TYPE_AUDIO = 1;
	private final int ITEM_HEADER = 0;
	private final int ITEM_ROW = 1;
	private final int TYPE_VIDEO = 2;
	private final int TYPE_APK = 3;
	private final int TYPE_INNER = 4;

	/**
	 * Raw list of BasketItem with headers and rows interleaved in category order; the adapter
	 * holds this same list, so changes show after notifyDataSetChanged.
	 */
	private List itemList = null;

	/**
	 * Looks up views from the content layout, so it must run after setContentView.
	 */
	private void __buildUp() {
		toolbar = findViewById(R.id.toolBar);
		//set the tool bar menu
		toolbar.inflateMenu(R.menu.wt_mainactionbarmenu);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = findViewById(R.id.listView);
		okButton = findViewById(R.id.btnOK);
		closeButton = findViewById(R.id.btnClose);
		mediaSpinner = findViewById(R.id.selectMediaSpinner);
		loadingBar = findViewById(R.id.loadingBar);

		closeButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

		mediaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View v, int position, long id) {
				// Positions 1 to 4 open a picker with request code equal to the position, and
				// onActivityResult passes that code to addFiles as the category. Resetting the
				// spinner to position 0, which does nothing here, lets the same entry be chosen
				// again.
				if (position >= 0) {
					switch (position) {
						case 1:
							Intent intent = new Intent(BasketActivity.this, CustomGalleryActivity.class);
							startActivityForResult(intent, 1);
							mediaSpinner.setSelection(0);
							break;

						case 2:
							intent = new Intent(BasketActivity.this, CustomAudioActivity.class);
							startActivityForResult(intent, 2);
							mediaSpinner.setSelection(0);
							break;

						case 3:
							intent = new Intent(BasketActivity.this, CustomVideoActivity.class);
							startActivityForResult(intent, 3);
							mediaSpinner.setSelection(0);
							break;

						case 4:
							intent = new Intent(BasketActivity.this, CustomApkActivity.class);
							startActivityForResult(intent, 4);
							mediaSpinner.setSelection(0);
							break;

						case 5:
							Context context = BasketActivity.this;
							// Results come back through selectionChanged; only entries whose name
							// is an existing regular file are kept and added as category 5, the
							// other-files group.
							SelectFileBrowserDialog.createAndShow(context, context.getString(R.string.msg_select_file), currentDir, 14, new File("/"), false, new BiCallback<FtpEntry[], String>() {
								@Override
								public void onResult(FtpEntry[] ftpEntries, String path) {
									selectionChanged(ftpEntries, path);
								}//onResult

								public void selectionChanged(FtpEntry[] entryArray, String selectDirPath) {
									if (entryArray == null)
										return;
									if (ActivityUtils.isActivityGone(BasketActivity.this))
										return;
									if (entryArray.length < 1) {
										Context context = BasketActivity.this;
										Toasts.showToastDuration(context, context.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
										return;
									}
									// Remembers the browsed folder so the next browse opens there.
									if (StringUtils.isNotEmpty(selectDirPath)) {
										currentDir = selectDirPath;
									}
									List<String> fileList = new ArrayList<>();
									for (int i = 0; i < entryArray.length; i++) {
										File file = new File(entryArray[i].getName());
										if (file.isFile() && file.exists()) {
											fileList.add(file.getAbsolutePath());
										}
									}
									if (fileList.size() > 0) {
										String[] array = fileList.toArray(new String[0]);
										addFiles(5, array);
									}
								}
							});
							mediaSpinner.setSelection(0);
							break;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}
		});
	}

	/**
	 * Loads the saved basket items.
	 */
	private void loadItems() {
		loadingBar.setVisibility(View.VISIBLE);
		((TextView) loadingBar.findViewById(R.id.common_loadingbar_txt_loading)).setText(R.string.loading);
		// Replaced before the task starts so the task fills a fresh list; the adapter is attached
		// only when loading completes.
		itemList = new ArrayList();

		loadTask = new LoadSelectionTask();
		loadTask.startTask(new Void[]{null});
	}

	/**
	 * Maps a category code from 1 to 5 onto a TYPE_* value; any other code returns with no change.
	 */
	private void addFiles(int categoty, String[] array) {
		int rtnType = -1;
		if (categoty == 1)
			rtnType = TYPE_IMAGE;
		else if (categoty == 2)
			rtnType = TYPE_AUDIO;
		else if (categoty == 3)
			rtnType = TYPE_VIDEO;
		else if (categoty == 4)
			rtnType = TYPE_APK;
		else if (categoty == 5)
			rtnType = TYPE_INNER;

		if (rtnType == -1) {
			return;
		}
		// insert after the last item of the same category
		boolean foundFirst = false;
		int i;
		// Finds the end of the run of items in the target category, header included. Example:
		// [image header, image row, audio header, audio row, video header, ...] adding audio sets
		// foundFirst at index 2 and breaks at index 4, so new rows go in right after the audio
		// row.
		for (i = 0; i < itemList.size(); i++) {
			BasketItem data = (BasketItem) itemList.get(i);
			if (data.category == rtnType) {
				foundFirst = true;
			} else {
				if (foundFirst) {
					break;
				}
			}
		}
		// i can only stay 0 when the list is empty, so this puts new rows at the end. A category
		// with no items lets the loop run to the end, which also appends.
		if (i == 0) {
			i = itemList.size();
		}
		int idx = i;
		for (int k = 0; k < array.length; k++) {
			String data = array[k];
			// The label keeps only the last 30 characters; a 45-character path is shown from index
			// 15 on, while fullPath keeps the whole path.
			if (data.length() > 30)
				data = data.substring(data.length() - 30);
			itemList.add(idx++, new BasketItem(data, rtnType, ITEM_ROW, array[k]));
		}
		((BasketAdapter) getListAdapter()).notifyDataSetChanged();
	}

	/**
	 * Returns null until LoadSelectionTask has attached the adapter.
	 */
	protected ListAdapter getListAdapter() {
		return listView.getAdapter();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean isOK = false;
		if (resultCode == Activity.RESULT_OK) {
			// Accepts only codes 1 to 5, which match the spinner positions; the picked paths
			// arrive as the string array extra "extra_select_files".
			if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4 || requestCode == 5)
				isOK = true;
		}
		if (isOK) {
			try {
				String[] array = data.getStringArrayExtra("extra_select_files");
				if (array != null)
					addFiles(requestCode, array);
			} catch (Exception e) {
				AppLog.logThrowable(e);
				if (e.getMessage() != null)
					Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cancels without interrupting; saveSelection checks isCancelled between steps and skips
		// apply, so a cancelled save leaves the stored values unchanged.
		if (saveTask != null) {
			saveTask.cancel(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (closeButton == v) {
			finish();
		} else if (okButton == v) {
			// Disabling the button blocks repeat taps while the save runs.
			v.setClickable(false);
			if (saveTask != null) {
				finish();
			} else {
				saveTask = new CommonTask<Integer, Void, Void>() {
					protected Void saveSelection(Integer... params) {
						if (isCancelled())
							return null;
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BasketActivity.this);
						SharedPreferences.Editor editor = prefs.edit();
						// keyStrings and keyTypes are parallel and in the same order the loader
						// reads. Each category is saved as every row's fullPath followed by "||",
						// e.g. rows /a.jpg and /b.jpg give "/a.jpg||/b.jpg||", and an empty
						// category gives "".
						String[] keyStrings = {"pref_img_files_key", "pref_audio_files_key", "pref_video_files_key", "pref_apk_files_key", "pref_inner_files_key"};
						int[] keyTypes = {TYPE_IMAGE, TYPE_AUDIO, TYPE_VIDEO, TYPE_APK, TYPE_INNER};
						for (int i = 0; i < keyStrings.length; i++) {
							if (isCancelled())
								break;
							String data = "";
							for (int k = 0; k < itemList.size(); k++) {
								if (isCancelled())
									break;
								BasketItem item = (BasketItem) itemList.get(k);
								if (item.category == keyTypes[i]) {
									// Headers carry no fullPath, so only rows are written.
									if (item.viewType == ITEM_ROW) {
										data += item.fullPath + "||";
									}
								}
							}
							editor.putString(keyStrings[i], data);
						}
						// Puts made to the editor take effect only through apply, so nothing is
						// written once the task is cancelled.
						if (!isCancelled())
							editor.apply();
						return null;
					}//saveSelection

					@Override
					protected void onPreExecute() {
						loadingBar.setVisibility(View.VISIBLE);
					}

					@Override
					protected void onPostExecute(Void result) {
						// A cancelled save neither hides the loading bar nor finishes.
						if (isCancelled())
							return;
						loadingBar.setVisibility(View.GONE);
						finish();
					}

					@Override
					protected Void doInBackground(Integer... params) {
						return saveSelection(params);
					}

					@Override
					protected void onCancelled() {
					}
				};
				// saveSelection ignores its parameters, so null is passed.
				saveTask.startTask((Integer[]) null);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentUtils.applyLanguage(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_basketlist);
		__buildUp();
		loadItems();
		// Set after loadItems starts; it is read only when the user opens the file browser.
		currentDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	}//onCreate

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wt_file_selector_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			// These actions work only after loading has attached the adapter.
			case R.id.menu_select_all:
				if (getListAdapter() != null)
					((BasketAdapter) getListAdapter()).selectAll();
				break;

			case R.id.menu_deselect_all:
				if (getListAdapter() != null)
					((BasketAdapter) getListAdapter()).deselectAll();
				break;

			case R.id.menu_delete:
				if (getListAdapter() != null)
					((BasketAdapter) getListAdapter()).deleteSelected();
				break;

			default:

		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The load is cancelled with interruption only when the activity is really closing, not on
		// an ordinary pause.
		if (isFinishing()) {
			loadingBar.setVisibility(View.GONE);
			if (loadTask != null) {
				loadTask.stopTask();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// show the delete menu
		MenuItem item = menu.findItem(R.id.menu_delete);
		if (item != null) {
			item.setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reads the saved paths off the UI thread and appends them straight into itemList; the list is
	 * not shown until onPostExecute attaches the adapter.
	 */
	class LoadSelectionTask extends CommonTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingBar.setVisibility(View.VISIBLE);
		}

		public void stopTask() {
			this.cancel(true);
		}

		@Override
		protected Void doInBackground(Void params[]) {
			if (isCancelled())
				return null;
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(BasketActivity.this);
			int[] keyTypes = {TYPE_IMAGE, TYPE_AUDIO, TYPE_VIDEO, TYPE_APK, TYPE_INNER};
			String[] keyStrings = {"pref_img_files_key", "pref_audio_files_key", "pref_video_files_key", "pref_apk_files_key", "pref_inner_files_key"};
			// Header labels, aligned by index with keyTypes and keyStrings.
			String[] categoryStrings = new String[]{getString(R.string.image), getString(R.string.music), getString(R.string.video), getString(R.string.application), getString(R.string.file)};
			for (int i = 0; i < keyStrings.length; i++) {
				if (isCancelled())
					break;
				// A header is added for every category even when it has no rows, so addFiles
				// always finds a run to insert into.
				itemList.add(new BasketItem(categoryStrings[i], keyTypes[i], ITEM_HEADER));
				String data = sharedPref.getString(keyStrings[i], "");
				if (data.length() > 0) {
					// The saved strings end with "||", so a token can be empty; trimmed empty
					// tokens are skipped below.
					DelimitedList list = new DelimitedList(data, "||");
					for (int k = 0; k < list.getCount(); k++) {
						if (isCancelled())
							break;
						String fullPath = list.getToken(k).trim();
						if (fullPath.length() == 0)
							continue;
						String label = fullPath;
						if (label.length() > 30)
							label = label.substring(label.length() - 30);
						itemList.add(new BasketItem(label, keyTypes[i], ITEM_ROW, fullPath));
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The loading bar is hidden even when cancelled, but the adapter is attached only for
			// a completed load.
			loadingBar.setVisibility(View.GONE);
			if (isCancelled())
				return;
			listView.setAdapter(new BasketAdapter(itemList));
		}
	}

	/**
	 * Wraps the activity's itemList without copying it, so edits made here and by addFiles reach
	 * the same data. Handles row checkbox clicks and header clicks itself.
	 */
	class BasketAdapter extends BaseAdapter implements View.OnClickListener {
		private List items = null;

		public BasketAdapter(List items) {
			this.items = items;
		}

		/**
		 * Removes checked items while walking by index; i-- makes the next pass check the element
		 * that shifted into the freed slot. Headers are never checked, so only rows are removed.
		 */
		public void deleteSelected() {
			int count = 0;
			for (int i = 0; i < items.size(); i++) {
				BasketItem data = (BasketItem) items.get(i);
				if (data.checked) {
					items.remove(i);
					count++;
					i--;
				}
			}
			String msg = String.format("%d items is deleted", count);
			Toasts.showToastDuration(BasketActivity.this, msg, Toast.LENGTH_SHORT);
			notifyDataSetChanged();
		}

		/**
		 * The count covers rows only, since headers are skipped.
		 */
		public void selectAll() {
			int count = 0;
			for (Object obj : items) {
				BasketItem data = (BasketItem) obj;
				if (data.viewType == ITEM_ROW) {
					data.checked = true;
					count++;
				}
			}
			String msg = String.format("%d items is selected", count);
			Toasts.showToastDuration(BasketActivity.this, msg, Toast.LENGTH_SHORT);
			notifyDataSetChanged();
		}

		/**
		 * Mirrors selectAll but clears every row's checked flag.
		 */
		public void deselectAll() {
			int count = 0;
			for (Object obj : items) {
				BasketItem data = (BasketItem) obj;
				if (data.viewType == ITEM_ROW) {
					data.checked = false;
					count++;
				}
			}
			String msg = String.format("%d items is unselected", count);
			Toasts.showToastDuration(BasketActivity.this, msg, Toast.LENGTH_SHORT);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			if (position >= 0 && position < items.size()) {
				item = items.get(position);
			} else {
				item = null;
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * An out-of-range position is treated as a row.
		 */
		public int getItemViewType(int position) {
			BasketItem item = (BasketItem) getItem(position);
			if (item != null)
				return item.viewType;
			else
				return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup rootView = null;
			ViewHolder holder = null;
			int itemType = getItemViewType(position);
			// ListView hands back only a recycled view of the same view type, so the stored holder
			// matches the layout. A header layout may have no selChk, which leaves checkBox null;
			// it is used only for rows.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				switch (itemType) {
					case ITEM_HEADER:
						rootView = (ViewGroup) inflater.inflate(R.layout.wifi_basket_bar, parent, false);
						break;

					case ITEM_ROW:
						rootView = (ViewGroup) inflater.inflate(R.layout.wifi_basket_row, parent, false);
						break;

				}
				holder.textView = rootView.findViewById(R.id.txtTv);
				holder.checkBox = rootView.findViewById(R.id.selChk);
				rootView.setTag(holder);
			} else {
				rootView = (ViewGroup) convertView;
				holder = (ViewHolder) rootView.getTag();
			}
			BasketItem data = (BasketItem) getItem(position);
			if (data != null) {
				switch (itemType) {
					case ITEM_HEADER:
						holder.textView.setText(data.label);
						// The header's position is stored under the txtTv id key; onClick treats a
						// LinearLayout click as a header click and reads it back.
						rootView.setTag(R.id.txtTv, position);
						rootView.setOnClickListener(this);
						break;

					case ITEM_ROW:
						holder.textView.setText(data.label);
						// Positions are set on every bind because a recycled checkbox may now
						// stand for another row.
						holder.checkBox.setTag(position);
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.checkBox.setOnClickListener(this);
						if (data.checked) {
							holder.checkBox.setChecked(true);
						} else {
							holder.checkBox.setChecked(false);
						}
						break;

				}
			}
			return rootView;
		}

		@Override
		public void onClick(View v) {
			if (v instanceof CheckBox) {
				Object obj = v.getTag();
				if (obj == null || !(obj instanceof Integer)) {
					return;
				}
				int position = (Integer) obj;
				BasketItem data = (BasketItem) getItem(position);
				if (data != null) {
					// The checkbox has already shown its new state, so only the model flag is
					// flipped and no refresh is needed.
					data.checked = !data.checked;
				}
			} else if (v instanceof LinearLayout) {
				Object obj = v.getTag(R.id.txtTv);
				if (obj == null || !(obj instanceof Integer)) {
					return;
				}
				int position = (Integer) obj;
				BasketItem data = (BasketItem) getItem(position);
				if (data != null) {
					if (data.viewType != ITEM_HEADER)
						return;
					// a header click toggles all rows of its category
					final int category = data.category;// save categoty;
					// expanded records the header's last toggle: the first click sets expanded to
					// true and checks every row in the category, and the next click unchecks them
					// all.
					final boolean checkeState = !data.expanded;
					for (Object aItem : items) {
						BasketItem pdata = (BasketItem) aItem;
						if (pdata.category != category)
							continue;
						if (pdata.viewType == ITEM_HEADER)
							continue;
						pdata.checked = checkeState;
					}
					data.expanded = checkeState;
					notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Caches the text and checkbox lookups so recycled views skip findViewById.
	 */
	class ViewHolder {
		TextView textView;
		AppCompatCheckBox checkBox;
	}

	/**
	 * Headers use the three-argument constructor and leave fullPath null; expanded is used only on
	 * headers, as the toggle state for their category.
	 */
	class BasketItem {
		public BasketItem(String lPath, int cat, int viewType, String fPath) {
			label = lPath;
			checked = false;
			fullPath = fPath;
			category = cat;
			this.viewType = viewType;
		}

		public BasketItem(String lPath, int cat, int viewType) {
			label = lPath;
			category = cat;
			this.viewType = viewType;
		}

		public String label;
		public String fullPath;
		public boolean checked;
		public int category;
		public int viewType;
		public boolean expanded;
	}
}
