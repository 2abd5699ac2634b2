/*
 * Shows the device's .txt, .html and .xml files grouped by extension in an expandable list, and
 * returns the chosen file's absolute path to the caller under "selected_file_path" with RESULT_OK.
 * onCreate builds the list and starts SearchTask, which gathers files on a background thread from
 * the media store or else by scanning storage paths, then sorts them into per-extension groups. In
 * onPostExecute the task copies its groups into the activity's shared groups and childrenByGroup,
 * passes the flat list to the suggestion adapter, and runs a callback that refreshes the list and
 * expands every group. Picking a row or a suggestion calls openFile, which ends the activity.
 */
package org.test.flashtest.viewer.text.album;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import app.mount.StorageHelper;
import app.bitmapcache.ViewerSettings;
import app.filesearch.DbErrors;
import app.filesearch.FileSearcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.search.newsearch.MediaStoreSearch;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TextAlbumActivity extends MyAppCompatActivity {
	private final String TAG = "TextAlbumActivity";
	
	private BitmapDrawable htmlIcon, docIcon, defaultIcon;
	
	private SearchTask searchTask;
	private FileExpandableAdapter fileAdapter;
	private ArrayAdapterSearchView searchView;
	private SearchAutoCompleteAdapter suggestAdapter;
	private ExpandableListView listView;
	
	/**
	 * groups holds GroupItem entries in display order; childrenByGroup maps each GroupItem.key to
	 * its ArrayList of FileItem. Only onPostExecute writes them, and FileExpandableAdapter reads
	 * them directly.
	 */
	private Vector groups = new Vector();
	private HashMap childrenByGroup = new HashMap();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.text_album_acitivity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ExpandableListView) findViewById(R.id.listView);
		fileAdapter = new FileExpandableAdapter();
		listView.setAdapter(fileAdapter);

		setupViews();

		// Runs after setupViews, so suggestAdapter already exists by the time the task's
		// onPostExecute calls updateItems on it.
		startLoading();
	}

	private void startLoading() {
		// The callback marks the adapter dirty so getGroupCount notifies once more, then expands
		// every group so all files are visible at once.
		searchTask = new SearchTask(new Runnable() {
			
			@Override
			public void run() {
				fileAdapter.setDirty(true);
				fileAdapter.notifyDataSetChanged();
				for (int i = 0; i < fileAdapter.getGroupCount(); i++) {
					listView.expandGroup(i);
				}
			}
		});
		searchTask.startTask(new Void[]{null});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the task keeps onPostExecute from publishing into a destroyed activity, and the
		// dialog is dismissed so its window does not outlive the activity.
		SearchTask task = this.searchTask;
		if (task != null) {
			task.stopTask();
			if (task.progressDialog != null && task.progressDialog.isShowing())
				task.progressDialog.dismiss();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem searchItem = menu.findItem(R.id.action_search);
		ArrayAdapterSearchView searchView = (ArrayAdapterSearchView) searchItem.getActionView();
		// suggestAdapter was created in setupViews during onCreate, so it is non-null when the
		// menu is prepared.
		searchView.setAdapter(suggestAdapter);
		searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	FileItem item = (FileItem) suggestAdapter.getItem(position);
            	if (item != null) {
            		openFile(item.file);
            	}
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		// The bitwise or still calls super but always reports true, so the menu is always shown.
		return super.onPrepareOptionsMenu(menu) | true;
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuItem searchItem;

		getMenuInflater().inflate(R.menu.text_album_menu, menu);
		searchItem = menu.findItem(R.id.action_search);
		// Kept in a field here, while onPrepareOptionsMenu looks the action view up again and
		// wires it through a local variable.
		searchView = (ArrayAdapterSearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_keyword));

		return true;
	}

	private void setupViews() {
        htmlIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.file_html_icon);
        docIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.file_doc_icon);
        defaultIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.file_default_icon);
        suggestAdapter = new SearchAutoCompleteAdapter(TextAlbumActivity.this);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				FileItem e = (FileItem) fileAdapter.getChild(groupPosition, childPosition);
				if (e != null)
					openFile(e.file);
				return false;
			}
		});
	}

	private void openFile(File file) {
		// The caller reads the chosen file from the "selected_file_path" extra of the RESULT_OK
		// intent.
		Intent data = new Intent();
		data.putExtra("selected_file_path", file.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Collects up to limit files in the background and builds groups and children into its own
	 * newGroups and newChildren. These reach the activity only in onPostExecute, on the main
	 * thread, and only when the task was not stopped.
	 */
	private class SearchTask extends CommonTask<Void, Void, Void> {
		private Runnable onFinish;
		private ProgressDialog progressDialog;
		final int limit = 2000;
		/**
		 * Set by stopTask and also in the finally of onPostExecute, so isStopped is true once the
		 * task has finished and a later stopTask skips cancel.
		 */
		private AtomicBoolean cancelled = new AtomicBoolean(false);

		private boolean hasError = false;
		private String errorMessage = "";

		private ArrayList results = new ArrayList();
		private Vector newGroups = new Vector();
		private HashMap newChildren = new HashMap();
		
		public SearchTask(Runnable onFinish) {
			this.onFinish = onFinish;
		}

		private boolean isStopped() {
			// True when the task was stopped or cancelled, or when the activity is finishing;
			// doInBackground checks it between phases.
			return cancelled.get() || isCancelled() || isFinishing();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialogs.showProgressDialog(TextAlbumActivity.this, "", getString(R.string.msg_wait_a_moment));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);

			// Cancelling the dialog with back stops the search and closes the activity, since the
			// list is useless without results.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						stopTask();
						finish();
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			});
		}

		/**
		 * The flag makes repeat calls no-ops; cancel(false) does not interrupt the worker, which
		 * instead polls isStopped, and searchFiles hands the same flag to FileSearcher.
		 */
		public void stopTask() {
			if (!cancelled.get()) {
				cancelled.set(true);
				cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isStopped())
				return null;

			try {
				ArrayList<File> resultList = new ArrayList<File>();
				MediaStoreSearch.SortOrder sortOrder = MediaStoreSearch.SortOrder.NAME_ASC;
				int searchResult = 0;
				// The media store is queried only if it has a data column. An
				// IllegalArgumentException that DbErrors sees as an invalid-column error also
				// falls back to the folder scan; any other one is rethrown to the outer catch.
				if (MediaStoreSearch.hasDataColumn(TextAlbumActivity.this)) {
					try {
						MediaStoreSearch mss = new MediaStoreSearch();
						searchResult = mss.searchTextFilesWithLimit(TextAlbumActivity.this, resultList, sortOrder, limit);
					} catch (IllegalArgumentException e) {
						if (DbErrors.isInvalidColumnDataError(e)) {
							// fall back to scanning the storage folders directly
							searchResult = searchFiles(resultList);
						} else {
							throw e;
						}
					}
				} else {
					// media store unusable: scan the storage folders directly
					searchResult = searchFiles(resultList);
				}

				AppLog.logDebug(TAG, "searchResult=" + searchResult);

				ArrayList listTxt = new ArrayList();
				ArrayList listHeml = new ArrayList();
				ArrayList listXml = new ArrayList();
				
				for (File f : resultList) {
					FileItem e = new FileItem();
					e.file = f;
					try {
						// A date that fails to format leaves modified as an empty string and is
						// only logged.
						e.modified = ViewerSettings.dateFormat.format(new Date(f.lastModified()));
					} catch (Exception e1) {
						e.modified = "";
						AppLog.logThrowable(e1);
					}
					e.size = Formatter.formatFileSize(TextAlbumActivity.this, f.length());

					// Only txt, html and xml are kept, with type codes 96, 36 and 97; files with
					// any other extension are dropped.
					String ext = FileUtils2.getFileExtension(f).toLowerCase();
					if ("txt".equals(ext)) {
						e.type = 96;
						listTxt.add(e);
					} else if ("html".equals(ext)) {
						e.type = 36;
						listHeml.add(e);
					} else if ("xml".equals(ext)) {
						e.type = 97;
						listXml.add(e);
					}
				}

				if (isStopped())
					return null;
				// A group is added only when its list is non-empty, so groups keep the order txt,
				// html, xml with empty ones skipped; a label reads like "TXT (12)".
				if (listTxt.size() > 0) {
					sortByName(listTxt);
					newGroups.add(new GroupItem("txt", String.format("TXT (%d)", listTxt.size())));
					newChildren.put("txt", listTxt);
				}
				
				if (isStopped())
					return null;
				if (listHeml.size() > 0) {
					sortByName(listHeml);
					newGroups.add(new GroupItem("html", String.format("HTML (%d)", listHeml.size())));
					newChildren.put("html", listHeml);
				}
				
				if (isStopped())
					return null;
				if (listXml.size() > 0) {
					sortByName(listXml);
					newGroups.add(new GroupItem("xml", String.format("XML (%d)", listXml.size())));
					newChildren.put("xml", listXml);
				}
				
				if (isStopped())
					return null;
				
				// The flat list for the suggestions follows the same group order.
				results.addAll(listTxt);
				results.addAll(listHeml);
				results.addAll(listXml);
			} catch (Exception e) {
				// An exception with no message leaves hasError false, so onPostExecute still
				// publishes whatever groups were built before it.
				AppLog.logThrowable(e);
				if (StringUtils.isNotEmpty(e.getMessage())) {
					hasError = true;
					errorMessage = e.getMessage();
				}
			}
			return null;
		}

		private int searchFiles(ArrayList resultList) {
			// getStoragePaths(false) supplies the root folders. The shared limit and the cancelled
			// flag let the scan stop early.
			List<String> files = StorageHelper.getStoragePaths(false);

			ArrayList<File> searchFolders = new ArrayList<File>();
			for (String p : files) {
				searchFolders.add(new File(p));
			}

			FileSearcher mainFileSearch = new FileSearcher();
			return mainFileSearch.searchFilesAndClear(searchFolders, resultList, limit, true, true, cancelled);
		}

		private void sortByName(ArrayList list) {
			// Compares file names with String.compareTo, which is case-sensitive: "Zeta.txt" sorts
			// before "alpha.txt" because uppercase code points are lower.
			Collections.sort(list, new Comparator() {

				public int compare(FileItem f1, FileItem f2) {
					return f1.file.getName().compareTo(f2.file.getName());
				}

				@Override
				public int compare(Object lhs, Object rhs) {
					return compare((FileItem) lhs, (FileItem) rhs);
				}
			});
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				try {
					// The dialog is dismissed first, even when the task was stopped.
					if (this.progressDialog != null && progressDialog.isShowing())
						this.progressDialog.dismiss();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				if (isStopped()) {
					return;
				}

				// An error with a message is shown as a long toast and closes the activity;
				// otherwise the results are merged into the shared collections and the callback
				// runs.
				if (hasError && StringUtils.isNotEmpty(errorMessage)) {
					Toasts.showToastDuration(TextAlbumActivity.this, errorMessage, Toast.LENGTH_LONG);
					finish();
				} else {
					groups.addAll(newGroups);
					childrenByGroup.putAll(newChildren);
					suggestAdapter.updateItems(results);
					if (onFinish != null)
						onFinish.run();
				}
			} finally {
				// Marks the task as finished in every case, so isStopped is true afterwards.
				cancelled.set(true);
			}
		}
	}

	/**
	 * Builds the expandable list straight from the activity's groups and childrenByGroup; the
	 * dirty flag repeats the extra notify that the suggestion adapter uses.
	 */
	class FileExpandableAdapter extends CustomBaseExpandableListAdapter implements View.OnClickListener {
		private AtomicBoolean dirty = new AtomicBoolean(false);
		private int defaultColor;
		/**
		 * The accent color marks expanded group headers, and defaultColor is restored for
		 * collapsed ones.
		 */
		private int selectedColor = ColorUtil.getAccentColor(TextAlbumActivity.this);

		public FileExpandableAdapter() {
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			try {
				if (groupPosition >= 0 && groupPosition < groups.size()) {
					GroupItem key = (GroupItem) groups.get(groupPosition);
					if (key != null) {
						ArrayList list = (ArrayList) childrenByGroup.get(key.key);
						// A negative childPosition makes list.get throw; that exception is caught,
						// logged and turned into null like any other bad position.
						if (list != null && childPosition < list.size()) {
							return list.get(childPosition);
						}
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ViewGroup childView = null;
			ChildViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(TextAlbumActivity.this.LAYOUT_INFLATER_SERVICE);
				childView = (ViewGroup) inflater.inflate(R.layout.text_album_expandable_child, parent, false);

				holder = new ChildViewHolder();
				holder.iconView = (ImageView) childView.findViewById(R.id.fileIconIv);
				holder.nameView = (TextView) childView.findViewById(R.id.fileNameTv);
				holder.pathView = (TextView) childView.findViewById(R.id.filePathTv);
				holder.sizeView = (TextView) childView.findViewById(R.id.fileSizeTv);
				holder.dateView = (TextView) childView.findViewById(R.id.fileDateTv);

				childView.setTag(holder);
			} else {
				childView = (ViewGroup) convertView;
				holder = (ChildViewHolder) childView.getTag();
			}

			FileItem e = (FileItem) getChild(groupPosition, childPosition);
			if (e != null) {
				holder.nameView.setText(e.file.getName());
				if (e.file.getParentFile() != null)
					holder.pathView.setText(e.file.getParentFile().getAbsolutePath());
				holder.sizeView.setText(e.size);
				holder.dateView.setText(e.modified);
				holder.iconView.setTag(R.id.thumbImageUniversalLoader, childPosition);

				// Masking keeps the high nibble: 97 & 0xf0 gives 96, so xml shares the doc icon
				// with txt, while 36 & 0xf0 gives 32 and is handled by the next test.
				if ((e.type & 0xf0) == 96) {
					holder.iconView.setImageDrawable(docIcon);
				} else if (e.type == 36) {
					holder.iconView.setImageDrawable(htmlIcon);
				} else {
					holder.iconView.setImageDrawable(defaultIcon);
				}
			}

			return childView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			try {
				if (groupPosition >= 0 && groupPosition < groups.size()) {
					GroupItem key = (GroupItem) groups.get(groupPosition);
					if (key != null) {
						ArrayList list = (ArrayList) childrenByGroup.get(key.key);
						if (list != null)
							return list.size();
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			try {
				if (groupPosition >= 0 && groupPosition < groups.size())
					return groups.get(groupPosition);
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return null;
		}

		@Override
		public int getGroupCount() {
			// The first call after setDirty(true) clears the flag and notifies once more, then
			// returns the current size.
			if (dirty.get()) {
				dirty.set(false);
				notifyDataSetChanged();
			}
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			ViewGroup groupView = null;
			GroupViewHolder holder = null;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(TextAlbumActivity.this.LAYOUT_INFLATER_SERVICE);
				groupView = (ViewGroup) inflater.inflate(R.layout.text_album_expandable_grp, parent, false);

				holder = new GroupViewHolder();
				holder.nameView = (TextView) groupView.findViewById(R.id.nameTv);

				groupView.setTag(holder);

				// Zero means not yet captured; the color comes from the first header that is
				// inflated and is reused for collapsed groups.
				if (defaultColor == 0) {
					defaultColor = holder.nameView.getTextColors().getDefaultColor();
				}
			} else {
				groupView = (ViewGroup) convertView;
				holder = (GroupViewHolder) groupView.getTag();
			}

			GroupItem e = (GroupItem) getGroup(groupPosition);
			if (e != null) {
				if (listView.isGroupExpanded(groupPosition)) {
					holder.nameView.setTextColor(selectedColor);
				} else {
					holder.nameView.setTextColor(defaultColor);
				}
				holder.nameView.setText(e.label);
			}

			return groupView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public void setDirty(boolean dirty) {
			this.dirty.set(dirty);
		}

		@Override
		public void onClick(View v) {

		}
	}

	/**
	 * size holds the formatted length, modified holds the formatted date or an empty string, and
	 * type holds the extension code set in doInBackground.
	 */
	public static class FileItem {
		File file;
		String size;
		String modified;
		int type;
	}

	class GroupItem {
		/**
		 * key links the group to its child list in childrenByGroup; label is the header text with
		 * the file count.
		 */
		String key;
		String label;
		public GroupItem(String key, String label) {
			this.key = key;
			this.label = label;
		}
	}

	class ChildViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView pathView;
		TextView sizeView;
		TextView dateView;
	}
	
	class GroupViewHolder {
		TextView nameView;
	}
}
