/*
 * Shows past file entries from the app's cache manager in one tab and a lazily built recent-file
 * page in the other, switched through a ViewSwitcher. When the static needsRefresh flag is set,
 * onResume calls reloadHistory, which empties the list, shows a progress dialog and runs
 * queryRange(0, 100) on the task executor into pendingItems. It then posts ACTION_ADDED_ITEM so
 * that ActivityHandler calls applyLoadedHistory to copy pendingItems into items. HistoryAdapter
 * draws the items vector, choosing icons and thumbnails from each entry's fileType. A tap opens
 * the file by type, and a long press opens a context menu whose choices go through one reused
 * callback.
 */
package org.test.flashtest.browser;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;

import callback.ResultCallback;

import app.bitmapcache.ImageInfo;
import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.dialog.ListItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.settings.AppPrefs;

import imageoptions.OptionsFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.custom.SearchTabSelectorLayout;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.history.MeidaRecentFileListPage;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.AppExitUtil;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

public class HistoryActivity extends GalaxyMenuAppCompatActivity implements View.OnClickListener {
	/**
	 * Dialog id used with showDialog, removeDialog and onCreateDialog for the loading spinner
	 * shown during reloadHistory.
	 */
	private static final int DIALOG_PROGRESS = 10;
	/**
	 * Message code sent by the worker thread to ActivityHandler once pendingItems has been filled.
	 */
	private static final int ACTION_ADDED_ITEM = 11;

	private Toolbar toolbar;
	private ViewGroup execHistoryButton;
	private ViewGroup recentlyFileListButton;
	private ViewSwitcher viewSwitcher;
	private SearchTabSelectorLayout tabSelector;
	private TextView execHistoryLabel;
	private TextView recentlyFileListLabel;
	private ViewStub viewStub;

	/**
	 * Built only on the first switch to the recent-file tab, and released and nulled in onDestroy.
	 */
	private MeidaRecentFileListPage mediaRecentFileListPage;
	public ListView listView;
	private View emptyView;

	/**
	 * Armed by the first back press. It is cleared by any other key release, by onResume, or once
	 * the two-second window has passed.
	 */
	private boolean backPressedOnce;
	private boolean lightTheme;
	private long lastBackPressTime;
	/**
	 * Built in setupListView over the items vector, so changes to items show after
	 * notifyDataSetChanged.
	 */
	public HistoryAdapter adapter;
	/**
	 * Backing list of the adapter, changed only on the main thread. reloadHistory,
	 * applyLoadedHistory, the clear-history dialog and the remove-item menu action all replace or
	 * trim it.
	 */
	private Vector<ImageInfo> items = new Vector<ImageInfo>();
	/**
	 * Static, so it outlives any one instance. onDestroy sets it to true, and the next onResume
	 * reloads and clears it.
	 */
	public static boolean needsRefresh = true;

	private EncodingCheckerTask encodingCheckerTask;
	private ContextMenuDialog contextMenu;
	/**
	 * Copied from ViewerSettings in each onResume. 0 picks the short row layout, and 1 picks the
	 * full-name layout with truncation.
	 */
	private int nameDisplayMode;
	private ResultCallback menuCallback;
	private FileIcons fileIcons;
	private ProgressDialog loadingDialog = null;
	private DetailFileTask detailFileTask;
	private ActivityHandler handler;

	private DisplayImageOptions imageOptions;
	private DisplayImageOptions audioOptions;
	private DisplayImageOptions documentOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private final String recentExplainKey = "see_recent_file_explain";

