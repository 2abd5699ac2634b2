/*
 * Shows the entries of an archive file as a browsable folder tree inside a full-screen dialog,
 * lets the user search and select entries, and extracts the chosen ones to a picked folder or to a
 * new folder beside the archive. showArchiveDialog fills the archive fields and shows the dialog,
 * onCreate wires the views, and browseTo("") starts a ListTask. That task lists the archive once
 * through the native Un7Zip or UnRar library into the shared entries list, adds the missing parent
 * folders and keeps only the children of the current folder. SearchTask filters the same entries
 * list by file name, and ExtractTask sends the selected archive indices back to the native
 * library. Password errors from listing or extraction open a password prompt that reruns the step,
 * and onStop cancels every running task and unregisters the listeners.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.MenuItemCompat;

import archive.ArchiveFormat;
import app.archive.RarExtractor;
import app.archive.SevenZipExtractor;
import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.file.ExternalStorage;
import app.settings.AppPrefs;

import callback.ResultCallback;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnRar;

import model.ArchiveEntry;

import note.StringTokenizer2;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.serviceback.UnZipServiceHelper;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.ExtensionStripper;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FormatUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.zip.seven.ISevenNotify;

/**
 * Acts as its own click listener for the bottom buttons and as its own cancel listener. It needs
 * archiveFile, archiveType, charset, title and resultCallback to be set before show(), because
 * onCreate reads them right away, so showArchiveDialog is the way to build it.
 */
