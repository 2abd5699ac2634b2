package org.test.flashtest.browser;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.documentfile.provider.DocumentFile;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ads.AdHelper;
import app.filebrowser.copymove.CacheCallback;
import app.filebrowser.copymove.CachedImage;
import callback.ResultCallback;
import app.click.DebouncedClickListener;
import app.dialog.DialogHelper;
import guide.FileActionHelper;
import helper.BrowserHelper;
import app.otg.OtgFileUtils;
import app.otg.SafFile;
import app.settings.AppPaths;
import app.settings.AppPrefs;
import app.bitmapcache.ViewerSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.copy.FileBrowserShortCutAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.copy.ShortCutItem.StorageType;
import org.test.flashtest.browser.dialog.BookMarkDialog;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.filebrowser.ExeFileExecuteTask;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.EditorLauncher;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.Toasts;

public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener,
		DebouncedClickListener.OnSafeClickListener, CacheCallback, SwipeRefreshLayout.OnRefreshListener {
	public File rootFolder2;
	public boolean selectionMode;

	public File currentFolder;
	private File externalSdCardDir;
	private ShortCutAdapter shortcutAdapter;

	private MediaEventReceiver mediaReceiver;

	private Spinner shortCutSpinner;
	private ImageView shortCutButton;

	private ViewGroup folderSearchLayout;
	/** 폴더 검색 input */
	private FolderSearchAutoCompleteTextView folderSearchEditText;
	private ProgressBar folderSearchProgress;

	private ExeFileExecuteTask exeExecuteTask;

	private ContextMenuDialog contextMenu;
	private ResultCallback contextMenuCallback;
	
	public FolderListAdapter listAdapter;
	public FolderGridAdapter gridAdapter;

	private DetailFileTask detailFileTask;
	private DetailFileListTask detailListTask;

	public boolean gridMode = false;

	/**
	 * Written from a background task in showBookmarkDialog.
	 */
	int folderCount;

	private MotionEvent lastTouchEvent;
	public BrowserHelper browserHelper;

	private class MediaEventReceiver extends BroadcastReceiver {
		public IntentFilter createIntentFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);
			// The scheme part of the URI pattern that media-related Intents must
			// have in their data field,
			// for receiver to get notified
			filter.addDataScheme("file");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.debug("FileBrowserActivity", "Received MEDIA event: " + intent);
			// A media eject, removal, unmount or share reloads the folder state unless the
			// activity is already finishing.
			if (!FileBrowserActivity.this.isFinishing()) {
				FileBrowserActivity.this.restoreFolderState();
			}
		}
	}

	private void initFolderSearch() {
		ArrayList<File> searchFolderList = new ArrayList<File>();
		File rootSdCard = Environment.getExternalStorageDirectory();
		searchFolderList.add(rootSdCard);

		// externalSdCardDir is assigned in initShortCuts. If that has not run, or the card is not
		// a readable directory, only internal storage is searched.
		if (externalSdCardDir != null && externalSdCardDir.isDirectory() && externalSdCardDir.canRead()) {
			searchFolderList.add(externalSdCardDir);
		}

		FolderSearchAutoCompleteAdapter saAdapter = new FolderSearchAutoCompleteAdapter(this, folderSearchEditText, R.layout.file_copy_folder_search_autocomplete_item);
		// Suggestions start after two typed characters.
		folderSearchEditText.setThreshold(2);
		folderSearchEditText.setAdapter(saAdapter);
		folderSearchEditText.setLoadingIndicator(folderSearchProgress);
		folderSearchEditText.setSearchFolders(searchFolderList);
		folderSearchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				KeyboardUtils.hideKeyboardForView(FileBrowserActivity.this, folderSearchEditText);
				try {
					File root = Environment.getExternalStorageDirectory();
					File selected = (File) parent.getItemAtPosition(position);
					// The root becomes internal storage when the canonical path lies under it,
					// otherwise "/".
					if (FileUtils2.getCanonicalOrAbsolutePath(selected).startsWith(FileUtils2.getCanonicalOrAbsolutePath(root))) {
						rootFolder2 = root;
					} else {
						rootFolder2 = new File("/");
					}

					resetScrollPosition();
					processFile(selected, false);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				} finally {
					hideSearchBar();
				}
			}
		});
	}

	private void releaseResources() {
		if (contextMenu != null) {
			try {
				if (contextMenu.isShowing()) {
					contextMenu.dismiss();
				}
				contextMenu.reset();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			contextMenu = null;
		}

		dismissGuideView();

		if (mediaReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered. Nulling the field keeps a second call from trying again.
				unregisterReceiver(mediaReceiver);
			} catch (Exception e) {
				AppLog.error("FileBrowserActivity", "Error unregistering SDCardObserver", e);
			}
			mediaReceiver = null;
		}
		unregisterUsbReceiver();

		browserHelper.release();

		if (exeExecuteTask != null) {
			exeExecuteTask.stopTask();
			exeExecuteTask = null;
		}
		if (detailFileTask != null) {
			detailFileTask.stopTask();
			detailFileTask = null;
		}
		if (detailListTask != null) {
			detailListTask.stopTask();
			detailListTask = null;
		}

		if (shortcutAdapter != null) {
			shortcutAdapter.stopSizeThread();
		}

		dismissProgressDialog();
		if (contextMenuTarget != null)
			contextMenuTarget.clearIcons();
		lastTouchEvent = null;
		stopEncodingCheck();
		if (stateStack != null)
			stateStack.clear();

		try {
			AdHelper.destroy();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	private void initShortCuts() {
		// Grid mode uses icon variant 2 and list mode uses variant 0.
		int iconType = gridMode ? 2 : 0;
		shortcutAdapter = new FileBrowserShortCutAdapter(this, 3, true);
		shortCutSpinner.setAdapter(shortcutAdapter);
		if (gridMode)
			shortcutAdapter.setDarkTheme(true);
		else
			shortcutAdapter.setDarkTheme(false);
		ArrayList<ShortCutItem> list = new ArrayList<ShortCutItem>();
		File rootSdCard = Environment.getExternalStorageDirectory();
		list.add(new ShortCutItem(StorageType.INNER_STORAGE, rootSdCard.getName(), rootSdCard.getAbsolutePath(), DialogHelper.getPhoneIcon72(iconType)));

		if (ViewerSettings.recentFolders.size() > 0) {
			// Only the first recent folder that is a directory and not internal storage becomes
			// the external shortcut. It is also what initFolderSearch later adds as a search root.
			for (File f : (Vector<File>) ViewerSettings.recentFolders) {
				if (!FileUtils2.isSameFile(f, rootSdCard) && f.isDirectory()) {
					list.add(new ShortCutItem(StorageType.EXTERNAL_STORAGE, f.getName(), f.getAbsolutePath(), DialogHelper.getSdStorageIcon(iconType)));
					externalSdCardDir = new File(f.getAbsolutePath());
					break;
				}
			}
		}

		File rootSystem = new File("/");
		list.add(new ShortCutItem(StorageType.SYSTEM_ROOT, "Root", rootSystem.getAbsolutePath(), DialogHelper.getDataUsageIcon(iconType)));

		for (File f : (Vector<File>) ViewerSettings.selectedFolders) {
			// On Android M and later, OTG folders are listed even when not readable, because
			// access goes through a document URI when one is selected.
			if (f.isDirectory() && f.canRead() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				list.add(new ShortCutItem(StorageType.OTG_STORAGE, f.getName(), f.getAbsolutePath(), DialogHelper.getUsbIcon(iconType)));
			}
		}

		list.add(new ShortCutItem(StorageType.SEARCH_FOLDER, getString(R.string.search), "", DialogHelper.getSearchIcon(iconType)));

		shortcutAdapter.setItems(list);
		// Selection 0 is set while the spinner tag is still unset, so the listener ignores it and
		// no navigation happens during setup.
		if (list.size() > 0)
			shortCutSpinner.setSelection(0);
		list.clear();
		shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View v, int position, long id) {
				Object tag = shortCutSpinner.getTag();
				// the selection is only handled once a previous position has been recorded
				if (tag != null && tag instanceof Integer) {
					int prevPosition = ((Integer) tag).intValue();
					if (prevPosition == position)
						return;
					ShortCutItem item = (ShortCutItem) shortcutAdapter.getItem(position);
					if (item == null)
						return;
					StorageType storageType = item.storageType;
					if (storageType != StorageType.SYSTEM_ROOT && storageType != StorageType.INNER_STORAGE
							&& storageType != StorageType.EXTERNAL_STORAGE && storageType != StorageType.OTG_STORAGE) {
						if (storageType == StorageType.SEARCH_FOLDER) {
							showFolderSearch();
							return;
						}
					} else {
						if (storageType == StorageType.INNER_STORAGE) {
							Toasts.show(FileBrowserActivity.this, R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
						} else if (storageType == StorageType.EXTERNAL_STORAGE) {
							Toasts.show(FileBrowserActivity.this, R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
						}

						resetScrollPosition();
						stateStack.clear();
					}
					rootFolder2 = new File("/");
					File selected = new File(item.path);
					// On Android M and later, unreadable OTG paths are opened through the storage
					// access framework as a SafFile. Navigation stops when OtgFileUtils.getIntPref
					// returns true or no document exists for the path.
					if (item.storageType == StorageType.OTG_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							&& !selected.canRead()) {
						if (OtgFileUtils.getIntPref(FileBrowserActivity.this, item.path)) {
							return;
						}
						DocumentFile document = OtgFileUtils.getExistingDocument(FileBrowserActivity.this, selected);
						if (document == null) {
							return;
						}
						processFile(new SafFile(FileBrowserActivity.this, document.getUri(), true, selected.getName()), false);
						return;
					}
					processFile(selected, false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}
		});

		shortCutButton.setOnClickListener(this);
	}

	private void openTextEditor(final File file) {
		if (AppPrefs.getBooleanPref(this, "fb_not_use_abceditor")) {
			try {
				EditorLauncher.editFile(FileBrowserActivity.this, file);
			} catch (ActivityNotFoundException e1) {
				AppLog.logThrowable(e1);
			}
		} else {

			if (EditorLauncher.isEditorInstalled(this)) {
				try {
					EditorLauncher.openFileInEditor(this, file);
				} catch (final ActivityNotFoundException e1) {
					AppLog.logThrowable(e1);
				}

			} else {
				AppLog.debug("FileBrowserActivity", "not found abc editor");
				AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this).setTitle(R.string.notice_caption).setMessage(R.string.msg_no_install_texteditor);
				builder.setIcon(android.R.drawable.ic_menu_help);
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent i = new Intent(Intent.ACTION_VIEW, AppPaths.getMarketUri());
								try {
									i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									startActivity(i);
								} catch (ActivityNotFoundException e) {
									Toasts.showError(FileBrowserActivity.this, e);
								} catch (NullPointerException e) {
									AppLog.logThrowable(e);
								}
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Choosing ignore stores the preference, so later calls go
								// straight to EditorLauncher.editFile without this dialog.
								try {
									AppPrefs.putBooleanPref(FileBrowserActivity.this, "fb_not_use_abceditor", true);
									AppPrefs.putBooleanPref(FileBrowserActivity.this, "PREF_EDIT_WITH_ABCEDIT_KEY", false);
									EditorLauncher.editFile(FileBrowserActivity.this, file);
								} catch (ActivityNotFoundException e1) {
									AppLog.logThrowable(e1);
								}
								break;
						}
					}
				};
				builder.setPositiveButton(R.string.go_market_btn, l);
				builder.setNegativeButton(R.string.ignore_btn, l);
				// Cancelling opens the file in the fallback editor once, without changing the
				// preference.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						try {
							EditorLauncher.editFile(FileBrowserActivity.this, file);
						} catch (ActivityNotFoundException e1) {
							AppLog.logThrowable(e1);
						}
					}
				});
				int defaultIcon = DialogHelper.getInfoIcon(0);
				builder.setIcon(gridMode ? DialogHelper.getInfoIcon(2) : defaultIcon);
				builder.show();
			}
		}
	}

	private FileActionHelper guideView;

	private void dismissGuideView() {
		if (guideView != null) {
			try {
				// The listener is detached before dismissing, so the dismissal is not reported
				// back. The field is nulled even if dismissing throws.
				guideView.setListener(null);
				if (guideView.isShowing()) {
					guideView.dismiss();
				}
			} catch (Exception e) {
				AppLog.logException("Error dismissing guide view", e);
			} finally {
				guideView = null;
			}
		}
	}

	/**
	 * The value is passed on as the Activity result code.
	 */
	private void finishWithResult(int resultCode) {
		finishWithResult(null, resultCode);
	}

	private void showBookmarkDialog() {
		BookMarkDialog.create(this, getString(R.string.title_bookmark), new ResultCallback() {
			@Override
			public void run(Object result) {
				run((String[]) result);
			}

			public void run(String[] result) {
				// A null or empty result means nothing was picked. The cache count is read off the
				// UI thread, and the view toggle is updated on the UI thread only when the count
				// is 0.
				if (result == null || result.length < 1) {
					ImageViewerApp.getTaskExecutor().execute(new Runnable() {
						@Override
						public void run() {
							folderCount = ImageViewerApp.getCacheManager().getStore().getCount();
							if (folderCount == 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										updateViewToggle(false, 1);
									}
								});
							}
						}
					});

					return;
				}
				File file = new File(result[0]);
				if (file.exists() && file.isDirectory()) {
					stateStack.clear();
					// The prefix check here uses absolute paths, not canonical ones as the folder
					// search does.
					if (file.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
						rootFolder2 = Environment.getExternalStorageDirectory();
					} else {
						rootFolder2 = new File("/");
					}
					processFile(file, false);
				} else {
					Toasts.show(FileBrowserActivity.this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
				}
			}
		});
	}

	private void finishWithResult(Uri data, int requestCode) {
		Intent intent = getIntent();
		// A null data clears any URI the launching intent carried, so it is not returned as the
		// result.
		if (data != null) {
			intent.setData(data);
		} else {
			intent.setData(null);
		}
		setResult(requestCode, intent);
		AppLog.debug("FileBrowserActivity", "FileBrowser finishing with result " + requestCode + "/" + data);
		finish();
	}

	/**
	 * viewMode 0 reads the list adapter and any other value reads the grid adapter. An empty list
	 * is returned when that adapter is null.
	 */
	private ArrayList getSelectedFiles() {
		ArrayList files = new ArrayList();
		if (viewMode == 0) {
			if (listAdapter != null)
				files = listAdapter.getSelectedFiles();
		} else {
			if (gridAdapter != null)
				files = gridAdapter.getSelectedFiles();
		}
		return files;
	}

	private void showContextMenu2() {
		// Any previous menu is dismissed and reset before being replaced, so two menus never show
		// at once.
		if (contextMenu != null) {
			try {
				if (contextMenu.isShowing()) {
					contextMenu.dismiss();
				}
				contextMenu.reset();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			contextMenu = null;
		}

		if (contextMenuCallback == null) {
			// The callback is built once and reused across menus. It reads the tag of whichever
			// contextMenu is current when an item is chosen.
			contextMenuCallback = new ResultCallback() {
				public void onMenuItemSelected(Integer selected) {
					CachedImage ci = (CachedImage) contextMenu.getTag();
					handleMenuAction(selected, ci);
				}

				@Override
				public void run(Object o) {
					onMenuItemSelected((Integer) o);
				}
			};
		}
		contextMenu = new ContextMenuDialog(this, null, contextMenuCallback);
		// requestFeature only takes effect before the window content is set, so this must run
		// right after construction and before the dialog is shown.
		contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	/**
	 * Returns true whenever the bar was visible, even if reloading failed, and false when there
	 * was nothing to hide.
	 */
	private boolean hideSearchBar() {
		if (folderSearchLayout != null && folderSearchLayout.getVisibility() == View.VISIBLE) {
			try {
				folderSearchEditText.setText("");
				folderSearchLayout.setVisibility(View.GONE);
				KeyboardUtils.hideKeyboardForView(FileBrowserActivity.this, folderSearchEditText);
				// The current folder is reloaded after the search text is cleared.
				if (currentFolder != null) {
					loadFolder(currentFolder);
				}
			} catch (IllegalArgumentException e1) {
				AppLog.logThrowable(e1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 when no shortcut has the same path.
	 */
	private Integer findShortCutIndex(File file) {
		int index = -1;
		for (int i = 0; i < shortcutAdapter.getCount(); i++) {
			ShortCutItem item = (ShortCutItem) shortcutAdapter.getItem(i);
			if (FileUtils2.isSameFilePath(file.getAbsolutePath(), item.path)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/** 복사할 소스 file path */
	ArrayList selectedPaths;
	ViewGroup copyInfoBar;
	private TextView actionTitleText;

	public FileIcons contextMenuTarget;

	private void showSelectionBar(CachedImage target, boolean isCopy) {
		if (selectedPaths != null)
			selectedPaths.clear();

		ArrayList files = getSelectedFiles();

		// The item the menu was opened on is included once, even if it was not checked.
		if (target != null && !files.contains(target.absolutePath)) {
			files.add(target.absolutePath);
		}

		// With nothing selected, selectedPaths stays cleared and the bar is not shown.
		if (files.size() == 0) {
			Toasts.showText(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		} else {
			selectedPaths = files;

			if (isCopy) {
				actionTitleText.setText(getString(R.string.popup_menitem_copy) + " " + getString(R.string.total_cnt) + ":" + selectedPaths.size());
				// The tag tells a later step whether the bar is for a copy or a move.
				copyInfoBar.setTag(Integer.valueOf(85));
			} else {
				actionTitleText.setText(getString(R.string.popup_menitem_move) + " " + getString(R.string.total_cnt) + ":" + selectedPaths.size());
				copyInfoBar.setTag(Integer.valueOf(86));
			}
			copyInfoBar.setVisibility(View.VISIBLE);

			showConflictHint();

			if (selectionMode) {
				selectTabIndex(13);
			}
		}
	}

	private void addShortCutFolder(File file, int iconType, Integer existIndex) {
		if (existIndex.intValue() >= 0) {
			// The tag is set to the index about to be selected, so onItemSelected treats the
			// selection as unchanged and does not reload the folder.
			shortCutSpinner.setTag(existIndex);
			shortCutSpinner.setSelection(existIndex.intValue());
		} else {
			ShortCutItem lastItem = (ShortCutItem) shortcutAdapter.getItem(shortcutAdapter.getCount() - 1);
			// only one normal folder entry is kept at the end of the list
			if (lastItem.storageType == StorageType.NORMAL_FOLDER) {
				shortcutAdapter.getItems().remove(lastItem);
			}
			ShortCutItem sItem = new ShortCutItem(StorageType.NORMAL_FOLDER, file.getName(), file.getAbsolutePath(), DialogHelper.getFolderIcon(iconType),
					rootFolder2);
			shortcutAdapter.addItem(sItem);
			// Recording the new index before setSelection makes the spinner listener see an
			// unchanged position and return early, so selecting the shortcut does not navigate
			// again. For example, with five items, the folder lands at index 5 and the tag becomes
			// 5.
			shortCutSpinner.setTag(Integer.valueOf(shortcutAdapter.getCount() - 1));
			shortCutSpinner.setSelection(shortcutAdapter.getCount() - 1);
		}
	}

}