	/**
	 * Caches a row's child views in its tag, so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView path;
		TextView size;
	}

	/**
	 * Walks up the chain of parent activities and returns the first ScrollMain. It returns null
	 * when this activity is not hosted inside one.
	 */
	private ScrollMain getScrollMain() {
		Activity activity = getParent();
		while (activity != null) {
			if (activity instanceof ScrollMain) {
				return (ScrollMain) activity;
			}
			activity = activity.getParent();
		}

		return null;
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	private class HistoryAdapter extends ArrayAdapter<ImageInfo> {
		/**
		 * Set by updateEmptyView. The next getCount then clears it and calls notifyDataSetChanged
		 * once more.
		 */
		protected AtomicBoolean refreshPending = new AtomicBoolean(false);
		private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public HistoryAdapter(Context context, int layoutResourceId, List<ImageInfo> data) {
			super(context, layoutResourceId, data);
		}

		/**
		 * Uses super.getCount so that checking for emptiness does not consume the pending flag.
		 * The empty view shows exactly when no entries remain.
		 */
		public void updateEmptyView(boolean pending) {
			refreshPending.set(pending);
			if (super.getCount() > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public int getCount() {
			// The flag is cleared before notifyDataSetChanged runs, so a nested getCount triggered
			// by that notify does not notify again.
			boolean b = refreshPending.get();
			if (b) {
				refreshPending.set(false);
				notifyDataSetChanged();
			}
			return super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ViewHolder holder;
			// Only a fresh row picks its layout from nameDisplayMode, so a mode change shows fully
			// only on rows that are newly inflated.
			if (convertView == null) {
				if (nameDisplayMode == 0) {
					v = (RelativeLayout) inflater.inflate(R.layout.history_list_row, parent, false);
				} else {
					v = (RelativeLayout) inflater.inflate(R.layout.history_list_row_fullname, parent, false);
				}
				holder = new ViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.file_icon);
				holder.name = (TextView) v.findViewById(R.id.file_name);
				holder.path = (TextView) v.findViewById(R.id.file_path);
				holder.size = (TextView) v.findViewById(R.id.file_size);
				v.setTag(holder);
			} else {
				v = (RelativeLayout) convertView;
				holder = (ViewHolder) v.getTag();
			}

			ImageInfo info = getItem(position);
			if (info != null) {
				// After a row is bound, this item's listPosition holds its row index.
				info.listPosition = position;//store the position to the listPosition
				// The position is stored both as the plain tag and under the image-loader key.
				// Code that reads either tag can then tell which row the icon belongs to now.
				holder.icon.setTag(position);
				holder.icon.setTag(R.id.thumbImageUniversalLoader, position);
				// The high nibble of fileType selects the media kind: 0x10 image, 0x30 audio,
				// 0x40 movie. For example 0x12 & 0xf0 = 0x10 still counts as an image, but only
				// exactly 0x10 gets the size check below.
				if ((info.fileType & 0xf0) == 0x10) {
					// for image file
					boolean skipImageLoading = false;
					// A bitmap still held by the weak thumbnail reference is shown at once and
					// skips the loader.
					if (info.thumbnailRef != null && info.thumbnailRef.get() != null) {
						holder.icon.setImageBitmap((Bitmap) info.thumbnailRef.get());
					} else {
						holder.icon.setImageDrawable(fileIcons.imgIcon);
						File imgFile;
						if (info.fileType == 16) {
							// no thumbnail for image files larger than 1 MB
							imgFile = new File(info.path);
							// The limit is 1 * 1024 * 1024 = 1,048,576 bytes. A 2,000,000-byte
							// image of type 16 keeps the plain image icon, while a 500,000-byte
							// one is loaded through the image loader.
							if (imgFile.isFile() && imgFile.length() > 1 * 1024 * 1024) {
								skipImageLoading = true;
							}
						}

						if (!skipImageLoading) {
							Uri uri = Uri.fromFile(new File(info.path));
							imageLoader.displayImage(uri.toString(), holder.icon, imageOptions, null);
						}
					}
				} else if ((info.fileType & 0xf0) == 0x30) {//audio
					holder.icon.setImageDrawable(fileIcons.audioIcon);
					Uri uri = Uri.fromFile(new File(info.path));
					imageLoader.displayImage(uri.toString(), holder.icon, documentOptions, null);
				} else if ((info.fileType & 0xf0) == 0x40) {//movie
					holder.icon.setImageDrawable(fileIcons.movieIcon);
					if (audioOptions != null) {
						Uri uri = Uri.fromFile(new File(info.path));
						imageLoader.displayImage(uri.toString(), holder.icon, audioOptions, null);
					}
				} else if (info.fileType == 0x23) {//apk file
					holder.icon.setImageDrawable(fileIcons.apkIcon);
					PackageManager pkgMgr = getPackageManager();
					imageLoader.displayImage(Uri.fromFile(new File(info.path)).toString(), holder.icon, imageOptions, null);
				} else {
					// Any type not matched above gets its icon from FileIcons alone, with no
					// loader request.
					fileIcons.showIcon(holder.icon, info.fileType);
				}

				if (nameDisplayMode == 1) {
					// full name display
					String fullName = info.title;
					// A max length of 0 or less turns truncation off. With a limit of 20, a
					// 25-character title shows its first 20 characters followed by "...".
					if (ViewerSettings.getInstance().fileNameMaxLength > 0 && fullName != null
							&& fullName.length() > ViewerSettings.getInstance().fileNameMaxLength) {
						fullName = fullName.substring(0, ViewerSettings.getInstance().fileNameMaxLength) + "...";
					}
					holder.name.setText(fullName);
				} else {
					holder.name.setText(info.title);
				}
				holder.path.setText(info.path);
				// Selecting the path view lets a marquee-style TextView scroll long paths.
				holder.path.setSelected(true);
				// The size column shows the entry's label text as stored, not a size computed from
				// the file.
				holder.size.setText(info.label);
			}
			return v;
		}
	}

	/**
	 * Must run before any reload, because reloadHistory and applyLoadedHistory both call into the
	 * adapter.
	 */
	private void setupListView() {
		adapter = new HistoryAdapter(this, R.layout.history_list_row, items);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				if (position > -1) {
					ImageInfo info = adapter.getItem(position);
					if (info != null) {
						File f = new File(info.path);
						openFile(info, f);
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
				if (position > -1) {
					ImageInfo info = adapter.getItem(position);
					if (info != null) {
						// The menu is not shown while the activity is finishing, and returning
						// false leaves the long press unconsumed.
						if (isFinishing()) {
							return false;
						}
						showItemMenu(info, position);
					}
				}
				return true;
			}
		});
	}

	private void showRecentFileExplain() {
		// The explanation dialog appears on every visit to the recent-file tab until its confirm
		// callback saves the preference as true.
		boolean seeRecentFileExplain = AppPrefs.getBooleanPrefOr(this, recentExplainKey, false);
		if (!seeRecentFileExplain) {
			DialogHelper.showConfirmDialog(this, getString(R.string.recently_added_list), getString(R.string.recently_file_list_explain), new ResultCallback() {

				@Override
				public void run(Object data) {
					if (isFinishing()) {
						return;
					}

					AppPrefs.putBooleanPref(HistoryActivity.this, recentExplainKey, true);
				}
			});
		}

	}

	/**
	 * Drops each entry's bitmap reference so the images can be reclaimed before the list is
	 * emptied or the activity is destroyed.
	 */
	private void clearItemThumbs() {
		for (ImageInfo item : items) {
			if (item.bitmap != null) {
				item.bitmap = null;
			}
		}
	}

	private void reloadHistory() {
		// Stops pending image loads before the rows are emptied, so no loader writes into rows of
		// the old list.
		imageLoader.stop();
		clearItemThumbs();
		items.clear();
		adapter.notifyDataSetChanged();
		adapter.updateEmptyView(true);
		// pendingItems is emptied here on the main thread before the worker adds to it, so a
		// reload never adds entries to an earlier batch.
		pendingItems.clear();

		showDialog(DIALOG_PROGRESS);

		ImageViewerApp.getTaskExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// A reload queued just before the activity finishes does nothing and sends no
				// message.
				if (isFinishing()) {
					return;
				}
				Vector<ImageInfo> result = ImageViewerApp.getCacheManager().queryRange(0, 100);
				pendingItems.addAll(result);

				// Removing any queued message first means only one ACTION_ADDED_ITEM is waiting at
				// a time, even if reloads overlap.
				handler.removeMessages(ACTION_ADDED_ITEM);
				Message msg = handler.obtainMessage(ACTION_ADDED_ITEM);
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Filled on the executor thread and read on the handler's thread. Vector's synchronized
	 * methods protect each single add or copy.
	 */
	private Vector<ImageInfo> pendingItems = new Vector<ImageInfo>();

	/**
	 * Runs only through ActivityHandler, after the worker has filled pendingItems. It closes the
	 * progress dialog and then replaces the whole list.
	 */
	private void applyLoadedHistory() {
		removeDialog(DIALOG_PROGRESS);

		items.clear();
		items.addAll(pendingItems);
		adapter.notifyDataSetChanged();
		adapter.updateEmptyView(true);
	}

	private void showDetail(ImageInfo f) {
		// Any running detail task is stopped first, so only one detail view is in progress at a
		// time.
		if (detailFileTask != null) {
			detailFileTask.stopTask();
		}

		detailFileTask = new DetailFileTask(this, f);
		detailFileTask.startTask(new Void[]{null});
	}

	private void stopEncodingCheck() {
		if (encodingCheckerTask != null) {
			encodingCheckerTask.stopTask();
			encodingCheckerTask = null;
		}
	}

	private void selectTab(int tabId) {
		execHistoryLabel.setTypeface(null, Typeface.NORMAL);
		recentlyFileListLabel.setTypeface(null, Typeface.NORMAL);
		execHistoryButton.setSelected(false);
		recentlyFileListButton.setSelected(false);

		// All labels and buttons were reset above, so exactly one tab ends up selected and bold.
		if (tabId == R.id.execHistorySelBtn) {
			viewSwitcher.setDisplayedChild(0);
			execHistoryButton.setSelected(true);
			execHistoryLabel.setTypeface(null, Typeface.BOLD);
		} else if (tabId == R.id.recentlyFileListSelBtn) {
			viewSwitcher.setDisplayedChild(1);
			recentlyFileListButton.setSelected(true);

			// A ViewStub can be inflated only once, so the null check ensures the page is built a
			// single time and then reused.
			if (mediaRecentFileListPage == null) {
				View v = viewStub.inflate();

				mediaRecentFileListPage = new MeidaRecentFileListPage();
				mediaRecentFileListPage.start(HistoryActivity.this, v);
			}
			showRecentFileExplain();
			recentlyFileListLabel.setTypeface(null, Typeface.BOLD);
		}
	}

	private void showContextMenu() {
		// An earlier menu dialog is dismissed before a new one is made. Failures are only logged,
		// so a menu already gone does not stop the new one.
		if (contextMenu != null) {
			try {
				contextMenu.dismiss();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
		// The callback is created once and kept. It reads the current contextMenu field, so it
		// always acts on the newest dialog.
		if (menuCallback == null) {
			menuCallback = new ResultCallback() {
				public void onMenuResult(final Integer menuId) {
					// A null id means the dialog closed without a choice, so it is only reset.
					if (menuId == null) {
						contextMenu.reset();
						return;
					}

					// The masks group menu ids: 21 & 0xF0 = 0x10 and 27 & 0xF0 = 0x10 fall in the
					// first group, while 112 & 0xF0 and 113 & 0xF0 both equal 0x70.
					if ((menuId & 0x0000000F0) == 0x000000010) {
						ImageInfo f = (ImageInfo) contextMenu.getTag();
						File file = new File(f.path);
						if (21 == menuId) {
							showDetail(f);
						} else if (27 == menuId) {
							//opne the file's parent folder and select the file
							ActivityGroup parent = getScrollMain();
							if (parent != null) {
								// Switches the host to toolbar item 10 first, so that the current
								// child activity read next is the one that was just selected.
								openTabPage(10);
								Activity child = parent.getLocalActivityManager().getCurrentActivity();
								if (child != null && child instanceof FileBrowserActivity) {
									((FileBrowserActivity) child).replaceFileAndRefresh(file.getParentFile(), file, false);
								}
							}
						}
					} else if ((menuId & 0x0000000F0) == 0x000000070) {
						if (112 == menuId) {
							// Clearing the whole history still goes through a confirmation dialog.
							confirmClearHistory();
						} else if (113 == menuId) {
							//clear the selected item
							ImageInfo f = (ImageInfo) contextMenu.getTag();
							// The position is the one captured at long-press, so it indexes items
							// as they were when the menu opened. If removing the history entry
							// keyed by rowId throws, the row stays in the list.
							int pos = contextMenu.getPosition();
							// Entries with an empty rowId cannot be removed individually, because
							// rowId is the history key.
							if (f != null && pos >= 0 && StringUtils.isNotEmpty(f.rowId)) {
								try {
									ImageViewerApp.getCacheManager().deleteById(f.rowId);
									items.remove(pos);
									adapter.notifyDataSetChanged();
									adapter.updateEmptyView(true);
								} catch (Exception e) {
									AppLog.logThrowable(e);
								}
							}
						}
					}
					// Both groups fall through to this reset, so the dialog is cleared after every
					// handled choice.
					contextMenu.reset();
				}

				@Override
				public void run(Object data) {
					Integer result = (Integer) data;
					onMenuResult(result);
				}
			};
		}
		contextMenu = new ContextMenuDialog(this, null, menuCallback);
		Window window = contextMenu.getWindow();
		// The left-icon feature is requested right after the dialog is created and before
		// showItemMenu fills and shows it.
		window.requestFeature(Window.FEATURE_LEFT_ICON);
	}

	private void confirmClearHistory() {
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(HistoryActivity.this);
		builder.setTitle(getString(R.string.notice_caption)).setMessage(getString(R.string.msg_clear_history)).setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

				// The cache manager is cleared first, then the visible list. No reload is needed
				// because the list is known to be empty.
				ImageViewerApp.getCacheManager().clear();
				items.clear();
				adapter.notifyDataSetChanged();
				adapter.updateEmptyView(true);
			}
		}).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		// Icon variant 0 is the default, and variant 2 is used instead when the current theme is
		// light.
		int alertIcon = DialogHelper.getAlertIcon(0);
		if (ThemeUtils.isLightTheme(this)) {
			alertIcon = DialogHelper.getAlertIcon(2);
		}
		builder.setIcon(alertIcon);
		builder.show();
	}

	private void initImageOptions() {
		// The imageOptions null check makes this a one-time setup. The three option sets are
		// always created together.
		if (imageOptions == null) {
			// Memory caching and EXIF handling apply to image and APK thumbnails loaded with these
			// options.
			imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true).build();
			audioOptions = OptionsFactory.createAudioOptions();
			documentOptions = OptionsFactory.createAudioOptions();
		}
	}