public class SevenZipPreviewDialog extends RoundCornerAppCompatDialog implements View.OnClickListener,
		DialogInterface.OnCancelListener {
	public final String tag = "zipper:SevenZipPreviewDialog";
	private Context context;

	private PowerManager.WakeLock wakeLock;
	private TextView emptyView;
	private ViewSwitcher viewSwitcher;
	private ListView browseListView;
	private ListView fileListView;
	private HorizontalScrollView pathScrollView;
	private LinearLayout pathContainer;
	private CardView pathInfoCard;
	private ImageView filterIcon;
	private View filterInputLayout;
	private EditText filterEditText;
	private ImageView filterDeleteButton;

	private TextView unzipFolderText;
	private Button unzipFolderButton;
	private ViewGroup unzipFolderLayout;
	private CheckBox useCurrentFolderCheck;
	private TextView useCurrentFolderText;
	private ColorStateList defaultTextColors;
	private ViewGroup progressLayout;
	private ViewGroup progressContainer;
	private ViewGroup progressBackView;
	private TextView progressInfo1;
	private ProgressBar progressBar1;
	private TextView progressInfo2;
	private ProgressBar progressBar2;
	private TextView charsetText;
	private Spinner charsetSpinner;

	private Toolbar toolbar;
	protected SearchView searchView;
	protected MenuItem searchMenuItem;
	protected ActionMode actionMode;

	private ViewGroup bottomOptionLayout;
	private Button okButton;
	private Button cancelButton;
	private ImageButton selectAllButton;
	private ImageButton unselectButton;

	private LayoutInflater inflater;
	private FileIcons fileIconLoader;

	private BrowseAdapter browseAdapter;
	private SearchResultAdapter searchAdapter;
	private String title;
	private String filterText = "";
	private File archiveFile;
	private File currentFolderFile;
	/**
	 * Numeric archive type code, compared with literal values throughout. It picks the listing
	 * call, the extraction format, the charset spinner and whether a listing error closes the
	 * dialog.
	 */
	public int archiveType;

	private ResultCallback resultCallback;

	private File unzipFolder;
	/**
	 * Flat list of every entry in the archive, shared by ListTask, SearchTask and every browseTo.
	 * It is filled only while empty, so moving between folders reuses it without reading the
	 * archive again. A charset change and onStop clear it, which forces a fresh listing.
	 */
	private ArrayList entries;
	private ExtractTask extractTask;
	private SimpleDateFormat dateFormat;
	private String charset;
	/**
	 * Only one encoding check runs at a time; checkEncodingAndOpen stops the previous task before
	 * it replaces this reference.
	 */
	private EncodingCheckerTask encodingTask;
	/**
	 * Position of the charset spinner's current item. It is set before setSelection in onCreate,
	 * so the spinner's first selection callback matches it and does not start a second listing.
	 */
	private int charsetIndex;
	/**
	 * Set by the first back press that has nothing else to undo, so that a second back press
	 * closes the dialog. Clicks, browsing and any other key release clear it.
	 */
	private boolean backPressed;
	private SearchTask searchTask;
	private String searchQuery = "";
	private MediaEventReceiver mediaReceiver;
	private AtomicBoolean searchPending = new AtomicBoolean(false);
	/**
	 * Set after a successful extraction into the folder next to the archive. onStop then posts one
	 * RefreshFileBrowser event and clears the flag.
	 */
	private boolean needRefresh;
	private boolean keyboardVisible;
	private int statusBarHeight;
	private View decorView;
	private FileListAdapter currentAdapter = null;
	/**
	 * An empty string means no password is known. Password failures reset it to empty, so the next
	 * encrypted extraction asks again.
	 */
	private String password = "";
	/**
	 * Once true, both listing and extraction go through RarExtractor and UnRar instead of the
	 * 7-Zip path. list7zEntries sets it when a RAR-type listing fails quickly, and it stays set
	 * for the life of the dialog.
	 */
	private boolean useRarEngine = false;
	/**
	 * Set in onStop. SearchTask, searchRunnable and the encoding callback read it and skip their
	 * work on a dialog that has stopped.
	 */
	private boolean destroyed = false;
	/**
	 * Starts as true, so acquireWakeLock builds a partial wake lock unless the field is changed.
	 */
	private boolean partialWakeLock = true;
	/**
	 * Window soft-input mode saved in onCreate before it is replaced, and restored in onStop.
	 */
	private int originalSoftInputMode = 0;
	/**
	 * Set from ThemeUtils.isLightTheme. When set, the toolbar, the card and the select buttons get
	 * the alternative colors and icons.
	 */
	private boolean darkTheme = false;

	// hides the bottom options while the soft keyboard takes up the screen
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (decorView != null) {
				try {
					Rect r = new Rect();
					decorView.getWindowVisibleDisplayFrame(r);
					int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
					// Compares the visible window frame with the full screen height. For example,
					// with a screen of 2000 px, statusBarHeight 60, r.top 60 and r.bottom 1100,
					// the difference is 2000 - (1100 - 0) = 900, which is more than 2000 / 4 =
					// 500, so the keyboard counts as shown. With r.bottom 2000 the difference is 0
					// and it counts as hidden.
					int heightDifference = screenHeight - (r.bottom - (r.top - statusBarHeight));
					boolean keyboardNowVisible = heightDifference > screenHeight / 4;
					// Visibility is changed only when the state flips, so the repeated layout
					// passes triggered by the change itself do nothing.
					if (keyboardVisible != keyboardNowVisible) {
						if (keyboardNowVisible) {
							bottomOptionLayout.setVisibility(View.GONE);
						} else {
							bottomOptionLayout.setVisibility(View.VISIBLE);
						}
					}
					keyboardVisible = keyboardNowVisible;
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}
	};

	/**
	 * Closes the dialog and reports null to resultCallback when storage is ejected, removed,
	 * unmounted or shared while the dialog is showing. Nothing is done when the owning activity is
	 * already finishing.
	 */
	private class MediaEventReceiver extends BroadcastReceiver {
		public MediaEventReceiver() {
		}

		public IntentFilter createMediaFilter() {
			IntentFilter f = new IntentFilter();
			f.addAction(Intent.ACTION_MEDIA_EJECT);
			f.addAction(Intent.ACTION_MEDIA_REMOVED);
			f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			f.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media broadcasts carry a file: URI as their data. An IntentFilter with actions but
			// no data scheme does not match intents that carry data, so without this line the
			// receiver would never fire.
			f.addDataScheme("file");
			return f;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.logDebug("ZipPreViewDialog", "Received MEDIA event: " + intent);
			if (isShowing()) {
				if (SevenZipPreviewDialog.this.context != null) {
					if (SevenZipPreviewDialog.this.context instanceof Activity) {
						if (((Activity) SevenZipPreviewDialog.this.context).isFinishing()) {
							return;
						}
					}
				}
				try {
					dismiss();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				// Runs even when dismiss threw, so the caller is always told that the dialog ended
				// without a result.
				resultCallback.run(null);
			}
		}
	}

	/**
	 * Holds the child views of one list row. It is stored as the row's tag, so a recycled row can
	 * be refilled without another findViewById.
	 */
	class ViewHolder {
		ImageView icon;
		TextView nameText;
		TextView sizeText;
		TextView infoText;
		ImageView lockIcon;
		CheckBox checkBox;
	}

	/**
	 * Base for both lists. Background tasks fill visibleItems, and the UI thread copies it into
	 * allItems, which is all the ListView sees, so a running task never changes the data under a
	 * visible list. The dirty flag set by reset tells a running ListTask to stop early.
	 */
	abstract class FileListAdapter extends BaseAdapter {
		protected ArrayList allItems = new ArrayList(150);
		protected ArrayList visibleItems = new ArrayList(150);

		protected boolean dirty;

		@Override
		public int getCount() {
			// Counts allItems, not visibleItems, so rows appear only after onListLoaded or
			// SearchTask.onPostExecute copies the task's results over.
			return allItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null instead of throwing, and every caller checks for
			// null.
			if (position < 0 || position >= allItems.size())
				return null;
			return allItems.get(position);
		}

		/**
		 * Marks the adapter dirty for good; nothing sets dirty back to false. browseTo therefore
		 * builds a new BrowseAdapter for every folder instead of reusing a reset one.
		 */
		public void reset(boolean clearItems) {
			dirty = true;
			if (clearItems) {
				allItems.clear();
				visibleItems.clear();
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Changes only entries whose isSelectable() is true, so rows such as the ".." entry stay
		 * as they are if isSelectable() excludes them.
		 */
		public void selectAll() {
			Iterator it = allItems.iterator();
			while (it.hasNext()) {
				ArchiveEntry temp = (ArchiveEntry) it.next();
				if (temp.isSelectable()) {
					temp.selected = true;
				}
			}
			notifyDataSetChanged();
		}

		public void deselectAll() {
			Iterator it = allItems.iterator();
			while (it.hasNext()) {
				ArchiveEntry temp = (ArchiveEntry) it.next();
				if (temp.isSelectable()) {
					temp.selected = false;
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Returns 0 when the name has no dot or ends with a dot. Otherwise it hands the
		 * lower-cased extension and the whole lower-cased path to FileTypeDetector. For example,
		 * "docs/Photo.JPG" passes "jpg", while "readme" and "archive." give 0.
		 */
		protected int extensionKey(String path) {
			int index = 0;
			String name = path.toLowerCase();

			int index2 = name.lastIndexOf('.');
			if (index2 < 0 || index2 >= name.length() - 1)
				index = 0;
			else
				index = FileTypeDetector.getFileTypeByExtension(name.substring(index2 + 1, name.length()), name);
			return index;
		}

		/**
		 * Counts only selectable, selected entries, so the action mode title shows selections
		 * against getCount().
		 */
		public int countSelected() {
			int selectedCount = 0;
			Iterator it = allItems.iterator();
			while (it.hasNext()) {
				ArchiveEntry temp = (ArchiveEntry) it.next();
				if (temp.isSelectable() && temp.selected)
					selectedCount++;
			}
			return selectedCount;
		}

		/**
		 * While an action mode is open, a row click toggles the entry instead of opening a folder
		 * or extracting. It returns true even for an entry that cannot be selected, so the click
		 * is still used up.
		 */
		protected boolean toggleIfSelecting(ArchiveEntry entry) {
			if (actionMode != null) {
				if (entry.isSelectable()) {
					entry.selected = !entry.selected;
					notifyDataSetChanged();
					updateActionTitle(countSelected());
				}
				return true;
			}

			return false;
		}

		/**
		 * Long-press handler. The first selection opens the action mode, and the title is
		 * refreshed after every toggle. It always returns true so that the long click does not
		 * also count as a normal click.
		 */
		protected boolean toggleItem(ArchiveEntry entry) {
			if (entry != null && entry.isSelectable()) {
				entry.selected = !entry.selected;
				if (actionMode == null) {
					startActionMode(FileListAdapter.this);
				}
				notifyDataSetChanged();
				updateActionTitle(countSelected());
			}
			return true;
		}
	}

	/**
	 * Shows the direct children of one folder. queryPath is fixed in the constructor, and "" means
	 * the archive root.
	 */
	private class BrowseAdapter extends FileListAdapter implements View.OnClickListener {
		private String queryPath;

		public BrowseAdapter(String queryPath) {
			this.queryPath = queryPath;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup container = null;
			ViewHolder viewHolder = null;

			// A new row is inflated only when there is no recycled view; otherwise the cached
			// ViewHolder is reused from the tag.
			if (convertView == null) {
				container = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) container.findViewById(R.id.file_icon);
				viewHolder.sizeText = (TextView) container.findViewById(R.id.file_size);
				viewHolder.nameText = (TextView) container.findViewById(R.id.file_name);
				viewHolder.infoText = (TextView) container.findViewById(R.id.file_info);
				viewHolder.lockIcon = (ImageView) container.findViewById(R.id.lockIv);
				viewHolder.checkBox = (CheckBox) container.findViewById(R.id.file_selchk);
				container.setTag(viewHolder);
			} else {
				container = (ViewGroup) convertView;
				viewHolder = (ViewHolder) container.getTag();
			}

			ArchiveEntry entry = (ArchiveEntry) getItem(position);
			if (entry != null) {
				viewHolder.nameText.setText(entry.path);
				// Folder rows show the date but hide the size and the checkbox, so folders can be
				// entered but not ticked from the row.
				if (entry.directory == true) {
					viewHolder.sizeText.setVisibility(View.INVISIBLE);
					viewHolder.infoText.setText(entry.dateText);
					viewHolder.infoText.setVisibility(View.VISIBLE);
					viewHolder.icon.setImageDrawable(fileIconLoader.folderIcon);
					viewHolder.checkBox.setVisibility(View.GONE);
				} else {
					// -1 marks an icon type that has not been computed yet. It is computed once
					// and stored on the entry, so scrolling does not parse the extension again.
					if (entry.iconType == -1)
						entry.iconType = extensionKey(entry.path);
					viewHolder.sizeText.setText(entry.sizeText);
					viewHolder.sizeText.setVisibility(View.VISIBLE);
					viewHolder.infoText.setText(entry.dateText);
					viewHolder.infoText.setVisibility(View.VISIBLE);
					viewHolder.checkBox.setVisibility(View.VISIBLE);
					viewHolder.checkBox.setChecked(entry.selected);
					// The position goes on the checkbox each time the row is bound, because
					// recycled rows show different entries; onClick reads it back to find the
					// entry.
					viewHolder.checkBox.setTag(Integer.valueOf(position));
					viewHolder.checkBox.setOnClickListener(this);
					fileIconLoader.showIcon(viewHolder.icon, entry.iconType);
				}
				if (entry.encrypted) {
					viewHolder.lockIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.lockIcon.setVisibility(View.GONE);
				}
			}

			return container;
		}

		/**
		 * The checkbox sets the selection straight from its checked state. The action mode opens
		 * with the first ticked entry and closes when the count drops to zero.
		 */
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.file_selchk) {
				Integer pos = (Integer) v.getTag();
				if (pos == null)
					return;

				ArchiveEntry entry = (ArchiveEntry) getItem(pos);
				if (entry == null)
					return;
				CheckBox cb = (CheckBox) v;
				entry.selected = cb.isChecked();

				int total = browseAdapter.countSelected();
				if (total > 0) {
					if (actionMode == null) {
						startActionMode(this);
					}
				} else {
					if (actionMode != null) {
						finishActionMode();
					}
				}
				updateActionTitle(total);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows SearchTask results as flat file rows. The part of the name that matches the query is
	 * drawn in the highlight color.
	 */
	private class SearchResultAdapter extends FileListAdapter implements View.OnClickListener {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup container = null;
			ViewHolder viewHolder = null;

			if (convertView == null) {
				container = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) container.findViewById(R.id.file_icon);
				viewHolder.sizeText = (TextView) container.findViewById(R.id.file_size);
				viewHolder.nameText = (TextView) container.findViewById(R.id.file_name);
				viewHolder.infoText = (TextView) container.findViewById(R.id.file_info);
				viewHolder.lockIcon = (ImageView) container.findViewById(R.id.lockIv);
				viewHolder.checkBox = (CheckBox) container.findViewById(R.id.file_selchk);
				container.setTag(viewHolder);
			} else {
				container = (ViewGroup) convertView;
				viewHolder = (ViewHolder) container.getTag();
			}

			ArchiveEntry entry = (ArchiveEntry) getItem(position);
			if (entry != null) {
				SpannableStringBuilder ssb = new SpannableStringBuilder(entry.name);
				int start = 0;
				if (searchQuery.length() >= 0) {
					String sLowerCase = entry.name.toLowerCase();
					String sQuery = searchQuery.trim().toLowerCase();
					// lastIndexOf highlights the last match. For example, a name "data_data.txt"
					// with the query "Data" gives start 5, so characters 5 to 9 are colored.
					start = sLowerCase.lastIndexOf(sQuery);
					if (start >= 0) {
						// Fixed ARGB highlight color given as a signed int.
						int highlight = -16738680;
						ForegroundColorSpan fcs = new ForegroundColorSpan(highlight);
						ssb.setSpan(fcs, start, start + sQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				viewHolder.nameText.setText(ssb);
				if (entry.iconType == -1)
					entry.iconType = extensionKey(entry.path);
				viewHolder.sizeText.setText(entry.sizeText);
				viewHolder.sizeText.setVisibility(View.VISIBLE);
				viewHolder.infoText.setText(entry.dateText);
				viewHolder.infoText.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setChecked(entry.selected);
				viewHolder.checkBox.setTag(Integer.valueOf(position));
				viewHolder.checkBox.setOnClickListener(this);
				fileIconLoader.showIcon(viewHolder.icon, entry.iconType);
				if (entry.encrypted) {
					viewHolder.lockIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.lockIcon.setVisibility(View.GONE);
				}
			}
			return container;
		}

		/**
		 * Unlike BrowseAdapter.onClick, this handler only opens or closes the action mode and does
		 * not refresh the title.
		 */
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.file_selchk) {
				Integer pos = (Integer) v.getTag();
				if (pos == null)
					return;

				ArchiveEntry entry = (ArchiveEntry) getItem(pos);
				if (entry == null)
					return;
				CheckBox cb = (CheckBox) v;
				entry.selected = cb.isChecked();

				int total = countSelected();
				if (total > 0) {
					if (actionMode == null) {
						startActionMode(this);
					}
				} else {
					if (actionMode != null) {
						finishActionMode();
					}
				}
			}
		}
	}

	/**
	 * Background task that lists one folder of the archive. The first run fills the shared entries
	 * list through list7zEntries or listRarEntries, and each run then picks out the direct
	 * children of adapter.queryPath into adapter.visibleItems for onListLoaded.
	 */
	private class ListTask extends CommonTask {
		ListView listView;
		BrowseAdapter adapter;

		public ListTask(ListView listView, BrowseAdapter adapter) {
			this.listView = listView;
			this.adapter = adapter;
		}

		/**
		 * Raw lines delivered by the native onFileInfoList callback, fields separated by "|". It
		 * stays null when listing fails or needs a password.
		 */
		private String[] rawEntries = null;

		/**
		 * Lists the archive with SevenZipExtractor and turns the raw lines into ArchiveEntry
		 * objects in entries. Large lists are parsed in native order, while smaller ones are
		 * sorted and given synthetic parent folder entries.
		 */
		private void list7zEntries() {
			entries.clear();
			rawEntries = null;
			ArrayList subEntries = new ArrayList();
			Set set = new HashSet();
			SevenZipExtractor extractor = new SevenZipExtractor();
			extractor.outputDir = SevenZipPreviewDialog.this.archiveFile.getParentFile().getAbsolutePath();
			try {
				if (extractor.setArchive(SevenZipPreviewDialog.this.archiveFile)) {
					// Listeners live on the Un7Zip class itself, so the old ones are cleared first
					// and only this task receives the callbacks.
					Un7Zip.clearListener();
					Un7Zip.addListener(new ISevenNotify() {
						@Override
						public void onProgress(int value) {
						}

						@Override
						public void onFileStart(String v) {
						}

						@Override
						public void onFileEnd(String v) {
						}

						@Override
						public void onTotalFileCnt(int value) {
						}

						@Override
						public void onFileInfoList(String[] v) {
							// If the adapter went dirty because the user browsed elsewhere, the
							// native listing is cancelled as soon as its results arrive.
							rawEntries = v;
							if (adapter.dirty)
								Un7Zip.cancelTask();
						}
					});

					// The start time lets a RAR-type listing that fails within 2000 ms switch to
					// the RAR engine; slower failures are not retried.
					long startTime = System.currentTimeMillis();
					errorCode = 0;
					// Type 86 lists as SEVEN_ZIP with the password. Types 82, 92 and 128 list as
					// RAR, or go straight to listRarEntries once useRarEngine is set. Every other
					// type lists with the selected charset.
					if (SevenZipPreviewDialog.this.archiveType == 86) {
						errorCode = extractor.listEntriesWithPassword(ArchiveFormat.SEVEN_ZIP, SevenZipPreviewDialog.this.password);
					} else if (SevenZipPreviewDialog.this.archiveType != 82
							&& SevenZipPreviewDialog.this.archiveType != 92
							&& SevenZipPreviewDialog.this.archiveType != 128) {
						errorCode = extractor.listZipEntries(SevenZipPreviewDialog.this.charset);
					} else {
						if (SevenZipPreviewDialog.this.useRarEngine) {
							listRarEntries();
							return;
						}
						errorCode = extractor.listEntriesWithPassword(ArchiveFormat.RAR, SevenZipPreviewDialog.this.password);
						// The no-password result returns at once. errorCode keeps the value, so
						// onListLoaded can ask for a password.
						if (errorCode == Un7Zip.RESULT_KNOPASSWORD_ERROR) {
							return;
						}
					}

					if (errorCode != 0) {
						AppLog.logDebug("Zipper", "Failed to List (7zip)");
						// Fallback: a RAR-type failure after 800 ms turns on useRarEngine and
						// relists with UnRar; the same failure after 3000 ms is only logged.
						if ((SevenZipPreviewDialog.this.archiveType == 82
								|| SevenZipPreviewDialog.this.archiveType == 92
								|| SevenZipPreviewDialog.this.archiveType == 128)
								&& System.currentTimeMillis() - startTime < 2000) {
							SevenZipPreviewDialog.this.useRarEngine = true;
							listRarEntries();
						}
						return;
					}
				} else {
					AppLog.logDebug("Zipper", "7Zip 파일 목록 조회 실패");
					return;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} finally {
				// Runs on every exit, including the early returns, so no listener stays registered
				// on Un7Zip after the listing.
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}

			// Null here means the listing failed or stopped for a password, so entries stays empty
			// and loadEntries finds no children.
			if (rawEntries == null)
				return;

			try {
				// The toast must be shown from the UI thread because this method runs on the
				// task's background thread.
				if (context instanceof Activity) {
					if (context != null) {
						Activity activity = (Activity) context;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toasts.showToastDuration(context, context.getString(R.string.sorting_file_list), Toast.LENGTH_SHORT);
							}
						});
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}

			// The size is the raw line count plus a small margin for the synthetic folder entries.
			entries = new ArrayList(rawEntries.length + 10);
			// Above 50000 lines the sorting and parent-folder steps are skipped to save time.
			// Entries keep the native order, and only lines that reach field 5 (the index) are
			// kept.
			if (rawEntries.length > 50000) {
				for (int i = 0; i < rawEntries.length; ++i) {
					if (adapter.dirty == true) break;

					String line = rawEntries[i];
					if (line == null || line.length() == 0)
						continue;
					// A leading slash is removed so that names match the slash-less queryPath
					// prefixes. For example, "/docs/a.txt" becomes "docs/a.txt", while a lone "/"
					// is kept.
					if (line.charAt(0) == '/' && line.length() > 1) {
						line = line.substring(1, line.length());
					}
					ArchiveEntry item = new ArchiveEntry();
					StringTokenizer2 st = new StringTokenizer2(line, "|");
					boolean validItem = false;
					// Field positions: 0 name, 1 packed size, 2 size, 3 folder flag (1 means
					// folder), 4 date text, 5 archive index. For example,
					// "docs/a.txt|120|300|0|DATE|4" gives a file of 300 bytes at index 4.
					for (int pos = 0; st.hasMore(); ++pos) {
						String value = st.next();
						switch (pos) {
							case 0:
								item.setName(value);
								break;
							case 1:
								item.packedSize = FormatUtil.parseLongSafe(value);
								break;
							case 2:
								item.size = FormatUtil.parseLongSafe(value);
								item.sizeText = Formatter.formatFileSize(context, item.size);
								break;
							case 3:
								if (FormatUtil.parseIntSafe(value) == 1) {
									item.directory = true;
									// Folder names get a trailing slash so they match the "x/"
									// form used for synthetic parents and for the queryPath tests
									// in loadEntries.
									if (item.name.endsWith("/") == false) {
										item.name += "/";
									}
								} else {
									item.directory = false;
								}
								break;
							case 4:
								item.dateText = value;
								break;
							case 5:
								item.index = FormatUtil.parseIntSafe(value);
								validItem = true;
								break;
							default:
								break;
						}
					}
					if (validItem) {
						entries.add(item);
					}
				}
				return;
			}
			// The TreeSet sorts the lines and drops identical ones. Because '/' sorts before '|',
			// the line "docs/a.txt|..." comes before "docs|...", so children can arrive before
			// their own folder line.
			Set newEntries = new TreeSet();
			for (int i = 0; i < rawEntries.length; ++i) {
				newEntries.add(rawEntries[i]);
			}
			rawEntries = null;

			for (Iterator it = newEntries.iterator(); it.hasNext();) {
				if (adapter.dirty == true)
					break;

				String line = (String) it.next();
				if (line == null || line.length() == 0)
					continue;
				if (line.charAt(0) == '/' && line.length() > 1) {
					line = line.substring(1, line.length());
				}
				ArchiveEntry item = new ArchiveEntry();
				StringTokenizer2 st = new StringTokenizer2(line, "|");
				for (int pos = 0; st.hasMore(); ++pos) {
					String value = st.next();
					switch (pos) {
						case 0:
							item.setName(value);
							break;
						case 1:
							item.packedSize = FormatUtil.parseLongSafe(value);
							break;
						case 2:
							item.size = FormatUtil.parseLongSafe(value);
							item.sizeText = Formatter.formatFileSize(context, item.size);
							break;
						case 3:
							if (FormatUtil.parseIntSafe(value) == 1) {
								item.directory = true;
								if (item.name.endsWith("/") == false) {
									item.name += "/";
								}
							} else {
								item.directory = false;
							}
							break;
						case 4:
							item.dateText = value;
							break;
						case 5:
							item.index = FormatUtil.parseIntSafe(value);
							break;
						default:
							break;
					}
				}
				String fullPath = "";
				subEntries.clear();
				// Climbs from the entry's parent toward the root and stops at the first folder
				// already known. For example, with an empty set, "a/b/c.txt" collects "a/b/" and
				// then "a/". A later "a/b/d.txt" stops at once because "a/b/" is in the set.
				for (fullPath = parentPath(item.name); fullPath != null && fullPath.length() > 0; fullPath = parentPath(fullPath)) {
					if (set.contains(fullPath + "/"))
						break;
					subEntries.add(fullPath + "/");
				}
				if (subEntries.size() > 0) {
					// Missing folders are added from the outermost inward, so "a/" comes before
					// "a/b/" in entries.
					for (int idx = subEntries.size() - 1; idx >= 0; --idx) {
						ArchiveEntry dirItem = new ArchiveEntry(true, (String) subEntries.get(idx), "");
						entries.add(dirItem);
						set.add((String) subEntries.get(idx));
					}
				}
				// set.add fails for a name already present, such as a real "docs/" line after
				// "docs/" was synthesized for a child, so each path appears once.
				if (set.add(item.name))
					entries.add(item);
			}
			newEntries.clear();
			subEntries.clear();
			set.clear();
			return;
		}

		/**
		 * Returns the path up to its last separator, ignoring one trailing separator. For example,
		 * "a/b/c.txt" gives "a/b", "a/b/" gives "a", and "a" gives "".
		 */
		private String parentPath(String path) {
			String temp = new String(path);
			if (temp.endsWith(File.separator)) {
				temp = temp.substring(0, temp.length() - 1);
			}
			int idx = temp.lastIndexOf(File.separator);
			if (idx == -1 || idx == temp.length() - 1)
				return "";
			else
				return new String(temp.substring(0, idx));
		}

		/**
		 * Same flow as list7zEntries but through RarExtractor, with the password set before
		 * listing. Lines carry an extra field 5 for the encrypted flag, so the index moves to
		 * field 6. Leading slashes are not removed here, and no fallback engine is tried.
		 */
		private void listRarEntries() {
			entries.clear();
			rawEntries = null;
			ArrayList subEntries = new ArrayList();
			Set set = new HashSet();

			RarExtractor extractor = new RarExtractor();
			extractor.outputDir = SevenZipPreviewDialog.this.archiveFile.getParentFile().getAbsolutePath();
			extractor.password = SevenZipPreviewDialog.this.password;

			try {
				if (extractor.setArchive(SevenZipPreviewDialog.this.archiveFile)) {
					UnRar.clearListener();
					UnRar.addListener(new ISevenNotify() {
						@Override
						public void onProgress(int value) {
						}

						@Override
						public void onFileStart(String v) {
						}

						@Override
						public void onFileEnd(String v) {
						}

						@Override
						public void onTotalFileCnt(int value) {
						}

						@Override
						public void onFileInfoList(String[] v) {
							rawEntries = v;
							if (adapter.dirty)
								UnRar.cancelTask();
						}
					});

					// Any nonzero result stops here, leaving rawEntries null, with errorCode kept
					// for onListLoaded.
					errorCode = extractor.list();
					if (errorCode != 0) {
						AppLog.logDebug("Zipper", "Failed to List (Rar)");
						return;
					}
				} else {
					AppLog.logDebug("Zipper", "Rar 파일 목록 조회 실패");
					return;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} finally {
				try {
					UnRar.clearListener();
					UnRar.cancelTask();
				} catch (Exception e) {
				}
			}

			if (rawEntries == null)
				return;

			try {
				if (context instanceof Activity) {
					if (context != null) {
						Activity activity = (Activity) context;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toasts.showToastDuration(context, context.getString(R.string.sorting_file_list), Toast.LENGTH_SHORT);
							}
						});
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}

			entries = new ArrayList(rawEntries.length + 10);
			if (rawEntries.length > 50000) {
				for (int i = 0; i < rawEntries.length; ++i) {
					if (adapter.dirty == true)
						break;
					String line = rawEntries[i];
					if (line == null || line.length() == 0)
						continue;

					ArchiveEntry item = new ArchiveEntry();
					StringTokenizer2 st = new StringTokenizer2(line, "|");
					boolean validItem = false;
					for (int pos = 0; st.hasMore(); ++pos) {
						String value = st.next();
						switch (pos) {
							case 0:
								item.setName(value);
								break;
							case 1:
								item.packedSize = FormatUtil.parseLongSafe(value);
								break;
							case 2:
								item.size = FormatUtil.parseLongSafe(value);
								item.sizeText = Formatter.formatFileSize(context, item.size);
								break;
							case 3:
								if (FormatUtil.parseIntSafe(value) == 1) {
									item.directory = true;
									if (item.name.endsWith("/") == false) {
										item.name += "/";
									}
								} else {
									item.directory = false;
								}
								break;
							case 4:
								item.dateText = value;
								break;
							case 5:
								// Any nonzero flag marks the entry encrypted, so clicking it asks
								// for a password before extraction.
								if (FormatUtil.parseIntSafe(value) != 0)
									item.encrypted = true;
								break;
							case 6:
								item.index = FormatUtil.parseIntSafe(value);
								validItem = true;
								break;
							default:
								break;
						}
					}
					if (validItem) {
						entries.add(item);
					}
				}
				return;
			}
			Set newEntries = new TreeSet();
			for (int i = 0; i < rawEntries.length; ++i) {
				newEntries.add(rawEntries[i]);
			}
			rawEntries = null;

			for (Iterator it = newEntries.iterator(); it.hasNext();) {
				if (adapter.dirty == true)
					break;
				String line = (String) it.next();
				if (line == null || line.length() == 0)
					continue;

				ArchiveEntry item = new ArchiveEntry();
				StringTokenizer2 st = new StringTokenizer2(line, "|");
				for (int pos = 0; st.hasMore(); ++pos) {
					String value = st.next();
					switch (pos) {
						case 0:
							item.setName(value);
							break;
						case 1:
							item.packedSize = FormatUtil.parseLongSafe(value);
							break;
						case 2:
							item.size = FormatUtil.parseLongSafe(value);
							item.sizeText = Formatter.formatFileSize(context, item.size);
							break;
						case 3:
							if (FormatUtil.parseIntSafe(value) == 1) {
								item.directory = true;
								if (item.name.endsWith("/") == false) {
									item.name += "/";
								}
							} else {
								item.directory = false;
							}
							break;
						case 4:
							item.dateText = value;
							break;
						case 5:
							if (FormatUtil.parseIntSafe(value) != 0)
								item.encrypted = true;
							break;
						case 6:
							item.index = FormatUtil.parseIntSafe(value);
							break;
						default:
							break;
					}
				}
				String fullPath = "";
				subEntries.clear();
				for (fullPath = parentPath(item.name); fullPath != null && fullPath.length() > 0; fullPath = parentPath(fullPath)) {
					if (set.contains(fullPath + "/"))
						break;
					subEntries.add(fullPath + "/");
				}
				if (subEntries.size() > 0) {
					for (int idx = subEntries.size() - 1; idx >= 0; --idx) {
						ArchiveEntry dirItem = new ArchiveEntry(true, (String) subEntries.get(idx), "");
						entries.add(dirItem);
						set.add((String) subEntries.get(idx));
					}
				}
				if (set.add(item.name))
					entries.add(item);
			}
			newEntries.clear();
			subEntries.clear();
			set.clear();
		}

		/**
		 * Fills adapter.visibleItems with the folders and then the files directly under queryPath,
		 * listing the archive first if entries is empty. The returned code is the listing error
		 * code for onListLoaded.
		 */
		protected Long loadEntries(Void... params) {
			ArrayList files = new ArrayList();
			ArrayList dirs = new ArrayList();
			try {
				// Raises the worker thread priority for the listing and filtering work.
				Thread.currentThread().setPriority(7);
				try {
					String queryPath = adapter.queryPath;
					if (entries.size() == 0) {
						list7zEntries();
						// A navigation during the listing leaves only part of the list, so entries
						// is cleared and the next browseTo lists the archive again.
						if (adapter.dirty == true) {
							entries.clear();
							cancel(true);
							return (long) errorCode;
						}
					}

					int count = entries.size();
					for (int i = 0; i < count; i++) {
						if (adapter.dirty == true)
							break;

						ArchiveEntry entry = (ArchiveEntry) entries.get(i);
						String path = entry.getPath();
						// At the root, a path counts when its first separator is its last
						// character, as with a top-level folder "docs/", or when it has no
						// separator, as with a top-level file "a.txt". "docs/a.txt" fails both
						// tests.
						if (queryPath.length() == 0) {
							if ((path.indexOf(File.separator, 0) == path.length() - 1 || path.lastIndexOf(File.separator) == -1)
									&& !queryPath.equals(path)) {
								if (entry.isDirectory() == true) {
									entry.setParentPath(queryPath);
									dirs.add(entry);
								} else {
									entry.setParentPath(queryPath);
									files.add(entry);
								}
							}
						} else {
							// For a folder, queryPath gets a trailing separator, so "docs" and
							// "docs/" filter the same way.
							if (!queryPath.endsWith(File.separator))
								queryPath = queryPath + File.separator;
							int startPos = queryPath.length();
							// With queryPath "docs/" (startPos 5), "docs/img/" counts because its
							// next separator at 8 is its last character, and "docs/a.txt" counts
							// because its last separator is at 4. "docs/img/x.png" fails both
							// tests, and "docs/" itself is excluded by the equals test.
							if (path.startsWith(queryPath)
									&& (path.indexOf(File.separator, startPos) == path.length() - 1
											|| path.lastIndexOf(File.separator) == startPos - 1)
									&& !queryPath.equals(path)) {
								if (entry.isDirectory() == true) {
									entry.setParentPath(queryPath);
									dirs.add(entry);
								} else {
									entry.setParentPath(queryPath);
									files.add(entry);
								}
							}
						}
					}

					// Folders go before files. Each group keeps the order of entries, which is
					// sorted unless the archive had more than 50000 lines.
					for (int i = 0; i < dirs.size(); i++) {
						adapter.visibleItems.add((ArchiveEntry) dirs.get(i));
					}
					for (int i = 0; i < files.size(); i++) {
						adapter.visibleItems.add((ArchiveEntry) files.get(i));
					}
					// Inside a folder, a ".." row at the top stores the parent path. For example,
					// queryPath "docs/img/" gives the parent "docs", which browseTo accepts
					// because the filter adds the separator back.
					if (queryPath.length() > 0) {
						String parent = parentPath(queryPath);
						ArchiveEntry fileEntry = new ArchiveEntry(true, "..", parent);
						adapter.visibleItems.add(0, fileEntry);
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
					return (long) this.errorCode;
				}

				if (adapter.dirty == true) {
					cancel(true);
					return (long) this.errorCode;
				}
			} catch (Exception e) {
				// An unexpected error marks the adapter dirty, so onListLoaded shows nothing
				// rather than a partial list.
				adapter.dirty = true;
				AppLog.logThrowable(e);
			}
			return (long) this.errorCode;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return loadEntries((Void[]) params);
		}

		/**
		 * Error code shared by both listing helpers and returned from loadEntries.
		 */
		int errorCode = 0;

		/**
		 * Runs on the UI thread after the listing and turns the select buttons back on, which
		 * browseTo turned off. Codes 20 and 21 open the password prompt. For types 80, 93 and 35
		 * any other error closes the dialog with FALSE; otherwise the children are copied into
		 * allItems and shown.
		 */
		protected void onListLoaded(Long errorCode) {
			progressLayout.setVisibility(View.GONE);
			selectAllButton.setClickable(true);
			unselectButton.setClickable(true);
			// A stale task whose adapter was replaced or reset must not touch the list now on
			// screen.
			if (adapter.dirty == true || isCancelled() == true) {
				return;
			}

			if (errorCode.longValue() == 20L || errorCode.longValue() == 21L) {
				askPasswordForList();
				return;
			}

			if ((SevenZipPreviewDialog.this.archiveType == 80
					|| SevenZipPreviewDialog.this.archiveType == 93
					|| SevenZipPreviewDialog.this.archiveType == 35) && this.errorCode != 0) {
				resultCallback.run(Boolean.FALSE);
				dismiss();
			} else {
				adapter.allItems.addAll(adapter.visibleItems);
				if (listView != null)
					listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			onListLoaded((Long) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Background extraction of the selected entries with per-file and overall progress. The
	 * constructor takes the wake lock, and onExtractDone or onCancelled gives it back.
	 * useCurrentFolder is true for the single-entry extract-and-open flow, which opens the
	 * extracted file when done.
	 */
	private class ExtractTask extends CommonTask {
		private ArrayList items;
		private long progress;
		private long maxProgress;
		private long totalCount;
		private long doneCount;
		private String currentName;
		private String totalLabel;
		/**
		 * Set by cancelExtract, by a failed destination check in onPreExecute, and at the end of
		 * onExtractDone. The native listeners check it to stop the native task.
		 */
		private boolean cancelled = false;
		private boolean useCurrentFolder;
		private File outputFile;
		private long startTime;
		/**
		 * Starts true and becomes false once the task completes or is cancelled. onKeyDown treats
		 * true as an extraction still in progress.
		 */
		private boolean finished = true;
		/**
		 * Starts true and is cleared by any failure. onExtractDone reads it to pick the toast and
		 * the follow-up action.
		 */
		private boolean extractOk = true;

		public ExtractTask(boolean useCurrentFolder) {
			this.useCurrentFolder = useCurrentFolder;
			// The wake lock is taken at construction, before the task starts, so it is held across
			// the whole run.
			acquireWakeLock();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The lock is released only when no newer task has taken its place. The shared lock is
			// not reference-counted, so releasing it here would also drop the lock that a
			// replacing task relies on.
			if (extractTask == null || extractTask == this)
				releaseWakeLock();
			progressContainer.setVisibility(View.GONE);
			finished = false;
		}

		// orders the entries by their index inside the archive
		public void setItems(ArrayList items) {
			for (int i = 0; i < items.size(); i++) {
				for (int j = i + 1; j < items.size(); j++) {
					if (((ArchiveEntry) items.get(i)).index > ((ArchiveEntry) items.get(j)).index) {
						ArchiveEntry temp = (ArchiveEntry) items.get(i);
						items.set(i, (ArchiveEntry) items.get(j));
						items.set(j, temp);
					}
				}
			}
			this.items = items;
		}

		/**
		 * Builds the index array, makes sure the output folder exists, registers progress
		 * listeners on Un7Zip and calls extractSelected. It returns 20 when a password is needed
		 * and 0 otherwise, recording success in extractOk.
		 */
		private Long extract7z() {
			try {
				if (items == null)
					return 0L;
				totalCount = items.size();
				doneCount = 0;
				totalLabel = context.getString(R.string.total_cnt);
				if (items.size() > 0 && cancelled == false) {
					ArrayList indexList = new ArrayList();
					for (int i = 0; i < items.size(); i++) {
						indexList.add(Long.valueOf(((ArchiveEntry) items.get(i)).index));
					}
					long[] selectedIndices = new long[indexList.size()];
					for (int i = 0; i < indexList.size(); i++) {
						selectedIndices[i] = (Long) indexList.get(i);
					}

					totalCount = selectedIndices.length;
					publishProgress(new Long[] { maxProgress, progress, totalCount, doneCount });
					final SevenZipExtractor e = new SevenZipExtractor();
					// The destination follows the checkbox at run time, not the useCurrentFolder
					// flag, which only marks the single-file open mode.
					if (useCurrentFolderCheck.isChecked()) {
						if (!currentFolderFile.exists()) {
							// If the folder cannot be created, the IOException reaches the outer
							// catch, and extractOk stays false so onExtractDone shows the failure
							// toast.
							if (!FileUtils.createDirectory(context, currentFolderFile.getParentFile(), currentFolderFile.getName())) {
								extractOk = false;
								throw new IOException(context.getString(R.string.error_extract_file));
							}
						}
						e.outputDir = currentFolderFile.getAbsolutePath();
					} else {
						if (!unzipFolder.exists()) {
							if (!FileUtils.createDirectory(context, unzipFolder.getParentFile(), unzipFolder.getName())) {
								extractOk = false;
								throw new IOException(context.getString(R.string.error_extract_file));
							}
						}
						e.outputDir = unzipFolder.getAbsolutePath();
					}

					try {
						if (e.setArchive(SevenZipPreviewDialog.this.archiveFile) == true) {
							e.password = SevenZipPreviewDialog.this.password;
							doneCount = 0;
							Un7Zip.clearListener();
							Un7Zip.addListener(new ISevenNotify() {
								@Override
								public void onProgress(int progress0) {
									// Native progress for the current file. Each callback also
									// checks cancelled, which is how cancelExtract reaches the
									// native loop.
									progress = progress0;
									publishProgress(new Long[] { maxProgress, progress, totalCount, doneCount });
									if (cancelled == true)
										Un7Zip.cancelTask();
								}

								@Override
								public void onFileStart(String fileName) {
									// doneCount goes up only when the started name exactly matches
									// a selected entry's name, so files extracted under a selected
									// folder do not add to the count.
									for (int i = 0; i < items.size(); i++) {
										if (((ArchiveEntry) items.get(i)).name.equals(fileName)) {
											doneCount++;
											break;
										}
									}
									progress = 0;
									maxProgress = 100;
									currentName = fileName;
									// In single-file mode, the path of the extracted file is
									// worked out for openFile. For example, the folder "/x/out"
									// and the name "docs/a.txt" give "/x/out/docs/a.txt".
									if (useCurrentFolder == true && ExtractTask.this.items.size() == 1) {
										String targetFolderPath = "";
										if (useCurrentFolderCheck.isChecked()) {
											targetFolderPath = currentFolderFile.getAbsolutePath();
										} else {
											targetFolderPath = unzipFolder.getAbsolutePath();
										}
										String targetFilePath = targetFolderPath;
										if (fileName.startsWith("/") == false)
											targetFilePath += "/";
										targetFilePath += fileName;
										outputFile = new File(targetFilePath);
									}
									publishProgress(new Long[] { maxProgress, progress, totalCount, doneCount });
									if (cancelled == true)
										Un7Zip.cancelTask();
								}

								@Override
								public void onFileEnd(String fileName) {
									if (fileName != null && fileName.length() > 0) {
										progress = maxProgress;
										publishProgress(new Long[] { maxProgress, progress, totalCount, doneCount });
									}
									if (cancelled == true)
										Un7Zip.cancelTask();
								}

								@Override
								public void onTotalFileCnt(int total) {

								}

								@Override
								public void onFileInfoList(String[] names) {
								}
							});
							// Type 86 extracts as SEVEN_ZIP, types 82 and 92 as RAR, and every
							// other type as DEFAULT, with the current charset.
							int result = e.extractSelected(selectedIndices,
									SevenZipPreviewDialog.this.archiveType == 86 ? ArchiveFormat.SEVEN_ZIP
											: SevenZipPreviewDialog.this.archiveType != 82
													&& SevenZipPreviewDialog.this.archiveType != 92 ? ArchiveFormat.DEFAULT
															: ArchiveFormat.RAR,
									SevenZipPreviewDialog.this.charset);
							if (result != 0) {
								extractOk = false;
								// A missing password marks every browse entry as encrypted, so
								// later clicks prompt first. The password is cleared, and 20 is
								// returned so onExtractDone opens the prompt.
								if (Un7Zip.RESULT_KNOPASSWORD_ERROR == result) {
									AppLog.logDebug("Zipper", "Enter Password:");
									e.setCancelled(true);
									for (int i = 0; i < browseAdapter.getCount(); i++) {
										ArchiveEntry entry = (ArchiveEntry) browseAdapter.getItem(i);
										if (entry != null)
											entry.encrypted = true;
									}
									password = "";
									return 20L;
								} else if (255 == result) {
									extractOk = true;
								} else {
									password = "";
								}
							}
							// On success, both bars are forced to full so the dialog shows
							// completion even if the last callback was skipped.
							if (extractOk == true) {
								maxProgress = 100;
								progress = maxProgress;
								doneCount = totalCount;
								publishProgress(new Long[] { maxProgress, progress, totalCount, doneCount });
							}
						} else {
							AppLog.logDebug("Zipper", "7Zip 파일 압축해제 실패");
							extractOk = false;
							return 0L;
						}
					} catch (Exception e2) {
						extractOk = false;
						AppLog.logThrowable(e2);
					} finally {
						// Runs on every exit so that no listener stays registered on Un7Zip after
						// this extraction.
						try {
							Un7Zip.clearListener();
							Un7Zip.cancelTask();
						} catch (Exception e2) {
						}
					}
					indexList.clear();
				}
				// The password path returns before this line, so the list is still whole when
				// onExtractDone hands it to askPasswordForExtract.
				items.clear();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return 0L;
		}

		/**
		 * RAR-engine twin of extract7z using RarExtractor and UnRar listeners. extractSelected
		 * takes only the indices, and both the missing-password and the invalid-password results
		 * lead to a prompt.
		 */
		private Long extractRar() {
			try {
				if (items == null)
					return 0L;
				totalCount = items.size();
				doneCount = 0;
				totalLabel = context.getString(R.string.total_cnt);
				if (items.size() > 0 && cancelled == false) {
					ArrayList indexList = new ArrayList();
					for (int i = 0; i < items.size(); i++) {
						indexList.add(Long.valueOf(((ArchiveEntry) items.get(i)).index));
					}
					long[] selectedIndices = new long[indexList.size()];
					for (int i = 0; i < indexList.size(); i++) {
						selectedIndices[i] = (Long) indexList.get(i);
					}

					totalCount = selectedIndices.length;
					publishProgress(new Long[] { maxProgress, progress, totalCount, doneCount });
					final RarExtractor e = new RarExtractor();
					if (useCurrentFolderCheck.isChecked()) {
						if (!currentFolderFile.exists()) {
							if (!FileUtils.createDirectory(context, currentFolderFile.getParentFile(), currentFolderFile.getName())) {
								extractOk = false;
								throw new IOException(context.getString(R.string.error_extract_file));
							}
						}
						e.outputDir = currentFolderFile.getAbsolutePath();
					} else {
						if (!unzipFolder.exists()) {
							if (!FileUtils.createDirectory(context, unzipFolder.getParentFile(), unzipFolder.getName())) {
								extractOk = false;
								throw new IOException(context.getString(R.string.error_extract_file));
							}
						}
						e.outputDir = unzipFolder.getAbsolutePath();
					}

					try {
						if (e.setArchive(SevenZipPreviewDialog.this.archiveFile) == true) {
							e.password = SevenZipPreviewDialog.this.password;
							doneCount = 0;
							UnRar.clearListener();
							UnRar.addListener(new ISevenNotify() {
								@Override
								public void onProgress(int progress0) {
									progress = progress0;
									publishProgress(new Long[] { maxProgress, progress, totalCount, doneCount });
									if (cancelled == true)
										UnRar.cancelTask();
								}

								@Override
								public void onFileStart(String fileName) {
									for (int i = 0; i < items.size(); i++) {
										if (((ArchiveEntry) items.get(i)).name.equals(fileName)) {
											doneCount++;
											break;
										}
									}
									progress = 0;
									maxProgress = 100;
									currentName = fileName;
									if (useCurrentFolder == true && ExtractTask.this.items.size() == 1) {
										String targetFolderPath = "";
										if (useCurrentFolderCheck.isChecked()) {
											targetFolderPath = currentFolderFile.getAbsolutePath();
										} else {
											targetFolderPath = unzipFolder.getAbsolutePath();
										}
										String targetFilePath = targetFolderPath;
										if (fileName.startsWith("/") == false)
											targetFilePath += "/";
										targetFilePath += fileName;
										outputFile = new File(targetFilePath);
									}
									publishProgress(new Long[] { maxProgress, progress, totalCount, doneCount });
									if (cancelled == true)
										UnRar.cancelTask();
								}

								@Override
								public void onFileEnd(String fileName) {
									if (fileName != null && fileName.length() > 0) {
										progress = maxProgress;
										publishProgress(new Long[] { maxProgress, progress, totalCount, doneCount });
									}
									if (cancelled == true)
										UnRar.cancelTask();
								}

								@Override
								public void onTotalFileCnt(int total) {
								}

								@Override
								public void onFileInfoList(String[] names) {
								}
							});
							int result = e.extractSelected(selectedIndices);
							if (result != 0) {
								extractOk = false;
								if (Un7Zip.RESULT_KNOPASSWORD_ERROR == result || Un7Zip.RESULT_KINVALIDPASSWORD_ERROR == result) {
									AppLog.logDebug("Zipper", "Enter Password:");
									e.setCancelled(true);
									for (int i = 0; i < browseAdapter.getCount(); i++) {
										ArchiveEntry entry = (ArchiveEntry) browseAdapter.getItem(i);
										if (entry != null)
											entry.encrypted = true;
									}
									password = "";
									return 20L;
								} else if (255 == result) {
									extractOk = true;
								} else {
									password = "";
								}
							}
							if (extractOk == true) {
								maxProgress = 100;
								progress = maxProgress;
								doneCount = totalCount;
								publishProgress(new Long[] { maxProgress, progress, totalCount, doneCount });
							}
						} else {
							AppLog.logDebug("Zipper", "Rar 파일 압축해제 실패");
							extractOk = false;
							return 0L;
						}
					} catch (Exception e2) {
						extractOk = false;
						AppLog.logThrowable(e2);
					} finally {
						try {
							UnRar.clearListener();
							UnRar.cancelTask();
						} catch (Exception e2) {
						}
					}
					indexList.clear();
				}
				items.clear();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return 0L;
		}

		/**
		 * Safe to call more than once. It sets the flag that the native listeners check and then
		 * cancels the task itself.
		 */
		public void cancelExtract() {
			if (cancelled == false) {
				cancelled = true;
				cancel(false);
			}
		}

		/**
		 * Returns 0 at once if onPreExecute already cancelled. Otherwise the engine is picked by
		 * useRarEngine, which listing may have switched on.
		 */
		protected Long runExtract(Void... params) {
			if (cancelled == true)
				return 0L;
			Thread.currentThread().setPriority(7);
			if (SevenZipPreviewDialog.this.useRarEngine)
				return extractRar();
			else
				return extract7z();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return runExtract((Void[]) params);
		}

		public boolean isFinished() {
			return finished;
		}

		/**
		 * Runs on the UI thread after extraction. It hides the progress panel and releases the
		 * wake lock. Checks run in order: password prompt, failure toast, stop if cancelled, then
		 * success handling.
		 */
		protected void onExtractDone(Long errorCode) {
			super.onPostExecute(errorCode);
			progressContainer.setVisibility(View.GONE);
			releaseWakeLock();
			try {
				// extractTask is null after onStop or a replacement, so a stopped dialog does not
				// open a password prompt.
				if ((errorCode.longValue() == 20L || errorCode.longValue() == 21L) && extractTask != null) {
					browseAdapter.notifyDataSetChanged();
					if (isSearchExpanded()) {
						searchAdapter.notifyDataSetChanged();
					}
					askPasswordForExtract(items, useCurrentFolder);
					return;
				}

				if (extractOk == false) {
					Toasts.showToastDuration(context, context.getString(R.string.failed_to_extract), Toast.LENGTH_SHORT);
					browseAdapter.notifyDataSetChanged();
					if (isSearchExpanded()) {
						searchAdapter.notifyDataSetChanged();
					}
				}
				if (isCancelled() == true || cancelled) {
					return;
				}
				if (extractOk == true) {
					long endTime = System.currentTimeMillis();
					AppLog.logDebug("ZipPreViewDialog", "consumed time: " + (endTime - startTime) / 1000);
					Toasts.showToastDuration(context, context.getString(R.string.succeed_to_extract), Toast.LENGTH_SHORT);
					// Only a single-file extraction that produced a real file is opened. A normal
					// extraction clears the selection and closes the action mode instead.
					if (useCurrentFolder == true && outputFile != null && outputFile.exists() && outputFile.isFile()) {
						openFile(outputFile);
					} else if (useCurrentFolder == false) {
						currentAdapter.deselectAll();
						finishActionMode();
					}
					try {
						if (useCurrentFolderCheck.isChecked()) {
							needRefresh = true;
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			} finally {
				// The finally block marks the task done, so a later back press does not try to
				// cancel it.
				cancelled = true;
				finished = false;
			}
		}

		@Override
		protected void onPostExecute(Object errorCode) {
			onExtractDone((Long) errorCode);
		}

		/**
		 * Fills both bars from the fields, not from the published values. For example, progress 37
		 * of 100 gives 37 and "name (37)%", and doneCount 2 of totalCount 5 gives 0.4, so 40 and
		 * "label (2/5)".
		 */
		protected void updateProgressUi(Long... newUrlCount) {
			super.onProgressUpdate(newUrlCount);
			String info1 = "";
			String info2 = "";
			if (maxProgress > 0) {
				double val1 = progress;
				double val2 = maxProgress;
				double pos = val1 / val2 * 100;
				progressBar1.setProgress((int) pos);
				info1 = String.format("%s (%d)%%", currentName, (int) pos);
			}
			progressInfo1.setText(info1);

			if (totalCount > 0) {
				double done = (double) doneCount;
				double all = (double) totalCount;
				double pos2 = done / all;
				progressBar2.setProgress((int) (pos2 * 100));
				info2 = String.format("%s (%d/%d)", totalLabel, doneCount, totalCount);
			}
			progressInfo2.setText(info2);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgressUi((Long[]) values);
		}

		/**
		 * Resets the progress panel, then checks that the destination can be written. A failed
		 * check sets cancelled, so runExtract returns 0 and onExtractDone stops before any success
		 * toast.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startTime = System.currentTimeMillis();
			progressContainer.setVisibility(View.VISIBLE);
			currentName = "";
			totalLabel = "";
			progressInfo1.setText("");
			progressInfo2.setText("");
			progressBar1.setMax(100);
			progressBar2.setMax(100);
			progressBar1.setProgress(0);
			progressBar2.setProgress(0);
			String unzipPath = "";
			if (useCurrentFolderCheck.isChecked()) {
				unzipPath = currentFolderFile.getAbsolutePath();
			} else {
				unzipPath = unzipFolder.getAbsolutePath();
			}

			int sdkVer = Build.VERSION.SDK_INT;
			// On KitKat, a destination on the external SD card is tested by checking whether a
			// dummy file could be created there; a failure shows the KitKat alert.
			if (sdkVer == Build.VERSION_CODES.KITKAT) {
				File unzipFile = new File(unzipPath);
				if (ExternalStorage.isInExternalSd(context, unzipFile.getAbsolutePath())) {
					File dummyFile = new File(unzipFile, "__dummy_" + System.currentTimeMillis() + ".dat");
					if (FileTypeDetector.canCreateFile(dummyFile) == false) {
						if (sdkVer == Build.VERSION_CODES.KITKAT) {
							DialogHelper.showAlertDialogByResource(context, R.string.app_name,
									R.string.error_extract_file_write_error_on_externalsdcard_kitkat, null);
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							DialogHelper.showAlertDialogByResource(context, R.string.app_name,
									R.string.error_extract_file_write_error_on_externalsdcard_lollipop, null);
						}

						cancelled = true;
						return;
					}
				}
			} else {
				// On other versions, an existing folder must pass canWriteToDirectory, and a
				// missing folder must be created here; each failure shows the permission toast.
				File targetFile = new File(unzipPath);
				if (targetFile.exists()) {
					try {
						if (!FileUtils.canWriteToDirectory(context, targetFile)) {
							Toasts.showResToastDuration(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
							cancelled = true;
							return;
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
						if (StringUtils.isNotEmpty(e.getMessage())) {
							Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
						}
						cancelled = true;
						return;
					}
				} else {
					if (!FileUtils.createDirectory(context, targetFile.getParentFile(), targetFile.getName())) {
						Toasts.showResToastDuration(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
						cancelled = true;
						return;
					}
				}
			}
		}
	}

	/**
	 * The lock is made once and is not reference-counted. A second task calling acquire on it
	 * still needs only one release.
	 */
	private synchronized void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (partialWakeLock) {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:SevenZipPreviewDialog");
			} else {
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:SevenZipPreviewDialog");
			}
			wakeLock.setReferenceCounted(false);
		}

		wakeLock.acquire();
	}

	/**
	 * Clearing the field makes the next acquireWakeLock build a new lock.
	 */
	private synchronized void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	public SevenZipPreviewDialog(Context context) {
		super(context);
		this.context = context;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		entries = new ArrayList();
	}

	/**
	 * Shows selected over total, for example "3/12". The total is getCount(), which includes
	 * folder rows and the ".." row.
	 */
	private void updateActionTitle(int totalItems) {
		if (actionMode != null) {
			if (currentAdapter != null)
				actionMode.setTitle(totalItems + "/" + currentAdapter.getCount());
			else
				actionMode.setTitle("");
		}
	}

	/**
	 * Child 1 of the ViewSwitcher is the search list and child 0 is the browse list. On each
	 * switch the old adapter's selection is cleared and currentAdapter is changed. Leaving search
	 * also collapses the search view, clears filterText and stops any pending search.
	 */
	private synchronized void setSearchMode(boolean search) {
		if (search) {
			if (viewSwitcher.getDisplayedChild() != 1) {
				viewSwitcher.setDisplayedChild(1);
				fileListView.setVisibility(View.VISIBLE);
				browseListView.setVisibility(View.GONE);
				if (currentAdapter != null) {
					currentAdapter.deselectAll();
				}
				currentAdapter = searchAdapter;
			}
		} else {
			if (viewSwitcher.getDisplayedChild() != 0) {
				if (isSearchExpanded())
					searchView.onActionViewCollapsed();
				viewSwitcher.setDisplayedChild(0);
				fileListView.setVisibility(View.GONE);
				browseListView.setVisibility(View.VISIBLE);
				filterText = "";
				stopSearch(true);
				if (currentAdapter != null) {
					currentAdapter.deselectAll();
				}
				currentAdapter = browseAdapter;
			}
		}
	}

	/**
	 * Returns null without a dialog while UnZipServiceHelper reports the service as available. The
	 * fields are set before show(), because show() runs onCreate, which reads them.
	 */
	public static SevenZipPreviewDialog showArchiveDialog(Context context, String title, File archive, int archiveType, String charset,
			ResultCallback callback) {
		try {
			if (UnZipServiceHelper.isServiceAvailable()) {
				Toasts.showToastDuration(context, context.getString(R.string.msg_doing_archive_work_do_it_again_afterward), Toast.LENGTH_LONG);
				return null;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		SevenZipPreviewDialog dialog = new SevenZipPreviewDialog(context);
		dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.resultCallback = callback;
		dialog.archiveFile = archive;
		dialog.archiveType = archiveType;
		dialog.charset = charset;
		dialog.title = title;
		dialog.show();
		return dialog;
	}

	/**
	 * The old listener is removed before adding, so setting it up again does not register it
	 * twice.
	 */
	private void setupLayoutListener() {
		try {
			statusBarHeight = DensityUtil.getStatusBarHeight(context);
			removeLayoutListener();
			decorView = getWindow().getDecorView();
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Sets up the root browse adapter and the search adapter with their click handlers. A plain
	 * click on a folder opens it, and a plain click on a file asks to extract it and then open it.
	 */
	private void setupFileLists() {
		browseAdapter = new BrowseAdapter("");
		currentAdapter = browseAdapter;
		browseListView.setAdapter(browseAdapter);

		browseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				backPressed = false;
				if (browseAdapter.getCount() > 0) {
					final ArchiveEntry entry = (ArchiveEntry) browseAdapter.getItem(position);
					if (entry != null) {
						// In selection mode the click only toggles the entry.
						if (browseAdapter.toggleIfSelecting(entry))
							return;
						if (entry.directory == true) {
							// The ".." row navigates with the parent path stored on it, not with
							// its name.
							if ("..".equals(entry.name)) {
								browseTo(entry.getParentPath());
							} else {
								browseTo(entry.name);
							}
						} else {
							String destPath = useCurrentFolderCheck.isChecked() ? currentFolderFile.getAbsolutePath() : unzipFolder.getAbsolutePath();
							String msg = context.getString(R.string.extract_and_run) + "\n("
									+ String.format(context.getString(R.string.unzipped_folder_is), destPath) + ")";
							DialogHelper.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback() {
								@Override
								public void run(Object result) {
									handleResult((Boolean) result);
								}

								public void handleResult(Boolean result) {
									if (result != null && result.booleanValue()) {
										// Only one extraction is tracked at a time, so the old one
										// is cancelled before a new one starts.
										if (extractTask != null) {
											extractTask.cancelExtract();
											extractTask = null;
										}
										// An encrypted entry with no known password goes through
										// the password prompt, which starts the extraction itself.
										if (entry.encrypted && TextUtils.isEmpty(password)) {
											ArrayList items = new ArrayList();
											items.add(entry);
											askPasswordForExtract(items, true);
											return;
										}

										ArrayList items = new ArrayList();
										items.add(entry);
										// true selects the extract-and-open mode, so the file
										// opens when done.
										extractTask = new ExtractTask(true);
										extractTask.setItems(items);
										extractTask.startTask(new Void[] { null });
									}
								}
							});
						}
					}
				}
			}
		});

		browseListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				if (browseAdapter != null) {
					ArchiveEntry entry = (ArchiveEntry) browseAdapter.getItem(position);
					if (entry != null) {
						browseAdapter.toggleItem(entry);
					}
				}
				return true;
			}
		});

		searchAdapter = new SearchResultAdapter();
		fileListView.setAdapter(searchAdapter);

		// Search results are always files, so a click goes straight to the extract-and-open
		// confirmation.
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				backPressed = false;
				if (searchAdapter.getCount() > 0) {
					final ArchiveEntry entry = (ArchiveEntry) searchAdapter.getItem(position);
					if (entry != null) {
						if (searchAdapter.toggleIfSelecting(entry))
							return;
						String destPath = useCurrentFolderCheck.isChecked() ? currentFolderFile.getAbsolutePath() : unzipFolder.getAbsolutePath();
						String msg = context.getString(R.string.extract_and_run) + "\n("
								+ String.format(context.getString(R.string.unzipped_folder_is), destPath) + ")";
						DialogHelper.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback() {
							@Override
							public void run(Object result) {
								handleResult((Boolean) result);
							}

							public void handleResult(Boolean result) {
								if (result != null && result.booleanValue()) {
									if (extractTask != null) {
										extractTask.cancelExtract();
										extractTask = null;
									}
									if (entry.encrypted && TextUtils.isEmpty(password)) {
										ArrayList items = new ArrayList();
										items.add(entry);
										askPasswordForExtract(items, true);
										return;
									}

									ArrayList items = new ArrayList();
									items.add(entry);
									extractTask = new ExtractTask(true);
									extractTask.setItems(items);
									extractTask.startTask(new Void[] { null });
								}
							}
						});
					}
				}
			}
		});

		fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				if (searchAdapter != null) {
					ArchiveEntry entry = (ArchiveEntry) searchAdapter.getItem(position);
					if (entry != null) {
						searchAdapter.toggleItem(entry);
					}
				}
				return true;
			}
		});
	}

	/**
	 * The unzip menu item runs the OK button's handler, so both paths share one confirmation flow.
	 * Text typed in the search view drives the switch between browsing and searching.
	 */
	private void setupToolbar() {
		if (darkTheme) {
			toolbar.setBackgroundColor(0xffebebeb);
		}
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				if (menuItem.getItemId() == R.id.menu_unzip) {
					okButton.performClick();
				}
				return true;
			}
		});

		toolbar.inflateMenu(R.menu.seven_zip_preview_dialog_menu);
		searchMenuItem = toolbar.getMenu().findItem(R.id.menu_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// Repeated text is ignored. Empty text returns to browsing, and any text switches to
			// search mode and schedules a search.
			private void filter(String text) {
				String v = text.toString();
				if (v.equals(filterText))
					return;
				filterText = v;
				// The action mode is closed first because its selection belongs to the adapter
				// that is about to be replaced.
				finishActionMode();
				if (TextUtils.isEmpty(filterText)) {
					setSearchMode(false);
				} else {
					setSearchMode(true);
				}
				startSearch(filterText);
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				filter(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				filter(query);
				return true;
			}
		});
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				AppLog.logVerbose("ZipPreViewDialog", "onMenuItemActionCollapse " + item.getItemId());
				setSearchMode(false);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				AppLog.logVerbose("ZipPreViewDialog", "onMenuItemActionExpand " + item.getItemId());
				return true;
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				setSearchMode(false);
				return true;
			}
		});
	}

	/**
	 * The search view counts as open while it is not iconified.
	 */
	private synchronized boolean isSearchExpanded() {
		return (searchView != null && !searchView.isIconified());
	}

	/**
	 * Rebuilds the breadcrumb bar for a slash-prefixed path, one clickable crumb per folder level,
	 * with "/" as the root crumb. java.io.File folds the doubled slashes that the string building
	 * can make.
	 */
	private void buildPathBar(String query) {
		pathContainer.removeAllViews();
		ArrayList paths = new ArrayList();
		if (query.length() > 0) {
			StringBuilder sb = new StringBuilder();
			StringTokenizer2 st = new StringTokenizer2(query, "/");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (StringUtils.isNotEmpty(token)) {
					if (sb.length() > 0) {
						String path = sb + "/" + token;
						paths.add(new File(path));
					} else {
						String path = token;
						paths.add(new File(path));
					}
				} else {
					if (paths.size() == 0) {
						String path = "/";
						paths.add(new File(path));
					}
				}
				sb.append("/" + token);
			}
		}
		if (paths.size() == 0) {
			paths.add(new File("/"));
		}
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < paths.size(); i++) {
			File f = (File) paths.get(i);
			// Each crumb keeps its File as the tag, and the click handler reads it back to
			// navigate.
			View view = inflater.inflate(R.layout.file_browser_include_address_item, null);
			ImageView rightArrowImageView = (ImageView) view.findViewById(R.id.rightArrowIv);
			ImageView iconImageView = (ImageView) view.findViewById(R.id.iconIv);
			TextView labelText = (TextView) view.findViewById(R.id.nameTv);

			String text = f.getName();
			if (TextUtils.isEmpty(text))
				text = f.getPath();
			labelText.setText(text);
			iconImageView.setVisibility(View.GONE);

			// The first crumb has no arrow in front of it.
			if (i == 0) {
				rightArrowImageView.setVisibility(View.GONE);
			}
			view.setTag(f);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null && v.getTag() instanceof File) {
						String path = ((File) v.getTag()).getPath();
						// Turns the crumb path into browseTo's form. For example, "/docs/img"
						// becomes "docs/img/", and the root "/" becomes "", which is the archive
						// root.
						if (path.startsWith("/")) {
							path = path.substring(1);
						}
						if (path.length() > 0 && !path.endsWith("/"))
							path += "/";
						browseTo(path);
					}
				}
			});

			// The last crumb, the current folder, gets a fixed highlight color.
			if (i == paths.size() - 1) {
				labelText.setTextColor(0xff3c9b6f);
			}

			ViewUtil.setSelectableBackground(view, getContext());
			pathContainer.addView(view);
		}
		// Posted so the scroll runs after the new crumbs are laid out, which keeps the current
		// folder in view.
		pathScrollView.post(new Runnable() {
			@Override
			public void run() {
				pathScrollView.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	/**
	 * Resetting the old adapter marks it dirty, which stops its ListTask. The select buttons stay
	 * off until onListLoaded, and a new adapter and task are made for the folder.
	 */
	public void browseTo(String queryPath) {
		backPressed = false;
		if (browseAdapter != null) {
			browseAdapter.reset(true);
		}
		unselectButton.setClickable(false);
		selectAllButton.setClickable(false);
		try {
			buildPathBar(queryPath.startsWith("/") == false ? "/" + queryPath : queryPath);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		browseAdapter = new BrowseAdapter(queryPath);
		currentAdapter = browseAdapter;

		browseListView.setAdapter(browseAdapter);

		ListTask task = new ListTask(browseListView, browseAdapter);
		task.startTask(new Void[] { null });
	}

	/**
	 * Picks a viewer from the file type code. The exact code 32 is checked first, then the group
	 * in the upper bits, so 0x13 & 0xF0 = 16 goes to openImage. Codes 96 and 97 are tested before
	 * the 96 group. Anything unmatched opens as text after an encoding check when code files open
	 * as text, and through the chooser otherwise.
	 */
	public void openFile(File file) {
		StringBuilder outExt = new StringBuilder();
		int nType = FileTypeDetector.getFileTypeAndExtension(file, outExt);
		String szExt = outExt.toString();
		if (nType == 32) {
			FileIntentUtils.openFlashFile(context, file, true);
		} else {
			int nMainType = nType & 0xF0;
			if (nMainType == 16) {
				FileIntentUtils.openImage(context, file, true);
			} else if (nMainType == 48) {
				FileIntentUtils.openAudioFile(context, file, true);
			} else if (nMainType == 64) {
				FileIntentUtils.openVideo(context, file, true);
			} else if (nType == 96 || nType == 97) {
				FileIntentUtils.openTextFile(context, file, true);
			} else if (nMainType == 96) {
				FileIntentUtils.openOfficeFile(context, file, nType, true);
			} else if (nType == 33) {
				FileIntentUtils.openPdf(context, file, true);
			} else if (nType == 35) {
				FileIntentUtils.openApkInstaller(context, file, false);
			} else if (nType == 36) {
				FileIntentUtils.openFile(context, file, false);
			} else {
				if (ViewerSettings.getInstance().openWithText && FileIntentUtils.isCodeFile(szExt)) {
					checkEncodingAndOpen(file);
				} else {
					FileIntentUtils.openWithChooser(context, file, false);
				}
			}
		}
	}

	/**
	 * Returns true only when an action mode was open, so onKeyDown can treat closing it as
	 * handling the back key.
	 */
	private boolean finishActionMode() {
		boolean ret = false;
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			ret = true;
			if (currentAdapter != null) {
				currentAdapter.deselectAll();
			}
		}
		return ret;
	}

	/**
	 * actionMode is set in onCreateActionMode. When the mode is destroyed, the adapter captured
	 * here loses its selection.
	 */
	protected void startActionMode(final FileListAdapter adapter) {
		if (actionMode == null) {
			toolbar.startActionMode(new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					actionMode = mode;
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					actionMode = null;
					if (adapter != null) {
						adapter.deselectAll();
					}
				}
			});
		}
		if (adapter != null) {
			updateActionTitle(adapter.countSelected());
		}
	}

	/**
	 * Resetting both adapters stops any running ListTask before the caller is told there is no
	 * result.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (browseAdapter != null) {
			browseAdapter.reset(true);
		}
		if (searchAdapter != null) {
			searchAdapter.reset(true);
		}
		resultCallback.run(null);
	}

	@Override
	public void onClick(View v) {
		// Extraction needs a non-empty list with at least one selected entry.
		if (okButton == v) {
			if (currentAdapter == null || currentAdapter.getCount() == 0)
				return;
			if (currentAdapter.countSelected() <= 0) {
				DialogHelper.showAlertDialogByResource(context, R.string.notice, R.string.no_selected_file, new ResultCallback() {
					@Override
					public void run(Object result) {
						handleResult((Boolean) result);
					}

					public void handleResult(Boolean result) {

					}
				});
				return;
			}

			String destPath = useCurrentFolderCheck.isChecked() ? currentFolderFile.getAbsolutePath() : unzipFolder.getAbsolutePath();
			String msg = context.getString(R.string.want_to_extract_checked_file) + "\n("
					+ String.format(context.getString(R.string.unzipped_folder_is), destPath) + ")";
			DialogHelper.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback() {
				@Override
				public void run(Object result) {
					handleResult((Boolean) result);
				}

				public void handleResult(Boolean result) {
					if (result != null && result.booleanValue()) {
						// For type 80 the charset chosen in the spinner is saved to the settings
						// before extracting.
						if (archiveType == 80) {
							String charset_tmp = ZipPreference.stripParentheses((String) charsetSpinner.getSelectedItem());
							if (!charset.equals(charset_tmp)) {
								charset = charset_tmp;
								ViewerSettings.getInstance().encoding = charset;
								AppPrefs.getInstance().putZipEncoding(context, ViewerSettings.getInstance().encoding);
							}
						}
						if (extractTask != null) {
							extractTask.cancelExtract();
							extractTask = null;
						}
						ArrayList items = new ArrayList();
						boolean encrypted = false;
						// Entries are gathered from the adapter now on screen, so in search mode
						// only the selected search results are extracted.
						for (int i = 0; i < currentAdapter.getCount(); i++) {
							ArchiveEntry entry = (ArchiveEntry) currentAdapter.getItem(i);
							if (entry != null && entry.selected == true) {
								items.add(entry);
								if (encrypted == false && entry.encrypted == true)
									encrypted = true;
							}
						}
						if (items.size() > 0) {
							// If any selected entry is encrypted and no password is known, the
							// prompt runs first and starts the extraction itself.
							if (encrypted && TextUtils.isEmpty(password)) {
								askPasswordForExtract(items, false);
								return;
							}

							extractTask = new ExtractTask(false);
							extractTask.setItems(items);
							extractTask.startTask(new Void[] { null });
						}
					}
				}
			});
		} else if (cancelButton == v) {
			resultCallback.run(null);
			dismiss();
		} else if (selectAllButton == v) {
			if (currentAdapter != null) {
				currentAdapter.selectAll();
				startActionMode(currentAdapter);
			}
		} else if (unselectButton == v) {
			if (currentAdapter != null) {
				currentAdapter.deselectAll();
				finishActionMode();
			}
		} else if (unzipFolderButton == v) {
			// The folder picker starts at the current unzip folder. Only an existing, readable
			// folder is accepted, and it is saved under the same key that onCreate reads.
			String lastPath = unzipFolder.getAbsolutePath();
			CmdBrowserDialog.createDialogWithRoot(context, context.getString(R.string.fav_select_folder), lastPath, 4, "",
					new File("/"), false, new ResultCallback() {

						@Override
						public void run(Object param) {
							String[] result = (String[]) param;
							if (result == null || result.length < 1)
								return;
							File folder = new File(result[0]);
							if (folder.exists() && folder.isDirectory() && folder.canRead()) {
								unzipFolderText.setText(result[0]);
								unzipFolder = folder;
								AppPrefs.putStringPref(context, "Pref_ZipPreview_WorkDir", result[0]);
							} else {
								Toasts.showToastDuration(context, context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
							}
						}
					});
		} else if (pathInfoCard != v) {
			if (filterDeleteButton == v) {
				filterEditText.setText("");
			} else if (useCurrentFolderCheck == v) {
				// The checkbox value is kept in useCurrentFolderForPreview and restored in onCreate, and the active
				// destination is highlighted.
				ViewerSettings.getInstance().useCurrentFolderForPreview = useCurrentFolderCheck.isChecked();
				if (ViewerSettings.getInstance().useCurrentFolderForPreview) {
					useCurrentFolderText.setTextColor(ColorUtil.adjustColor(context, Color.parseColor("#ff80bf00")));
					unzipFolderText.setTextColor(defaultTextColors);
				} else {
					unzipFolderText.setTextColor(ColorUtil.adjustColor(context, Color.parseColor("#ff80bf00")));
					useCurrentFolderText.setTextColor(defaultTextColors);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the theme before inflating so the color overrides below can depend on it.
		darkTheme = ThemeUtils.isLightTheme(context);
		setContentView(R.layout.zipfile_browser_horz_address_dialog);

		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		try {
			// The original mode is restored in onStop. ADJUST_NOTHING keeps the window from
			// resizing with the keyboard, and layoutListener hides the bottom options instead.
			originalSoftInputMode = getWindow().getAttributes().softInputMode;
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fileIconLoader = FileIcons.create(context);

		toolbar = (Toolbar) findViewById(R.id.toolBar);
		browseListView = (ListView) findViewById(R.id.listview);
		emptyView = (TextView) findViewById(R.id.emptyView);
		browseListView.setEmptyView(emptyView);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
		fileListView = (ListView) findViewById(R.id.searchListview);
		pathScrollView = (HorizontalScrollView) findViewById(R.id.pathHorzSv);
		pathContainer = (LinearLayout) findViewById(R.id.pathContainerLayout);
		pathInfoCard = (CardView) findViewById(R.id.pathInfoLayout);
		filterIcon = (ImageView) findViewById(R.id.filterIconIv);
		unzipFolderText = (TextView) findViewById(R.id.unzipFolderTv);
		unzipFolderButton = (Button) findViewById(R.id.unzipFolderBtn);
		unzipFolderLayout = (ViewGroup) findViewById(R.id.unzipFolderLayout);
		useCurrentFolderText = (TextView) findViewById(R.id.useCurrentFolderTv);
		useCurrentFolderCheck = (CheckBox) findViewById(R.id.useCurrentFolderChk);
		useCurrentFolderCheck.setOnClickListener(this);
		defaultTextColors = useCurrentFolderText.getTextColors();
		bottomOptionLayout = (ViewGroup) findViewById(R.id.bottomOptLayout);

		progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
		progressLayout.setVisibility(View.GONE);
		progressContainer = (ViewGroup) findViewById(R.id.progressContainer);
		progressContainer.setVisibility(View.GONE);
		progressBackView = (ViewGroup) findViewById(R.id.progressBackView);
		progressInfo1 = (TextView) findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) findViewById(R.id.progress1);
		progressInfo2 = (TextView) findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) findViewById(R.id.progress2);

		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		selectAllButton = (ImageButton) findViewById(R.id.selectAllBtn);
		unselectButton = (ImageButton) findViewById(R.id.unSelectBtn);
		charsetText = (TextView) findViewById(R.id.charsetTv);
		charsetSpinner = (Spinner) findViewById(R.id.spinner);
		filterInputLayout = findViewById(R.id.filterInputLayout);
		filterInputLayout.setVisibility(View.GONE);
		filterEditText = (EditText) findViewById(R.id.filterEd);
		filterDeleteButton = (ImageView) findViewById(R.id.filterDelIv);

		try {
			TypedValue tv = new TypedValue();
			Resources.Theme theme = context.getTheme();
			if (theme.resolveAttribute(android.R.attr.windowBackground, tv, true)) {
				int color = tv.data;
				progressBackView.setBackgroundColor(color);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		// Types 80, 93 and 88 show the charset spinner. Picking a different charset clears entries
		// and lists the archive again from the root.
		if (archiveType == 80 || archiveType == 93 || archiveType == 88) {
			ArrayList items = new ArrayList();
			ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			List values = Arrays.asList(context.getResources().getStringArray(R.array.ftpencoding));
			items.addAll(values);
			charsetSpinner.setAdapter(adapter);
			charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					if (charsetIndex != position) {
						charsetIndex = position;
						charset = ZipPreference.stripParentheses((String) charsetSpinner.getSelectedItem());
						entries.clear();
						browseTo("");

						if (isSearchExpanded()) {
							searchView.onActionViewCollapsed();
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			int listId = 0;
			for (int i = 0; i < values.size(); i++) {
				String s = (String) values.get(i);
				// The first spinner entry that contains the current charset is selected. With no
				// match, item 0 is selected.
				if (s.contains(charset)) {
					listId = i;
					break;
				}
			}
			charsetIndex = listId;
			charsetSpinner.setSelection(listId);
		} else {
			charsetText.setVisibility(View.GONE);
			charsetSpinner.setVisibility(View.GONE);
		}
		String path = null;
		path = AppPrefs.getStringPref(context, "Pref_ZipPreview_WorkDir");
		// Falls back to a Temp folder on external storage when no folder is saved, or when the
		// saved one is missing, not a folder, or not writable.
		if (path == null || path.length() == 0)
			path = Environment.getExternalStorageDirectory() + "/Temp";
		else {
			File _folder = new File(path);
			if (!_folder.exists() || !_folder.isDirectory() || !_folder.canWrite()) {
				path = Environment.getExternalStorageDirectory() + "/Temp";
			}
		}
		unzipFolder = new File(path);
		unzipFolderText.setText(unzipFolder.getAbsolutePath());

		setupFileLists();

		if (darkTheme) {
			selectAllButton.setImageResource(R.drawable.selectall_48_black);
			unselectButton.setImageResource(R.drawable.deselect_48_black);
			pathInfoCard.setCardBackgroundColor(0xffcccccc);
		}

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		unselectButton.setOnClickListener(this);
		unzipFolderButton.setOnClickListener(this);

		toolbar.setTitle(title);
		setupToolbar();

		// The other destination is a new folder beside the archive, named after the archive
		// without its extension and made unique by makeUniqueNameInFolder. For example,
		// "/x/photos.7z" gives "/x/photos" or the unique name returned instead.
		currentFolderFile = archiveFile.getParentFile();
		String newName = FileTypeDetector.makeUniqueNameInFolder(ExtensionStripper.stripExtension(archiveFile.getName()), currentFolderFile);
		currentFolderFile = new File(currentFolderFile, newName);
		useCurrentFolderCheck.setChecked(ViewerSettings.getInstance().useCurrentFolderForPreview);
		if (ViewerSettings.getInstance().useCurrentFolderForPreview) {
			useCurrentFolderText.setTextColor(ColorUtil.adjustColor(context, Color.parseColor("#ff80bf00")));
			unzipFolderText.setTextColor(defaultTextColors);
		} else {
			unzipFolderText.setTextColor(ColorUtil.adjustColor(context, Color.parseColor("#ff80bf00")));
			useCurrentFolderText.setTextColor(defaultTextColors);
		}
		useCurrentFolderText.setText(currentFolderFile.getAbsolutePath());
		useCurrentFolderText.setSelected(true);

		mediaReceiver = new MediaEventReceiver();
		// From Android 13 on, registerReceiver needs an explicit export flag; older versions use
		// the plain overload.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mediaReceiver, mediaReceiver.createMediaFilter());
		} else {
			context.registerReceiver(mediaReceiver, mediaReceiver.createMediaFilter(), Context.RECEIVER_EXPORTED);
		}
		setupLayoutListener();
		setOnCancelListener(this);

		// Starts the first listing from the root once every view and field is ready.
		browseTo("");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key undoes one step at a time: cancel an extraction still in progress, collapse
		// search, close the selection mode, go up through the ".." row, and then ask for a second
		// press before closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (extractTask != null && extractTask.isFinished()) {
				extractTask.cancelExtract();
				extractTask = null;
				return true;
			}
			if (isSearchExpanded()) {
				searchView.onActionViewCollapsed();
				return true;
			}
			if (finishActionMode()) {
				return true;
			}

			if (browseAdapter.getCount() > 0) {
				ArchiveEntry entry = (ArchiveEntry) browseAdapter.getItem(0);
				if (entry != null && "..".equals(entry.name)) {
					String parent = entry.getParentPath();
					browseTo(parent);
					return true;
				}
			}

			if (backPressed == false) {
				backPressed = true;
				Toasts.showResToastDuration(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Any key other than back clears the pending close, so the two back presses must come one
		// after the other.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			backPressed = false;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Background name search over the shared entries list. Files whose last path segment contains
	 * the query, ignoring case, go into searchAdapter.visibleItems, and onPostExecute publishes
	 * them.
	 */
	private class SearchTask extends CommonTask {
		private boolean cancelled = false;
		private boolean skipUpdate = false;

		protected Void search(String... value) {
			if (destroyed)
				return null;
			try {
				searchAdapter.visibleItems.clear();
				String sValue = value[0].trim().toLowerCase();
				// An empty or blank query marks the search cancelled, so onPostExecute shows an
				// empty result list.
				if (sValue == null || sValue.length() <= 0) {
					cancelled = true;
					return null;
				}

				for (int i = 0; i < entries.size(); i++) {
					if (destroyed || cancelled)
						break;
					ArchiveEntry entry = (ArchiveEntry) entries.get(i);
					if (entry.directory == true)
						continue;
					// Only the text after the last slash is matched. For example,
					// "docs/Report.txt" matches the query "rep" through "report.txt".
					String path = entry.path;
					int start = path.lastIndexOf("/");
					String name = "";
					if (start >= 0 && entry.path.length() > start + 1)
						name = entry.path.substring(start + 1);
					else
						name = entry.path;
					if (name.toLowerCase().contains(sValue)) {
						searchAdapter.visibleItems.add(entry);
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return null;
		}

		/**
		 * skip suppresses the UI update, so a replaced search cannot overwrite newer results.
		 */
		public void cancelSearch(boolean skip) {
			cancelled = true;
			skipUpdate = skip;
			cancel(true);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return search((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (destroyed) {
				cancelled = true;
				cancel(true);
			}
		}

		/**
		 * Copies the results into allItems on the UI thread unless the dialog has stopped, the
		 * task was cancelled, or the update was skipped.
		 */
		protected void onPostExecute(Void nothing) {
			super.onPostExecute(nothing);
			if (!destroyed && !isCancelled()) {
				if (skipUpdate)
					return;
				if (cancelled) {
					searchAdapter.visibleItems.clear();
				}
				searchAdapter.allItems.clear();
				searchAdapter.allItems.addAll(searchAdapter.visibleItems);
				searchAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Tears everything down: stop search, cancel both native engines and the extraction, reset
	 * both adapters, clear entries, unregister the media receiver, restore the soft-input mode and
	 * remove the layout listener. A pending refresh is posted last.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		destroyed = true;
		stopSearch(true);
		try {
			Un7Zip.clearListener();
			Un7Zip.cancelTask();
		} catch (Exception e) {
		}
		try {
			if (useRarEngine) {
				UnRar.clearListener();
				UnRar.cancelTask();
			}
		} catch (Exception e) {
		}
		if (extractTask != null) {
			extractTask.cancelExtract();
			extractTask = null;
		}
		if (browseAdapter != null) {
			browseAdapter.reset(true);
		}
		if (searchAdapter != null) {
			searchAdapter.reset(true);
		}
		entries.clear();
		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
		try {
			getWindow().setSoftInputMode(originalSoftInputMode);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		removeLayoutListener();
		if (needRefresh) {
			needRefresh = false;
			EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.RefreshFileBrowser));
		}
	}

	/**
	 * Debounces typing: each call cancels the previous run and task, then searches after 500 ms
	 * with the last query.
	 */
	private synchronized void startSearch(String key) {
		stopSearch(true);
		searchQuery = key;
		// filterEditText only serves as a handler for the delayed run.
		filterEditText.postDelayed(searchRunnable, 500);
		searchPending.set(true);
	}

	/**
	 * Removes the pending run and cancels the running task with the given skip flag.
	 */
	private synchronized void stopSearch(boolean cancel) {
		filterEditText.removeCallbacks(searchRunnable);
		if (searchTask != null) {
			searchTask.cancelSearch(cancel);
			searchTask = null;
		}
		searchPending.set(false);
	}

	private Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			// Locks on the dialog, the same monitor as the synchronized startSearch and
			// stopSearch, so a task cannot be created while they change searchTask.
			synchronized (SevenZipPreviewDialog.this) {
				if (destroyed)
					return;
				searchTask = new SearchTask();
				searchTask.startTask(new String[] { searchQuery });
			}
		}
	};

	private void removeLayoutListener() {
		if (decorView != null) {
			decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		}
	}

	/**
	 * Asks for the password after a listing failed for lack of one. A non-empty answer is stored
	 * and the archive is listed again from the root, while an empty answer only shows a reminder
	 * toast.
	 */
	private void askPasswordForList() {
		String msg = context.getString(R.string.msg_inputpassword);
		msg += "\n" + context.getString(R.string.msg_archive_file_is_protected_password);
		final boolean passwordNeeded = true;
		String title = context.getString(R.string.title_inputpassword);
		String message = msg;
		String hint = "";
		String lastPass = "";
		String encoding = lastPass;
		ResultCallback callback = new ResultCallback() {
			@Override
			public void run(Object result) {
				handleResult((String) result);
			}

			public void handleResult(String result) {
				try {
					if (TextUtils.isEmpty(result)) {
						Toasts.showToastDuration(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
					} else {
						password = result;
						// re list with new password
						browseTo("");
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		};
		DialogHelper.showPasswordDialogWithOptions(context, title, message, hint, encoding, passwordNeeded, callback);
	}

	/**
	 * Asks for the password before extracting the given entries. A non-empty answer starts a new
	 * ExtractTask with the same mode, while an empty answer clears the password and shows a
	 * reminder.
	 */
	private void askPasswordForExtract(final ArrayList items, final boolean useCurrentFolder) {
		String msg = context.getString(R.string.msg_inputpassword);
		msg += "\n" + context.getString(R.string.msg_archive_file_is_protected_password);
		final boolean passwordNeeded = true;
		String title = context.getString(R.string.title_inputpassword);
		String message = msg;
		String hint = "";
		String lastPass = "";
		String encoding = lastPass;
		ResultCallback callback = new ResultCallback() {
			@Override
			public void run(Object result) {
				handleResult((String) result);
			}

			public void handleResult(String result) {
				try {
					if (TextUtils.isEmpty(result)) {
						password = "";
						Toasts.showToastDuration(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
					} else {
						password = result;
						extractTask = new ExtractTask(useCurrentFolder);
						extractTask.setItems(items);
						extractTask.startTask(new Void[] { null });
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		};
		DialogHelper.showPasswordDialogWithOptions(context, title, message, hint, encoding, passwordNeeded, callback);
	}

	/**
	 * Detects the text encoding of the extracted file in the background, then opens it with that
	 * encoding if the dialog is still alive and an encoding was found.
	 */
	void checkEncodingAndOpen(final File file) {
		if (encodingTask != null) {
			encodingTask.stopTask();
		}
		encodingTask = new EncodingCheckerTask(context, file, new ResultCallback() {
			@Override
			public void run(Object result) {
				handleResult((String) result);
			}

			public void handleResult(String encoding) {
				if (!destroyed && StringUtils.isNotEmpty(encoding)) {
					FileIntentUtils.openTextFile(context, file, encoding, true);
				}
			}
		});
		encodingTask.startCheck();
	}
}
