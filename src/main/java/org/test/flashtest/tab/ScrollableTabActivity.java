/*
 * Runs the app's main screen as an ActivityGroup: child activities started through
 * LocalActivityManager become the center page of a three-page ViewPager, between a left panel
 * (shortcuts or folder tree) and a right panel (recent folders or utilities). Toolbar button ids
 * either switch the hosted child through the tabUrls and tabIntents maps or act on the current
 * child, and key, back and options-menu events are passed on to that child. Shortcut entries work
 * out a target folder, showing an internal-or-external chooser when the first two storage roots
 * both hold it, and open it in the current FileBrowserActivity. Storage volumes are scanned by
 * StorageLoadTask in the background and listed in a SystemNewDetailDialog whose item ids index
 * storageList. Panel modes, chooser picks and notice flags are cached on the ViewerSettings
 * singleton and written to AppPrefs. Page 1 shows centerPageView, which only switchTab sets.
 */
package org.test.flashtest.tab;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ads.AdManager;

import app.bitmapcache.FileEntry;
import app.bitmapcache.ViewerSettings;
import app.callback.SingleArgCallback;
import app.dialog.AutoSelectDialog;
import app.dialog.DialogHelper;
import app.dialog.ListItem;
import app.filetree2.FileTreeView;
import app.filetree2.RecentFolderView;
import app.mount.StorageHelper;
import app.settings.AppPaths;
import app.settings.AppPrefs;

import com.renvanix.TransportMainActivity;

import favorite.FavoriteDao;
import favorite.FavoriteItem;

import fc.app.FolderCompareWrapperAct;

import pelmelix.activities.HiddenZoneActivity;
import pelmelix.activities.SetupPasswordActivity;

import callback.BiCallback;
import callback.ResultCallback;

import mediadb.MediaScanUtil;

import pinlock.PinStore;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.sellatec.app.ApplicationManager;
import org.sellatec.app.ProcessManager;
import org.sellatec.appmgr.DefaultAppTabActivity;
import org.ftp.FTPServerControlActivity;
import org.nornevio.FtpSelectServerActivity;
import org.jalvovia.ui.HttpServerActivity;
import org.dalvero.zipperplus.R;
import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.HistoryActivity;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.browser.control.CustomViewPager;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.favorite.FavoriteActivity;
import org.test.flashtest.fingerpainter.FingerPaintListActivity;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.systeminfo.SystemNewDetailDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CacheCleaner;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.NetworkStatus;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.text.LongText.ActText;

import trashcan.activities.RecycleBinActivity;

import tutorial.ShowcaseListener;

import uk.co.deanwild.materialshowcaseview.f_2;
import uk.co.deanwild.materialshowcaseview.j_2;

public class ScrollableTabActivity extends ActivityGroup {
	/**
	 * Taken from getLocalActivityManager in onCreate. switchTab starts child activities through
	 * it, keyed by the url string, and getCurrentActivity reads the active child back from it.
	 */
	private LocalActivityManager localActivityManager;

	private CustomViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	/**
	 * Maps a toolbar id to the id string passed to LocalActivityManager.startActivity. It is
	 * paired with tabIntents by the same toolbar id, and onTabChanged switches only when both maps
	 * hold that id.
	 */
	protected HashMap<Integer, String> tabUrls;
	protected HashMap<Integer, Intent> tabIntents;
	
	/**
	 * Time in milliseconds of the last toolbar click that onTabClick accepted. It is used to drop
	 * clicks that come less than 500 ms later.
	 */
	private long lastTabClickTime = 0;
	/**
	 * Set from DeviceUtil.isLightTheme in onCreate. It picks the light side-panel layouts and icon
	 * type 2 instead of 0 for the chooser and storage dialogs.
	 */
	protected boolean lightTheme = false;
	
	/**
	 * Decor view of the child activity last started by switchTab. instantiateItem serves it as
	 * page 1.
	 */
	private View centerPageView;
	private HorizontalScrollView bottomBar;
	public CircleButton fabButton;
	private FileToolbarLayout toolbarLayout;
	private TextView toolbarInfoLabel;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private ProgressBar loadingBar;
	private View separatorView;
	
	/**
	 * leftPanelView and rightPanelView cache the inflated side panels, so instantiateItem builds
	 * each panel once and re-adds the same view when the pager asks for that page again.
	 */
	private View leftPanelView;
	private FileTreeView leftPanelHelper;
	private ViewSwitcher leftSwitcher;
	private ViewGroup shortcutContainer;
	private TextView shortcutLabel;
	private View shortcutBar;
	private ViewGroup folderTreeContainer;
	private TextView folderTreeLabel;
	private View folderTreeBar;
	
	private View rightPanelView;
	private RecentFolderView recentFolderPanel;
	private ViewSwitcher rightSwitcher;
	private ViewGroup recentFolderContainer;
	private TextView recentFolderLabel;
	private View recentFolderBar;
	private ViewGroup utilityContainer;
	private TextView utilityLabel;
	private View utilityBar;
	
	/**
	 * normalTextColor is read from the shortcut label before any mode is applied and is the
	 * unselected color on both panels. selectedTextColor is the accent color. Both are filled only
	 * when the left panel is built.
	 */
	private ColorStateList normalTextColor;
	private int selectedTextColor;
	
	private f_2 showcaseView;
	/**
	 * The storage scan that is running now. showSdCardStorages stops it before starting a new one.
	 */
	private StorageLoadTask storageTask;
	/**
	 * Copy of the entries last passed to showStorageList. An item id from the storage dialog is an
	 * index into this list.
	 */
	private List<FileEntry> storageList;
	private SystemNewDetailDialog detailDialog;
	/**
	 * Created once and reused by every SystemNewDetailDialog that showStorageDialog builds.
	 */
	private ResultCallback detailDialogListener;
	
