package org.test.flashtest.browser;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cd.BiCallback;
import cd.ResultCallback;
import app.filebrowser.copymove.BrowserActionFacade;
import app.filebrowser.copymove.CacheCallback;
import app.filebrowser.copymove.CachedImage;
import app.bitmapcache.ViewerSettings;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dialog.DialogHelper;
import app.dialog.FileSelectModeDialog;
import app.dialog.ListItem;
import app.settings.AppPrefs;
import app.delete.DeleteConfirmDialog;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.custom.BottomMenuBar;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.otgtask.MarshMallowOtgFileExecTask;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FormatUtil;
import org.test.flashtest.util.Toasts;
import app.filelist.task.FileSorter;
import app.callback.ValueCallback;
import app.otg.SafFile;
import yc.GridViewHolder;
import yc.ViewHolder;
import app.click.DebouncedClickListener;

public class FileBrowserActivity extends ScrollKeepActivity implements android.view.View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, CacheCallback,
		DebouncedClickListener.OnSafeClickListener {

	public File currentFolder;

	private ShortCutAdapter shortcutAdapter;

	private FileBrowserActivity.ApplyScope operationType = FileBrowserActivity.ApplyScope.Undefined;
	public boolean selectionMode;
	private boolean allSelected;

	private boolean backPressedOnce;
	public boolean isSearchMode;

	private boolean contentPickMode = false;

	AtomicBoolean activityResultReady;

	public BottomMenuBar bottomMenuBar;

	public FileSorter fileSorter;

	// 리스트 모드 어댑터
	public FolderListAdapter listAdapter;
	// 그리드 모드 어댑터
	public FolderGridAdapter gridAdapter;
	// 컨텍스트 메뉴
	private ContextMenuDialog contextMenu;

	// 롱클릭 시 선택 모드로 들어갈지(true), 파일 메뉴를 띄울지(false) 정하는 플래그
	private boolean isHeaderVisible = true;


	/**
	 * 선택된 아이템 개수 표시용 텍스트 뷰
	 */
	private TextView selectedCountText;

	private LinearLayout addressContainer;

	private DetailFileTask detailFileTask;
	private DetailFileListTask detailListTask;



	private long lastActionTime = 0L;

	protected void handleItemClick(ListView l, View v, int position, long id) {
		backPressedOnce = false;
		try {
			CachedImage item;
			if (viewMode == 0) {
				int itemIndex = listView.toItemIndex(position);
				item = (CachedImage) listAdapter.getItem(itemIndex);
			} else {
				int itemIndex = gridView.toGridItemIndex(position);
				item = (CachedImage) gridAdapter.getItem(itemIndex);
			}

			if (item == null)
				return;

			File file = item.file;
			if (!file.exists()) {
				AppLog.logTrace("FileBrowserActivity", "Click on non-existing file " + file);
				return;
			}

			if (selectionMode) {
				// In selection mode ".." still navigates up instead of toggling a selection. It
				// restores the popped scroll position like a normal back step.
				if (item.height == 2 && item.name.equals("..")) {
					AppLog.logWtf("FileBrowserActivity", "Proceeding to " + file);
					popScrollPosition();
					openFolder(file, currentFolder, false, true);
				} else if (file.isFile() || (file.isDirectory())) {
					// 다중선택을 위해서 boolean 플래그 사용
					item.loading = !item.loading;
					updateSelectionCount();
					if (viewMode == 0) {
						listAdapter.notifyDataSetChanged();
					} else {
						gridAdapter.notifyDataSetChanged();
					}
				}
				return;
			}

			// Running adapter tasks are stopped before leaving the folder or opening a file.
			if (viewMode == 0) {
				if (listAdapter != null) {
					listAdapter.stopTasks(false);
				}
			} else {
				if (gridAdapter != null) {
					gridAdapter.stopTasks(false);
				}
			}

			// Items with height 2 are opened as folders. Going to ".." pops the saved scroll
			// position and resets; entering a folder pushes the current one. Push and pop must
			// stay paired.
			if (item.height == 2) {
				AppLog.logWtf("FileBrowserActivity", "Proceeding to " + file);
				resetScrollPosition();
				boolean reset = false;
				if (item.name.equals("..")) {
					reset = true;
					popScrollPosition();
				} else {
					pushScrollPosition();
				}

				openFolder(file, currentFolder, false, reset);
			} else {

				// In content-pick mode the file goes back to the parent and is never opened. If
				// there is no parent, the click is simply consumed.
				if (contentPickMode) {
					ScrollMain scrollMain = getScrollMainParent();
					if (scrollMain != null) {
						scrollMain.returnFileResult(file);
					}
					return;
				}

				// Debounce for opening files: a click less than 1000 ms after the last accepted
				// one is dropped and does not move lastActionTime. For example, with an accepted
				// click at 5000, a click at 5800 is ignored and one at 6000 opens. Folder
				// navigation and content-pick returns are not debounced.
				long n = System.currentTimeMillis();
				if (n - lastActionTime < 1000) {
					return;
				} else {
					lastActionTime = n;
				}

				// ==> otg - open target otg file
				if (file instanceof SafFile) {
					openFileByType(item, (SafFile) file);
					return;
				}
				// <== otg - open target otg file

				// 이미지 파일이고 썸네일이 보이는 경우 썸네일 뷰를 함께 넘긴다
				ImageView thumbView = null;
				// The upper nibble of width is the type category, and 16 is the image category.
				// For example, width 0x13 masks to 0x10 = 16. A thumbnail view is passed on only
				// when it is actually visible.
				if ((item.width & 0xf0) == 16 && ViewerSettings.getInstance().showThumb) {
					if (v.getTag() instanceof ViewHolder) {
						ViewHolder viewHolder = (ViewHolder) v.getTag();
						if (viewHolder.thumbImage != null && viewHolder.thumbImage.getVisibility() == View.VISIBLE) {
							thumbView = viewHolder.thumbImage;
						}
					} else if (v.getTag() instanceof GridViewHolder) {
						GridViewHolder viewHolder = (GridViewHolder) v.getTag();
						if (viewHolder.thumbImage != null && viewHolder.thumbImage.getVisibility() == View.VISIBLE) {
							thumbView = viewHolder.thumbImage;
						}
					}
				}
				onItemAction(item, file, thumbView);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Chooses how to open a storage-access file by the width type category. 48 and 64 prefer a
	 * local cache copy, 16 opens as an image, 80 shows an error, and anything else is extracted
	 * first by a task.
	 */
	protected void openFileByType(CachedImage item, SafFile file) {
		if ((item.width & 0xf0) == 48 || (item.width & 0xf0) == 64) {
			String extractFilePath = file.getCachePath();
			File srcFile = new File(extractFilePath);
			// Decide whether or not we should copy file to a temp location
			if (srcFile.exists() && file.length() > 0 && file.length() == srcFile.length()) {
				openFileItem(item, srcFile);
			} else {
				runFileAction(item, file);
			}
		} else if ((item.width & 0xf0) == 16) {
			isSearchMode = false;
			FileIntentUtils.openImageDirect(this, file, fileSorter, false);
		} else if ((item.width & 0xf0) == 80) {
			DialogHelper.showAlertDialogByResource(this, R.string.app_name, R.string.error_extract_file_write_error_on_otg_marshmallow, null);
		} else {
			MarshMallowOtgFileExecTask.start(this,file, new BiCallback() {
				@Override
				public void onResult(Object o1, Object o2) {
					handleResult((Boolean) o1, (String) o2);
				}

				public void handleResult(Boolean result, String otgDataPath) {
					// Only Boolean.TRUE opens the extracted file. A null or false result silently
					// does nothing.
					if(result != null && result) {
						File targetFile = new File(otgDataPath);
						openFileItem(item, targetFile);
					}
				}
			});
		}
	}

	protected void openFileItem(CachedImage item, File targetFile) {
		onItemAction(item, targetFile, null);
	}

	public void showContextMenu() {
		if(ActivityUtils.isActivityGone(this)) {
			return;
		}
		showContextMenu2();

		final ArrayList<ListItem> contextMenuItems = new ArrayList<>();

		// The numbers are command ids for the menu handler. Id 52 is shared by select-all and
		// deselect-all, and only the label follows allSelected.
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_copy), 48, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_move), 49, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_delete), 51, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_createzip), 53, null, null));

		// allSelected 변수에 따라 선택 전체, 선택해제를 버튼 텍스트 변경하면 된다.
		if (allSelected) {
			contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_deselectall), 52, null, null));
		} else {
			contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_selectall), 52, null, null));
		}
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_selectcondition), 55, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_batchfilerename), 54, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_batchfilerename2), 58, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_batchunzip), 56, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_rename), 57, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_sendto), 61, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_sendto_all), 60, null, null));
		contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_detail), 59, null, null));

		if(containsDirectory()) {
			contextMenuItems.add(new ListItem(getString(R.string.popup_menitem_imgresize), 31, null, null));
		}
		if (currentFolder != null) {
			// This is a plain path-prefix test against the external storage directory.
			if (currentFolder.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
				contextMenuItems.add(new ListItem(getString(R.string.to_hidden_cabinet), 62, null, null));
			}
		}

		contextMenu.setTitleVisible(false);
		contextMenu.updateItems(contextMenuItems);

		contextMenu.setTag(null);
		contextMenu.scrollToTop();
		try {
			contextMenu.show();
		} catch (Exception e) {
			AppLog.logThrowable(e);
			// When show fails, the dialog is reset and the reference dropped. A failing reset is
			// only logged.
			if (contextMenu != null) {
				try {
					contextMenu.reset();
				} catch (Exception e1) {
					AppLog.logThrowable(e1);
				}
				contextMenu = null;
			}
		}
	}

	/**
	 * Treated as a long press. ".." and missing files are ignored.
	 */
	@Override
	public void onItemLoaded(int itemIndex) {
		CachedImage item;
		if (viewMode == 0) {
			int position = listView.toItemIndex(itemIndex);
			item = (CachedImage) listAdapter.getItem(position);
		} else {
			int position = gridView.toGridItemIndex(itemIndex);
			item = (CachedImage) gridAdapter.getItem(position);
		}
		if (item == null || item.name.equals("..")) {
			return;
		}
		File target = item.file;
		if (!target.exists()) {
			AppLog.logTrace("FileBrowserActivity", "Click on non-existing file " + target);
			return;
		}
		// Until the preference exists, the user is asked each time. An answer of true means file
		// menu, false means selection mode; this is stored inverted in isHeaderVisible.
		if (!AppPrefs.hasPref(this, "fb_show_longpress_popup")) {
			final CachedImage longClickedItem = item;
			new FileSelectModeDialog().show(this, getString(R.string.search_select), new ValueCallback() {
				@Override
				public void accept(Object var) {
					handleResult((Boolean) var);
				}

				public void handleResult(Boolean var) {
					// The dialog answer may arrive after the activity is gone, so it is ignored
					// then.
					if(ActivityUtils.isActivityAlive(FileBrowserActivity.this)) {
						isHeaderVisible = !var;
						if (isHeaderVisible) {
							bottomMenuBar.setLongClickedItem(longClickedItem);
							if(!selectionMode) {
								// Tab 13 is selected only when entering selection mode, not when
								// already in it.
								selectTabIndex(13);
							}
						} else {
							showFileMenu(longClickedItem);
						}
					}
				}
			});
			return;
		}

		if(isHeaderVisible) {
			bottomMenuBar.setLongClickedItem(item);
			if(!selectionMode) {
				selectTabIndex(13);
			}
		}
		else {
			showFileMenu(item);
		}
	}

	public void updateSelectionCount() {
		int selectedCount = getCurrentItemCount();
		if (selectedCount > 0) {
			String stmIncluded = String.valueOf(selectedCount);
			// Counts above three digits are formatted: 999 shows as is, 1234 goes through
			// FormatUtil. A count of 0 clears the text.
			if (stmIncluded.length() > 3) {
				stmIncluded = FormatUtil.formatNumber(selectedCount);
			}
			selectedCountText.setText(stmIncluded);
		} else {
			selectedCountText.setText("");
		}
		if(isHeaderVisible) {
			BrowserActionFacade.updateTitle(this);
		}
	}

	/**
	 * 이미지 파일 목록을 모아서 {@link ImagePreViewActivity}에 넘긴다.
	 */
	public void openImagePreview(CachedImage imageNode) {
		ArrayList<String> fileList = new ArrayList<String>();
		if(viewMode == 0) {
			if(listAdapter != null) {
				for(CachedImage item : listAdapter.items) {
					// Only selected, non-directory items of the image category are collected.
					if(!item.loading || item.file.isDirectory() || (item.width & 0xf0) != 16) {
						continue;
					}
					fileList.add(item.absolutePath);
				}
			}
		}
		else {
			if(gridAdapter != null) {
				for(CachedImage item : gridAdapter.items) {
					if(!item.loading || item.file.isDirectory() || (item.width & 0xf0) != 16) {
						continue;
					}
					fileList.add(item.absolutePath);
				}
			}
		}
		// The tapped node is appended when it is not a directory and not already listed, even if
		// it is not an image.
		if(imageNode != null && !imageNode.file.isDirectory() && !fileList.contains(imageNode.absolutePath)) {
			fileList.add(imageNode.absolutePath);
		}
		// With a single image the hint toast is shown, but the preview still opens.
		if(fileList.size() == 1) {
			Toasts.showResToastDuration(this, R.string.msg_support_multiple_image_resizer, Toast.LENGTH_LONG);
		}
		if(fileList.size() > 0) {
			// Paths are handed over through the shared static list, not the intent, so it is
			// cleared and refilled just before the launch.
			ArrayList<String> sharedList = ImagePreViewActivity.pendingImagePaths;
			sharedList.clear();
			sharedList.addAll(fileList);

			Intent intent = new Intent(this, ImagePreViewActivity.class);
			intent.putExtra("hasImagePash", true);

			startActivity(intent);
		}
	}

	public void setSortMode(ApplyScope mode) {
		// Setting the same scope again is a no-op. Because the field starts as Undefined, the
		// first real scope always applies.
		if(this.operationType == mode) {
			return;
		}
		this.operationType = mode;

		ScrollableTabActivity activity = getScrollMainParent();
		if(activity != null) {
			try {
				// Toolbar refresh failures are logged only; the new scope is kept anyway.
				activity.getToolbarLayout().updateApplyScope(operationType);
				activity.getToolbarLayout().getSortTabButton().refresh();
			} catch(Exception e) {
				AppLog.logThrowable(e);
			}
		}
	}


	public static class NonHiddenFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			String filename = file.getName();
			// An empty name is accepted; only names starting with '.' are rejected.
			if (filename == null || filename.length() < 1) {
				return true;
			}
			return filename.charAt(0) != '.';
		}
	}

	/**
	 * Deletes one item after confirmation, either to trash or directly. Nothing runs when the
	 * adapter of the current view mode is null.
	 */
	public void confirmDeleteItem(CachedImage item) {
		final ArrayList<String> paths = new ArrayList<String>();
		paths.add(item.absolutePath);

		DeleteConfirmDialog dialog = new DeleteConfirmDialog(this, new BiCallback() {
			@Override
			public void onResult(Object o1, Object o2) {
				handleResult((Boolean) o1, (Boolean) o2);
			}

			public void handleResult(Boolean confirm, Boolean withToTrash) {
				if(confirm != null && confirm.booleanValue()) {
					// The scroll position is saved before the job so restoreFolderState can return
					// to it.
					saveScrollPosition();
					if(viewMode == 0) {
						if(listAdapter != null) {
							if(withToTrash != null && withToTrash.booleanValue()) {
								File[] targets = new File[paths.size()];
								for(int i = 0; i < paths.size(); i ++) {
									targets[i] = new File(paths.get(i));
								}
								MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), targets, new ResultCallback() {
									public void onResult(Boolean value) {
										restoreFolderState();
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
							else {
								CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", paths, new ResultCallback() {
									public void onResult(Boolean value) {
										Boolean runned = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
										// A null result after the grant activity was started does
										// not restore the folder here. It only sets
										// activityResultReady, and the refresh is left to whatever
										// consumes that flag.
										if (runned != null && runned.booleanValue() && value == null) {
											activityResultReady.set(true);
										} else {
											restoreFolderState();
										}
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
						}
					}
					else {
						if(gridAdapter != null) {
							if(withToTrash != null && withToTrash.booleanValue()) {
								File[] targets = new File[paths.size()];
								for(int i = 0; i < paths.size(); i ++) {
									targets[i] = new File(paths.get(i));
								}
								MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), targets, new ResultCallback() {
									public void onResult(Boolean value) {
										restoreFolderState();
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
							else {
								CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", paths, new ResultCallback() {
									public void onResult(Boolean value) {
										Boolean runned = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
										if(runned != null && runned.booleanValue() && value == null) {
											activityResultReady.set(true);
										}
										else {
											restoreFolderState();
										}
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
						}
					}
				}
			}
		});
		dialog.setFiles(paths);
		dialog.showConfirmDialog();
	}

	public void confirmDeleteSelection(CachedImage item) {
		final ArrayList<String> paths = getSelectedFiles();
		// The tapped item is added unless it is already in the selection, so no path is listed
		// twice.
		if(item != null && !paths.contains(item.absolutePath)) {
			paths.add(item.absolutePath);
		}

		// Nothing is selected and nothing was tapped, so only a toast is shown.
		if(paths.size() == 0) {
			Toasts.showToastDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		DeleteConfirmDialog dialog = new DeleteConfirmDialog(this, new BiCallback() {
			@Override
			public void onResult(Object o1, Object o2) {
				handleResult((Boolean) o1, (Boolean) o2);
			}

			public void handleResult(Boolean confirm, Boolean withTrash) {
				if(confirm != null && confirm.booleanValue()) {
					saveScrollPosition();
					if(viewMode == 0) {
						if(listAdapter != null) {
							if(withTrash != null && withTrash.booleanValue()) {
								File[] targets = new File[paths.size()];
								for(int i = 0; i < paths.size(); i ++) {
									targets[i] = new File(paths.get(i));
								}
								MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), targets, new ResultCallback() {
									public void onResult(Boolean value) {
										restoreFolderState();
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
							else {
								CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", paths, new ResultCallback() {
									public void onResult(Boolean value) {
										Boolean runned = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
										if (runned != null && runned.booleanValue() && value == null) {
											activityResultReady.set(true);
										} else {
											restoreFolderState();
										}
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
						}
					}
					else {
						if(gridAdapter != null) {
							if(withTrash != null && withTrash.booleanValue()) {
								File[] targets = new File[paths.size()];
								for(int i = 0; i < paths.size(); i ++) {
									targets[i] = new File(paths.get(i));
								}
								MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), targets, new ResultCallback() {
									public void onResult(Boolean value) {
										restoreFolderState();
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
							else {
								CmdProgressDialog2.show(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", paths, new ResultCallback() {
									public void onResult(Boolean value) {
										Boolean runned = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
										if (runned != null && runned.booleanValue() && value == null) {
											activityResultReady.set(true);
										} else {
											restoreFolderState();
										}
									}

									@Override
									public void run(Object var) {
										onResult((Boolean) var);
									}
								});
							}
						}
					}
				}
			}
		});
		dialog.setFiles(paths);
		dialog.showConfirmDialog();
	}

	public void showDetail(CachedImage file) {
		// Only one detail task runs; the previous one is stopped first.
		if(detailFileTask != null) {
			detailFileTask.stopTask();
		}
		detailFileTask = new DetailFileTask(this, file);
		detailFileTask.startTask(new Void[]{null});
	}

	@Override
	public boolean isItemCached(int itemIndex) {
		CachedImage item;
		if(viewMode == 0) {
			int position = listView.toItemIndex(itemIndex);
			item = (CachedImage) listAdapter.getItem(position);
		}
		else {
			int position = gridView.toGridItemIndex(itemIndex);
			item = (CachedImage) gridAdapter.getItem(position);
		}
		// ".." and empty slots never count as cached.
		return item == null || item.name.equals("..") ? false : true;
	}

	public void showDetailForSelection() {
		ArrayList<CachedImage> items = null;
		if(viewMode == 0) {
			if(listAdapter != null) {
				items = listAdapter.items;
			}
		}
		else {
			if(gridAdapter != null) {
				items = gridAdapter.items;
			}
		}

		if(items == null || items.size() <= 0) {
			return;
		}

		// 선택된 항목이 정확히 하나면 단일 상세 정보를 보여준다
		int count = 0;
		CachedImage selected = null;
		for(CachedImage item : items) {
			if(item.loading) {
				count ++;
				if(count > 1) {
					selected = null;
					break;
				}
				selected = item;
			}
		}
		if(selected != null) {
			showDetail(selected);
			return;
		}

		if(detailListTask != null) {
			detailListTask.stopTask();
		}
		detailListTask = new DetailFileListTask(this, items);
		detailListTask.startTask(new Void[]{null});
	}

	public static enum ApplyScope {
		Undefined, Default, AllApply, FolderOnlyApply
	}

}