	/**
	 * The theme must be set before super.onCreate and setContentView, or it would not apply.
	 * appTheme values 2 and 3 both pick the white theme; 0 and unknown values keep the default.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		int brightness = ViewerSettings.getInstance().appTheme;
		switch (brightness) {
		case 0:
			//default theme
			break;
		case 1:
			//black colour theme
			setTheme(R.style.AppCompat_NoActionBar_Black900);
			break;
		case 2:
			//white colour theme
			setTheme(R.style.AppCompat_NoActionBar_White);
			break;
		case 3:
			//white colour theme
			setTheme(R.style.AppCompat_NoActionBar_White);
			break;
		default:
			break;
		}

		super.onCreate(savedInstanceState);

		// The theme chosen above decides between the light and the dark layout, so the same
		// setting controls both styles.
		lightTheme = ThemeUtils.isLightTheme(this);
		if (lightTheme) {
			setContentView(R.layout.history_list_light);
		} else {
			setContentView(R.layout.history_list);
		}

		toolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);
		initGalaxyMenu();

		tabSelector = (SearchTabSelectorLayout) findViewById(R.id.tabSelector);
		execHistoryButton = (ViewGroup) findViewById(R.id.execHistorySelBtn);
		recentlyFileListButton = (ViewGroup) findViewById(R.id.recentlyFileListSelBtn);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.viewswitcher);
		viewStub = (ViewStub) findViewById(R.id.stub);
		execHistoryLabel = (TextView) findViewById(R.id.execHistorySelTv);
		recentlyFileListLabel = (TextView) findViewById(R.id.recentlyFileListSelTv);

		execHistoryButton.setOnClickListener(this);
		recentlyFileListButton.setOnClickListener(this);

		fileIcons = FileIcons.create(this);
		listView = (ListView) findViewById(R.id.list);
		emptyView = (View) findViewById(R.id.emptyView);
		recentlyFileListButton.setVisibility(View.VISIBLE);

		// performClick runs onClick, which selects the history tab and syncs the tab selector the
		// same way a user tap would.
		execHistoryButton.performClick();

		setupListView();
		initImageOptions();

		// Created last, on the main thread. reloadHistory is first reached from onResume, which
		// runs after onCreate, so the handler already exists when the worker posts to it.
		handler = new ActivityHandler(this);
	}

	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PROGRESS: {
			ProgressDialog progressDialog = ProgressDialogs.createProgressDialog(HistoryActivity.this);
			progressDialog.setMessage(getString(R.string.progressbar_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			// Cancelling removes the dialog. The background query still finishes and fills the
			// list.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_PROGRESS);

				}
			});

			return progressDialog;
		}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.history_browser, menu);
		return true;
	}

	protected void onDestroy() {
		// Everything below releases resources owned by this instance: dialogs, tasks, image loads,
		// the lazily built page and icons.
		super.onDestroy();

		dismissLoadingDialog();
		if (detailFileTask != null) {
			detailFileTask.stopTask();
			detailFileTask = null;
		}

		imageLoader.stop();
		if (mediaRecentFileListPage != null) {
			mediaRecentFileListPage.release();
			mediaRecentFileListPage = null;
		}

		// Ensures the next instance reloads from the cache manager instead of trusting stale
		// state.
		needsRefresh = true;
		if (fileIcons != null) {
			fileIcons.clearIcons();
		}
		stopEncodingCheck();
		clearItemThumbs();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			break;
		default:
			// Any key other than back disarms the double-press exit.
			backPressedOnce = false;
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.deleteall:
			confirmClearHistory();
			return true;
		case R.id.close:
			finish();
			// finish ends this activity, and then AppExitUtil is asked to end the whole app.
			AppExitUtil.exitApp(this);
			return true;
		case androidx.loader.R.id.info:
			FileIntentUtils.showAppInfo(this);
			return true;
		case R.id.update:
			FileIntentUtils.openFlashMarket(this);
			return true;
		}
		// Unlisted menu items are also reported as handled, so they are never passed to the
		// superclass.
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu follows the visible tab: clear-all is offered only on the history tab, at index
		// 0.
		int tabIndex = viewSwitcher.getDisplayedChild();
		if (tabIndex == 0) {
			//execute history tab
			menu.findItem(R.id.deleteall).setVisible(true);
			menu.findItem(R.id.close).setVisible(true);
			menu.findItem(androidx.loader.R.id.info).setVisible(false);
			menu.findItem(R.id.update).setVisible(false);
		} else {
			//recently file list tab
			menu.findItem(R.id.deleteall).setVisible(false);
			menu.findItem(R.id.close).setVisible(true);
			menu.findItem(androidx.loader.R.id.info).setVisible(false);
			menu.findItem(R.id.update).setVisible(false);
		}
		return true;
	}

	protected void onResume() {
		super.onResume();

		// The name display mode is read from fileNameDisplayType. 0 uses the short row layout and 1 uses
		// the full-name layout with truncation. Recycled rows keep the layout they were inflated
		// with.
		nameDisplayMode = ViewerSettings.getInstance().fileNameDisplayType;
		backPressedOnce = false;

		if (needsRefresh) {
			// Runs after nameDisplayMode is updated, so the reloaded rows use the current display
			// setting.
			reloadHistory();
			needsRefresh = false;
		}
		FileIntentUtils.applyLanguage(this);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		FileIntentUtils.applyLanguage(this);
	}

	/**
	 * Does nothing when this activity is not hosted under a ScrollMain, and assumes that host is
	 * also a ScrollableTabActivity.
	 */
	public void openTabPage(int toolBarId) {
		ScrollMain parent = getScrollMain();
		if (parent != null) {
			ScrollableTabActivity scrollableTabActivity = (ScrollableTabActivity) parent;
			scrollableTabActivity.selectToolbarItem(toolBarId);
		}
	}