	/**
	 * Runs CacheCleaner and, unless the activity is finishing, shows a non-empty result message as
	 * a long toast. The toast is posted through runOnUiThread, so it appears on the UI thread
	 * whichever thread delivers the callback.
	 */
	private void clearCache() {
		CacheCleaner.clearCache(new BiCallback() {
			@Override
			public void onResult(Object result, Object msg) {
				showMessage((Boolean) result, (String) msg);
			}
			
			public void showMessage(final Boolean result, final String msg) {
				if (isFinishing()) {
					return;
				}
				
				if (StringUtils.isNotEmpty(msg)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toasts.showToastDuration(ScrollableTabActivity.this, msg, Toast.LENGTH_LONG);
						}
					});
				}
				
			}
		});
	}

	/**
	 * Classifies the default display by width and height: 1 when taller than wide, 2 when wider
	 * than tall, 3 when square. For example, a 1080 by 1920 display gives 1, and the same display
	 * turned to 1920 by 1080 gives 2. updateArrowVisibility and the side page widths depend on
	 * this value.
	 */
	private int getScreenType() {
		Display display = getWindowManager().getDefaultDisplay();
		int orientationType = display.getOrientation();
		display = getWindowManager().getDefaultDisplay();
		int deviceType = 3;

		if (display.getWidth() == display.getHeight()) {
			deviceType = 3;
		} else {
			if (display.getWidth() < display.getHeight())
				deviceType = 1;
			else
				deviceType = 2;
		}

		return deviceType;
	}
	
	@SuppressWarnings("deprecation")
	private void initAds() {
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
		int currentNetworkType = NetworkStatus.getInstance().getNetworkType(this);
		// Ads stay hidden when the network type is 0 or -1, or when FileIntentUtils.isEnabled() is
		// false.
		if (currentNetworkType == 0 || currentNetworkType == -1 || FileIntentUtils.isEnabled() == false) {
			adLayout.setVisibility(View.GONE);
		} else {
			adLayout.setVisibility(View.VISIBLE);
			loadAdView(adLayout);
		}
		
	}
	
	/**
	 * Skipped when the activity is finishing. Any exception from the view lookups or from
	 * AdManager.loadBanner is logged rather than thrown, so ad loading cannot stop the screen from
	 * building.
	 */
	private void loadAdView(LinearLayout adLayout) {
		try {
			if (isFinishing()) return;
			
			ImageView selfAdUnitIv = (ImageView) findViewById(R.id.selfAdIv);
			ViewGroup adContainerLayout = (ViewGroup) findViewById(R.id.adContainerLayout);
			
			AdManager.loadBanner(this, adContainerLayout, adLayout, selfAdUnitIv);
			
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}
	
	/**
	 * Builds the adapter and opens on page 1, the center page holding the child activity, without
	 * animation. Pages 0 and 2 are the side panels. Only selecting page 2 triggers any work.
	 */
	private void setupPager() {
		pagerAdapter = new TabPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(1, false);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	switch (position) {
            		case 0:
            			break;
    				case 1:
    					break;
    				case 2:
    					// When the right panel's switcher shows child 0, the recent folder list,
    					// the list is scrolled to the top. It is reloaded only if
    					// RecentFolderView.refreshPending is set. Child 1, the utility view, needs
    					// nothing.
    					if (rightSwitcher != null) {
    						int currentPosition = rightSwitcher.getDisplayedChild();
    						if (currentPosition == 0 && recentFolderPanel != null) {
    							recentFolderPanel.getListView().setSelection(0);
    							if (RecentFolderView.refreshPending) {
    								recentFolderPanel.loadRecentItems();
    							}
    						}
    					}
    					break;
    			}
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
	}
	
	public FileToolbarLayout getToolbarLayout() {
		return toolbarLayout;
	}
	
	public CustomViewPager getViewPager() {
		return viewPager;
	}
	
	/**
	 * Force to dismiss tutorial stuff
	 * @return true if the showcase was dismissed
	 */
	public boolean dismissShowcase() {
		if (showcaseView != null && !showcaseView.h()) {
			showcaseView.p();
			// Dropping the reference matters because showTutorial returns early while a showcase
			// is held.
			showcaseView = null;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Jumps straight to the center page without animation, for callers outside this class.
	 */
	public void showMainPage() {
		viewPager.setCurrentItem(1, false);
	}
	
	/**
	 * Needs mounted external storage and shows an error toast otherwise. The folder is picked in
	 * three steps: the public downloads path from FileTypeDetector; else the first existing of
	 * three spellings of download under the storage root; else the storage root joined with
	 * DIRECTORY_DOWNLOADS, even if that folder is absent.
	 */
	private void openDownloadFolder() {
		boolean sdcardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!sdcardExist) {
			Toasts.showResToastDuration(ScrollableTabActivity.this, R.string.error_sdcard, Toast.LENGTH_SHORT);
			return;
		}
		
		String folder = FileTypeDetector.getPublicDirectoryPath(Environment.DIRECTORY_DOWNLOADS, "");
		
		if (TextUtils.isEmpty(folder)) {
			String[] downloadTypes = new String[] {"download", "Download", "DOWNLOAD"};
			for (String downloadType : downloadTypes) {
				// With the root /storage/emulated/0, the candidates tried in order are
				// /storage/emulated/0/download, then .../Download, then .../DOWNLOAD. The first
				// one that exists wins.
				String temporaryPath = String.format("%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), downloadType);
				if (new File(temporaryPath).exists()) {
					folder = temporaryPath;
					break;
				}
			}
		}
		
		if (TextUtils.isEmpty(folder)) {
			folder = String.format("%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), Environment.DIRECTORY_DOWNLOADS);
		}
		
		File dcimFile = new File(folder);
		// A null result means the internal-or-external chooser is showing. The picked path arrives
		// later through accept, which opens it directly and skips the existence check below.
		dcimFile = chooseDownloadFolder(dcimFile, new SingleArgCallback() {
			public void openSelected(String folder) {
				File dcimFile = new File(folder);
				openFolder(dcimFile);
			}
			
			@Override
			public void accept(Object obj) {
				String folder = (String) obj;
				openSelected(folder);
			}
		});
		if (dcimFile == null) {
			return;
		}
		
		// A missing folder is reported by a toast with its absolute path. Only an existing folder
		// is opened.
		if (dcimFile.exists() == false) {
			Toasts.showToastDuration(ScrollableTabActivity.this, String.format(getString(R.string.msg_noexist_folder), dcimFile.getAbsolutePath()), Toast.LENGTH_SHORT);
		} else {
			openFolder(dcimFile);
		}
	}
	
	/**
	 * Acts only when StorageHelper lists at least two storage roots and the activity is not
	 * finishing; otherwise the default is returned unchanged. Roots 0 and 1 are treated as
	 * internal and external, and each Download folder counts only if it exists as a directory. If
	 * both exist, a chooser is shown and null is returned. If only the external one exists, it is
	 * returned. In every other case the default is returned.
	 */
	private File chooseDownloadFolder(File defaultDownloadFolder, final SingleArgCallback callback) {
		ArrayList<String> sdcardList = new ArrayList<String>();
		sdcardList.addAll(StorageHelper.getStoragePaths(true));
		if (sdcardList.size() > 1 && !isFinishing()) {
			File internalDownloadFolder = new File(sdcardList.get(0), Environment.DIRECTORY_DOWNLOADS);
			File externalDownloadFolder = new File(sdcardList.get(1), Environment.DIRECTORY_DOWNLOADS);
			final ArrayList<String> folders = new ArrayList<String>();
			boolean isInternalExist = false;
			boolean isExternalExist = false;
			// The internal folder is added first. So when both exist, index 0 is internal and
			// index 1 is external, matching the order of the two dialog labels and the stored
			// choice id.
			if (internalDownloadFolder.exists() && internalDownloadFolder.isDirectory()) {
				folders.add(internalDownloadFolder.getAbsolutePath());
				isInternalExist = true;
			}
			if (externalDownloadFolder.exists() && externalDownloadFolder.isDirectory()) {
				folders.add(externalDownloadFolder.getAbsolutePath());
				isExternalExist = true;
			}

			// downloadFolderChoice caches the last download folder choice, with -1 meaning it has not
			// been read from preferences yet. It is loaded once and then kept in step with the
			// preference in select().
			if (isInternalExist && isExternalExist) {
				
				if (ViewerSettings.getInstance().downloadFolderChoice == -1) {
					int id = AppPrefs.getIntPrefOr(this, "fb_choosed_download_folder", 0);
					ViewerSettings.getInstance().downloadFolderChoice = id;
				}
				
				int type = 0;
				if (lightTheme) {
					type = 2;
				} else {
					type = 0;
				}
				int iconPhone = DialogHelper.getPhoneIcon48(type);
				int iconSdStorage = DialogHelper.getSdStorageIcon48(type);

				AutoSelectDialog.create(
						  this
						, ""
						, new String[] { getString(R.string.sdopt_internal_sd_card), getString(R.string.sdopt_external_sd_card) }
						, new int[] { iconPhone, iconSdStorage }
						, ViewerSettings.getInstance().downloadFolderChoice
						, new ResultCallback() {
							public void select(Integer id) {
								if (id != null && isFinishing() == false) {
									// Ids outside the folders list are ignored. A valid id is
									// saved both to the preference and to the cached field, so the
									// next chooser starts on it, and then the path is handed to
									// callback.
									if (id >= 0 && id < folders.size()) {
										AppPrefs.putIntPref(ScrollableTabActivity.this, "fb_choosed_download_folder", id);
										ViewerSettings.getInstance().downloadFolderChoice = id;
										String dir = folders.get(id);
										callback.accept(dir);
									}
								}
							}
							@Override
							public void run(Object obj) {
								select((Integer) obj);
							};
						});
				return null;
			} else {
				if (isExternalExist) {
					defaultDownloadFolder = externalDownloadFolder;
				}
			}
		}
		return defaultDownloadFolder;
	}
	
	/**
	 * Same selection rules as chooseDownloadFolder, but for DCIM folders under the first two
	 * storage roots. Its choice is kept under its own preference key and cached field.
	 */
	private File chooseDcimFolder(File defaultDcimFolder, final SingleArgCallback callback) {
		ArrayList<String> sdcardList = new ArrayList<String>();
		sdcardList.addAll(StorageHelper.getStoragePaths(true));
		if (sdcardList.size() > 1 && !isFinishing()) {
			File internalDcimFolder = new File(sdcardList.get(0), "DCIM");
			File externalDcimFolder = new File(sdcardList.get(1), "DCIM");
			final ArrayList<String> folders = new ArrayList<String>();
			boolean isInternalExist = false;
			boolean isExternalExist = false;
			if (internalDcimFolder.exists() && internalDcimFolder.isDirectory()) {
				folders.add(internalDcimFolder.getAbsolutePath());
				isInternalExist = true;
			}
			if (externalDcimFolder.exists() && externalDcimFolder.isDirectory()) {
				folders.add(externalDcimFolder.getAbsolutePath());
				isExternalExist = true;
			}

			if (isInternalExist && isExternalExist) {
				
				if (ViewerSettings.getInstance().dcimFolderChoice == -1) {
					int id = AppPrefs.getIntPrefOr(this, "fb_choosed_dcim_folder", 0);
					ViewerSettings.getInstance().dcimFolderChoice = id;
				}
				
				int type = 0;
				if (lightTheme) {
					type = 2;
				} else {
					type = 0;
				}
				int iconPhone = DialogHelper.getPhoneIcon48(type);
				int iconSdStorage = DialogHelper.getSdStorageIcon48(type);

				AutoSelectDialog.create(
						  this
						, ""
						, new String[] { getString(R.string.sdopt_internal_sd_card), getString(R.string.sdopt_external_sd_card) }
						, new int[] { iconPhone, iconSdStorage }
						, ViewerSettings.getInstance().dcimFolderChoice
						, new ResultCallback() {
							public void select(Integer id) {
								if (id != null && isFinishing() == false) {
									if (id >= 0 && id < folders.size()) {
										AppPrefs.putIntPref(ScrollableTabActivity.this, "fb_choosed_dcim_folder", id);
										ViewerSettings.getInstance().dcimFolderChoice = id;
										String dir = folders.get(id);
										callback.accept(dir);
									}
								}
							}
							@Override
							public void run(Object obj) {
								select((Integer) obj);
							};
						});
				// Same contract as chooseDownloadFolder: null means the dialog is showing and the
				// path will come through callback. dcimFolderChoice caches the last DCIM choice,
				// with -1 meaning not yet loaded.
				return null;
			} else {
				if (isExternalExist) {
					defaultDcimFolder = externalDcimFolder;
				}
			}
		}
		return defaultDcimFolder;
	}
	
	/**
	 * Loads favorites from FavoriteDao, orders them with FavoriteActivity.sortByPreferredOrder and
	 * lists their names in a dialog. If there are no favorites, nothing is shown.
	 */
	private void showFavorites() {
        String title = getString(R.string.startpage_favorite);
        FavoriteDao favoriteDao = new FavoriteDao(ImageViewerApp.thumbnailCache);
        final Vector<FavoriteItem> favorites = favoriteDao.getItems(0, 0);
        FavoriteActivity.sortByPreferredOrder(favorites);
        if (favorites.size() == 0) {
            return;
        }
        String[] names = new String[favorites.size()];
        for (int i = 0; i < favorites.size(); i++) {
            names[i] = favorites.get(i).name;
        }
        RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(this);
        builder.setTitle(title).setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which indexes the sorted vector directly, because the names array was built from
                // it in the same order.
                if (which >= 0 && which < favorites.size()) {
                    FavoriteItem item = favorites.get(which);
                    File f = new File(item.folder);
                    // Favorites whose id is -1 go through chooseDcimFolder, so on devices with
                    // both DCIM folders the stored folder is only the default. A null result means
                    // the chooser will open the pick itself.
                    if (item.id == -1) {
                    	f = chooseDcimFolder(f, new SingleArgCallback() {
							public void openSelected(String folder) {
						    	File dcimFile = new File(folder);
						    	openFolder(dcimFile);
							}
							
							@Override
							public void accept(Object obj) {
								String folder = (String) obj;
								openSelected(folder);
							}
						});
                    	if (f == null) {
                    		return;
                    	}
                    }
                    openFolder(f);
                }
            }
        });
        builder.create().show();
	}
	
	/**
	 * Stopping the previous scan first means only the newest scan can reach showStorageList. A
	 * stopped task returns in onPostExecute before showing anything.
	 */
	private void showSdCardStorages() {
		if (storageTask != null) {
			storageTask.stopTask();
		}
		storageTask = new StorageLoadTask();
		storageTask.startTask(new Void[] { null });
	}
	
	/**
	 * The ten labels and the switch cases share one order, so adding or moving a tool means
	 * changing both. The guard on which rejects any index outside 0 to 9.
	 */
	private void showToolsMenu() {
		String title = getString(R.string.tools);
		String[] menuItems = new String[] {
				getString(R.string.fun_photo_calendar)
				, getString(R.string.fun_image_resize)
				, getString(R.string.fun_comic_viewer)
				, getString(R.string.fun_media_scanner)
				, getString(R.string.menu_item_clearcache)
				, getString(R.string.text_viewer) 
				, getString(R.string.menu_item_file_share)
				, getString(R.string.menu_item_folder_compare)
				, getString(R.string.title_activity_color_picker)
				, getString(R.string.finger_painter)
				};
		RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(this);
		builder.setTitle(title).setItems(menuItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which < 0 || which > 9) return;
				switch (which) {
					case 0:
					{
						Intent intent = new Intent(ScrollableTabActivity.this, PhotoAlbumTabActivity.class);
						startActivity(intent);
					}
						break;
					case 1:
					{
						Intent intent = new Intent(ScrollableTabActivity.this, ImagePreViewActivity.class);
						startActivity(intent);
					}
						break;
					case 2:
					{
						Intent intent = new Intent(ScrollableTabActivity.this, ComicViewerFastActivity.class);
						startActivity(intent);
					}
						break;
					case 3:
						MediaScanUtil.confirmMediaScan(ScrollableTabActivity.this);
						break;
					case 4:
					{
						String title = getString(R.string.warning);
						String msg = getString(R.string.clear_cache_warn);
						DialogHelper.showYesNoDialog(ScrollableTabActivity.this, title, msg, new ResultCallback() {
							public void handle(Boolean result) {
								if (result) {
									clearCache();
								}
							}
							@Override
							public void run(Object obj) {
								handle((Boolean) obj);
							}
						});
					}
						break;
					case 5:
					{
						Intent intent = new Intent(ScrollableTabActivity.this, ActText.class);
			    		startActivity(intent);
					}
						break;
					case 6:
					{
						// The transport notice keeps appearing until the user confirms with its
						// checkbox ticked. That sets the cached flag and the preference, so later
						// picks open the activity at once. A false or null answer opens nothing.
						if (!ViewerSettings.getInstance().transportNoticeSeen) {
							// A one-element array gives the anonymous callback a final reference
							// through which it reads the checkbox state.
							final boolean[] isChecked = new boolean[1];
							String title = getString(R.string.notice_caption);
							String msg  = getString(R.string.msg_exp_file_transport_act);
							String checkBoxText = getString(R.string.noMoreSee_cb);
							DialogHelper.showOptionsDialog(ScrollableTabActivity.this, title, msg, checkBoxText, isChecked, true, new ResultCallback() {
								public void handle(Boolean result) {
									if (result != null && result) {
										if (isChecked[0]) {
											ViewerSettings.getInstance().transportNoticeSeen = true;
											AppPrefs.putBooleanPref(ScrollableTabActivity.this, "pref_checked_msg_transport_act", true);
										}
										Intent intent = new Intent(ScrollableTabActivity.this, TransportMainActivity.class);
										startActivity(intent);
									}
								}
								@Override
								public void run(Object obj) {
									Boolean result = (Boolean) obj;
									handle(result);
								}
							});
							// Leaves the switch right after the notice is shown. In this branch
							// the activity starts only from the dialog callback.
							break;
						} else {
							Intent intent = new Intent(ScrollableTabActivity.this, TransportMainActivity.class);
							startActivity(intent);
						}
					}
						break;
					case 7:
					{
						Intent intent = new Intent(ScrollableTabActivity.this, FolderCompareWrapperAct.class);
						startActivity(intent);
					}
						break;
					case 8:
					{
						Intent intent = new Intent(ScrollableTabActivity.this, PhotoColorPickerActivity.class);
						startActivity(intent);
					}
						break;
					case 9:
					{
						Intent intent = new Intent(ScrollableTabActivity.this, FingerPaintListActivity.class);
						startActivity(intent);
					}
						break;
				}
			}
		});
		builder.create().show();
	}
	
	/**
	 * In landscape (screen type 2) both arrows are hidden. Otherwise the left arrow shows once the
	 * bottom bar has scrolled right, and the right arrow hides from 180 pixels of scroll on. A
	 * scroll of 0 shows only the right arrow, 100 shows both, and 200 shows only the left arrow.
	 */
	private void updateArrowVisibility() {
		int screenType = getScreenType();
		if (screenType == 2) {
			leftArrow.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);
		} else {
			int scrollX = bottomBar.getScrollX();
			AppLog.logDebug("Zipper", "left=" + scrollX + ",top=" + bottomBar.getScrollY());
			if (scrollX <= 0) {
				leftArrow.setVisibility(View.GONE);
				rightArrow.setVisibility(View.VISIBLE);
			} else {
				leftArrow.setVisibility(View.VISIBLE);
				int maxScrollX = 180;
				if (scrollX >= maxScrollX) {
					rightArrow.setVisibility(View.GONE);
				} else {
					rightArrow.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Dismisses any earlier dialog, logging failures, then builds a new SystemNewDetailDialog that
	 * shares one listener. The listener looks up the chosen id in storageList. It ignores the OTG
	 * popup entry and ids past the end, and opens the path only when it is an existing directory.
	 * It does not show the dialog; showStorageList fills and shows it.
	 */
	private void showStorageDialog() {
		try {
			if (detailDialog != null) {
				detailDialog.dismiss();
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		if (detailDialogListener == null) {
			detailDialogListener = new ResultCallback() {
				public void select(Integer id) {
					if (id == null) {
						return;
					}
			    	try {
					    File targetFile = null;
						if (storageList != null && storageList.size() > id) {
							FileEntry fileItem = storageList.get(id);
							if (fileItem.storage == FileEntry.StorageType.OTG_STORAGE_POPUP) {
								return;
							}
							targetFile = new File(fileItem.path);
						}
				    	
				    	if (targetFile != null) {
				    		if (targetFile.exists() && targetFile.isDirectory()) {
					    		openFolder(targetFile);
				    		}
				    	}				    	
			    	} catch (Exception e) {
			    		AppLog.logThrowable(e);
			    	}
				}
				@Override
				public void run(Object obj) {
					select((Integer) obj);
				}
			};
		}
		detailDialog = new SystemNewDetailDialog(this, detailDialogListener);
		// Window features have to be requested before content is set on the window, so this call
		// comes right after construction and before showStorageList fills the dialog.
		detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}
	
	/**
	 * Opens the folder in the current browser child with isDup false.
	 */
	private void openFolder(File targetFolder) {
		openFolderInBrowser(targetFolder, false);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key events go straight to the window callback of the current child only when it is a
		// HistoryActivity, SearchActivity or FileBrowserActivity. Any other child, or no child at
		// all, falls back to the group's own dispatch.
		if (getCurrentActivity() != null) {
			Activity currentActivity = getCurrentActivity();
			if (currentActivity != null && currentActivity.getWindow() != null
					&& currentActivity.getWindow().getCallback() != null
					//listed some to fire KeyEvent
					&& (currentActivity instanceof HistoryActivity || currentActivity instanceof SearchActivity || currentActivity instanceof FileBrowserActivity)) {
				return currentActivity.getWindow().getCallback().dispatchKeyEvent(event);
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public Activity getCurrentActivity() {
		return getLocalActivityManager().getCurrentActivity();
	}
	
	/**
	 * True only when the left panel exists and its switcher shows child 1, the folder tree.
	 */
	public boolean isFolderTreeShown() {
		if (leftSwitcher != null) {
			int position = leftSwitcher.getDisplayedChild();
			if (position == 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public void selectToolbarItem(int buttonId) {
		toolbarLayout.clickButton(buttonId);
	}
	
	public void setLoadingVisible(boolean isVisible) {
		if (isVisible) {
			loadingBar.setVisibility(View.VISIBLE);
		} else {
			loadingBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs only when FileIntentUtils.isLollipopOrLater returns true. It returns early when f_2.i
	 * returns true for the id, when a showcase is already held, or when f_2.g returns true for the
	 * marker name under AppPaths.checkDir. Otherwise it sets a j_2 with 300 and the accent color.
	 * It then passes eleven toolbar buttons, explorer through clear cache, each with its quoted
	 * tooltip title, a line break and its explanation.
	 */
	public void showTutorial() {
		if (FileIntentUtils.isLollipopOrLater() == false) return;
		
		String showcaseId = "SHOWCASE_SCROLLMAIN_TOOLBAR";
		boolean isDisplayed = f_2.i(this, showcaseId);
		if (isDisplayed) return;
		if (showcaseView != null) {
			return;
		}
		if (f_2.g(this, AppPaths.checkDir, ".scrollMainTutorial", showcaseId)) {
			return;
		}
		
		j_2 properties = new j_2();
        properties.k(300);
        properties.j(ColorUtil.getAccentColor(this));
        
		showcaseView = new f_2(this, showcaseId);
		showcaseView.j(properties);
		showcaseView.f(toolbarLayout.explorerButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_explorer), getString(R.string.tooltip_explorer_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
		showcaseView.f(toolbarLayout.searchButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_search), getString(R.string.tooltip_search_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
		showcaseView.f(toolbarLayout.historyButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_history), getString(R.string.tooltip_history_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
		showcaseView.f(toolbarLayout.checkButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_select_mode), getString(R.string.tooltip_select_mode_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
		showcaseView.f(toolbarLayout.refreshButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_refresh), getString(R.string.tooltip_refresh_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
		showcaseView.f(toolbarLayout.sortTabButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_sort), getString(R.string.tooltip_sort_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
		showcaseView.f(toolbarLayout.deleteButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_delete), getString(R.string.tooltip_delete_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
		showcaseView.f(toolbarLayout.createFolderButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_create_folder), getString(R.string.tooltip_create_folder_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
		showcaseView.f(toolbarLayout.systemButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_system_info), getString(R.string.tooltip_system_info_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
		showcaseView.f(toolbarLayout.mediaScanButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_media_scan), getString(R.string.tooltip_media_scan_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
		showcaseView.f(toolbarLayout.clearCacheButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_clear_cache), getString(R.string.tooltip_clear_cache_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
		showcaseView.l(new ShowcaseListener());
		showcaseView.o();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // Request code 200 is the SetupPasswordActivity launch from the hidden zone entry.
	        // Only an OK result carrying a non-empty save_pin_code extra goes on to the confirm
	        // dialog.
	        if (requestCode == 200 && Activity.RESULT_OK == resultCode && data!=null) {
	            if(StringUtils.isNotEmpty(data.getStringExtra("save_pin_code"))) {
	                    final String pinCode = data.getStringExtra("save_pin_code");
	                    DialogHelper.showConfirmDialog(this, getString(R.string.hidden_cabinet), getString(R.string.hidden_zone_pincode_send_to_youremail), new ResultCallback() {
                            @Override
                            public void run(Object obj) {
                                if (isFinishing()) {
                                    return;
                                }
                                // After confirmation, an email draft with the pin code in its body
                                // is offered through ACTION_SENDTO with a mailto URI. It starts
                                // only when some app resolves the intent, so
                                // ActivityNotFoundException cannot arise here.
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hidden_zone_pincode_email_title));
                                intent.putExtra(Intent.EXTRA_TEXT, "PinCode: " + pinCode);
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                            }
                        });
	            }
	        }
	}

	@Override
    public void onBackPressed() {
        // Back goes to the current child. With no child, the press is consumed and nothing
        // happens.
        if (getCurrentActivity() != null) {
            Activity act = getCurrentActivity();
            act.onBackPressed();
        }
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A rotation can change the screen type, so the arrows are recomputed. The app language is
		// then applied again.
		updateArrowVisibility();
        FileIntentUtils.applyLanguage(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// An appTheme of 1 selects the black no-action-bar style. setTheme and
		// requestWindowFeature both have to run before setContentView for the window to use them.
		int checkThemeApp = ViewerSettings.getInstance().appTheme;
		if (checkThemeApp == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
        // Cached here for switchTab, which starts every child through it.
        localActivityManager = getLocalActivityManager();
        setContentView(R.layout.scrollable_tabact);
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        bottomBar = (HorizontalScrollView) findViewById(R.id.bottomBar);
        toolbarLayout = (FileToolbarLayout) findViewById(R.id.toolbarLayout);
        toolbarInfoLabel = (TextView) findViewById(R.id.rightToolbarInfo);
        leftArrow = (ImageView) findViewById(R.id.leftArrowview);
        rightArrow = (ImageView) findViewById(R.id.rightArrowview);
        fabButton = (CircleButton) findViewById(R.id.fab);
        loadingBar = (ProgressBar) findViewById(R.id.loadingPb);
        separatorView = (View) findViewById(R.id.separatorView);
        
        lightTheme = DeviceUtil.isLightTheme(this);
        // In the light theme, the info label and the separator get their own background colors.
        if (lightTheme) {
        	toolbarInfoLabel.setBackgroundColor(0xFF66FF00);
        	separatorView.setBackgroundColor(0xFFD9D9D9);
        }
        
        if (ViewerSettings.getInstance().altIconPack) {
        	leftArrow.setImageResource(R.drawable.tab_left_arrow_icon__2);
        	rightArrow.setImageResource(R.drawable.tab_right_arrow_icon__2);
        }
        
        // The arrows are refreshed when the finger lifts or the gesture is cancelled, after the
        // scroll has settled. Returning false leaves the scrolling itself to the
        // HorizontalScrollView.
        bottomBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
					switch (maskedAction) {
						case MotionEvent.ACTION_DOWN:
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							break;
						case MotionEvent.ACTION_MOVE:
							break;
						case MotionEvent.ACTION_POINTER_UP:
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							updateArrowVisibility();
							break;
						case MotionEvent.ACTION_OUTSIDE:
							break;
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				return false;
			}
		});
        
        // The floating button opens the current child's options menu. AppCompat children go
        // through ViewUtil.sendMenuKeyWorkaround instead of openOptionsMenu.
        fabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	Activity currentActivity = getCurrentActivity();
	        	if (currentActivity != null) {
	        		if (currentActivity instanceof AppCompatActivity) {
	        			ViewUtil.sendMenuKeyWorkaround((AppCompatActivity) currentActivity);
	        		} else {
	        			currentActivity.openOptionsMenu();
	        		}
	        	}
			}
		});
        
        tabIntents = new HashMap<Integer, Intent>();
        tabUrls = new HashMap<Integer, String>();
        
        setupPager();
        // Any Throwable from ad setup is caught and logged, so onCreate still completes.
        try{
        	 initAds();
        }
        catch(Throwable t) {
        	AppLog.logThrowable(t);
        }
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Menu creation is passed to the current child. With no child, false is returned and no
		// menu is shown.
		Activity act = getCurrentActivity();
		if (act != null) {
			return act.onCreateOptionsMenu(menu);
		} else {
			return false;
		}
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The folder tree's loader is stopped here. The null check covers the case where the left
		// panel was never built.
		if (leftPanelHelper != null) {
			leftPanelHelper.stopLoader();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key down and key up go to the current child, and its result is returned. Without a child
        // they report the key as unhandled.
        if (getCurrentActivity() != null) {
            Activity act = getCurrentActivity();
            return act.onKeyDown(keyCode, event);
        }
        return false;
    }
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (getCurrentActivity() != null) {
            Activity act = getCurrentActivity();
            return act.onKeyUp(keyCode, event);
        }
        return false;
    }
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (getCurrentActivity() != null) {
            Activity act = getCurrentActivity();
            return act.onMenuItemSelected(featureId, item);
        }
        return false;
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt by the child's onCreateOptionsMenu each time it is
        // prepared, so it matches whichever child is current.
        menu.clear();
        Activity act = getCurrentActivity();
        if (act != null) {
        	return act.onCreateOptionsMenu(menu);
        } else {
        	return false;
        }
    }
	
	@Override
	public void onResume() {
		// If super.onResume throws, the error is logged and super.onRestart is tried, with its own
		// failure logged too. The arrow state is refreshed either way.
		try {
			super.onResume();
		} catch (Exception e) {
			AppLog.logThrowable(e);
			try {
				super.onRestart();
			} catch (Exception ex) {
				AppLog.logThrowable(ex);
			}
		}
		updateArrowVisibility();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Clearing the bundle after the superclass fills it means nothing is saved, so a recreated
		// instance starts without restored child or view state.
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.clear();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		// Same clearing for the variant that also receives a PersistableBundle; that second bundle
		// is left as the superclass filled it.
		super.onSaveInstanceState(outState, outPersistentState);
		if (outState != null) {
			outState.clear();
		}
	}
	
	/**
	 * Registers the change, click and touch listeners, then clicks button 10 so the selection
	 * reaches them. The tooltip switch below shows the toolbar ids: 10 explorer, 11 search, 12
	 * history, 13 select mode, 14 refresh, 15 sort, 16 delete, 17 create folder, 18 system info,
	 * 19 media scan, 20 clear cache.
	 */
	public void setupToolbarListeners() {
		toolbarLayout.setOnTabChangeListener(new FileToolbarLayout.TabChangeListener() {
			@Override
			public void onTabChanged(int id) {
				Activity act = getCurrentActivity();
				if (act != null) {
					if (act instanceof FileBrowserActivity) {
						// Select mode in a browser or search child is turned off by clicking
						// button 13 before the tab changes, so the old child is not left in
						// multi-select.
						if (((FileBrowserActivity)act).isSelectMode() == true) {
							toolbarLayout.clickButton(13);
						}
					} else if (act instanceof SearchActivity) {
						if (((SearchActivity)act).isMultiSelect() == true) {
							toolbarLayout.clickButton(13);
						}
					}
				}
				Intent intent = tabIntents.get(id);
				String url = tabUrls.get(id);
				// A tab switches only when both maps hold an entry for the id. An unregistered id
				// changes nothing.
				if (intent != null && url != null) {
					switchTab(url, intent);
				}
			}
		});
		toolbarLayout.setOnTabClickListener(new FileToolbarLayout.TabClickListener() {
			@Override
			public void onTabClick(int id) {
				long thisTime = System.currentTimeMillis();
				AppLog.logDebug("Zipper", "thisTime - mLastTouchTime=" + (thisTime-lastTabClickTime));
				// Clicks within 500 ms of the last accepted one are dropped without updating the
				// stored time. With clicks at 1000, 1300 and 1600 ms, the first and third run: 300
				// ms is too soon, 600 ms is enough.
				if ((thisTime-lastTabClickTime)<500) {
					return;
				}
				lastTabClickTime = thisTime;
				// Ids 15, 14, 17, 16 and 18 act only on a FileBrowserActivity child, and 13 also
				// on a SearchActivity child. Ids 19 and 20 need no child.
				if (id == 15) {
					Activity act = getCurrentActivity();
					//make sure it's fileexplorer activity
					if (act != null && (act instanceof FileBrowserActivity)) {
						((FileBrowserActivity)act).refreshFolderSettings();
					}
				} else if (id == 14) {
					Activity curAct = getCurrentActivity();
					//make sure it's fileexplorer activity
					if (curAct != null && (curAct instanceof FileBrowserActivity)) {
						((FileBrowserActivity)curAct).refreshAfterChange();
					}
				} else if (id == 13) {
					Activity act = getCurrentActivity();
					boolean selectMode = false;
					if (act != null && (act instanceof FileBrowserActivity || act instanceof SearchActivity)) {
						if (act instanceof FileBrowserActivity) {
							selectMode = ((FileBrowserActivity)act).toggleMultiSelect();
						} else if (act instanceof SearchActivity) {
							selectMode = ((SearchActivity)act).toggleMultiSelect();
						}
						// The check button's state follows the value returned by
						// toggleMultiSelect, so it mirrors the child's actual mode.
						toolbarLayout.setCheckButton(13, selectMode);
					}
				} else if (id == 17) {
					Activity act = getCurrentActivity();
					if (act != null && (act instanceof FileBrowserActivity)) {
						((FileBrowserActivity)act).createFolder();
					}
				} else if (id == 16) {
					Activity act = getCurrentActivity();
					if (act != null && (act instanceof FileBrowserActivity)) {
						((FileBrowserActivity)act).confirmDeleteSelection(null);
					}
				} else if (id == 18) {
					Activity curAct = getCurrentActivity();
					if (curAct != null && (curAct instanceof FileBrowserActivity)) {
						((FileBrowserActivity)curAct).showSystemInfo();
					}
				} else if (id == 19) {
					MediaScanUtil.confirmMediaScan(ScrollableTabActivity.this);
				} else if (id == 20) {
					String title = getString(R.string.warning);
					String msg = getString(R.string.clear_cache_warn);
					DialogHelper.showYesNoDialog(ScrollableTabActivity.this, title, msg, new ResultCallback() {
						public void handle(Boolean result) {
							if (result) {
								clearCache();
							}
						}
						@Override
						public void run(Object obj) {
							handle((Boolean) obj);
						}
					});
				}
			}
			@Override
			public boolean onTabLongClick(int id) {
				// A long click acts only on id 15 with a browser child, resetting its sort
				// settings. The return value reports whether the click was handled.
				boolean chosen = false;
				if (id == 15) {
					Activity act = getCurrentActivity();
					if (act != null && (act instanceof FileBrowserActivity)) {
						((FileBrowserActivity)act).resetSortSettings();
						chosen = true;
					}
				}
				return chosen;
			}
		});
		toolbarLayout.setOnTabTouchListener(new FileToolbarLayout.TabTouchListener() {
			@Override
			public boolean onTabTouch(int id, View v, MotionEvent event) {
				try {
					String toolbarInfo = "";
					switch (id) {
						case 10:
							toolbarInfo = getString(R.string.tooltip_explorer);
							break;
						case 11:
							toolbarInfo = getString(R.string.tooltip_search);
							break;
						case 12:
							toolbarInfo = getString(R.string.tooltip_history);
							break;
						case 13:
							toolbarInfo = getString(R.string.tooltip_select_mode);
							break;
						case 14:
							toolbarInfo = getString(R.string.tooltip_refresh);
							break;
						case 15:
							toolbarInfo = getString(R.string.tooltip_sort);
							break;
						case 16:
							toolbarInfo = getString(R.string.tooltip_delete);
							break;
						case 17:
							toolbarInfo = getString(R.string.tooltip_create_folder);
							break;
						case 18:
							toolbarInfo = getString(R.string.tooltip_system_info);
							break;
						case 19:
							toolbarInfo = getString(R.string.tooltip_media_scan);
							break;
						case 20:
							toolbarInfo = getString(R.string.tooltip_clear_cache);
							break;
					}
					// Ids without a tooltip leave the text empty, which hides the label in the
					// else branch.
					toolbarInfoLabel.setText(toolbarInfo);
					if (TextUtils.isEmpty(toolbarInfo) == false) {
						int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
						switch (maskedAction) {
							case MotionEvent.ACTION_DOWN:
							{
								ViewGroup.LayoutParams layoutParams = toolbarInfoLabel.getLayoutParams();
								if (layoutParams instanceof RelativeLayout.LayoutParams) {
									int[] location1 = new int[2];
									v.getLocationOnScreen(location1);
									// Screen x positions are compared. For example, a label at x 0
									// with width 300 and a button at x 120 gives 120 < 300, so the
									// label flips to the other parent edge.
									float touchedX = location1[0];
									int[] location2 = new int[2];
									toolbarInfoLabel.getLocationOnScreen(location2);
									int textWidth = toolbarInfoLabel.getWidth();
									// move the tooltip to the other side when it would cover the touched button
									if (Math.abs(location2[0] - touchedX) < textWidth) {
										RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) layoutParams;
										// getRules returns the params' own rule array, so these
										// writes change the alignment in place.
										if (relParams.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0) {
											relParams.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = RelativeLayout.TRUE;
											relParams.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
										} else if (relParams.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0) {
											relParams.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = RelativeLayout.TRUE;
											relParams.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;
										}
										toolbarInfoLabel.invalidate();
									}
								}
								toolbarInfoLabel.setVisibility(View.VISIBLE);
							}
								break;
							case MotionEvent.ACTION_POINTER_DOWN:
								break;
							case MotionEvent.ACTION_MOVE:
								break;
							case MotionEvent.ACTION_POINTER_UP:
								break;
							case MotionEvent.ACTION_UP:
								toolbarInfoLabel.setVisibility(View.GONE);
								break;
							case MotionEvent.ACTION_CANCEL:
								toolbarInfoLabel.setVisibility(View.GONE);
								break;
							case MotionEvent.ACTION_OUTSIDE:
								break;
						}
					} else {
						toolbarInfoLabel.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				// Returning false does not consume the touch, so clicks and long clicks still
				// reach the toolbar.
				return false;
			}
		});
		
		// Runs after all three listeners are set, so this first selection reaches them.
		toolbarLayout.clickButton(10);
	}
	
	/**
	 * Clears animation and focus on the previous child view, starts the child for url through
	 * LocalActivityManager, and takes its decor view as the new center page. Setting the same
	 * adapter again makes the pager drop and re-create its pages, so page 1 picks up the new view.
	 * The pager then returns to page 1.
	 */
	public void switchTab(String url, Intent intent) {
		//remove focus from current Activity
		if (centerPageView != null) {
			centerPageView.clearAnimation();
			centerPageView.clearFocus();
		}
		//launch new Activity
		centerPageView = localActivityManager.startActivity(url, intent).getDecorView();
		viewPager.setAdapter(pagerAdapter);//refresh page count
		viewPager.setCurrentItem(1, false);
	}
	
	/**
	 * Prepares the dialog through showStorageDialog and loads the three icons; a failure is logged
	 * and leaves an icon null. One row is built per internal, external or OTG entry. Each row's id
	 * is the entry's index in list. Popup entries get no row but keep their index, so entries
	 * internal, OTG drive, popup yield rows 0 and 1.
	 */
	public void showStorageList(final List<FileEntry> list) {
		showStorageDialog();
		BitmapDrawable phoneBitmap = null;
		BitmapDrawable sdStorageBitmap = null;
		BitmapDrawable usbBitmap = null;
		try {
			int type = 0;
			if (lightTheme) {
				type = 2;
			} else {
				type = 0;
			}
			int resId = DialogHelper.getUsbIcon(type);
			usbBitmap = (BitmapDrawable) getResources().getDrawable(resId); 
			resId = DialogHelper.getPhoneIcon72(type);
			phoneBitmap = (BitmapDrawable) getResources().getDrawable(resId); 
			resId = DialogHelper.getSdStorageIcon(type);
			sdStorageBitmap = (BitmapDrawable) getResources().getDrawable(resId);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		List<? extends ListItem> items = null;
		List<ListItem> arrItems = new ArrayList<ListItem>();
		for (int i = 0; i < list.size(); i++) {
			FileEntry item = list.get(i);
			if (item.storage == FileEntry.StorageType.INNER_STORAGE) {
				ListItem listItem = new ListItem(i, item.name, getString(R.string.internal_sdcard),
						item.mimeType, phoneBitmap, null);
				arrItems.add(listItem);
			} else if (item.storage == FileEntry.StorageType.EXTERNAL_STORAGE) {
				ListItem listItem = new ListItem(i, item.name, getString(R.string.external_stroage),
						item.mimeType, sdStorageBitmap, null);
				arrItems.add(listItem);
			} else if (item.storage == FileEntry.StorageType.OTG_STORAGE) {
				ListItem listItem = new ListItem(i, item.name, "OTG", item.mimeType, usbBitmap, null);
				arrItems.add(listItem);
			}
		}
		items = arrItems;
		
		if (storageList == null) {
			storageList = new ArrayList<FileEntry>();
		} else {
			storageList.clear();
		}
		// Copied before the caller clears list, so the listener's index lookups still find the
		// entries behind the rows.
		storageList.addAll(list);
		
		detailDialog.setCallback(detailDialogListener);
		detailDialog.setItems(items);
		detailDialog.setTag(null);
		detailDialog.scrollToTop();
		detailDialog.show();
	}
	
	/**
	 * Serves three pages: the left panel, the current child's view, and the right panel. It also
	 * handles clicks from both panels. Side panels are inflated on first request and kept in the
	 * outer fields, so destroying and re-creating a page reuses the same view and its state.
	 */
	private class TabPagerAdapter extends PagerAdapter implements View.OnClickListener {
		
		private LayoutInflater inflater;
		
		public TabPagerAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return 3;
		}
		
		@Override
		public float getPageWidth(int position) {
			// Side pages take a fraction of the pager width, so part of the center page stays
			// visible: 0.7 in landscape and 0.8 otherwise. On a 1000-pixel-wide pager that is 700
			// or 800 pixels.
			int screenType = getScreenType();
			if (screenType == 2) {
				if (position == 0 || position == 2) {
					return 0.7F;
				} else {
					return 1.0F;
				}
			} else {
				if (position == 0 || position == 2) {
					return 0.8F;
				} else {
					return 1.0F;
				}
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is its own key, because instantiateItem returns the view it adds.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			View child = null;
			if (position == 0) {
				if (leftPanelView == null) {
					if (lightTheme) {
						child = inflater.inflate(R.layout.scrollable_tabact_leftwing_light, null);
					} else {
						child = inflater.inflate(R.layout.scrollable_tabact_leftwing, null);
					}
					TextView favoriateTv = (TextView) child.findViewById(R.id.favoriateTv);
					favoriateTv.setOnClickListener(this);
					TextView systemFolderTv = (TextView) child.findViewById(R.id.systemFolderTv);
					systemFolderTv.setOnClickListener(this);
					ImageView favIv = (ImageView) child.findViewById(R.id.favoriateSettingIv);
					favIv.setOnClickListener(this);
					TextView downloadTv = (TextView) child.findViewById(R.id.downloadTv);
					downloadTv.setOnClickListener(this);
					TextView photoTv = (TextView) child.findViewById(R.id.photoTv);
					photoTv.setOnClickListener(this);
					TextView sdcardTv = (TextView) child.findViewById(R.id.sdcardTv);
					sdcardTv.setOnClickListener(this);
					TextView toolsTv = (TextView) child.findViewById(R.id.toolsTv);
					toolsTv.setOnClickListener(this);
					TextView rbinTv = (TextView) child.findViewById(R.id.recyclebinTv);
					rbinTv.setOnClickListener(this);
					TextView hiddenTv = (TextView) child.findViewById(R.id.hiddenZonTv);
					hiddenTv.setOnClickListener(this);
					
					leftSwitcher = (ViewSwitcher) child.findViewById(R.id.treeSwitcher);
					// The switcher starts on the saved mode. The performClick below then runs
					// onClick, so labels, bars and the preference match that mode.
					leftSwitcher.setDisplayedChild(ViewerSettings.getInstance().leftWingDisplayType);
					
					shortcutContainer = (ViewGroup) child.findViewById(R.id.shortcutLayout);
					shortcutLabel = (TextView) child.findViewById(R.id.shortcutTv);
					shortcutBar = child.findViewById(R.id.shortcutBarView);
					folderTreeContainer = (ViewGroup) child.findViewById(R.id.folderTreeLayout);
					folderTreeLabel = (TextView) child.findViewById(R.id.folderTreeTv);
					folderTreeBar = child.findViewById(R.id.folderTreeView);
					
					// Read before performClick recolors the label, so it holds the layout's
					// original colors.
					normalTextColor = shortcutLabel.getTextColors();
					selectedTextColor = ColorUtil.getAccentColor(ScrollableTabActivity.this);
					
					shortcutContainer.setOnClickListener(this);
					folderTreeContainer.setOnClickListener(this);
					if (ViewerSettings.getInstance().leftWingDisplayType == 0) {
						shortcutContainer.performClick();
					} else {
						folderTreeContainer.performClick();
					}
					
					// The folder tree is rooted at the current browser folder when the child is a
					// FileBrowserActivity with a folder set; otherwise at the external storage
					// root. Errors in the lookup are logged and the storage root is kept.
					String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	                try {
                		Activity currentActivity = getCurrentActivity();
						if (currentActivity != null && (currentActivity instanceof FileBrowserActivity)) {
							File current = ((FileBrowserActivity)currentActivity).currentFolder;
		                    if (current != null) {
		                    	rootPath = current.getAbsolutePath();
		                    }
						}
                	} catch (Exception e) {
                		AppLog.logThrowable(e);
                	}
					
					leftPanelHelper = new FileTreeView(ScrollableTabActivity.this, (ViewGroup) child, rootPath, lightTheme);
					
					leftPanelView = child;
				} else {
					child = leftPanelView;
				}
			} else if (position == 1) {
				child = centerPageView;
			} else if (position == 2) {
				if (rightPanelView == null) {
					if (lightTheme) {
						child = inflater.inflate(R.layout.scrollable_tabact_rightwing_light, null);
					} else {
						child = inflater.inflate(R.layout.scrollable_tabact_rightwing, null);
					}
				
					rightSwitcher = (ViewSwitcher) child.findViewById(R.id.treeSwitcher);
					rightSwitcher.setDisplayedChild(ViewerSettings.getInstance().rightWingDisplayType);
					recentFolderContainer = (ViewGroup) child.findViewById(R.id.recentFolderLayout);
					recentFolderLabel = (TextView) child.findViewById(R.id.recentFolderTv);
					recentFolderBar = child.findViewById(R.id.recentFolderBarView);
					utilityContainer = (ViewGroup) child.findViewById(R.id.utilityLayout);
					utilityLabel = (TextView) child.findViewById(R.id.utilityTv);
					utilityBar = child.findViewById(R.id.utilityBarView);
					
					recentFolderContainer.setOnClickListener(this);
					utilityContainer.setOnClickListener(this);
					if (ViewerSettings.getInstance().rightWingDisplayType == 0) {
						recentFolderContainer.performClick();
					} else {
						utilityContainer.performClick();
					}
					
					TextView installedAppTv = (TextView) child.findViewById(R.id.installedAppTv);
					installedAppTv.setOnClickListener(this);
					TextView ftpClientTv = (TextView) child.findViewById(R.id.ftpClientTv);
					ftpClientTv.setOnClickListener(this);
					TextView ftpServerTv = (TextView) child.findViewById(R.id.ftpServerTv);
					ftpServerTv.setOnClickListener(this);
					TextView httpServerTv = (TextView) child.findViewById(R.id.httpServerTv);
					httpServerTv.setOnClickListener(this);
					TextView taskKillerTv = (TextView) child.findViewById(R.id.taskKillerTv);
					taskKillerTv.setOnClickListener(this);
					// The task killer entry is hidden from Android 6.0 (API 23) on.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						taskKillerTv.setVisibility(View.GONE);
					}
					TextView sdcardStatusTv = (TextView) child.findViewById(R.id.sdcardStatusTv);
					sdcardStatusTv.setOnClickListener(this);
					TextView defaultAppTv = (TextView) child.findViewById(R.id.defaultAppTv);
					defaultAppTv.setOnClickListener(this);
					TextView systemInfoTv = (TextView) child.findViewById(R.id.systemInfoTv);
					systemInfoTv.setOnClickListener(this);
					
					recentFolderPanel = new RecentFolderView(ScrollableTabActivity.this, (ViewGroup) child, lightTheme);
					
					rightPanelView = child;
				} else {
					child = rightPanelView;
				}
			}
			((ViewPager) container).addView(child, 0);
			return child;
		}
		
        /**
         * Does nothing until the left panel exists. true selects shortcuts (child 0) and false
         * selects the folder tree (child 1), recoloring the two labels and bars to match.
         */
        private void setLeftPanelMode(boolean isNormalMode) {
        	if (leftSwitcher != null) {        		
        		if (isNormalMode) {
        			shortcutLabel.setTextColor(selectedTextColor);
        			shortcutBar.setVisibility(View.VISIBLE);
        			folderTreeLabel.setTextColor(normalTextColor);
        			folderTreeBar.setVisibility(View.INVISIBLE);
        			leftSwitcher.setDisplayedChild(0);
        			// The chosen left mode is cached in leftWingDisplayType and saved to preferences, and
        			// instantiateItem reads it back.
        			ViewerSettings.getInstance().leftWingDisplayType = 0;
        			AppPrefs.putIntPref(ScrollableTabActivity.this, "pref_leftwing_display_type", 0);
        		} else {
        			shortcutLabel.setTextColor(normalTextColor);
        			shortcutBar.setVisibility(View.INVISIBLE);
        			folderTreeLabel.setTextColor(selectedTextColor);
        			folderTreeBar.setVisibility(View.VISIBLE);
        			leftSwitcher.setDisplayedChild(1);
        			ViewerSettings.getInstance().leftWingDisplayType = 1;
        			AppPrefs.putIntPref(ScrollableTabActivity.this, "pref_leftwing_display_type", 1);
        		}
        	}
        }
        
        private void setRightPanelMode(boolean isNormalMode) {
        	// The right panel requires label and bar; without them the call does nothing. The
        	// chosen side is cached in rightWingDisplayType and saved to preferences.
        	if (rightSwitcher != null && recentFolderLabel != null && recentFolderBar != null) {
        		if (isNormalMode) {
        			recentFolderLabel.setTextColor(selectedTextColor);
        			recentFolderBar.setVisibility(View.VISIBLE);
        			utilityLabel.setTextColor(normalTextColor);
        			utilityBar.setVisibility(View.INVISIBLE);
        			rightSwitcher.setDisplayedChild(0);
        			ViewerSettings.getInstance().rightWingDisplayType = 0;
        			AppPrefs.putIntPref(ScrollableTabActivity.this, "pref_righttwing_display_type", 0);
					// Showing the recent list also scrolls it to the top and reloads it when
					// RecentFolderView.refreshPending is set, the same step as selecting page 2.
					if (recentFolderPanel != null)	{
						recentFolderPanel.getListView().setSelection(0);
						if (RecentFolderView.refreshPending) {
							recentFolderPanel.loadRecentItems();
						}
					}
        		} else {
        			// normalTextColor is set only when the left panel is built, hence this guard.
        			if (normalTextColor != null) {
            			recentFolderLabel.setTextColor(normalTextColor);
        			}
        			recentFolderBar.setVisibility(View.INVISIBLE);
        			utilityLabel.setTextColor(selectedTextColor);
        			utilityBar.setVisibility(View.VISIBLE);
        			rightSwitcher.setDisplayedChild(1);
        			ViewerSettings.getInstance().rightWingDisplayType = 1;
        			AppPrefs.putIntPref(ScrollableTabActivity.this, "pref_righttwing_display_type", 1);
        		}
        	}
        }
		
		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null here and ignoring restoreState means the pager keeps no state of its
			// own across recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
		
	    @Override 
	    public void destroyItem(View containter, int position, Object object) {
	    	// Removes the page view from the pager. Side panels stay cached in their fields and
	    	// are re-added later by instantiateItem. An IllegalArgumentException from the removal
	    	// is logged.
	    	try {
	    		ViewPager viewGroup = (ViewPager) containter;
	    		View child = (View) object;
	    		viewGroup.removeView(child);
	    	} catch (IllegalArgumentException e) {
	    		AppLog.logThrowable(e);
	    	}
	    }

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Dispatches by view id: left panel shortcuts, right panel utilities, the hidden zone,
			// and the four tabs that switch panel modes.
			if (id == R.id.favoriateTv) {
				showFavorites();
			} else if (id == R.id.systemFolderTv) {
		    	// The system folder entry opens the filesystem root.
		    	File file = new File("/");
		    	openFolder(file);
			} else if (id == R.id.favoriateSettingIv) {
				Intent intent = new Intent(ScrollableTabActivity.this, FavoriteActivity.class);
		        startActivity(intent);
			} else if (id == R.id.downloadTv) {
		    	openDownloadFolder();
			} else if (id == R.id.photoTv) {
		    	// Photos open DCIM under the storage root, unless chooseDcimFolder returns another
		    	// folder or shows its chooser and returns null.
		    	String dcimFolder = String.format("%s/DCIM", Environment.getExternalStorageDirectory().getAbsolutePath());
		    	File dcimFile = new File(dcimFolder);
		    	dcimFile = chooseDcimFolder(dcimFile, new SingleArgCallback() {
					public void openSelected(String folder) {
						File dcimFile = new File(folder);
				    	openFolder(dcimFile);
					}
					
					@Override
					public void accept(Object obj) {
						String folder = (String) obj;
						openSelected(folder);
					}
				});
		    	if (dcimFile == null) {
		    		return;
		    	}
		    	openFolder(dcimFile);
			} else if (id == R.id.sdcardTv) {
	        	showSdCardStorages();
			} else if (id == R.id.toolsTv) {
				showToolsMenu();
			} else if (id == R.id.installedAppTv) {
				Intent intent = new Intent(ScrollableTabActivity.this, ApplicationManager.class);
				startActivity(intent);
			} else if (id == R.id.ftpClientTv) {
				Intent intent = new Intent(ScrollableTabActivity.this, FtpSelectServerActivity.class);
				startActivity(intent);
			} else if (id == R.id.ftpServerTv) {
				Intent intent = new Intent(ScrollableTabActivity.this, FTPServerControlActivity.class);
				startActivity(intent);
			} else if (id == R.id.httpServerTv) {
				Intent intent = new Intent(ScrollableTabActivity.this, HttpServerActivity.class);
				startActivity(intent);
			} else if (id == R.id.taskKillerTv) {
				Intent intent = new Intent(ScrollableTabActivity.this, ProcessManager.class);
				startActivity(intent);
			} else if (id == R.id.sdcardStatusTv) {
				Intent intent = new Intent(ScrollableTabActivity.this, SDCardStatusActivity.class);
				startActivity(intent);
			} else if (id == R.id.defaultAppTv) {
				Intent intent = new Intent(ScrollableTabActivity.this, DefaultAppTabActivity.class);
				startActivity(intent);
			} else if (id == R.id.systemInfoTv) {
				Intent intent = new Intent(ScrollableTabActivity.this, SystemInfoAct.class);
				startActivity(intent);
			} else if (id == R.id.recyclebinTv) {
				Intent intent = new Intent(ScrollableTabActivity.this, RecycleBinActivity.class);
				startActivity(intent);
			} else if (id == R.id.hiddenZonTv) {
                // With a pin code set, the hidden zone opens directly. Otherwise, after
                // confirmation, SetupPasswordActivity starts with request code 200, and
                // onActivityResult handles its result.
                if (PinStore.getInstance().hasPinCode()) {
                    Intent intent = new Intent(ScrollableTabActivity.this, HiddenZoneActivity.class);
                    startActivity(intent);
                } else {
                    DialogHelper.showConfirmDialog(ScrollableTabActivity.this,
                            getString(R.string.hidden_cabinet),
                            String.format(getString(R.string.hidden_zone_require_pincode), getString(R.string.hidden_cabinet)),
                            new ResultCallback() {
                                @Override
                                public void run(Object obj) {
                                    //need to create+confirm pin,then move to hidden zone function
                                    if (isFinishing()) {
                                        return;
                                    }
                                    Intent intent = new Intent(ScrollableTabActivity.this, SetupPasswordActivity.class);
                                    startActivityForResult(intent, 200);
                                }
                            });
                }
            } else if (id == R.id.shortcutLayout) {
				try {
					// A NullPointerException from a panel mode switch is logged instead of being
					// thrown out of the click.
					setLeftPanelMode(true);
				} catch (NullPointerException e) {
					AppLog.logThrowable(e);
				}
			} else if (id == R.id.folderTreeLayout) {
				try {
					setLeftPanelMode(false);
				} catch (NullPointerException e) {
					AppLog.logThrowable(e);
				}
			} else if (id == R.id.recentFolderLayout) {
				try {
					setRightPanelMode(true);
				} catch (NullPointerException e) {
					AppLog.logThrowable(e);
				}
			} else if (id == R.id.utilityLayout) {
				try {
					setRightPanelMode(false);
				} catch (NullPointerException e) {
					AppLog.logThrowable(e);
				}
			}
		}
	}
	
	/**
	 * A missing folder is reported by a toast. An existing one goes to the current child only if
	 * it is a FileBrowserActivity, which navigates there with isDup and then has its root set to
	 * "/". Any other child ignores the request.
	 */
	public void openFolderInBrowser(File targetFolder, boolean isDup) {
		if (targetFolder.exists() == false) {
			Toasts.showToastDuration(ScrollableTabActivity.this, String.format(getString(R.string.msg_noexist_folder), targetFolder), Toast.LENGTH_SHORT);
		} else {
    		Activity currentActivity = getCurrentActivity();
			if (currentActivity != null
					&& (currentActivity instanceof FileBrowserActivity)) {
				FileBrowserActivity fileActivity = (FileBrowserActivity) currentActivity;
				fileActivity.navigateToFolder(targetFolder, isDup);
				fileActivity.setRootFolder("/");
			}
		}
	}
	
	/**
	 * Syncs the folder tree only when the left panel exists and shows the tree (child 1). The path
	 * of namedFile is passed on with isDup.
	 */
	public void updateFolderTree(File namedFile, boolean isDup) {
		if (leftPanelHelper != null) {
			int displayType = leftSwitcher.getDisplayedChild();
			if (displayType == 1) {
				leftPanelHelper.navigateTo(namedFile.getAbsolutePath(), isDup);
			}
		}
	}
	
	/**
	 * Scans storage volumes in the background. onPreExecute shows a cancellable progress dialog,
	 * and doInBackground builds one FileEntry per volume with its size text. onPostExecute
	 * dismisses the dialog and passes the entries to showStorageList unless a stop was requested.
	 */
	class StorageLoadTask extends CommonTask<Void, Void, Void> {
		
		private List<FileEntry> storageItems = new ArrayList<FileEntry>();
		private ProgressDialog progressDialog;
		/**
		 * Set once by stopTask. isStopRequested checks it together with isCancelled and
		 * isFinishing.
		 */
		private boolean cancelled = false;
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialogs.showProgressDialog(ScrollableTabActivity.this, "", getString(R.string.msg_wait_a_moment));
			progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			// Cancelling the progress dialog stops the task, unless the activity is already
			// finishing.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (isFinishing()) return;
					stopTask();
				}
			});
		}
    	
    	public void stopTask() {
    		// The flag means only the first call acts: it cancels the task without interrupting it
    		// and dismisses the progress dialog.
    		if (cancelled == false) {
	    		cancelled = true;
		    	cancel(false);
		    	try {
			    	if (progressDialog != null && progressDialog.isShowing()) {
			    		progressDialog.dismiss();
			    	}
		    	} catch (Exception e) {
		    		AppLog.logThrowable(e);
		    	}
    		}
    	}
    	
    	private boolean isStopRequested() {
    		return cancelled || isCancelled() || ScrollableTabActivity.this.isFinishing();
    	}
		
    	@Override
    	protected Void doInBackground(Void... params) {
    		// Checked at the start and again after StorageHelper.loadStorageInfo, so a stop skips
    		// the remaining volume work.
    		if (isStopRequested()) return null;

    		try {
    			String innerRootPath = "";
    			Vector<File> internalSdcardRemovableList = new Vector<File>();
    			Vector<File> otgRemovableList = new Vector<File>();

    			StorageHelper.loadStorageInfo();
    			if (isStopRequested()) return null;

                innerRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

                // Every storage volume whose path differs from the primary external root becomes a
                // removable entry. With volumes /storage/emulated/0 and /storage/card, and the
                // first as root, one removable entry results.
                for(int i = 0; i < ViewerSettings.storageVolumes.size(); i++) {
                    File dir = (File) ViewerSettings.storageVolumes.get(i);
                    String rooted = dir.getAbsolutePath();
                    if (innerRootPath.equals(rooted) == false) {
                        internalSdcardRemovableList.add(dir);
                    }
                }
                for (File dir : (Vector<File>) ViewerSettings.usbDrives) {
                    otgRemovableList.add(dir);
                }
    			
                // Percentages are shown with two decimals, as in 75.00.
                DecimalFormat decimalFormat = new DecimalFormat("##0.00");
                {
                	String filePath = null;
                	long totalSpace = -1;
                	long freeSpace = -1;
                	double percentUsed = -1;
	                	long usedSpace = -1;
	                	File innerPath = Environment.getExternalStorageDirectory();
	                	filePath = innerPath.getAbsolutePath();
	                	totalSpace = StorageHelper.getInternalTotalSpace();
	                	freeSpace = StorageHelper.getInternalFreeSpace();
	            	// Sizes use -1 for unknown. With a total of 64 GB and 16 GB free, used is 48
	            	// GB and the text reads (used/total), then the used label with 75.00%. If only
	            	// the free size is unknown, used stays -1, is shown as 0, and the percentage
	            	// is left out. If the total is unknown, the text is empty.
	            	if (totalSpace != -1 && freeSpace != -1) {
	            		usedSpace = totalSpace - freeSpace;
	                	percentUsed = (usedSpace / (double) totalSpace) * 100;
	            	}
	            	String sizeInfo = "";
	            	if ((-1 != totalSpace) && (totalSpace >= 0)) {
	            		if (usedSpace < 0) usedSpace = 0;
                		sizeInfo = "(" + Formatter.formatFileSize(ScrollableTabActivity.this, usedSpace)
	                			+ "/" + Formatter.formatFileSize(ScrollableTabActivity.this, totalSpace) + ")";
                		if (percentUsed >= 0) {
                			sizeInfo += ", " + getString(R.string.used) + ":" + decimalFormat.format(percentUsed) + "%";
                		}
	            	}
                	
                	FileEntry fileItem = new FileEntry(FileEntry.StorageType.INNER_STORAGE
                			, innerPath.getName(), filePath, sizeInfo);
    				storageItems.add(fileItem);
                }
                
                // Removable volumes follow the same size rules as the internal entry, but are
                // tagged EXTERNAL_STORAGE.
                for(File file : internalSdcardRemovableList) {
                	String filePath = null;
                	long totalSpace = -1;
                	long freeSpace = -1;
                	double percentUsed = -1;
	                	long usedSpace = -1;
	                	filePath = file.getAbsolutePath();
	                	totalSpace = StorageHelper.getTotalSpace(file);
	                	freeSpace = StorageHelper.getFreeSpace(file);
                	if (totalSpace != -1 && freeSpace != -1) {
                		usedSpace = totalSpace - freeSpace;
	                	percentUsed = (usedSpace / (double) totalSpace) * 100;
                	}
	            	String sizeInfo = "";
                	if ((-1 != totalSpace) && (totalSpace >= 0)) {
                		if (usedSpace < 0) usedSpace = 0;
                		sizeInfo= "(" + Formatter.formatFileSize(ScrollableTabActivity.this, usedSpace)
	                			+ "/" + Formatter.formatFileSize(ScrollableTabActivity.this, totalSpace) + ")";
                		if (percentUsed >= 0) {
                			sizeInfo += ", " + getString(R.string.used) + ":" + decimalFormat.format(percentUsed) + "%";
                		}
	            	}
                	
                	FileEntry fileItem = new FileEntry(FileEntry.StorageType.EXTERNAL_STORAGE
                			, file.getName(), filePath, sizeInfo);
                	storageItems.add(fileItem);
                }
                
                if (otgRemovableList.size() > 0) {
                	for (File file : otgRemovableList) {
                		// Only USB drives that are readable directories get an entry, tagged
                		// OTG_STORAGE.
                		if (file.isDirectory() && file.canRead()) {
                        	String filePath = null;
                        	long totalSpace = -1;
                        	long freeSpace = -1;
                        	double percentUsed = -1;
    	                	long usedSpace = -1;
    	                	filePath = file.getAbsolutePath();
    	                	totalSpace = StorageHelper.getTotalSpace(file);
    	                	freeSpace = StorageHelper.getFreeSpace(file);
                        	if (totalSpace != -1 && freeSpace != -1) {
                        		usedSpace = totalSpace - freeSpace;
    	                    	percentUsed = (usedSpace / (double) totalSpace) * 100;
                        	}
    		            	String sizeInfo = "";
                        	if ((-1 != totalSpace) && (totalSpace >= 0)) {
                        		if (usedSpace < 0) usedSpace = 0;
		                		sizeInfo= "(" + Formatter.formatFileSize(ScrollableTabActivity.this, usedSpace)
			                			+ "/" + Formatter.formatFileSize(ScrollableTabActivity.this, totalSpace) + ")";
		                		if (percentUsed >= 0) {
		                			sizeInfo += ", " + getString(R.string.used) + ":" + decimalFormat.format(percentUsed) + "%";
		                		}
    		            	}
                        	
                        	FileEntry fileItem = new FileEntry(FileEntry.StorageType.OTG_STORAGE
                        			, file.getName(), filePath, sizeInfo);
                        	storageItems.add(fileItem);
                		}
                	}
                	// Whenever the USB list is non-empty, one extra popup entry with an empty path
                	// and no size is appended after the drives. The storage dialog listener
                	// ignores it when chosen.
                	String filePath = "";
            		String storageName = getString(R.string.otg_other_drives);
                	FileEntry fileItem = new FileEntry(FileEntry.StorageType.OTG_STORAGE_POPUP
                			, storageName, filePath, "");
                	storageItems.add(fileItem);
                }

    		} catch(Exception e) {
    			// A failure is logged, and the entries collected before it are still shown.
    			AppLog.logThrowable(e);
    		}

    		return null;
    	}

    	/**
    	 * The progress dialog is dismissed first, so it closes even when the stop check below
    	 * discards the result.
    	 */
    	protected void onPostExecute(Void arg) {
            super.onPostExecute(arg);

    		try {
		    	if (progressDialog != null && progressDialog.isShowing()) {
		    		progressDialog.dismiss();
		    	}
    		} catch (Exception e) {
    			AppLog.logThrowable(e);
    		}
    		
    		if (isStopRequested()) {
    			return;
            }

            // Cleared only after showStorageList has copied the entries into storageList.
            if (storageItems.size() > 0) {
            	showStorageList(storageItems);
            	storageItems.clear();
    		}
    	}
	}
}
