/*
 * Shows a folder browser and returns to the caller either the folder being shown or the absolute
 * paths of entries ticked in the list, as an Intent result. onCreate reads the MODE, EXT and
 * INIPATH extras, picks a starting folder, wires the buttons and calls loadDirectory, which lists
 * currentPath, sorts the rows and installs a fresh FileListAdapter. Navigation rewrites the shared
 * currentPath string and reloads. A Stack of ScrollState records the list position on each descent
 * and is popped on each ascent. Selection lives in the selected flag of each FileEntry, which the
 * adapter toggles and the OK button later reads from entries.
 */
package com.renvanix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.bitmapcache.ScrollState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.Toasts;

public class FileSelectorActivity extends MyAppCompatActivity {
	private final String logTag = "FileSelectorActivity";
	// inputs
	private String mode = null;
	/**
	 * Set only when the starting path is not a directory; nothing in this class reads it.
	 */
	private String initialFileName;
	private Button okButton, cancelButton;
	private TextView pathText;	
	private EditText fileNameEdit;

	/**
	 * Absolute folder being shown, kept without a trailing slash except for the root "/", which
	 * the path joining and parent stepping below rely on.
	 */
	private String currentPath;

	private ListView listView;
	
	/**
	 * Rebuilt by each loadDirectory; the same list object is handed to the adapter, so flags set
	 * through the adapter are visible to returnSelectedFiles.
	 */
	private List entries = null;
	/**
	 * Holds one ScrollState per folder level entered through a row click; climbing up pops one to
	 * put the parent list back where it was.
	 */
	private Stack history;
	/**
	 * Only element 0 is used, matched against the lower-cased file name, so a filter must be given
	 * in lower case to match anything.
	 */
	private String[] extensions=null;

	/**
	 * -1 after resetScrollState means no saved position; restoreScrollState clamps it to 0.
	 */
	private int savedPosition = 0;
	private int savedOffset = 0;
	