	public void openFolderInExplorer(final File file) {
		DialogHelper.showYesNoDialog(this, getString(R.string.explorer_confirm_open_folder),
				getString(R.string.explorer_confirm_open_folder_msg), new ResultCallback() {

					@Override
					public void run(Object data) {
						// The yes/no dialog delivers a Boolean. Only true opens the folder.
						boolean confirmed = (Boolean) data;
						if (confirmed) {
							//opne the file's parent folder and select the file
							ActivityGroup parent = getScrollMain();
							if (parent != null) {
								openTabPage(10);
								Activity child = parent.getLocalActivityManager().getCurrentActivity();
								if (child != null && child instanceof FileBrowserActivity) {
									((FileBrowserActivity) child).replaceFileAndRefresh(file.getParentFile(), file, false);
								}
							}
						}
					}
				});
	}

	public void openFile(ImageInfo item, File file) {
		// Missing files and directories are ignored without any message.
		if (!file.exists() || !file.isFile()) {
			return;
		}

		int sampleType = item.fileType;
		// Order matters here: exact values are checked around the mask branches. For example 96
		// and 97 open as text, while 98 (0x62) falls to the office branch. 33 & 0xF0 = 0x20
		// matches no mask, so it reaches the exact check for 33.
		if (sampleType == 32) {
			FileIntentUtils.openFlashFile(this, file, false);
		} else if ((sampleType & 0xF0) == 16) {
			FileIntentUtils.openImage(this, file, false);
		} else if ((sampleType & 0xF0) == 48) {//audio
			FileIntentUtils.openAudioFile(this, file, false);
		} else if ((sampleType & 0xF0) == 64) {//movie
			FileIntentUtils.openVideo(this, file, false);
		} else if ((sampleType & 0xF0) == 80) {
			openFolderInExplorer(file);
		} else if (sampleType == 96 || sampleType == 97) {
			//text file
			FileIntentUtils.openTextFile(this, file, false);
		} else if ((sampleType & 0xF0) == 96) {
			//office file
			FileIntentUtils.openOfficeFile(this, file, sampleType, false);
		} else if (sampleType == 33) {
			FileIntentUtils.openPdf(this, file, false);
		} else if (sampleType == 35) {
			FileIntentUtils.openApkInstaller(this, file, false);
		} else if (sampleType == 36) {
			FileIntentUtils.openFile(this, file, false);
		} else {
			// The encoding check is used only when open-with-text is enabled and the extension
			// counts as a code file. Every other file goes to the system chooser.
			if (ViewerSettings.getInstance().openWithText) {
				String ext = FileUtils2.getFileExtension(file);
				if (StringUtils.isNotEmpty(ext) && FileIntentUtils.isCodeFile(ext.toString())) {
					checkEncodingAndOpen(file);
					return;
				}
			}
			FileIntentUtils.openWithChooser(this, file, false);
		}

	}

	@Override
	public void onBackPressed() {
		// The first press shows a toast and records the time. A second press within 2000 ms calls
		// super. A later press resets the flag and shows the toast again with a new time.
		if (backPressedOnce && (lastBackPressTime + 2000) > System.currentTimeMillis()) {
			try {
				// If super.onBackPressed throws, the error is logged and finish is called so the
				// press still closes the activity.
				super.onBackPressed();
			} catch (Exception e) {
				AppLog.logThrowable(e);
				finish();
			}
		} else {
			backPressedOnce = false;
		}

		// After a successful second press the flag stays true, so no new toast is shown while
		// closing.
		if (!backPressedOnce) {
			backPressedOnce = true;
			Toasts.showResToastDuration(HistoryActivity.this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
			lastBackPressTime = System.currentTimeMillis();
		}
	}

	public void showItemMenu(ImageInfo f, int position) {
		// Creates a fresh dialog before it is filled. Each field set below belongs to this new
		// dialog instance.
		showContextMenu();
		File target = new File(f.path);
		ArrayList<ListItem> menuList = new ArrayList<ListItem>();
		// Detail and open-location entries need the file to exist, while the remove entries work
		// on stale history.
		if (target.exists()) {
			menuList.add(new ListItem(getString(R.string.popup_menitem_detail), 21, null, null));
			menuList.add(new ListItem(getString(R.string.popup_menitem_openfilepos), 27, null, null));
		}

		// Positions from the long-click listener are never negative, so both remove entries always
		// appear from that path.
		if (position >= 0) {
			menuList.add(new ListItem(getString(R.string.popup_menuitem_clear_item), 113, null, null));
			menuList.add(new ListItem(getString(R.string.popup_menuitem_clear_history), 112, null, null));
		}

		contextMenu.setTitleText(target.getName());
		contextMenu.setIcon(fileIcons.defaultIcon);
		contextMenu.setFile(target);
		// The menu is not shown on a finishing activity, which avoids showing a dialog whose
		// window is going away.
		if (isFinishing()) {
			return;
		}
		contextMenu.setTitleVisible(true);
		contextMenu.updateItems(menuList);
		contextMenu.setTag(f);
		// The stored position is what the remove-item action later uses as its index into items.
		contextMenu.setPosition(position);
		contextMenu.scrollToTop();
		try {
			contextMenu.show();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	void checkEncodingAndOpen(final File file) {
		// A running check is stopped before a new one starts. Only the newest file's result opens
		// a viewer.
		if (encodingCheckerTask != null) {
			encodingCheckerTask.stopTask();
		}

		encodingCheckerTask = new EncodingCheckerTask(this, file, new ResultCallback() {
			@Override
			public void run(Object data) {
				String encoding = (String) data;
				// An empty encoding result opens nothing, and neither does a result that arrives
				// after finish.
				if (!isFinishing() && StringUtils.isNotEmpty(encoding)) {
					FileIntentUtils.openTextFile(HistoryActivity.this, file, encoding, false);
				}
			}
		});
		encodingCheckerTask.startCheck();
	}

	@Override
	public void onClick(View v) {
		if (v == execHistoryButton) {
			viewSwitcher.setDisplayedChild(0);
			selectTab(execHistoryButton.getId());
			tabSelector.setSelectedIndex(0);
		} else if (v == recentlyFileListButton) {
			viewSwitcher.setDisplayedChild(1);
			selectTab(recentlyFileListButton.getId());
			tabSelector.setSelectedIndex(1);
		}
	}

	static class ActivityHandler extends Handler {
		/**
		 * A weak reference, so a queued message does not keep a destroyed activity in memory.
		 */
		WeakReference activityRef;

		ActivityHandler(HistoryActivity activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			HistoryActivity activity = (HistoryActivity) activityRef.get();
			// Messages that arrive after the activity is collected or finishing are dropped
			// without touching views.
			if (activity == null || activity.isFinishing()) {
				return;
			}

			// Errors while applying the list are logged instead of crashing the main looper.
			try {
				if (msg.what == ACTION_ADDED_ITEM) {
					activity.applyLoadedHistory();
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
	}
}