	/**
	 * Fill the list view with the current folder.
	 */
	private void loadDirectory() {
		// listFiles gives null when the path is unreadable or not a folder, which the branch below
		// handles.
		final File[] files = new File(currentPath).listFiles();
		if (files == null) {
			Toasts.showToastDuration(this, getString(R.string.access_denied), 0);
			// On failure the code steps to the parent and retries recursively until a folder lists
			// or the path stops changing, e.g. "/storage/x" to "/storage" (cut at last slash) to
			// "/" (last slash at index 0, so substring(0, 1)), and "/" maps to itself, which ends
			// the recursion.
			String lastPath = currentPath;
			// go back to parent folder.
			if (currentPath.lastIndexOf("/") <= 0)
				currentPath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
			else
				currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
			// is top folder ? quit function.
			if (lastPath.equals(currentPath))
				return;
			else
				loadDirectory();
			return;
		}
		// The path label is only updated once a folder has actually been listed.
		pathText.setText(currentPath);

		// Clear previous list if has.
		if (entries != null)
			entries.clear();
		// Start building new list.
		entries = new ArrayList();
		// If current directory is not the top folder, it has parent folder.
		if (!currentPath.equals("/"))
			entries.add(new FileEntry("..", true, true));
		// Collect directories and files; files are filtered by the first extension if given.
		for (File currentFile : files) {
			if (currentFile.isDirectory()) {
				entries.add(new FileEntry(currentFile.getName(), true));
			} else {
				if (this.extensions != null) {
					String filename = currentFile.getName();
					String filenameL = filename.toLowerCase();
					// An empty EXT array hides every file, while a missing EXT shows them all.
					if (this.extensions.length > 0 && filenameL.endsWith(this.extensions[0]))
						entries.add(new FileEntry(filename, false));
				} else {
					entries.add(new FileEntry(currentFile.getName(), false));
				}
			}
		}

		// Parent entry first, then directories, then files, each by name.
		Collections.sort(this.entries, new Comparator() {
			// The ".." row always sorts first, then folders before files, then names compared
			// without case, e.g. "..", "b", "C", "a.txt".
			int compareEntries(FileEntry e1, FileEntry e2) {
				if ("..".equals(e1.name))
					return -1;
				if ("..".equals(e2.name))
					return 1;
				if (e1.isDirectory && !e2.isDirectory)
					return -1;
				else if (!e1.isDirectory && e2.isDirectory)
					return 1;
				else
					return e1.name.compareToIgnoreCase(e2.name);
			}

			@Override
			public int compare(Object arg0, Object arg1) {
				return compareEntries((FileEntry) arg0, (FileEntry) arg1);
			}
		});

		// The click listener and a brand new adapter are installed on every load, so selection
		// flags from the previous folder are dropped.
		getListView().setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				onItemClicked(parent, view, position, id);
			}
		});
		getListView().setAdapter(new FileListAdapter(entries));
	}

	/**
	 * The position indexes the current adapter's list, which is the sorted entries list.
	 */
	private void onItemClicked(AdapterView parent, View view, int position, long id) {
		FileEntry entry = (FileEntry) getListAdapter().getItem(position);
		// Go back to parent folder ?
		if (entry.isDirectory && entry.name.equals("..")) {
			// Same parent step as above: "/a" becomes "/", "/a/b" becomes "/a".
			if (currentPath.lastIndexOf("/") <= 0)
				currentPath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
			else
				currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));

			// Reset first so that, if history is empty, restoreScrollState falls back to the top
			// of the list rather than a stale position.
			resetScrollState();
			loadDirectory();
			restoreScrollState();
		} else if (entry.isDirectory) {
			// Open new sub folder
			if (currentPath.equals("/"))
				currentPath += entry.name;
			else
				currentPath += "/" + entry.name;
			// Saved before loading so the captured position belongs to the folder being left,
			// ready to be popped when the user comes back up.
			saveScrollState();
			loadDirectory();
		} else if ("UPLOAD_FILE_SEL".equals(mode)) {
		} else if ("SAVE".equals(mode)) {
		} else if ("DIR".equals(mode)) {
		}
	}

	/**
	 * Returns the folder being shown under the "DIRPATH" extra.
	 */
	private void returnCurrentDir() {
		Intent retIntent = new Intent();
		retIntent.putExtra("DIRPATH", currentPath);
		setResult(Activity.RESULT_OK, retIntent);
		finish();
	}

	/**
	 * Collects every ticked entry as an absolute path, avoiding a double slash at the root; with
	 * nothing ticked the result is RESULT_CANCELED.
	 */
	private void returnSelectedFiles() {
		List<String> selectedFiles = new ArrayList<String>();
		for (int i=0;i<entries.size();i++) {
			FileEntry fe = (FileEntry) entries.get(i);
			if (fe.selected) {
				String sel = currentPath.equals("/")? "/" + fe.name : currentPath + "/" + fe.name;
				selectedFiles.add(sel);
			}
		}
		if (selectedFiles.size() > 0) {
			String[] selFiles = new String[selectedFiles.size()];
			selectedFiles.toArray(selFiles);
			Intent retIntent = new Intent();
			retIntent.putExtra("extra_select_files", selFiles);
			setResult(Activity.RESULT_OK, retIntent);
			selectedFiles.clear();
			finish();
		} else {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	private void resetScrollState() {
		savedPosition = -1;
		savedOffset = 0;
	}
	/**
	 * Uses the popped state when there is one, otherwise the values left by resetScrollState, i.e.
	 * top of list.
	 */
	private void restoreScrollState() {
		if (!history.isEmpty()) {
			ScrollState ss = (ScrollState) history.pop();
			savedPosition = ss.position;
			savedOffset = ss.offset;
		}
		this.listView.setSelectionFromTop(savedPosition < 0 ? 0 : savedPosition, savedOffset);
		// The same position is applied again 100 ms later, skipped if the activity is already
		// finishing.
		this.listView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (isFinishing())
					return;
				FileSelectorActivity.this.listView.setSelectionFromTop(savedPosition < 0 ? 0 : savedPosition, savedOffset);
			}
		}, 100);
	}
	
	/**
	 * Records the first visible row and its top pixel offset; an empty list gives offset 0.
	 */
	private void saveScrollState() {
		int position = this.listView.getFirstVisiblePosition();
		View v = this.listView.getChildAt(0);
		int top = (v == null ? 0 : v.getTop());
		history.push(new ScrollState(position, top));
	}
	
	/**
	 * The file and folder list adapter class.
	 */
	class FileListAdapter extends BaseAdapter implements View.OnClickListener {
		private List entries;
		private int  selectionMode;
		private final int MODE_NONE   = 0;
		private final int MODE_FILE   = 1;
		private final int MODE_DIR    = 2;
		
		/**
		 * The selection mode is fixed once from the activity's mode: files for UPLOAD_FILE_SEL,
		 * folders for UPLOAD_DIR_SEL, none otherwise.
		 */
		public FileListAdapter(List entries) {
			this.entries = entries;
			if ("UPLOAD_FILE_SEL".equals(mode))
				selectionMode = MODE_FILE;
			else if ("UPLOAD_DIR_SEL".equals(mode))
				selectionMode = MODE_DIR;
			else 
				selectionMode = MODE_NONE;
		}

		/**
		 * Select all files if current mode is select file.
		 * Select all folders if current mode is select folders.
		 */
		public void selectAll() {
			// Counts eligible entries it sets, so in MODE_NONE the toast reports 0 and nothing
			// changes.
			int count = 0;
			if (MODE_FILE == selectionMode) {
				for (FileEntry fe : (List<FileEntry>) this.entries) {
					if (!fe.isDirectory) {
						fe.selected = true;
						count++;
					}
				}
			} else if (MODE_DIR == selectionMode) {
				for (FileEntry fe : (List<FileEntry>) this.entries) {
					if (fe.isDirectory && !fe.isParent) {
						fe.selected = true;
						count++;
					}
				}
			}
			String msg = String.format("%d items is selected", count);
			Toasts.showToastDuration(FileSelectorActivity.this, msg, Toast.LENGTH_SHORT);
			notifyDataSetChanged();
		}

		/**
		 * Deselect all files if current mode is select file.
		 * Deselect all folders if current mode is select folders.
		 */		
		public void deselectAll() {
			// The count is every eligible entry, not only those that were ticked before.
			int count = 0;
			if (MODE_FILE == selectionMode) {
				for (FileEntry fe : (List<FileEntry>) this.entries) {
					if (!fe.isDirectory) {
						fe.selected = false;
						count++;
					}
				}
			} else if (MODE_DIR == selectionMode) {
				for (FileEntry fe : (List<FileEntry>) this.entries) {
					if (fe.isDirectory && !fe.isParent){
						fe.selected = false;
						count++;
					}
				}
			}			
			String msg = String.format("%d items is unselected", count);
			Toasts.showToastDuration(FileSelectorActivity.this, msg, Toast.LENGTH_SHORT);
			notifyDataSetChanged();
		}
		
		/**
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return entries.size();
		}

		/**
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			// Out-of-range positions give null, which getView and onClick both check for.
			if (position < 0 || position >= entries.size())
				return null;
			else
				return entries.get(position);
		}

		/**
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows carry their RowHolder as a tag, so findViewById runs only when a row
			// view is first inflated.
			RowHolder holder = null;
			View tv = null;
			
			if (convertView == null) {
				holder = new RowHolder();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				tv = (ViewGroup) inflater.inflate(R.layout.wifi_file_row, parent, false);
				holder.nameText = (TextView) tv.findViewById(R.id.txtTv);
				holder.checkBox = (CheckBox) tv.findViewById(R.id.selChk);
				holder.icon = (ImageView) tv.findViewById(R.id.iconIv);
				tv.setTag(holder);
			} else {
				holder = (RowHolder) convertView.getTag();
				tv = convertView;
			}

			FileEntry item = (FileEntry) getItem(position);
			if (item != null) {
				if (item.isDirectory) {
					holder.icon.setImageResource(R.drawable.new_file_copy_default_folder_64);
					// INVISIBLE rather than GONE keeps the ".." name aligned with the other names.
					if (item.isParent)
						holder.icon.setVisibility(View.INVISIBLE);
					else
						holder.icon.setVisibility(View.VISIBLE);
				} else {
					holder.icon.setImageResource(R.drawable.new_file_copy_default_file_64);
					holder.icon.setVisibility(View.VISIBLE);
				}
				holder.nameText.setText(item.name);
				// The position tag lets onClick find the entry behind a recycled checkbox.
				holder.checkBox.setTag(Integer.valueOf(position));
				if (MODE_DIR == selectionMode) {
					// In folder mode the ".." row and plain files get no checkbox.
					if (!item.isDirectory || item.isParent)
						holder.checkBox.setVisibility(View.GONE);
					else {
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.checkBox.setOnClickListener(this);
						if (item.selected)
							holder.checkBox.setChecked(true);
						else
							holder.checkBox.setChecked(false);
					}
				} else if (MODE_FILE == selectionMode) {
					if (!item.isDirectory) {
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.checkBox.setOnClickListener(this);
						if (item.selected)
							holder.checkBox.setChecked(true);
						else
							holder.checkBox.setChecked(false);
					} else
						holder.checkBox.setVisibility(View.GONE);
				} else
					holder.checkBox.setVisibility(View.GONE);
			}
			return tv;
		}

		@Override
		public void onClick(View v) {
			// Only flips the entry's flag; the checkbox redraws its own checked state, and getView
			// re-applies the flag when the row is recycled.
			if (v instanceof CheckBox) {
				Object tag = ((CheckBox)v).getTag();
				if (tag != null && (tag instanceof Integer)) {
					FileEntry entry = (FileEntry) getItem(((Integer)tag).intValue());
					if (entry != null)
						entry.selected = !entry.selected;
				}
			}
		}
	}

	/**
	 * Caches the row's child views inside the row's tag.
	 */
	class RowHolder {
		TextView nameText;
		CheckBox checkBox;
		ImageView icon;
	}

	/**
	 * One list row; isParent marks the ".." entry and selected starts false.
	 */
	class FileEntry {
		public String name;
		public boolean isDirectory;
		public boolean selected;
		public boolean isParent;

		public FileEntry(String name, boolean isDirectory) {
			this.name = name;
			this.isDirectory = isDirectory;
			this.selected = false;
			this.isParent = false;
		}

		public FileEntry(String name, boolean isDirectory, boolean isParent) {
			this.name = name;
			this.isDirectory = isDirectory;
			this.selected = false;
			this.isParent = isParent;
		}
	}

	/**
	 * Returns the adapter set by the latest loadDirectory, or null before the first load.
	 */
	protected ListAdapter getListAdapter() {
		return listView.getAdapter();
	}

	protected ListView getListView() {
		return listView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the app's chosen language after a configuration change handled by this
		// activity.
		FileIntentUtils.applyLanguage(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wifi_filelist);
		okButton = (Button) findViewById(R.id.btnOK);

		cancelButton = (Button) findViewById(R.id.btnCancel);
		pathText = (TextView) findViewById(R.id.txtFilePath);
		fileNameEdit = (EditText) findViewById(R.id.edtFileName);
		listView = (ListView) findViewById(R.id.listView);
		Intent intent = getIntent();

		// Set the default result;
		setResult(RESULT_CANCELED, intent);
		// Get intent parameters.
		Bundle b = intent.getExtras();
		if (b != null) {
			mode = b.getString("MODE");
			extensions = (String[])b.get("EXT");
			currentPath = b.getString("INIPATH");
		}
		// Falls back to external storage when INIPATH is missing, does not exist or is not a
		// folder.
		if (currentPath == null)
			currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File selFile = new File(currentPath);
		if (!selFile.exists() || !selFile.isDirectory()) {
			currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			selFile = new File(currentPath);
		}
		if (!selFile.isDirectory()) {
			currentPath = selFile.getParent();
			initialFileName = selFile.getName();
		}
		// Set inputs.
		if (this.mode == null) {
			AppLog.logError(logTag, "No MODE parameter specified");
			// Canncel and return.
			finish();
			return;
		} else {
			// Only DIR, UPLOAD_FILE_SEL and UPLOAD_DIR_SEL are accepted; each hides the file name
			// box, and any other mode finishes at once.
			if ("DIR".equals(this.mode)) {
				setTitle(R.string.select_folder);
				fileNameEdit.setEnabled(false);
				fileNameEdit.setVisibility(View.GONE);
			} else if ("UPLOAD_FILE_SEL".equals(this.mode)) {
				setTitle(R.string.select_file);
				fileNameEdit.setEnabled(false);
				fileNameEdit.setVisibility(View.GONE);
			} else if ("UPLOAD_DIR_SEL".equals(this.mode)) {
				setTitle(R.string.select_folder);
				fileNameEdit.setEnabled(false);
				fileNameEdit.setVisibility(View.GONE);
			} else {
				AppLog.logError(logTag, "MODE parameter must be OPEN , SAVE or DIR.");
				finish();
				return;
			}
		}
		fileNameEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if ("SAVE".equals(mode)) {
					if (!(s.toString().indexOf('/') < 0 ? true : false))
						okButton.setEnabled(false);
					else {
						String abFilename = null;
						if (currentPath.equals("/"))
							abFilename = "/" + s;
						else 
							abFilename = currentPath + "/" + s;
						File checkFile = new File(abFilename);
						okButton.setEnabled(!checkFile.isDirectory());
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});
		// Enter or DPAD centre, on key up, presses OK if it is enabled; returning false lets the
		// edit box handle the key as well.
		fileNameEdit.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					if (okButton.isEnabled())
						okButton.performClick();
				}
				return false;
			}
		});
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// DIR returns the folder shown, while both upload modes return the ticked entries.
				if ("DIR".equals(mode)) {
					returnCurrentDir();
				} else if ("UPLOAD_FILE_SEL".equals(mode) || "UPLOAD_DIR_SEL".equals(mode)) {
					returnSelectedFiles();
				}
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
				finish();
			}

		});

		// Created before any row click or Back press can push or pop scroll state.
		history = new Stack();
		// Load folder elements to the list view.
		loadDirectory();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The select and deselect menu is offered only in the two upload modes.
		if ("UPLOAD_FILE_SEL".equals(this.mode) || "UPLOAD_DIR_SEL".equals(this.mode))
			getMenuInflater().inflate(R.menu.wt_file_selector_menu, menu);
		else
			return super.onCreateOptionsMenu(menu);
		return true;
	}	
	
	/**
	 * Go to the upper folder.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs one folder at a time; at the root, or when the key is held and repeating, it
		// closes the activity instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0 && !currentPath.equals("/")) {
				if (currentPath.lastIndexOf("/") <= 0)
					currentPath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
				else
					currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
				resetScrollState();
				loadDirectory();
				restoreScrollState();
			} else
				finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // The cast assumes the list holds a FileListAdapter, which loadDirectory always installs;
		 // every item reports handled.
		 switch (item.getItemId()) {
		 case R.id.menu_select_all:
			 if (getListAdapter() != null)
				 ((FileListAdapter)getListAdapter()).selectAll();
			 break;
		 case R.id.menu_deselect_all:
			 if (getListAdapter() != null)
				 ((FileListAdapter)getListAdapter()).deselectAll();
			 break;
		 }
		 return true;
	}		
}
