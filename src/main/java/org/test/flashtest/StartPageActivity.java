/*
 * Runs the start screen. It is a two-page ViewPager whose first page shows external-storage and
 * data-partition usage with shortcuts to folders, servers, favorites and tools, plus an optional
 * navigation drawer listing the tools. Start-up follows a fixed order: onCreate applies the theme
 * and layout, runWithStoragePermission gates InitTask, whose background step refreshes
 * StorageHelper and precomputes usage, and finishInit on the UI thread builds the pager, starts
 * ads and UnZipServiceManager, then either opens ScrollMain or registers the USB receiver and sets
 * initDone. Every click passes through ThreadHelper.debounceClick into dispatchClick, and drawer
 * rows, QuickAction menus and ListPopupWindow popups all end in onToolSelected with a numeric
 * group id. The dataReady flag chooses between the QuickAction menus used before init and the
 * popups used after it. The CommonTask subclasses share a stopped flag and an isAborted check, so
 * a stopped task or a finishing activity skips their UI steps.
 */
package org.test.flashtest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.accessory.AccessoryListLoader;
import accessory.ListDialogHelper;

import drawer.DrawerIconItem;
import actionitem.TutorialHelper;
import tutorial.TutorialDismissListener;

import ads.AdManager;

import com.github.clans.fab.FloatingActionButton;
import com.renvanix.TransportMainActivity;

import app.dialog.AutoSelectDialog;
import app.dialog.DialogHelper;
import app.dialog.ListItem;

import app.file.DocumentFileUtils;

import favorite.FavoriteDao;
import favorite.FavoriteItem;

import fc.app.FolderCompareWrapperAct;

import help.HelpActivity;

import pelmelix.activities.HiddenZoneActivity;
import pelmelix.activities.SetupPasswordActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.BiCallback;
import callback.ResultCallback;

import dranoto.activity.GifChooserActivity;

import mediadb.MediaScanUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.sellatec.app.ApplicationManager;
import org.sellatec.app.ProcessManager;
import org.sellatec.appmgr.DefaultAppTabActivity;
import org.ftp.FTPServerControlActivity;
import org.nornevio.FtpSelectServerActivity;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jalvovia.ui.HttpServerActivity;
import org.dalvero.appperm.AppPermActivity;
import org.dalvero.zipperplus.R;
import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import org.test.flashtest.browser.root.RootFileActGroup;
import org.test.flashtest.browser.smb.SmbSelectAccountAct;
import org.test.flashtest.calc.CalcMain;
import org.test.flashtest.compass.CompassActivity;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.favorite.FavoriteActivity;
import org.test.flashtest.fingerpainter.FingerPaintListActivity;
import org.test.flashtest.level.LevelActivity;
import org.test.flashtest.mediafiles.MediaFileListActivity;
import org.test.flashtest.minecraft.MineCraftUtilMainActivity;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.pref.ThemePreferences;
import org.test.flashtest.quickshortcut.PermissionMgrShortCutAct;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardcleaner.SDCardOptimizerAct;
import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;
import org.test.flashtest.serviceback.UnZipServiceHelper;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.shortcutmake.CreateShortCutActivity;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.systeminfo.SystemNewDetailDialog;
import org.test.flashtest.tutorial.QuickAction;
import org.test.flashtest.unitconverter.ConverterMainActivity;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppExitUtil;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CacheCleaner;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.NetworkStatus;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ThreadHelper;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.text.LongText.ActText;

import app.otg.OtgFileUtils;

import pinlock.PinStore;

import app.settings.AppPaths;
import app.settings.AppPrefs;

import app.bitmapcache.FileEntry;
import app.bitmapcache.ViewerSettings;

import showcase.TutorialShape;

import app.popup.PopupIconMenuFactory;
import app.popup.RecentFilesController;
import app.popup.StoragePanel;

import app.mount.StorageHelper;

import tools.AccessoryEditActivity;

import trashcan.activities.RecycleBinActivity;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class StartPageActivity extends PermissionBaseActivity implements View.OnClickListener
{

    public final int invalidId = -1;

    private DrawerLayout drawerLayout;
    ListView drawerListView;
    private ImageView drawerUpIv;
    private View drawerEditBtn;
    private View drawerCloseBtn;
    private ProgressBar loadingProgress;
    private FloatingActionButton dropdownButton;
    private TextView appUsageTv;
    private ProgressBar sdcardProgress;
    private ProgressBar appProgress;
    private LinearLayout sdcardLayout;
    private LinearLayout appLayout;
    private TextView systemTv;
    private View favoriteTv;
    private TextView downloadTv;
    private TextView aboutTv;
    private TextView systemInfoTv;
    private TextView ftpServerTv;
    private TextView httpServerTv;
    private TextView processMgrTv;
    private TextView sdcardUseTv;
    private TextView defaultAppTv;
    private TextView rootExplorerTv;
    private TextView sdcardTv;
    private TextView recycleBinTv;
    private TextView hiddenZoneTv;
    private LinearLayout funItemLayout;
    private ViewGroup processMgrLayout;
    private ScrollView scrollView;
    private View startPageView;
    private Toolbar toolbar;

    private InitTask initTask;
    private RootCheckTask rootTask;
    private AdLoadTask adTask;
    private StorageUsageTask usageTask;
    private StartPageFilter drawerHelper;
    private ActionBarDrawerToggle drawerToggle;
    private TutorialHelper tutorialHelper;
    private MaterialShowcaseView showcaseView;
    private QuickAction ftpMenu;
    private QuickAction favoriteMenu;
    private ViewPager viewPager;
    private RecentFilesController recentPage;
    private StoragePanel fxPage;
    private StartPagePagerAdapter pagerAdapter;
    private QuickAction editMenu;
    DrawerAdapter drawerAdapter;
    /**
     * Set at the end of InitTask's background step, also after a caught exception. While it is
     * false, the favorite, FTP and tool buttons use QuickAction menus; once it is true they use
     * ListPopupWindow popups instead. It stays false if the task was aborted before that step.
     */
    private boolean dataReady;
    /**
     * Becomes true only on finishInit's normal path, after the USB receiver is registered.
     * onResume refreshes usage, language and the favorites menu only when this is set. When
     * startScreen is 1, finishInit returns first, so this instance never refreshes on resume.
     */
    private AtomicBoolean initDone = new AtomicBoolean(false);

    /**
     * Replaced in onCreate by the localized R.string.unavailable before any StorageUsageTask can
     * run. It then serves as the fallback for both the total-size text and the bracketed usage
     * text.
     */
    private String unavailableText = "unavailable";
	
	private final String updateCheckUrl = "http://updates.example/android/updateChecker.jsp"; //$NON-NLS-1$

	private final String lastUpdateCheckKey = "LAST_UPDATE_CHECK_TIME_KEY"; //$NON-NLS-1$

    private final String needUpdateKey = "NEED_UPDATE_KEY"; //$NON-NLS-1$

	private final String savedServerVersionKey = "SAVED_SERVER_VERSION_KEY"; //$NON-NLS-1$

    /**
     * Cache of storage volumes other than the primary external storage, filled on the first tap of
     * the storage list button. It is reset to null by USB attach and detach broadcasts, and that
     * forces the next tap to rebuild this list and otgRoots together.
     */
    private Vector<File> internalStorages = null;

    /**
     * Copy of the FileEntry list last passed to showStorageList. storageDialogListener looks up
     * the picked position here, so its order must match the dialog rows, which showStorageList
     * builds from the same list in the same order.
     */
    private List storageEntries;

    /**
     * Both dialogs are dismissed and recreated each time they are shown, and their listeners are
     * created once and reused.
     */
    private SystemNewDetailDialog storageDialog;
    private SystemDetailDialog otgDialog;
    private Vector<File> otgRoots = null;
    /**
     * Time of the last accepted goToSdcard open, for its one-second throttle.
     */
    private long lastSdcardClickTime = 0;
    /**
     * Time of the last accepted refreshUsage call, for its one-second throttle.
     */
    private long lastClickTime = 0;
    /**
     * Kept from onCreateOptionsMenu so that the hardware menu key in onKeyDown can open the
     * settings submenu; it stays null until the options menu has been created.
     */
    private Menu optionsMenu;
    private ResultCallback storageDialogListener;
    private ResultCallback otgDialogListener;
    /**
     * Non-null from the moment showAccessHint builds the hint popup, which blocks a second one.
     * dismissAccessHint clears it only when the popup is showing.
     */
    private PopupWindow accessHintPopup;

    /**
     * Popup widths in pixels. A value of 0 means not computed yet. The first popup of each kind
     * sets its width to 70% of the screen width and keeps it for later popups.
     */
    private int ftpPopupWidth = 0;
    private int favPopupWidth = 0;
    private int toolPopupWidth = 0;
    /**
     * Background shared by the favorites and FTP popups. It is built once from the first default
     * background that is a GradientDrawable and reused after that.
     */
    private Drawable cachedPopupBackground;
    /**
     * Only one AccessoryListLoader runs at a time: showEditMenu and showToolPopup both return
     * while this loader reports a running task.
     */
    private AccessoryListLoader accessoryLoader;
    /**
     * Makes the attach notice show once per connection. An attach sets it and shows the Crouton, a
     * second attach does nothing, and a detach clears it.
     */
    private AtomicBoolean usbConnected = new AtomicBoolean(false);
    private BroadcastReceiver usbReceiver;
    public ActionMode actionMode;
    /**
     * Set in onCreate when the resulting theme is light. It selects the light layouts, the icon
     * variant offset 2 instead of 0 for DialogHelper, the progress tint and the menu icon colour.
     */
    private boolean lightTheme = false;

    /**
     * Turns true in onCreate once the content view is set, and false in onDestroy. The early
     * theme-picker exit in onCreate leaves it untouched.
     */
    public static boolean alive;

    /**
     * Re-reads storage usage at most once per second. With appTheme 3 the StoragePanel refreshes
     * itself. Otherwise any running StorageUsageTask is stopped before a new one starts, so only
     * the latest result reaches the views. Nothing happens until page 0 has been inflated.
     */
    private void refreshUsage()
    {
        if (startPageView == null) {
            return;
        }
        // Example: accepted calls at 0 ms and 600 ms leave the second one doing nothing, while a
        // call at 1200 ms goes through. Only accepted calls move lastClickTime forward.
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (ViewerSettings.getInstance().appTheme == 3) {
            if (fxPage != null) {
                fxPage.onResume();
            }
        } else {
            if (usageTask != null) {
                usageTask.stopTask();
            }
            // A fresh task instance per refresh. The field lets onPause and the next refresh stop
            // it, so a late result from an older task is skipped by its isAborted check.
            usageTask = new StorageUsageTask();
            usageTask.startTask(new Void[]{null});
        }

    }

    /**
     * Sends every page-0 control to this activity's onClick, which debounces and then dispatches
     * by view id. It must run after bindViews, because it dereferences the fields bindViews
     * assigns; a missing view id would leave a field null and fail here.
     */
    private void bindClickListeners()
    {
        sdcardLayout.setOnClickListener(StartPageActivity.this);
        appLayout.setOnClickListener(StartPageActivity.this);
        systemTv.setOnClickListener(StartPageActivity.this);
        favoriteTv.setOnClickListener(StartPageActivity.this);
        downloadTv.setOnClickListener(StartPageActivity.this);
        aboutTv.setOnClickListener(StartPageActivity.this);
        systemInfoTv.setOnClickListener(StartPageActivity.this);
        ftpServerTv.setOnClickListener(StartPageActivity.this);
        httpServerTv.setOnClickListener(StartPageActivity.this);
        processMgrTv.setOnClickListener(StartPageActivity.this);
        sdcardUseTv.setOnClickListener(StartPageActivity.this);
        defaultAppTv.setOnClickListener(StartPageActivity.this);
        rootExplorerTv.setOnClickListener(StartPageActivity.this);
        recycleBinTv.setOnClickListener(StartPageActivity.this);
        hiddenZoneTv.setOnClickListener(StartPageActivity.this);

        funItemLayout.setOnClickListener(this);
        dropdownButton.setOnClickListener(this);
    }

    /**
     * Looks up the page-0 controls inside startPageView, which instantiateItem assigns just before
     * calling this. With appTheme 3 this never runs, and every field set here stays null.
     */
    private void bindViews()
    {
        scrollView = (ScrollView)startPageView.findViewById(R.id.scrollView);
        sdcardTv = (TextView)startPageView.findViewById(R.id.sdcard_tv);
        sdcardProgress = (ProgressBar)startPageView.findViewById(R.id.sdcard_pb);
        dropdownButton = (FloatingActionButton)startPageView.findViewById(R.id.dropdownIv);
        appUsageTv = (TextView)startPageView.findViewById(R.id.app_tv);
        appProgress = (ProgressBar)startPageView.findViewById(R.id.app_pb);
        appLayout = (LinearLayout)startPageView.findViewById(R.id.app_layout);
        sdcardLayout = (LinearLayout)startPageView.findViewById(R.id.sdcard_layout);
        systemTv = (TextView)startPageView.findViewById(R.id.system_tv);
        favoriteTv = startPageView.findViewById(R.id.favoriate_tv);
        downloadTv = (TextView)startPageView.findViewById(R.id.download_tv);
        aboutTv = (TextView)startPageView.findViewById(R.id.about_tv);
        systemInfoTv = (TextView)startPageView.findViewById(R.id.systeminfo_tv);
        ftpServerTv = (TextView)startPageView.findViewById(R.id.ftpserver_tv);
        httpServerTv = (TextView)startPageView.findViewById(R.id.httpserver_tv);
        processMgrLayout = (ViewGroup)startPageView.findViewById(R.id.processmgr_layout);
        processMgrTv = (TextView)startPageView.findViewById(R.id.processmgr_tv);
        sdcardUseTv = (TextView)startPageView.findViewById(R.id.sdcarduse_tv);
        defaultAppTv = (TextView)startPageView.findViewById(R.id.defaultapp_tv);
        rootExplorerTv = (TextView)startPageView.findViewById(R.id.rootexplorer_tv);
        recycleBinTv = (TextView)startPageView.findViewById(R.id.recyclebin_tv);
        hiddenZoneTv = (TextView)startPageView.findViewById(R.id.hiddenzone_tv);
        funItemLayout = (LinearLayout)startPageView.findViewById(R.id.funItem_Layout);

        // From API 23 the whole process manager row is hidden; its click listener is still
        // attached by bindClickListeners.
        if (Build.VERSION.SDK_INT >= 23) {
            processMgrLayout.setVisibility(View.GONE);
        }
        // Two seconds after binding, the floating storage button is switched out of its
        // indeterminate state.
        dropdownButton.postDelayed(new Runnable(){

            @Override
            public void run() {
                dropdownButton.setIndeterminate(false);
            }

        }, 2000);
        // The progress tint uses setProgressTintList, which exists only from API 21, so older
        // devices keep the default colours. Any exception is only logged, and binding has already
        // finished by then.
        try {
            int color;
            if (lightTheme) {
                color = Color.DKGRAY;
            } else {
                color = 0xFF56D79B;//progress active color for classic and dark theme
            }
            if (Build.VERSION.SDK_INT >= 21) {
                sdcardProgress.setProgressTintList(ColorStateList.valueOf(color));
                appProgress.setProgressTintList(ColorStateList.valueOf(color));
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Picks the DCIM folder to open for the photo favorite. With one storage root or none, or
     * while finishing, dcimDir comes back unchanged. With two roots: both DCIM folders present
     * shows a chooser and returns null, only the second present returns that folder, and otherwise
     * dcimDir comes back. A null return means the chooser will later hand the picked path to
     * callback.
     */
    private File chooseDcimFolder(final File dcimDir, final app.callback.ResultCallback callback)
    {
        File ret = dcimDir;
        List<String> roots = new ArrayList<>();
        roots.addAll(StorageHelper.getStorageRoots(true));
        if (roots.size() > 1) {
            if(isFinishing()) {
                return ret;
            }
            //check dcim folder
            final File firstDcimPath = new File(roots.get(0), Environment.DIRECTORY_DCIM);
            final boolean firstDcimAvail;
            final File secondDcimPath = new File(roots.get(1), Environment.DIRECTORY_DCIM);
            final boolean secondDcimAvail;

            // roots is reused: after clear it holds only the DCIM folders that exist. When both
            // exist, index 0 is the first root's and index 1 the second's, which matches the two
            // rows of the chooser.
            roots.clear();
            if (firstDcimPath.exists() && firstDcimPath.isDirectory()) {
                roots.add(firstDcimPath.getAbsolutePath());
                firstDcimAvail = true;
            } else {
                firstDcimAvail = false;
            }
            if (secondDcimPath.exists() && secondDcimPath.isDirectory()) {
                roots.add(secondDcimPath.getAbsolutePath());
                secondDcimAvail = true;
            } else {
                secondDcimAvail = false;
            }
            // Example: roots are A and B, and both have a DCIM folder. The chooser opens with the
            // remembered index preselected, and a pick of 1 stores 1 and passes B's DCIM path to
            // callback.
            if (firstDcimAvail && secondDcimAvail) {
                // dcimFolderChoice holds the last chosen index. While it is -1, it is loaded from
                // the preference "fb_choosed_dcim_folder", defaulting to 0.
                if (ViewerSettings.getInstance().dcimFolderChoice == -1) {
                    //for load previous choosed folder
                    ViewerSettings.getInstance().dcimFolderChoice = AppPrefs.getIntPrefOr(this, "fb_choosed_dcim_folder", 0);
                }
                // The same 0 or 2 offset is passed to DialogHelper's icon getters throughout this
                // class, depending on lightTheme.
                int iconOffset = 0;
                if (this.lightTheme) {
                    iconOffset = 2;
                }
                AutoSelectDialog.create(StartPageActivity.this, "", new String[] {
                                getString(R.string.sdopt_internal_sd_card), getString(R.string.sdopt_external_sd_card)
                        }, new int[]{
                                DialogHelper.getPhoneIcon48(iconOffset),
                                DialogHelper.getSdStorageIcon48(iconOffset)
                        }, ViewerSettings.getInstance().dcimFolderChoice, new ResultCallback () {
                        // A null or out-of-range position opens nothing. A valid pick is saved
                        // both in the preference and in ViewerSettings, so the next chooser
                        // preselects it, before the chosen path goes to callback.
                        public void onSelected(final Integer position) {
                            if (position == null || isFinishing()) {
                                return;
                            }
                            if (position < 0 || position >= roots.size()) {
                                return;
                            }
                            AppPrefs.putIntPref(StartPageActivity.this, "fb_choosed_dcim_folder", position);
                            ViewerSettings.getInstance().dcimFolderChoice = position;
                            final String selPath = roots.get(position);
                            callback.accept(selPath);
                        }

                        // The dialog reports through run with an Integer position, which is cast
                        // and handed to onSelected.
                        @Override
                        public void run(Object data) {
                            onSelected((Integer)data);
                        }
                });
                // null tells the caller that the chooser now owns navigation; the photo popup
                // branch dismisses its popup and returns without opening anything itself.
                ret = null;
            } else if (secondDcimAvail) {
                ret = secondDcimPath;
            }
        }
        return ret;
    }

    /**
     * Replaces any previous AdLoadTask. The old one is stopped first, so its onPostExecute finds
     * it aborted and leaves the ad layout alone. A failure to start is logged, and the field still
     * refers to the new task.
     */
    private void __loadAd()
    {
        if (adTask != null) {
            adTask.stopTask();
        }
        adTask = new AdLoadTask();

        try {
            adTask.startTask(new Void[]{null});
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Same rules as chooseDcimFolder, applied to the Download folders. downloadFolderChoice and
     * "fb_choosed_download_folder" hold the remembered choice.
     */
    private File chooseDownloadFolder(final File downloadDir, final app.callback.ResultCallback callback)
    {
        File ret = downloadDir;
        List<String> roots = new ArrayList<>();
        roots.addAll(StorageHelper.getStorageRoots(true));
        if (roots.size() > 1) {
            if(isFinishing()) {
                return ret;
            }
            //check download folder
            final File firstDownloadPath = new File(roots.get(0), Environment.DIRECTORY_DOWNLOADS);
            final boolean firstDownloadAvail;
            final File secondDownloadPath = new File(roots.get(1), Environment.DIRECTORY_DOWNLOADS);
            final boolean secondDownloadAvail;

            roots.clear();
            if (firstDownloadPath.exists() && firstDownloadPath.isDirectory()) {
                roots.add(firstDownloadPath.getAbsolutePath());
                firstDownloadAvail = true;
            } else {
                firstDownloadAvail = false;
            }
            if (secondDownloadPath.exists() && secondDownloadPath.isDirectory()) {
                roots.add(secondDownloadPath.getAbsolutePath());
                secondDownloadAvail = true;
            } else {
                secondDownloadAvail = false;
            }
            // Same decision table as chooseDcimFolder, applied to the Download folders of the
            // first two storage roots.
            if (firstDownloadAvail && secondDownloadAvail) {
                if (ViewerSettings.getInstance().downloadFolderChoice == -1) {
                    //for load previous choosed folder
                    ViewerSettings.getInstance().downloadFolderChoice = AppPrefs.getIntPrefOr(this, "fb_choosed_download_folder", 0);
                }
                int iconOffset = 0;
                if (this.lightTheme) {
                    iconOffset = 2;
                }
                AutoSelectDialog.create(StartPageActivity.this, "", new String[] {
                                getString(R.string.sdopt_internal_sd_card), getString(R.string.sdopt_external_sd_card)
                        }, new int[]{
                                DialogHelper.getPhoneIcon48(iconOffset),
                                DialogHelper.getSdStorageIcon48(iconOffset)
                        }, ViewerSettings.getInstance().downloadFolderChoice, new ResultCallback () {
                        public void onSelected(final Integer position) {
                            if (position == null || isFinishing()) {
                                return;
                            }
                            if (position < 0 || position >= roots.size()) {
                                return;
                            }
                            AppPrefs.putIntPref(StartPageActivity.this, "fb_choosed_download_folder", position);
                            ViewerSettings.getInstance().downloadFolderChoice = position;
                            final String selPath = roots.get(position);
                            callback.accept(selPath);
                        }

                        @Override
                        public void run(Object data) {
                            onSelected((Integer)data);
                        }
                });
                // null reaches the download_tv case, which returns because the chooser will open
                // the picked folder.
                ret = null;
            } else if (secondDownloadAvail) {
                ret = secondDownloadPath;
            }
        }
        return ret;
    }

    /**
     * Runs CacheCleaner and toasts the message it reports, when that message is not empty; the
     * success flag is not used for anything else. The toast is posted with runOnUiThread so it
     * appears on the main thread whichever thread the cleaner calls back on.
     */
    private void clearCache() {
        CacheCleaner.clearCache(new BiCallback() {
            @Override
            public void onResult(Object o, Object o2) {
                this.onCacheCleared((Boolean)o, (String)o2);
            }

            public void onCacheCleared(Boolean success, final String msg) {
                if (isFinishing()) {
                    return;
                }
                if (StringUtils.isNotEmpty(msg)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toasts.showToastDuration(StartPageActivity.this, msg, Toast.LENGTH_LONG);
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps a tool group id to an action. Ids arrive as PopupItem.extraValue from drawer rows, as
     * QuickAction action ids from the edit menu, and as DrawerIconItem action ids from the tool
     * popup. An id not listed here does nothing. Most ids start an activity. Id 100 opens
     * AccessoryEditActivity with request code 2, and an OK result from it reloads the drawer in
     * onActivityResult.
     */
    private void onToolSelected(int groupId)
    {
        if (groupId == 11) {
            Intent intent = new Intent(StartPageActivity.this, PhotoAlbumTabActivity.class);
            startActivity(intent);
        } else if (groupId == 14) {
            // Ids 14, 16 and 27 depend on another installed package. If it is missing, a dialog
            // offers its market details page, and the positive button opens that page without
            // keeping it in history. If it is present, its activity is started by explicit
            // component name with extra_no_advertise set.
            if (!FileIntentUtils.isAppInstalled(StartPageActivity.this, "org.dalvero.photomap")) {
                AppLog.logDebug("Zipper", "not found photo map");
                AlertDialog.Builder bld = new RoundCornerAlertDialogBuilder(StartPageActivity.this)
                    .setTitle(R.string.notice_caption)
                    .setMessage(R.string.msg_no_install_photomap);
                bld.setIcon(android.R.drawable.ic_menu_help);
                DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Uri uri = Uri.parse("market://details?id=org.dalvero.photomap"); //$NON-NLS-1$
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                intent.addFlags(0x40000000); //Intent.FLAG_ACTIVITY_NO_HISTORY
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toasts.showToastDuration(StartPageActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                };
                bld.setPositiveButton(R.string.go_market_btn, btnListener);
                bld.setNegativeButton(R.string.ignore_btn, btnListener);
                bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                // This replaces the help icon set when the builder was created: the info icon,
                // variant 2 on light themes and 0 otherwise.
                int iconid = DialogHelper.getInfoIcon(0);
                if (ThemeUtils.isLightTheme(this)) {
                    iconid = DialogHelper.getInfoIcon(2);
                }
                bld.setIcon(iconid);
                bld.show();
            } else {
                // ActivityNotFoundException can still arise if the named component cannot be
                // resolved even though the package is installed. It is logged, and toasted when it
                // carries a message.
                try {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("org.dalvero.photomap", "org.dalvero.zipperplus.photomap.PhotoMap2"));
                    intent.putExtra("extra_no_advertise", true);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AppLog.logThrowable(e);
                    if (StringUtils.isNotEmpty(e.getMessage())) {
                        Toasts.showToastDuration(StartPageActivity.this, e.getMessage(), Toast.LENGTH_LONG);
                    }
                }
            }
        } else if (groupId == 15) {
            Intent intent = new Intent(StartPageActivity.this, ImagePreViewActivity.class);
            startActivity(intent);
        } else if (groupId == 16) {
            // The package check for the text editor follows the same pattern as id 14, with its
            // own component name and market entry.
            if (!FileIntentUtils.isAppInstalled(StartPageActivity.this, "joa.zipper.editor")) {
                AppLog.logDebug("Zipper", "not found abc editor");
                AlertDialog.Builder bld = new RoundCornerAlertDialogBuilder(StartPageActivity.this)
                    .setTitle(R.string.notice_caption)
                    .setMessage(R.string.msg_no_install_texteditor);
                bld.setIcon(android.R.drawable.ic_menu_help);
                DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Uri uri = Uri.parse("market://details?id=joa.zipper.editor"); //$NON-NLS-1$
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                intent.addFlags(0x40000000); //Intent.FLAG_ACTIVITY_NO_HISTORY
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toasts.showToastDuration(StartPageActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                };
                bld.setPositiveButton(R.string.go_market_btn, btnListener);
                bld.setNegativeButton(R.string.ignore_btn, btnListener);
                bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                int iconid = DialogHelper.getInfoIcon(0);
                if (ThemeUtils.isLightTheme(this)) {
                    iconid = DialogHelper.getInfoIcon(2);
                }
                bld.setIcon(iconid);
                bld.show();
            } else {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("joa.zipper.editor", "joa.zipper.editor.Main"));
                intent.putExtra("extra_no_advertise", true);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toasts.showToastDuration(StartPageActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        } else if (groupId == 17) {
            Intent intent = new Intent(StartPageActivity.this, ComicViewerFastActivity.class);
            startActivity(intent);
        } else if (groupId == 20) {
            startActivity(new Intent(StartPageActivity.this, ActText.class));
        } else if (groupId == 18) {
            MediaScanUtil.confirmMediaScan(StartPageActivity.this);
        } else if (groupId == 19) {
            // The cache is cleared only when the warning dialog reports a true Boolean; any other
            // answer leaves everything in place.
            DialogHelper.showYesNoDialog(StartPageActivity.this
                    , getString(R.string.warning), getString(R.string.clear_cache_warn), new ResultCallback(){
                        public void onConfirmed(Boolean yes) {
                            if (yes) {
                                clearCache();
                            }
                        }

                        @Override
                        public void run(Object data) {
                            onConfirmed((Boolean)data);
                        }
            });
        } else if (groupId == 21) {
            //go to file transport page.
            if (!ViewerSettings.getInstance().transportNoticeSeen) {
                // The notice shows until the user confirms with "don't show again" checked. After
                // that, ViewerSettings.transportNoticeSeen and the stored preference skip it.
                final boolean[] chk = new boolean[1];
                DialogHelper.showOptionsDialog(StartPageActivity.this, getString(R.string.notice_caption)
                        , getString(R.string.msg_exp_file_transport_act), getString(R.string.noMoreSee_cb), chk, true, new ResultCallback() {
                        public void onConfirmed(Boolean yes) {
                            // A null answer counts as no. chk[0] is filled by the dialog's
                            // checkbox and read only when the user confirms, so ticking the box
                            // and then declining changes nothing.
                            if (yes != null && yes) {
                                if (chk[0]) {
                                    ViewerSettings.getInstance().transportNoticeSeen = true;
                                    AppPrefs.putBooleanPref(StartPageActivity.this, "pref_checked_msg_transport_act", true);
                                }
                                final Intent intent = new Intent(StartPageActivity.this, TransportMainActivity.class);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void run(Object data) {
                            onConfirmed((Boolean)data);
                        }
                    });
            } else {
                startActivity(new Intent(StartPageActivity.this, TransportMainActivity.class));
            }
        } else if (groupId == 22) {
            startActivity(new Intent(StartPageActivity.this, FolderCompareWrapperAct.class));
        } else if (groupId == 23) {
            startActivity(new Intent(StartPageActivity.this, PhotoColorPickerActivity.class));
        } else if (groupId == 24) {
            startActivity(new Intent(StartPageActivity.this, FingerPaintListActivity.class));
        } else if (groupId == 30) {
            startActivity(new Intent(StartPageActivity.this, CalcMain.class));
        } else if (groupId == 36) {
            startActivity(new Intent(StartPageActivity.this, ConverterMainActivity.class));
        } else if (groupId == 26) {
            startActivity(new Intent(StartPageActivity.this, SmbSelectAccountAct.class));
        } else if (groupId == 27) {
            if (!FileIntentUtils.isAppInstalled(StartPageActivity.this, "org.dalvero.purchasedapp")) {
                AppLog.logDebug("Zipper", "not found photo map");
                AlertDialog.Builder bld = new RoundCornerAlertDialogBuilder(StartPageActivity.this)
                    .setTitle(R.string.notice_caption)
                    .setMessage(R.string.msg_no_install_paidapps);
                bld.setIcon(android.R.drawable.ic_menu_help);
                DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Uri uri = Uri.parse("market://details?id=org.dalvero.purchasedapp"); //$NON-NLS-1$
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                intent.addFlags(0x40000000); //Intent.FLAG_ACTIVITY_NO_HISTORY
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toasts.showToastDuration(StartPageActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                };
                bld.setPositiveButton(R.string.go_market_btn, btnListener);
                bld.setNegativeButton(R.string.ignore_btn, btnListener);
                bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                int iconid = DialogHelper.getInfoIcon(0);
                if (ThemeUtils.isLightTheme(this)) {
                    iconid = DialogHelper.getInfoIcon(2);
                }
                bld.setIcon(iconid);
                bld.show();
            } else {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("org.dalvero.purchasedapp", "org.dalvero.purchasedapp.PurchaseMainActivity"));
                intent.putExtra("extra_no_advertise", true);
                startActivity(intent);
            }
        } else if (groupId == 28) {
            // From API 23 the permission tool is AppPermActivity; on older releases it is
            // PermissionMgrShortCutAct.
            if (Build.VERSION.SDK_INT >= 23) {
                startActivity(new Intent(StartPageActivity.this, AppPermActivity.class));
            } else {
                startActivity(new Intent(StartPageActivity.this, PermissionMgrShortCutAct.class));
            }
        } else if (groupId == 33) {
            startActivity(new Intent(StartPageActivity.this, CreateShortCutActivity.class));
        } else if (groupId == 34) {
            startActivity(new Intent(StartPageActivity.this, CompassActivity.class));
        } else if (groupId == 35) {
            startActivity(new Intent(StartPageActivity.this, LevelActivity.class));
        } else if (groupId == 39) {
            startActivity(new Intent(StartPageActivity.this, MineCraftUtilMainActivity.class));
        } else if (groupId == 38) {
            startActivity(new Intent(StartPageActivity.this, SDCardOptimizerAct.class));
        } else if (groupId == 12) {
            startActivity(new Intent(StartPageActivity.this, GifChooserActivity.class));
        } else if (groupId == 100) {
            Intent intent = new Intent(StartPageActivity.this, AccessoryEditActivity.class);
            startActivityForResult(intent, 2);

            // The edit menu is released after the editor opens, so the next tap on the tool button
            // builds a new one from the edited accessory list.
            if (editMenu != null) {
                editMenu.release();
                editMenu = null;
            }
        }
    }

    /**
     * UnZipServiceManager receives the application instance rather than this activity.
     */
    public void startBackgroundService() {
        UnZipServiceManager.init(ImageViewerApp.getInstance());
    }

    /**
     * Returns 0 for the container id required by the base class.
     */
    @Override
    public int getFragmentContainerId() {
        return 0;
    }

    /**
     * This is the UI-thread tail of InitTask. The pager is created first, then ads and the
     * background service start. With startScreen == 1 the file browser opens straight away with
     * request code 1, and onActivityResult finishes this page when it returns. That path returns
     * before the USB receiver is registered and before initDone is set, so onResume never
     * refreshes this instance.
     */
    private void finishInit()
    {
        setupPager();
        //init ad
        try {
            __loadAd();
        } catch (Throwable e) {
            AppLog.logThrowable(e);
        }

        startBackgroundService();

        // reloadPending is set here and cleared again in finishThisActivity.
        ImageViewerApp.reloadPending.set(true);

        if (ViewerSettings.getInstance().startScreen == 1) {
            // ViewerSettings.homeDir is used as the start folder here. If that folder no
            // longer exists, the external storage root is used instead, and "/" when that is
            // missing too.
            File root = new File(ViewerSettings.getInstance().homeDir);
            if (!root.exists()) {
                String rootPath = "";
                if (Environment.getExternalStorageDirectory() != null
                        && Environment.getExternalStorageDirectory().exists()) {
                    rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                if (TextUtils.isEmpty(rootPath)) {
                    rootPath = "/";
                }
                root = new File(rootPath);
            }
            // ScrollMain gets the same folder as browserroot and startpath. Example: a deleted
            // homeDir with external storage at /sdcard opens /sdcard as both.
            final Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
            final String downloadPath = root.getAbsolutePath();
            intent.putExtra("browserroot", downloadPath);
            intent.putExtra("startpath", downloadPath);
            startActivityForResult(intent, 1);
            return;
        }
        // A registration failure is only logged; initDone is still set and the tutorial still
        // runs.
        try {
            registerUsbReceiver();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        initDone.set(true);
        // The tutorial chain starts only after init, because it anchors on sdcardTv and
        // dropdownButton on page 0.
        showSdcardTutorial();
    }

    /**
     * Background start-up step. onPreExecute shows a spinner that cannot be cancelled.
     * doInBackground refreshes StorageHelper and, unless appTheme is 3, computes usage texts by
     * calling a StorageUsageTask's doInBackground directly on this worker thread. onPostExecute
     * dismisses the spinner, toasts any error, runs finishInit and then applies the precomputed
     * usage to the views.
     */
    private class InitTask extends CommonTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private boolean stopped = false;
        private String errorMessage = "";
        private boolean failed = false;
        /**
         * Separate from the activity's usageTask field. It is never started as a task; its two
         * methods are called directly, and its own stopped flag stays false.
         */
        private StorageUsageTask usageTask;

        /**
         * Repeated calls do nothing more. Setting stopped makes isAborted true, so every later
         * step of this task returns early.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        /**
         * True after stopTask, after cancellation, or once the activity is finishing.
         */
        private boolean isAborted() {
            return stopped || isCancelled() || isFinishing();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isAborted()) {
                return;
            }
            // If the dialog cannot be created or shown, the error is logged and start-up continues
            // without a spinner; onPostExecute null-checks it.
            try {
                progressDialog = ProgressDialogs.createProgressDialog(StartPageActivity.this);
                progressDialog.setMessage(StartPageActivity.this.getString(R.string.msg_wait_a_moment));
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isAborted()) {
                return null;
            }
            try {
                // StorageHelper.refresh runs before any usage figure is read in this step.
                StorageHelper.refresh();
                // With appTheme 3 the page has no usage views here, because StoragePanel drives
                // page 0, so no usage work is prepared.
                if (ViewerSettings.getInstance().appTheme != 3) {
                    usageTask = new StorageUsageTask();
                    usageTask.doInBackground(new Void[]{null});
                }
            } catch (Exception e) {
                // Only an exception with a message sets failed and errorMessage. One with an empty
                // message is just logged and start-up continues silently.
                AppLog.logThrowable(e);
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    failed = true;
                    this.errorMessage = e.getMessage();
                }
            }
            // Set even after a caught exception, so the menus switch to their popup forms
            // regardless.
            dataReady = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The spinner is dismissed before the abort check, so a stopped task still removes
                // its dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }

            if (isAborted()) {
                return;
            }
            if (failed && StringUtils.isNotEmpty(errorMessage)) {
                Toasts.showToastDuration(StartPageActivity.this, errorMessage, Toast.LENGTH_LONG);
            }
            try {
                // finishInit runs first. StorageUsageTask.onPostExecute null-checks each progress
                // bar and text view, so the precomputed texts land only on views already bound by
                // page 0. Any exception is logged and the remaining steps in this block are
                // skipped.
                finishInit();
                if (usageTask != null) {
                    usageTask.onPostExecute(null);//set usage text
                }

                FileIntentUtils.applyLanguage(StartPageActivity.this);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }//end of InitTask

    /**
     * Decides on a worker thread whether to show the banner. It is visible only when NetworkStatus
     * reports a type other than 0 and -1 and FileIntentUtils.isEnabled is true. AdManager.init
     * also runs there. onPostExecute then shows or hides R.id.adLayout and marks the task stopped.
     */
    class AdLoadTask extends CommonTask<Void, Void, Void> {

        boolean adVisible = false;
        boolean stopped = false;

        private boolean isAborted() {
            return stopped || isCancelled() || isFinishing();
        }

        /**
         * Looks up the ad containers in the activity layout, not in page 0, and hands them to
         * AdManager.showBanner. Any Throwable is caught and logged here.
         */
        private void showAd(final LinearLayout adLayout) {
            try {
                if(isFinishing()) {
                    return;
                }
                ImageView selfAdIv = (ImageView)findViewById(R.id.selfAdIv);
                ViewGroup adContainerLayout = (ViewGroup)findViewById(R.id.adContainerLayout);
                AdManager.showBanner(StartPageActivity.this, adContainerLayout, adLayout, selfAdIv);
            } catch (Throwable e) {
                AppLog.logThrowable(e);
            }
        }

        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }
        @Override
        protected Void doInBackground(Void... params) {
            if (isAborted()) {
                return null;
            }
            NetworkStatus nstat = NetworkStatus.getInstance();
            int state = nstat.getNetworkType(StartPageActivity.this);
            if (state != 0 && state != -1
                    && FileIntentUtils.isEnabled()) {
                adVisible = true;
            } else {
                adVisible = false;
            }
            AdManager.init(StartPageActivity.this);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAborted()) {
                return;
            }
            LinearLayout adLayout = (LinearLayout)findViewById(R.id.adLayout);
            if (adVisible) {
                adLayout.setVisibility(View.VISIBLE);
                showAd(adLayout);
            } else {
                adLayout.setVisibility(View.GONE);
            }
            // After it has acted once, the task counts as stopped, so a later stopTask only sets
            // the flag again.
            stopped = true;
        }
    }

    /**
     * Checks for root behind a spinner the user can cancel, and cancelling stops the task. Unless
     * the task was aborted, onPostExecute opens RootFileActGroup in either case, toasting first
     * when no root was found.
     */
    private class RootCheckTask extends CommonTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        boolean stopped = false;
        boolean rooted = false;

        private boolean isAborted() {
            return stopped || isCancelled() || isFinishing();
        }

        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }
        /**
         * A Build.TAGS value containing test-keys counts as rooted.
         */
        private boolean isTestKeysBuild() {
            String buildTags = Build.TAGS;
            if (buildTags != null && buildTags.contains("test-keys")) {
                return true;
            }
            return false;
        }

        /**
         * The presence of a Superuser.apk file in the system app folder counts as rooted; an
         * exception counts as not found.
         */
        private boolean hasSuperuserApk() {
            try {
                File file = new File("/system/app/Superuser.apk");
                return file.exists();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return false;
        }
        /**
         * Starts su, writes an echo and an exit to its standard input and waits for it. Root is
         * assumed only when the exit value is 0. If su cannot be started, exec throws and the
         * result is -1, as it is after an interrupt.
         */
        private boolean runSuCheck() {
            int ret = 1;
            Process process = null;
            DataOutputStream os = null;
            try {
                String cmd = "su";
                process = Runtime.getRuntime().exec(cmd);
                os = new DataOutputStream(process.getOutputStream());
                os.writeBytes("echo hello!\n");
                os.writeBytes("exit\n");
                os.flush();
                try {
                    process.waitFor();
                    ret = process.exitValue();
                } catch (InterruptedException e) {
                    AppLog.logThrowable(e);
                    ret = -1;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
                ret = -1;
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception innerException) {
                }
            }

            // After waitFor the process has usually ended, so exitValue returns at once and the
            // loop ends on its first pass. If exitValue keeps throwing
            // IllegalThreadStateException, the loop sleeps 10 ms per try and destroys the process
            // at try 300, roughly 3 seconds in.
            if (process != null) {
                boolean destroyed = false;
                for (int k = 0 ;!destroyed; k++) {
                    try {
                        if (k >= 300) {
                            //stop waiting for the process after about 300 polls
                            try {
                                process.destroy();
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                            destroyed = true;
                        }
                        process.exitValue();
                        destroyed = true;
                    } catch (IllegalThreadStateException e) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            }
            return ret == 0;
        }

        /**
         * The checks short-circuit in order, so the cheap tag and file checks run before a su
         * process is spawned.
         */
        private boolean isRooted() {
            return isTestKeysBuild() || hasSuperuserApk() || runSuCheck();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isAborted()) {
                return;
            }
            progressDialog = ProgressDialogs.createProgressDialog(StartPageActivity.this);
            progressDialog.setMessage(StartPageActivity.this.getString(R.string.msg_wait_a_moment));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelling the spinner calls stopTask; onPostExecute then dismisses the dialog and
            // returns without opening anything.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        RootCheckTask.this.stopTask();
                    }
            });
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isAborted()) {
                return null;
            }
            rooted = isRooted();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            if (isAborted()) {
                return;
            }
            // A negative result only toasts; RootFileActGroup still opens afterwards.
            if (!rooted) {
                Toasts.showToastDuration(StartPageActivity.this, getString(R.string.msg_not_rooted_device), Toast.LENGTH_SHORT);
            }
            Intent intent = new Intent(StartPageActivity.this, RootFileActGroup.class);
            StartPageActivity.this.startActivity(intent);
        }
    }

    /**
     * Routes a debounced click by view id; ids not listed do nothing. srcView is used as the
     * anchor for menus and popups.
     */
    public void dispatchClick(final int viewId, final View srcView) {
        switch (viewId) {
            case R.id.sdcard_layout:
                goToSdcard();
                break;
            case R.id.sdcarduse_tv: //sdcard usage
                startActivity(new Intent(StartPageActivity.this, SDCardStatusActivity.class));
                break;
            case R.id.app_layout: // ACTION APK MANAGER
                startActivity(new Intent(StartPageActivity.this, ApplicationManager.class));
                break;
            // If the layout has a drawer, the tool button only opens it. Otherwise an existing
            // edit QuickAction is reused unless the orientation stored in funItemLayout's tag
            // differs from the current one. Example: tag 1 (portrait) with the device now at 2
            // (landscape) releases the menu, and a new one is built below.
            case R.id.funItem_Layout: {
                final DrawerLayout drawerLayout = this.drawerLayout;
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                    return;
                }

                int orientation = Configuration.ORIENTATION_PORTRAIT;
                if (editMenu != null) {
                    try {
                        orientation = this.getResources().getConfiguration().orientation;
                        Object tagObj = funItemLayout.getTag();
                        if (tagObj != null && tagObj instanceof Integer && (Integer)tagObj != orientation) {
                            editMenu.release();
                            editMenu = null;//to refresh
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                    // A menu that survived the check is shown and the current orientation
                    // recorded. Once built, it is reused even after dataReady turns true.
                    if (editMenu != null) {
                        editMenu.show(srcView);
                        funItemLayout.setTag(orientation);
                    }
                }
                // With no menu left, the popup is used after init and the QuickAction loader
                // before it.
                if (editMenu == null) {
                    if (dataReady) {
                        showToolPopup(srcView);
                    } else {
                        showEditMenu();
                    }
                }
                break;
            }
            // Builds the storage chooser list: the primary external storage first, then each
            // cached volume, then each OTG root that is a readable directory. A final entry that
            // opens the OTG dialog is added whenever any OTG root is known.
            case R.id.dropdownIv: //storage list button
                try {
                    // The volume lists are cached until a USB attach or detach sets
                    // internalStorages to null. A volume whose path equals the primary external
                    // storage is skipped, so it does not appear twice.
                    if (this.internalStorages == null) {
                        this.internalStorages = new Vector<File>();
                        this.otgRoots = new Vector<File>();
                        StorageHelper.refresh();
                        String currentExtStroage = Environment.getExternalStorageDirectory().getAbsolutePath();
                        File checkFile = null;
                        for (int k = 0; k < ViewerSettings.storageVolumes.size(); k++) {
                            checkFile = (File)ViewerSettings.storageVolumes.get(k);
                            if (!currentExtStroage.equals(checkFile.getAbsolutePath())) {
                                this.internalStorages.add(checkFile);
                            }
                        }
                        for (File f : (Vector<File>)ViewerSettings.usbDrives) {
                            this.otgRoots.add(f);
                        }

                    }
                    List<FileEntry> storages = new ArrayList<FileEntry>();
                    final DecimalFormat df = new DecimalFormat("##0.00");
                    long size = -1;
                    final File exStorage = Environment.getExternalStorageDirectory();
                    long total = StorageHelper.getExternalTotalSize();
                    long available = StorageHelper.getExternalAvailableSize();
                    double percents = -1;
                    // Example: total 64 GB with 16 GB available gives size 48 GB and 75.00%. If
                    // either call returns -1, size stays -1 and is shown as 0, and percents stays
                    // -1, so no percentage is shown. A total of 0 gives NaN, which fails the >= 0
                    // test and is also left out.
                    if (-1 != total && available != -1) {
                        size = total - available;
                        percents = (double)size / (double)total * 100.0;
                    }
                    String szStr = "";
                    if (-1 != total && total >= 0) {
                        if (size < 0) {
                            size = 0;
                        }
                        szStr = ("(" + Formatter.formatFileSize(this, size)
                                + "/" + Formatter.formatFileSize(this, total) + ")");
                        if (percents >= 0) {
                            szStr += (", " + getString(R.string.used) + ":" + df.format(percents) + "%");
                        }
                    }
                    storages.add(new FileEntry(FileEntry.StorageType.INNER_STORAGE, exStorage.getName(), exStorage.getAbsolutePath(), szStr));
                    for (File f : this.internalStorages) {
                        total = StorageHelper.getTotalSize(f);
                        available = StorageHelper.getAvailableSize(f);
                        size = -1;
                        percents = -1;
                        if (-1 != total && available != -1) {
                            size = total - available;
                            percents = (double)size / (double)total * 100.0;
                        }
                        szStr = "";
                        if (-1 != total && total >= 0) {
                            if (size < 0) {
                                size = 0;
                            }
                            szStr = ("(" + Formatter.formatFileSize(this, size)
                                    + "/" + Formatter.formatFileSize(this, total) + ")");
                            if (percents >= 0) {
                                szStr += (", " + getString(R.string.used) + ":" + df.format(percents) + "%");
                            }
                        }
                        storages.add(new FileEntry(FileEntry.StorageType.EXTERNAL_STORAGE, f.getName(), f.getAbsolutePath(), szStr));
                    }
                    if (this.otgRoots.size() > 0) {
                        for (File otgRoot : this.otgRoots) {
                            //add otg part
                            if (otgRoot.isDirectory() && otgRoot.canRead()) {
                                total = StorageHelper.getTotalSize(otgRoot);
                                available = StorageHelper.getAvailableSize(otgRoot);
                                size = -1;
                                percents = -1;
                                if (-1 != total && available != -1) {
                                    size = total - available;
                                    percents = (double)size / (double)total * 100.0;
                                }
                                szStr = "";
                                if (-1 != total && total >= 0) {
                                    if (size < 0) {
                                        size = 0;
                                    }
                                    szStr = ("(" + Formatter.formatFileSize(this, size)
                                            + "/" + Formatter.formatFileSize(this, total) + ")");
                                    if (percents >= 0) {
                                        szStr += (", " + getString(R.string.used) + ":" + df.format(percents) + "%");
                                    }
                                }
                                storages.add(new FileEntry(FileEntry.StorageType.OTG_STORAGE, otgRoot.getName(), otgRoot.getAbsolutePath(), szStr));
                            }
                        }
                        //add otg part popup entry
                        String otherMenuTitle = getString(R.string.otg_other_drives);
                        // This entry has no path. The dialog listener recognises it by its storage
                        // type and opens showOtgDialog instead of a folder.
                        storages.add(new FileEntry(FileEntry.StorageType.OTG_STORAGE_POPUP, otherMenuTitle, "", ""));
                    }
                    showStorageList(storages);

                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                break;

            // Requires mounted external storage and toasts an error otherwise. The path comes from
            // FileUtils2; failing that, from the first existing directory among three spellings of
            // download under external storage; failing that, from external storage plus
            // DIRECTORY_DOWNLOADS even if that folder is absent.
            case R.id.download_tv: { //show download folder
                final String strExt = Environment.MEDIA_MOUNTED;
                final String extState = Environment.getExternalStorageState();
                if (!strExt.equals(extState)) {
                    Toasts.showResToastDuration(StartPageActivity.this, R.string.error_sdcard, Toast.LENGTH_SHORT);
                    return;
                }
                String downloadPath = FileUtils2.getPublicDirectoryPath(Environment.DIRECTORY_DOWNLOADS, ""); //$NON-NLS-1$
                if (TextUtils.isEmpty(downloadPath)) {
                    final Vector<String> poss = new Vector<String>();
                    poss.add("download");
                    poss.add("Download");
                    poss.add("DOWNLOAD");

                    for (String possMsg : poss) {
                        String checkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + possMsg; //$NON-NLS-1$
                        File checkDir = new File(checkPath);
                        if (checkDir.exists() && checkDir.isDirectory()) {
                            downloadPath = checkPath;
                            break;
                        }
                    }
                }
                if (TextUtils.isEmpty(downloadPath)) {
                    downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS; //$NON-NLS-1$
                }
                File downloadDir = new File(downloadPath);
                downloadDir = chooseDownloadFolder(downloadDir, new app.callback.ResultCallback(){

                    @Override
                    public void accept(Object data) {
                        onPicked((String)data);
                    }

                    public void onPicked(final String pickedPath) {
                        final Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
                        intent.putExtra("browserroot", pickedPath);
                        intent.putExtra("startpath", pickedPath);
                        startActivity(intent);
                    }
                });
                // null means the chooser dialog now owns navigation to the picked folder.
                if (downloadDir == null) {
                    return;
                }
                // Existence is checked only here, after any choice; a missing folder is reported
                // with its full path.
                if (!downloadDir.exists()) {
                    final String msg = String.format(getString(R.string.msg_noexist_folder), downloadDir.getAbsolutePath());
                    Toasts.showToastDuration(StartPageActivity.this, msg, Toast.LENGTH_SHORT);
                    return;
                }
                final String openPath = downloadDir.getAbsolutePath();
                final Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
                intent.putExtra("browserroot", openPath);
                intent.putExtra("startpath", openPath);
                startActivity(intent);
                break;
            }
            // Before init the QuickAction menu is built once and shown. showFavoriteMenu returns
            // early while a menu exists, and onResume discards it after init so the next tap
            // rebuilds it from current favorites.
            case R.id.favoriate_tv:
                if (dataReady) {
                    showFavoritePopup(srcView);
                } else {
                    showFavoriteMenu();

                    if (favoriteMenu != null) {
                        favoriteMenu.show(favoriteTv);
                    }
                }
                break;
            // ftpMenu is built on first use and reused for every later tap before init.
            case R.id.ftpserver_tv:
                if (dataReady) {
                    showFtpPopup(srcView);
                } else {
                    if (ftpMenu == null) {
                        buildFtpMenu();
                    }
                    ftpMenu.show(srcView);
                }
                break;
            case R.id.drawerEditBtn:
                onToolSelected(100);
                break;
            // The close button goes through finishThisActivity, which may end the whole app, not
            // just this screen.
            case R.id.drawerCloseBtn:
                finishThisActivity();
                break;
            case R.id.about_tv:
                FileIntentUtils.showAppInfo(StartPageActivity.this);
                break;
            case R.id.systeminfo_tv: // ACTION SYSTEM INFO
                startActivity(new Intent(StartPageActivity.this, SystemInfoAct.class));
                break;
            case R.id.httpserver_tv:
                startActivity(new Intent(StartPageActivity.this, HttpServerActivity.class));
                break;
            case R.id.processmgr_tv:
                startActivity(new Intent(StartPageActivity.this, ProcessManager.class));
                break;
            case R.id.defaultapp_tv:
                startActivity(new Intent(StartPageActivity.this, DefaultAppTabActivity.class));
                break;
            case R.id.rootexplorer_tv:
                // ViewerSettings.rootBrowserNoticeSeen records that the root-only notice was turned off for
                // good. It and the stored preference are set only when the box is checked and the
                // user confirms.
                if (ViewerSettings.getInstance().rootBrowserNoticeSeen) {
                    openRootExplorer();
                } else {
                    final boolean[] chk = new boolean[1];
                    DialogHelper.showOptionsDialog(StartPageActivity.this, getString(R.string.notice_caption)
                            , getString(R.string.msg_root_user_only), getString(R.string.noMoreSee_cb), chk, true, new ResultCallback() {
                            public void onConfirmed(Boolean yes) {
                                if (yes != null && yes) {
                                    if (chk[0]) {
                                        ViewerSettings.getInstance().rootBrowserNoticeSeen = true;
                                        AppPrefs.putBooleanPref(StartPageActivity.this, "pref_checked_msg_root_browser", true);
                                    }
                                    openRootExplorer();
                                }
                            }

                            @Override
                            public void run(Object data) {
                                onConfirmed((Boolean)data);
                            }
                        });
                }
                break;
            case R.id.recyclebin_tv:
                startActivity(new Intent(StartPageActivity.this, RecycleBinActivity.class));
                break;
            // Without a stored pin, a confirm dialog leads to SetupPasswordActivity with request
            // code 200. onActivityResult then offers to send the new pin by mail.
            case R.id.hiddenzone_tv:
                if (PinStore.getInstance().hasPinCode()) {
                    startActivity(new Intent(StartPageActivity.this, HiddenZoneActivity.class));
                } else {
                    DialogHelper.showConfirmDialog(StartPageActivity.this, getString(R.string.hidden_cabinet),
                        String.format(getString(R.string.hidden_zone_require_pincode), getString(R.string.hidden_cabinet)),
                        new ResultCallback() {
                            @Override
                            public void run(Object data) {
                                if(isFinishing()) {
                                    return;
                                }
                                Intent intent = new Intent(StartPageActivity.this, SetupPasswordActivity.class);
                                startActivityForResult(intent, 200);
                            }
                        }
                    );
                }
                break;
            // ScrollMain opens with / as both its root and its start path.
            case R.id.system_tv: {
                Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
                intent.putExtra("browserroot", "/");
                intent.putExtra("startpath", "/");
                startActivity(intent);
                break;
            }
            default:
                break;
        } //end of switch
    }

    /**
     * The id of v decides the action; clickedView from the debouncer is not used.
     */
    private void onClickDispatch(View v, View clickedView) {
        dispatchClick(v.getId(), v);
    }

    /**
     * The theme, window feature and layout are set up in an order that matters: setTheme and the
     * action-mode feature come before super.onCreate, and the content view after it. Drawer wiring
     * happens only when the layout provides one. InitTask starts only once storage access is
     * confirmed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // On the first launch with custom theme support, checked_theme is stored,
        // PickThemeActivity opens and this activity finishes, so this detour happens only once.
        if (ThemePreferences.supportsCustomTheme() && !AppPrefs.getBooleanPref(this, "checked_theme")) {
            super.onCreate(savedInstanceState);
            AppPrefs.putBooleanPref(this, "checked_theme", true);
            Intent intent = new Intent(StartPageActivity.this, PickThemeActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // setTheme has to come before super.onCreate and setContentView to take effect. appTheme
        // 1 selects the black theme, 2 and 3 the light one; any other value keeps the manifest
        // theme.
        int themeType = ViewerSettings.getInstance().appTheme;
        if (themeType == 1) {
            this.setTheme(R.style.AppCompat_NoActionBar_Black900);
        } else if (themeType == 2 || themeType == 3) {
            this.setTheme(R.style.Theme_AppCompat_Light_NoActionBar_Dark);
        }

        // Requested before super.onCreate; with this feature, action mode bars overlay the content
        // instead of pushing it down.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);
        // lightTheme is read from the applied theme, not from appTheme directly, and picks the
        // light wrapper layout.
        if (ThemeUtils.isLightTheme(this)) {
            lightTheme = true;
            this.setContentView(R.layout.start_page_wrapper_light);
            // Below API 21 the light layout shows a separate toolbar shadow view, if it has one.
            if (Build.VERSION.SDK_INT < 21) {
                final View toolBarShadow = this.findViewById(R.id.toolBarShadow);
                if (toolBarShadow != null) {
                    toolBarShadow.setVisibility(View.VISIBLE);
                }
            }
        } else {
           this.setContentView(R.layout.start_page_wrapper);
        }
        alive = true;
        // Cleared here so the appExiting check in onResume does not finish this new instance.
        ViewerSettings.appExiting.set(false);

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.image_resize_menu);
        setSupportActionBar(toolbar);

        // Only layouts containing R.id.drawer_layout have a drawer. Otherwise every drawer field
        // stays null, and the tool button falls back to the menus in dispatchClick.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

                /** Called when a drawer has settled in a completely closed state. */
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    // Null-checked because drawerHelper is assigned only after this toggle is
                    // created.
                    if (drawerHelper != null) {
                        drawerHelper.openFilter();
                    }
                }

                /** Called when a drawer has settled in a completely open state. */
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // The tool list loads on the first open only; later opens scroll it back to
                    // the top. An OK result from the accessory editor reloads it.
                    if (drawerAdapter == null) {
                        loadDrawerList();
                    } else {
                        drawerListView.setSelectionFromTop(0, 0);
                    }
                }
            };
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerListener(drawerToggle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            drawerListView = (ListView) findViewById(R.id.drawerListView);
            drawerUpIv = (ImageView) findViewById(R.id.drawerUpIv);
            drawerEditBtn = findViewById(R.id.drawerEditBtn);
            drawerCloseBtn = findViewById(R.id.drawerCloseBtn);
            loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);

            drawerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    int firstVisible = view.getFirstVisiblePosition();
                    int childCount = view.getChildCount();
                    // Scroll state 0 is idle. The up arrow fades in when the list rests past its
                    // first item and fades out otherwise.
                    if (scrollState == 0) {
                        if (childCount > 0 && firstVisible > 0) {
                            fadeView(drawerUpIv, true);
                        } else {
                            fadeView(drawerUpIv, false);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {
                }
            });
            // Both drawer buttons go through the debounced onClick into dispatchClick.
            drawerEditBtn.setOnClickListener(this);
            drawerCloseBtn.setOnClickListener(this);
        }

        drawerHelper = new StartPageFilter();
        drawerHelper.init(this, this.lightTheme);

        viewPager = (ViewPager)findViewById(R.id.viewPager);

        unavailableText = getString(R.string.unavailable);

        // If storage access is missing, InitTask is started later by the
        // GrantedWriteExternalStorage event in onMessageEvent. The gone-activity check guards the
        // case where the action runs after this activity has ended.
        runWithStoragePermission(new Runnable() {
            @Override
            public void run() {
                if (ActivityUtils.isActivityGone(StartPageActivity.this)) {
                    return;
                }
                initTask = new InitTask();
                initTask.startTask(new Void[]{null});
            }
        });
    }

    /**
     * Recreates the storage dialog, turns each FileEntry into a ListItem whose first value is its
     * index in lst, and copies lst into storageEntries so the listener can map a picked position
     * back to a path. If an icon fails to load, it stays null and the error is logged; a resource
     * that is not a BitmapDrawable fails the cast and is caught the same way.
     */
    public void showStorageList (List<FileEntry> lst)
    {
        showStorageDialog();
        BitmapDrawable bm = null;
        BitmapDrawable bmSdcard = null;
        BitmapDrawable bmMobile = null;

        try {
            int iconOffset = 0;
            if (this.lightTheme) {
                iconOffset = 2;
            }
            bm = (BitmapDrawable)getResources().getDrawable(DialogHelper.getUsbIcon(iconOffset));
            bmMobile = (BitmapDrawable)getResources().getDrawable(DialogHelper.getPhoneIcon72(iconOffset));
            bmSdcard = (BitmapDrawable)getResources().getDrawable(DialogHelper.getSdStorageIcon(iconOffset));
         } catch (Exception e) {
            AppLog.logThrowable(e);
         }
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int k=0; k < lst.size(); k++) {
            final FileEntry fe = lst.get(k);
            if (fe.storage == FileEntry.StorageType.INNER_STORAGE) {
                items.add(new ListItem(k, fe.name, getString(R.string.internal_sdcard), fe.mimeType, bmMobile, null));
            } else if (fe.storage == FileEntry.StorageType.EXTERNAL_STORAGE) {
                items.add(new ListItem(k, fe.name, getString(R.string.external_stroage), fe.mimeType, bmSdcard, null));
            } else if (fe.storage == FileEntry.StorageType.OTG_STORAGE) {
                items.add(new ListItem(k, fe.name, "OTG", fe.mimeType, bm, null));
            } else if (fe.storage == FileEntry.StorageType.OTG_STORAGE_POPUP) {
                items.add(new ListItem(k, fe.name, "", "", bm, null));
            }
        }
        // The list object is kept between dialogs and only its contents are replaced.
        if (storageEntries == null) {
            storageEntries = new ArrayList<FileEntry>();
        } else {
            storageEntries.clear();
        }
        storageEntries.addAll(lst);

        storageDialog.setCallback(storageDialogListener);
        storageDialog.setItems(items);
        storageDialog.setTag(null);
        storageDialog.scrollToTop();
        storageDialog.show();
    }

    /**
     * Lists every OTG root with its size on a second line and opens the picked one. Example: 32 GB
     * total with 8 GB available appends 24 GB of 32 GB and 75.00% used. A -1 total leaves only the
     * name.
     */
    private void showOtgDialog()
    {
        try {
            if (otgDialog != null) {
                otgDialog.dismiss();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        ArrayList<String> items = new ArrayList<String>();
        final DecimalFormat df = new DecimalFormat("##0.00");
        for (int k = 0; k < this.otgRoots.size(); k++) {
            File root = this.otgRoots.get(k);
            String storageName = root.getName();
            long total = StorageHelper.getTotalSize(root);
            long available = StorageHelper.getAvailableSize(root);
            long size = -1;
            double percents = -1;
            if (-1 != total && available != -1) {
                size = total - available;
                percents = (double)size / (double)total * 100.0;
            }

            if (-1 != total && total >= 0) {
                if (size < 0) {
                    size = 0;
                }
                String szStr = ("(" + Formatter.formatFileSize(this, size)
                        + "/" + Formatter.formatFileSize(this, total) + ")");
                storageName += ("\n " + szStr);
                if (percents >= 0) {
                    storageName += (", " + getString(R.string.used) + ":" + df.format(percents) + "%");
                }
            }
            items.add(storageName);
        }

        // Created once and reused by every OTG dialog. It reads otgRoots at the moment of
        // selection, so positions are checked against the current list, which a USB event may have
        // replaced.
        if (otgDialogListener == null) {
            otgDialogListener = new ResultCallback() {
                public void onSelected(final Integer position) {
                    if (position == null) {
                        return;
                    }
                    if (otgRoots == null || otgRoots.size() == 0) {
                        return;
                    }
                    try {
                        if (position < 0) {
                            return;
                        }
                        if (position >= otgRoots.size()) {
                            return;
                        }

                        File root = otgRoots.get(position);
                        // A root that is not an existing directory is still opened when
                        // OtgFileUtils.needsDocumentApi is true for its path and
                        // OtgFileUtils.getIntPref returns false for it; in every other such case
                        // nothing happens.
                        if (root == null || !root.exists() || !root.isDirectory()) {
                            if (root == null || !OtgFileUtils.needsDocumentApi(root.getAbsolutePath())) {
                                return;
                            }
                            if(OtgFileUtils.getIntPref(StartPageActivity.this, root.getAbsolutePath())) {
                                return;
                            }
                        }
                        openFolder(root.getAbsolutePath());
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }

                @Override
                public void run(Object data) {
                    onSelected((Integer)data);
                }
            };
        }
        otgDialog = new SystemDetailDialog(this, null, otgDialogListener);
        otgDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        BitmapDrawable bm = null;
        try {
            bm = (BitmapDrawable)getResources().getDrawable(R.drawable.usb_gray);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        ArrayList<ListItem> listItems = new ArrayList<ListItem>();
        for (int k=0; k < this.otgRoots.size(); k++) {
            listItems.add(new ListItem((CharSequence)items.get(k), k, bm, null));
        }
        otgDialog.setCallback(otgDialogListener);
        otgDialog.setItems(listItems);
        otgDialog.setTag(null);
        otgDialog.scrollToTop();
        otgDialog.show();
    }

    /**
     * The first call sets ImageViewerApp.shutdownRequested and runs RootCheckTask. While that flag
     * stays set, later calls open RootFileActGroup directly without a check, even if the first
     * check was cancelled.
     */
    private void openRootExplorer()
    {
        if (ImageViewerApp.shutdownRequested.get()) {
            Intent intent = new Intent(StartPageActivity.this, RootFileActGroup.class);
            StartPageActivity.this.startActivity(intent);
            return;
        }
        ImageViewerApp.shutdownRequested.set(true);
        rootTask = new RootCheckTask();
        rootTask.startTask(new Void[]{null});
    }

    /**
     * Runs once init has finished. It returns when sdcardTv is null, as it is when appTheme is 3.
     * When TutorialHelper.shouldShow is true for step 1, the tutorial is shown on sdcardTv and its
     * dismissal releases it and moves on to the showcase; otherwise the showcase is tried right
     * away.
     */
    private void showSdcardTutorial()
    {
        if(sdcardTv == null) {
            return;
        }
        try {
            if (TutorialHelper.shouldShow(this, 1)) {
                if (tutorialHelper == null) {
                    tutorialHelper = new TutorialHelper(this, 1);
                    tutorialHelper.setOnDismissListener(new TutorialDismissListener(){
                            @Override
                            public void onDismiss() {
                                tutorialHelper.release();
                                tutorialHelper = null;
                                if(!isFinishing())
                                    showSdcardShowcase();
                            }
                    });
                }
                if(!tutorialHelper.isShowing()) {
                    tutorialHelper.show(sdcardTv);
                }
            } else {
                showSdcardShowcase();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Two-entry QuickAction: action id 1 opens FtpSelectServerActivity and id 2 opens
     * FTPServerControlActivity, and each dismisses the menu after starting.
     */
    private void buildFtpMenu()
    {
        final int id_ftpclient = 1, id_ftpserver = 2;

        final DrawerIconItem addInfo = new DrawerIconItem(id_ftpclient,
                    getString(R.string.startpage_ftpclient), getResources().getDrawable(R.drawable.ftp_client));
        final DrawerIconItem ai = new DrawerIconItem(id_ftpserver, getString(R.string.startpage_ftpserver),
                    getResources().getDrawable(R.drawable.ftp_server));
        ai.setEnabled(true);//enable menu
        addInfo.setEnabled(true);//enable menu
        ftpMenu = new QuickAction(this, 0);

        ftpMenu.addActionItem(addInfo);
        ftpMenu.addActionItem(ai);

        ftpMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                ftpMenu.getActionItem(pos);
                if (actionId == id_ftpclient) {
                    Intent intent = new Intent(StartPageActivity.this, FtpSelectServerActivity.class);
                    startActivity(intent);
                    ftpMenu.dismiss();
                } else if (actionId == id_ftpserver) {
                    Intent intent = new Intent(StartPageActivity.this, FTPServerControlActivity.class);
                    startActivity(intent);
                    ftpMenu.dismiss();
                }
            }
        });

        ftpMenu.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Builds favoriteMenu from the stored favorites and returns at once while a menu already
     * exists. Action ids are list indexes; the icon type carries the meaning: 1 for id -1, 2 for
     * id -2, 3 for any id of 0 or more, and 5 for the trailing edit entry.
     */
    private void showFavoriteMenu()
    {
        if (this.favoriteMenu != null) {
            return;
        }
        final FavoriteDao favDao = new FavoriteDao(ImageViewerApp.thumbnailCache);
        Vector<FavoriteItem> favList = favDao.getItems(0, 0);
        if (isFinishing()) {
            return;
        }
        // The finishing checks around the DAO read and the sort keep a finishing activity from
        // building the menu.
        FavoriteActivity.sortByPreferredOrder(favList);
        if (isFinishing()) {
            return;
        }
        this.favoriteMenu = new QuickAction(this, 1);

        for (int k=0; k < favList.size(); k++) {
            final FavoriteItem item = favList.get(k);
            DrawerIconItem favItem = null;
            if (item.id < 0) {
                if (item.id == -1) {
                    favItem = new DrawerIconItem(k, getString(R.string.photo) , getResources().getDrawable(R.drawable.fav_photo));
                    favItem.setIconType(1);
                } else if (item.id == -2) {
                    favItem = new DrawerIconItem(k, getString(R.string.search_type_music) , getResources().getDrawable(R.drawable.fav_music));
                    favItem.setIconType(2);
                }
            } else {
                favItem = new DrawerIconItem(k, item.name, getResources().getDrawable(R.drawable.fav_folder));
                favItem.setIconType(3);
            }
            favItem.setEnabled(true);//enable menu
            favItem.setPath(item.folder);
            this.favoriteMenu.addActionItem(favItem);
        }
        favList.clear();
        final int edit_menu_id = -1;
        final DrawerIconItem editItem = new DrawerIconItem(edit_menu_id, "[ " + getString(R.string.edit) + " ]" + "     "
                , getResources().getDrawable(R.drawable.fav_edit));
        editItem.setEnabled(true);//enable menu
        editItem.setPath("");
        editItem.setIconType(5);
        this.favoriteMenu.addActionItem(editItem);

        this.favoriteMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // The click is resolved by icon type and path, not by action id. Type 5 opens
                // FavoriteActivity, and any other type opens its folder if the folder still
                // exists.
                DrawerIconItem iconItem = favoriteMenu.getActionItem(pos);
                int iconType = iconItem.getIconType();
                if (iconType == 5) {
                    final Intent intent = new Intent(StartPageActivity.this, FavoriteActivity.class);
                    startActivity(intent);
                } else {
                    String fPath = iconItem.getPath();
                    if (! TextUtils.isEmpty(fPath)) {
                        final File favFolder = new File(fPath);
                        if (favFolder.exists() && favFolder.isDirectory()) {
                            final Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
                            final String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                            // Photo and music favorites are rooted at their own folder. Others are
                            // rooted at the storage that contains them: primary external storage,
                            // secondary storage, or / as the last resort. The start path is always
                            // the favorite itself.
                            if (iconType == 1 || iconType == 2) {
                                intent.putExtra("browserroot", favFolder.getAbsolutePath());
                            } else if (iconType == 4) {
                                intent.putExtra("browserroot", favFolder.getAbsolutePath());
                            } else if (StorageHelper.isOnExternalStorage(favFolder)) {
                                intent.putExtra("browserroot", sdcardPath);
                            } else if (StorageHelper.isOnSecondaryStorage(favFolder)) {
                                intent.putExtra("browserroot", StorageHelper.getSecondaryStoragePath());
                            } else {
                                intent.putExtra("browserroot", "/");
                            }

                            intent.putExtra("startpath", favFolder.getAbsolutePath());
                            startActivity(intent);
                        } else {
                            String msg = String.format(StartPageActivity.this.getString(R.string.msg_noexist_folder), iconItem.getTitle());
                            Toasts.showToastDuration(StartPageActivity.this, msg, Toast.LENGTH_SHORT);
                        }
                    }
                }
                // The menu closes after every click, also when the folder was missing and only a
                // toast appeared.
                favoriteMenu.dismiss();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            drawerToggle.syncState();
        }
    }

    /**
     * Popup form of the favorites menu, used after init. An edit row with id -3 is appended, so
     * each popup position indexes favList directly. The icon depends on the id (-1, -2, -3 or any
     * other) and on lightTheme. Nothing is shown when FileIntentUtils.isEnabled is false.
     */
    private void showFavoritePopup(final View targetView)
    {
        final FavoriteDao favDao = new FavoriteDao(ImageViewerApp.thumbnailCache);
        final Vector<FavoriteItem> favList = favDao.getItems(0, 0);
        if (isFinishing()) {
            return;
        }
        FavoriteActivity.sortByPreferredOrder(favList);
        if (!FileIntentUtils.isEnabled()) {
            return;
        }
        final FavoriteItem editItem = new FavoriteItem(-3, getString(R.string.edit), null);
        favList.add(editItem);
        ArrayList<ListPopupTextIconAdapter.PopupItem> items = new ArrayList<ListPopupTextIconAdapter.PopupItem>();
        if (this.lightTheme) {
            for (final FavoriteItem item : favList) {
                if (item.id == -1) {
                    //photo
                    items.add(new ListPopupTextIconAdapter.PopupItem(item.name, R.drawable.tool_image_black));
                } else if (item.id == -2) {
                    //music
                    items.add(new ListPopupTextIconAdapter.PopupItem(item.name, R.drawable.tool_music_black));
                } else if (item.id == -3) {
                    //edit
                    items.add(new ListPopupTextIconAdapter.PopupItem(item.name, R.drawable.tool_setting_black));
                } else {
                    //folder
                    items.add(new ListPopupTextIconAdapter.PopupItem(item.name, R.drawable.tool_folder_black));
                }
            }
        } else {
            for (final FavoriteItem item : favList) {
                if (item.id == -1) {
                    //photo
                    items.add(new ListPopupTextIconAdapter.PopupItem(item.name, R.drawable.tool_image_white));
                } else if (item.id == -2) {
                    //music
                    items.add(new ListPopupTextIconAdapter.PopupItem(item.name, R.drawable.tool_music_white));
                } else if (item.id == -3) {
                    //edit
                    items.add(new ListPopupTextIconAdapter.PopupItem(item.name, R.drawable.tool_setting_white));
                } else {
                    //folder
                    items.add(new ListPopupTextIconAdapter.PopupItem(item.name, R.drawable.tool_folder_white));
                }
            }
        }
        ListPopupTextIconAdapter adapter = new ListPopupTextIconAdapter(this, items);
        // Example: on a 1080 px wide screen the first popup gets 756 px, which is kept in
        // favPopupWidth. setContentWidth below then replaces the WRAP_CONTENT width.
        int width = favPopupWidth;
        if (width == 0) {
            width = (int)(DensityUtil.getScreenWidth(this)*0.7);//default width = 70% of total screen
        }

        final ListPopupWindow menuWindow = new ListPopupWindow(this);
        menuWindow.setAdapter(adapter);
        menuWindow.setWidth(ListPopupWindow.WRAP_CONTENT);
        menuWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        menuWindow.setAnchorView(targetView);
        menuWindow.setModal(true);
        try {
            // The default background is replaced only when it is a GradientDrawable. The
            // replacement is built once and shared with the FTP popup, and a failure only leaves
            // the default in place.
            if (menuWindow.getBackground() instanceof GradientDrawable) {
                if(cachedPopupBackground == null) {
                    cachedPopupBackground = ViewUtil.createPopupBackground(this, menuWindow.getBackground());
                }
                if(cachedPopupBackground != null) {
                     menuWindow.setBackgroundDrawable(cachedPopupBackground);
                }
            }
        } catch(Exception e) {
            AppLog.logThrowable(e);
        }
        if (width > 0) {
            favPopupWidth = width;
            menuWindow.setContentWidth(width);
        }
        menuWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A folder favorite opens only when its directory exists, otherwise its name is
                // toasted. The photo favorite goes through chooseDcimFolder first, and a null
                // result dismisses the popup because the chooser handles navigation.
                if (position >= 0 && position < favList.size()) {
                    final FavoriteItem item = favList.get(position);
                    if (StringUtils.isNotEmpty(item.folder)) {
                        File target = new File(item.folder);
                        if(target.exists() && target.isDirectory()) {
                            final Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
                            final String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                            if (item.id == -1) {
                                target = chooseDcimFolder(target, new app.callback.ResultCallback(){

                                    @Override
                                    public void accept(Object data) {
                                        onPicked((String)data);
                                    }

                                    public void onPicked(final String pickedPath) {
                                        final Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
                                        intent.putExtra("browserroot", pickedPath);
                                        intent.putExtra("startpath", pickedPath);
                                        startActivity(intent);
                                    }
                                });
                                if (target == null) {
                                    menuWindow.dismiss();
                                    return;
                                }
                                // For the photo favorite, target may now be the second root's DCIM
                                // folder; it becomes both the root and the start path.
                                intent.putExtra("browserroot", target.getAbsolutePath());
                            } else if (item.id == -2) {
                                intent.putExtra("browserroot", target.getAbsolutePath());
                            } else if (StorageHelper.isOnExternalStorage(new File(item.folder))) {
                                intent.putExtra("browserroot", sdcardPath);
                            } else if (StorageHelper.isOnSecondaryStorage(new File(item.folder))) {
                                intent.putExtra("browserroot", StorageHelper.getSecondaryStoragePath());
                            } else {
                                intent.putExtra("browserroot", "/");
                            }

                            intent.putExtra("startpath", target.getAbsolutePath());
                            startActivity(intent);
                        } else {
                            String msg = String.format(getString(R.string.msg_noexist_folder), item.name);
                            Toasts.showToastDuration(StartPageActivity.this, msg, Toast.LENGTH_SHORT);
                        }
                    } else if (item.id == -3) {
                        final Intent intent = new Intent(StartPageActivity.this, FavoriteActivity.class);
                        startActivity(intent);
                    }
                }
                menuWindow.dismiss();
            }
        });

        if (!FileIntentUtils.isEnabled()) {
            return;
        }
        try {
            menuWindow.show();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Popup form of the FTP menu, used after init. Positions 0 and 1 match the two strings added
     * above. It shares the width default and the cached background with the favorites popup but
     * keeps its own width in ftpPopupWidth.
     */
    private void showFtpPopup(final View targetView) {
        ArrayList<String> items = new ArrayList<String>();
        items.add(getString(R.string.startpage_ftpclient));
        items.add(getString(R.string.startpage_ftpserver));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
        int width = ftpPopupWidth;
        if (width == 0) {
            width = (int)(DensityUtil.getScreenWidth(this)*0.7);//default width = 70% of total screen
        }

        final ListPopupWindow menuWindow = new ListPopupWindow(this);
        menuWindow.setAdapter(adapter);
        menuWindow.setWidth(ListPopupWindow.WRAP_CONTENT);
        menuWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        menuWindow.setAnchorView(targetView);
        menuWindow.setModal(true);
        try {
            if (menuWindow.getBackground() instanceof GradientDrawable) {
                if(cachedPopupBackground == null) {
                    cachedPopupBackground = ViewUtil.createPopupBackground(this, menuWindow.getBackground());
                }
                if(cachedPopupBackground != null) {
                     menuWindow.setBackgroundDrawable(cachedPopupBackground);
                }
            }
        } catch(Exception e) {
            AppLog.logThrowable(e);
        }
        if (width > 0) {
            ftpPopupWidth = width;
            menuWindow.setContentWidth(width);
        }
        menuWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Intent intent = new Intent(StartPageActivity.this, FtpSelectServerActivity.class);
                    startActivity(intent);
                } else if (position == 1) {
                    Intent intent = new Intent(StartPageActivity.this, FTPServerControlActivity.class);
                    startActivity(intent);
                }
                menuWindow.dismiss();
            }
        });
        menuWindow.show();
    }

    /**
     * Runs the action at once when storage access is already granted. From API 30 that means
     * all-files access, before that the write permission. Otherwise the hint popup appears and the
     * request follows 1.5 s or 1 s later, with an extra toast before API 30. The action is not
     * queued here; InitTask is restarted by the grant event instead.
     */
    private void runWithStoragePermission(final Runnable runnable)
    {
        if (Build.VERSION.SDK_INT >= 30) {
            if (hasAllFilesAccess()) {
                runnable.run();
            } else {
                showAccessHint();
                ImageViewerApp.getInstance().mainHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        requestAllFilesAccess();
                    }
                }, 1500);
            }
            return;
        }
        if (hasWriteStoragePermission()) {
            runnable.run();
        } else {
            Toasts.showToastDuration(this, getString(R.string.msg_clicking_not_work_when_using_screenfilter), Toast.LENGTH_LONG);
            showAccessHint();
            ImageViewerApp.getInstance().mainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    requestMissingPermissions();
                }
            }, 1000);
        }
    }


    /**
     * The hint is built in a post to the toolbar, so the toolbar height used for the offset has
     * been measured by then. The early return keeps a second hint from being built while one
     * exists.
     */
    private void showAccessHint()
    {
        if (accessHintPopup != null) {
            return;
        }
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ActivityUtils.isActivityGone(StartPageActivity.this)) {
                        return;
                    }
                    TextView view = new TextView(StartPageActivity.this);
                    view.setBackgroundColor(Color.DKGRAY);
                    view.setTextColor(Color.WHITE);
                    view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    view.setText(R.string.lollipop_please_write_access_grant);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    view.setTypeface(null, Typeface.BOLD);

                    Drawable infoImg =  getResources().getDrawable(R.drawable.ic_info_48);
                    int imgResHeight = infoImg.getIntrinsicHeight();
                    infoImg.setBounds(0, 0, infoImg.getIntrinsicWidth(), imgResHeight);
                    view.setCompoundDrawables(infoImg, null, null, null);
                    int padding = (int)DensityUtil.dpToPx(StartPageActivity.this, 5);
                    view.setPadding(padding, padding, padding, padding);
                    view.setCompoundDrawablePadding(padding);
                    accessHintPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    accessHintPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    // The y offset adds the toolbar height plus 5 dp below the toolbar's bottom
                    // edge, which is where showAsDropDown places the popup without an offset.
                    accessHintPopup.showAsDropDown(toolbar, 0, toolbar.getHeight() + (int)DensityUtil.dipToPixels(5f));
                    // Focusability is changed after the popup is shown, and PopupWindow applies
                    // such a change only on update() or the next show, so update is called right
                    // after.
                    accessHintPopup.setFocusable(true);
                    accessHintPopup.update();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }

            }
        });
    }

    /**
     * Called from onStop and when write access is granted; errors are only logged.
     */
    private void dismissAccessHint()
    {
        try {
            if (accessHintPopup != null && accessHintPopup.isShowing()) {
                accessHintPopup.dismiss();
                accessHintPopup = null;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Dismisses any previous storage dialog and creates a new SystemNewDetailDialog each time. The
     * shared listener maps a position through storageEntries: the OTG popup entry opens the OTG
     * dialog, and any other entry opens its path if that is an existing directory.
     */
    private void showStorageDialog()
    {
        try {
            if (storageDialog != null) {
                storageDialog.dismiss();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        if (storageDialogListener == null) {
            storageDialogListener = new ResultCallback(){
                    public void onSelected(final Integer position) {
                        if (position == null) {
                            return;
                        }
                        try {
                            FileEntry fe = null;
                            File root = null;
                            // A position at or beyond the end of storageEntries leaves root null,
                            // so nothing opens.
                            if (storageEntries != null && storageEntries.size() > position) {
                                fe = (FileEntry)storageEntries.get(position);
                                if (fe.storage == FileEntry.StorageType.OTG_STORAGE_POPUP) {
                                    //show otg follow dialog
                                    showOtgDialog();
                                    return;
                                } else {
                                    root = new File(fe.path);
                                }
                            }
                            if (root == null || !root.exists() || !root.isDirectory()) {
                                return;
                            }
                            openFolder(root.getAbsolutePath());
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }

                    @Override
                    public void run(Object data) {
                        onSelected((Integer)data);
                    }
            };
        }
        storageDialog = new SystemNewDetailDialog(StartPageActivity.this, storageDialogListener);
        storageDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * Opens ScrollMain with folderPath as both root and start path. A failure is logged, and
     * toasted when it carries a message.
     */
    public void openFolder(final String folderPath) {
        try {
            final Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
            intent.putExtra("browserroot", folderPath);
            intent.putExtra("startpath", folderPath);
            startActivity(intent);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                Toasts.showToastDuration(StartPageActivity.this, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Runs only when FileIntentUtils.isLollipopOrLater holds, f_2.i is false for the
     * STARTPAGE_SDCARD_LIST key and no showcase exists. After a 100 ms delay it checks again for a
     * finishing activity, an existing showcaseView and a true f_2.g before building; exceptions
     * are logged.
     */
    private void showSdcardShowcase()
    {
        if (FileIntentUtils.isLollipopOrLater()
                && !uk.co.deanwild.materialshowcaseview.f_2.i(this, "STARTPAGE_SDCARD_LIST")
                && showcaseView == null) {
            final View anchorView = this.sdcardTv;
            if (anchorView != null) {
                anchorView.postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        try {
                            if (showcaseView == null) {
                                if(uk.co.deanwild.materialshowcaseview.f_2.g(
                                        StartPageActivity.this,
                                        AppPaths.zipperRootDir,
                                        ".startPageTutorial",
                                        "STARTPAGE_SDCARD_LIST")) {
                                    return;
                                }
                                // Kept in showcaseView; onBackPressed checks it before anything
                                // else and sets the field back to null.
                                showcaseView = new MaterialShowcaseView.f_2(StartPageActivity.this)
                                .k(dropdownButton)
                                        .f(getString(R.string.ok))
                                .j(getString(R.string.stop).toUpperCase())
                                        .b(String.format("\"%s\"\n%s", getString(R.string.storage_list),
                                                getString(R.string.storage_list_explain)))
                                .d(100).g(500)
                                .n("STARTPAGE_SDCARD_LIST")
                                        .c(ColorUtil.getAccentColor(StartPageActivity.this))
                                        .e(true)
                                .h(new TutorialShape())
                                .m();
                            }
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }

                }, 100);
            }
        }
    }

    /**
     * Page 1 is a narrow side page. When a scroll settles and the last selected page was 1,
     * goToSdcard opens external storage and snaps back to page 0, so swiping to the side page
     * works as a shortcut.
     */
    private void setupPager()
    {
        pagerAdapter = new StartPagePagerAdapter(StartPageActivity.this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
                // Stays -1 until some page has been selected.
                private int lastPosition = -1;
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (lastPosition == 1) {
                        goToSdcard();
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPx) {
            }

            @Override
            public void onPageSelected(int position) {
                lastPosition = position;
            }
        });
    }

    /**
     * The pager returns to page 0 first, even when the one-second throttle then suppresses the
     * open. Example: two calls 400 ms apart open the folder once but reset the page both times.
     */
    private void goToSdcard()
    {
        viewPager.setCurrentItem(0, false);
        if (System.currentTimeMillis() - lastSdcardClickTime < 1000) {
            return;
        }
        lastSdcardClickTime = System.currentTimeMillis();
        openFolder(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * If super.onResume throws, onRestart is tried as a fallback, and both failures are only
     * logged.
     */
    @Override
    protected void onResume()
    {
        try {
            super.onResume();
        } catch (Exception e) {
            AppLog.logThrowable(e);
            try {
                super.onRestart();
            } catch (Exception ee) {
                AppLog.logThrowable(ee);
            }
        }
        // If ViewerSettings.appExiting is set on return, this page finishes instead of refreshing.
        if (ViewerSettings.appExiting.get()) {
            finish();
            return;
        }
        // Only after init completes: refresh usage (throttled), reapply the language, and drop the
        // favorites QuickAction so it is rebuilt with current favorites.
        if (initDone.get()) {
            refreshUsage();
            FileIntentUtils.applyLanguage(StartPageActivity.this);
            if (favoriteMenu != null) {
                try {
                    favoriteMenu.dismiss();
                    favoriteMenu = null;
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Stops the activity-level usage task. refreshUsage on the next resume starts a new one if
        // its throttle allows.
        super.onPause();
        if (usageTask != null) {
            usageTask.stopTask();
        }
    }

    /**
     * Computes usage text and percentage for external storage and for the data partition. Example:
     * 100 GB total with 25 GB available gives (75 GB/100 GB) 75% and progress 75. Percentages are
     * truncated, so 75.9 shows as 75. If either value is not positive, the text stays
     * (unavailable) and the percentage stays -1, which a ProgressBar shows as 0.
     */
    private class StorageUsageTask extends CommonTask<Void, Void, Void> {

        String appUsageText;
        String sdcardUsageText;
        boolean stopped = false;
        int appUsagePercent = -1;
        int sdcardUsagePercent = -1;

        private boolean isAborted() {
            return stopped || isCancelled() || isFinishing();
        }

        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isAborted()) {
                return null;
            }
            String totalTxt = unavailableText;
            long total = StorageHelper.getExternalTotalSize();
            if (total != -1) {
                totalTxt = Formatter.formatFileSize(StartPageActivity.this, total);
            }
            long available = StorageHelper.getExternalAvailableSize();

            this.sdcardUsageText = "(" + unavailableText + ")";//default string
            // Both values must be positive, so an available value of 0 also keeps the default
            // text.
            if (total > 0 && available > 0) {
                long size = total - available;
                String sizeTxt = Formatter.formatFileSize(StartPageActivity.this, size);
                int percents = (int)((double)size / (double)total * 100.0);
                this.sdcardUsageText = String.format("(%s/%s) %d%%", sizeTxt, totalTxt, percents);
                this.sdcardUsagePercent = percents;
            }
            totalTxt = unavailableText;
            total = StorageHelper.getDataTotalSize();
            if (total != -1) {
                totalTxt = Formatter.formatFileSize(StartPageActivity.this, total);
            }
            available = StorageHelper.getDataAvailableSize();
            if (available != -1) {
                String availTxt = Formatter.formatFileSize(StartPageActivity.this, available);
            }

            this.appUsageText = "(" + unavailableText + ")";//default string
            if (total > 0 && available > 0) {
                long size = total - available;
                String sizeTxt = Formatter.formatFileSize(StartPageActivity.this, size);
                int percents = (int)((double)size / (double)total * 100.0);
                this.appUsageText = String.format("(%s/%s) %d%%", sizeTxt, totalTxt, percents);
                this.appUsagePercent = percents;
            }
            return null;
        }
        /**
         * InitTask also calls this directly after finishInit. Every view is null-checked, and
         * stopped is set in finally, so a later stopTask only sets the flag.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAborted()) {
                return;
            }
            try {
                if (appProgress != null) {
                    appProgress.setMax(100);
                    appProgress.setProgress(this.appUsagePercent);
                }
                if (sdcardProgress != null) {
                    sdcardProgress.setMax(100);
                    sdcardProgress.setProgress(sdcardUsagePercent);
                }
                if (sdcardTv != null) {
                    sdcardTv.setText(getString(R.string.startpage_sdcard) + this.sdcardUsageText);
                }
                if (appUsageTv != null) {
                    appUsageTv.setText(getString(R.string.startpage_application) + this.appUsageText);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                stopped = true;
            }
        }
    }

    /**
     * Back is handled in order of priority. First, when showcaseView.N() is true, showcaseView.K()
     * is called and the field cleared. Next, a true dismissSelection on the recent files page
     * consumes the press. Then an open drawer is closed. Only then does the default back handling
     * run, followed by finishThisActivity.
     */
    @Override
    public void onBackPressed()
    {
        if (showcaseView != null && showcaseView.N()) {
            showcaseView.K();
            showcaseView = null;
        } else if (recentPage != null && recentPage.dismissSelection()) {
            return;
        } else if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            try {
                super.onBackPressed();
            } catch(Exception e) {
                AppLog.logThrowable(e);
            }
            finishThisActivity();
        }
    }

    /**
     * reloadPending is cleared first. While UnZipServiceHelper reports the service available, only
     * this activity finishes. Otherwise, on Q and later the activity finishes, the task moves to
     * the back and AppExitUtil.exitApp runs. Earlier releases finish only when exitApp returns
     * false.
     */
    private void finishThisActivity()
    {
        AppLog.logDebug("StartPageActivity", "__finishThisActivity");
        ImageViewerApp.reloadPending.set(false);
        if (UnZipServiceHelper.isServiceAvailable()) {
            AppLog.logDebug("StartPageActivity", "isServiceActive() is true");
            finish();
            return;
        }
        if (DocumentFileUtils.isAtLeastQ()) {
            finish();
            try {
                moveTaskToBack(true);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            AppExitUtil.exitApp(this);
        } else {
            if(!AppExitUtil.exitApp(this)) {
                finish();
            }
        }
    }
    /**
     * Stops the three start-up tasks that could still call back into this activity, and
     * unregisters the USB receiver if finishInit registered one. The activity-level usageTask has
     * already been stopped in onPause.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        alive = false;
        if (initTask != null) {
            initTask.stopTask();
        }
        if (rootTask != null) {
            rootTask.stopTask();
        }
        if (adTask != null) {
            adTask.stopTask();
        }
        unregisterUsbReceiver();
        try {
            Crouton.cancelAllCroutons();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Events are delivered only between onStart and onStop.
        EventBusHelper.register(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The access hint is removed whenever the activity stops.
        EventBusHelper.unregister(this);
        dismissAccessHint();
    }

    /**
     * Handles the storage grant by removing the hint and starting the InitTask that
     * runWithStoragePermission could not start. Cancelled events and a gone activity are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.Event event)
    {
        if (event != null && !event.isCanceled()) {
            if (ActivityUtils.isActivityGone(this)) {
                return;
            }
            switch (event.type) {
                case GrantedWriteExternalStorage:
                    dismissAccessHint();
                    initTask = new InitTask();
                    initTask.startTask(new Void[]{null});
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Request code 1 is ScrollMain opened by finishInit, and its return finishes this screen. Code
     * 2 is the accessory editor, where OK reloads the drawer if there is one. Code 200 is pin
     * setup, where a non-empty saved pin leads to an offer to mail it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            finish();
        } else if (requestCode == 2) { //AccessoryEditActivity
            if(resultCode == RESULT_OK) {
                if(!isFinishing() && drawerLayout != null) {
                    loadDrawerList();
                }
            }
        } else if (requestCode == 200) {
            if(RESULT_OK == resultCode && data != null) {
                if (StringUtils.isNotEmpty(data.getStringExtra("save_pin_code"))) {
                    final String pinCode = data.getStringExtra("save_pin_code");
                    DialogHelper.showConfirmDialog(StartPageActivity.this, getString(R.string.hidden_cabinet),
                        getString(R.string.hidden_zone_pincode_send_to_youremail),
                        new ResultCallback() {
                            @Override
                            public void run(Object result) {
                                if(isFinishing()) {
                                    return;
                                }

                                Intent i = new Intent(Intent.ACTION_SENDTO);
                                i.setData(Uri.parse("mailto:")); // only email apps should handle this
                                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hidden_zone_pincode_email_title));
                                i.putExtra(Intent.EXTRA_TEXT , "PinCode: " + pinCode);
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // resolveActivity is checked first, so nothing starts when no app
                                // handles the mailto intent, instead of startActivity throwing.
                                if (i.resolveActivity(getPackageManager()) != null) {
                                    startActivity(i);
                                }
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     * Every click is debounced by ThreadHelper.debounceClick before it reaches dispatchClick.
     */
    @Override
    public void onClick(View v) {
        ThreadHelper.debounceClick(v, clickedView -> onClickDispatch(v, clickedView));
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    /**
     * The hardware menu key opens the settings submenu 300 ms later and is always consumed, even
     * before an options menu exists.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_MENU) {
            try {
                if (optionsMenu != null) {
                    toolbar.postDelayed(new Runnable(){

                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            try {
                                optionsMenu.performIdentifierAction(R.id.menu_setting_submenu, 0);
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                        }
                    }, 300);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
     }

    /**
     * Keeps the menu for onKeyDown. On light themes the overflow icon is mutated before the black
     * MULTIPLY filter is applied, so other users of that drawable keep the original. Help is
     * visible only when ViewerSettings.isKorean is set. Failures are logged and the menu is still
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.startpage_menu, menu);
        this.optionsMenu = menu;
        try {
            if (this.lightTheme) {//light theme : action item color custom
                MenuItem item = menu.findItem(R.id.menu_setting_submenu);
                Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha, null);
                if (d != null) {
                    d = d.mutate();
                    d.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
                    item.setIcon(d);
                }
            } else {
                MenuItem item = menu.findItem(R.id.menu_setting_submenu);
                Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha, null);
                if (d != null) {
                	item.setIcon(d);
                }
            }
            if (ViewerSettings.getInstance().isKorean) {
                menu.findItem(R.id.menu_help).setVisible(true);
            } else {
                menu.findItem(R.id.menu_help).setVisible(false);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return true;
    }

    /**
     * The drawer toggle handles the home button first. Every other id returns true as handled,
     * including ids not listed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case androidx.loader.R.id.info:
                FileIntentUtils.showAppInfo(this);
                break;
            case R.id.menu_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.menu_search: {
                Intent intent = new Intent(this, MediaFileListActivity.class);
                intent.putExtra("go_search_page", true);
                startActivity(intent);
                break;
            }
            case R.id.preference:
                startActivity(new Intent(this, AllPreferences.class));
                break;
            case R.id.update:
                FileIntentUtils.openFlashMarket(this);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Shows the spinner, loads the tool items through ListDialogHelper and turns them into
     * PopupItems with PopupIconMenuFactory. A row click passes the row's extraValue to
     * onToolSelected. A null result only hides the spinner and keeps any previous adapter.
     */
    private void loadDrawerList()
    {
        loadingProgress.setVisibility(View.VISIBLE);
        final ListDialogHelper helper = new ListDialogHelper();
        helper.load(this, new app.callback.ResultCallback(){

            @Override
            public void accept(Object data) {
                onLoaded((List<DrawerIconItem>)data);
            }

            public void onLoaded(List<DrawerIconItem> lst) {
                loadingProgress.setVisibility(View.GONE);
                if (lst != null) {
                    ArrayList<ListPopupTextIconAdapter.PopupItem> items = new ArrayList<ListPopupTextIconAdapter.PopupItem>();
                    PopupIconMenuFactory factory = new PopupIconMenuFactory();
                    factory.buildMenuItems(StartPageActivity.this, lightTheme, lst, items);

                    drawerAdapter = new DrawerAdapter(StartPageActivity.this, items);
                    drawerListView.setAdapter(drawerAdapter);
                    drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView parent, View v,
                                int position, long id) {
                            // drawerAdapter is read when the click happens, so after a reload the
                            // new list decides the id.
                            if (position < 0 || position >= drawerAdapter.getCount()) {
                                return;
                            }
                            ListPopupTextIconAdapter.PopupItem item = (ListPopupTextIconAdapter.PopupItem)drawerAdapter.getItem(position);
                            onToolSelected(item.extraValue);
                        }
                    });
                    drawerListView.setSelectionFromTop(0, 0);
                    drawerUpIv.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Fades a view in or out over 500 ms, ending at GONE when hidden.
     */
    private void fadeView(final View view, boolean visible)
    {
        if (visible) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            // setListener(null) removes the hide listener a fade-out installed, because the view's
            // animator keeps its last listener for later animations.
            view.animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(null);
        } else {
            view.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                });
        }
    }

    /**
     * Two pages: page 0 is the start page inflated for the current theme, and page 1 is a side
     * page shown at 80% of the pager width.
     */
    private class StartPagePagerAdapter extends PagerAdapter
    {
        private LayoutInflater inflater;

        public StartPagePagerAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Removes the page view added by instantiateItem.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Only page 0 gets content bound to it. With appTheme 3, StoragePanel drives the page
         * and bindViews never runs, so sdcardTv, dropdownButton and the other view fields stay
         * null. refreshUsage and showSdcardTutorial both allow for that.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            View page = null;
            if (position == 0) {
                // Dark themes use start_page. Light themes use start_page_fx for appTheme 3 and
                // start_page_light otherwise.
                if (StartPageActivity.this.lightTheme) {
                    if (ViewerSettings.getInstance().appTheme == 3) {
                        page = inflater.inflate(R.layout.start_page_fx, null);
                    } else {
                        page = inflater.inflate(R.layout.start_page_light, null);
                    }
                } else {
                    page = inflater.inflate(R.layout.start_page, null);
                }
                startPageView = page;
                if (ViewerSettings.getInstance().appTheme == 3) {
                    fxPage = new StoragePanel(StartPageActivity.this);
                    fxPage.bindViews(page);
                } else {
                    bindViews();
                    bindClickListeners();
                    refreshUsage();
                }
                // The recent files controller is bound only from API 21 and only when the inflated
                // layout contains recentRv.
                if (Build.VERSION.SDK_INT >= 21 && page.findViewById(R.id.recentRv) != null) {
                    recentPage = new RecentFilesController(StartPageActivity.this);
                    recentPage.bindView(page);
                }
            } else if (position == 1) {
                page = inflater.inflate(R.layout.start_page_rightwing, null);
            }
            ((ViewPager) container).addView(page, 0);
            return page;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public float getPageWidth(int position) {
            if (position > 0) {
                return 0.8f;
            }
            return 1.0f;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * No pager state is saved, and restoreState ignores what it receives.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    /**
     * Holds its own copy of the PopupItems. Selected rows are highlighted only while drawerHelper
     * exists: the accent colour passed through ColorUtil.withAlpha with 90 as background, with
     * white text on light themes and black otherwise.
     */
    class DrawerAdapter extends BaseAdapter
    {
        private LayoutInflater inflater = null;
        List items = new ArrayList();
        private int highlightColor;

        public DrawerAdapter(Context context, List itms)
        {
            this.items.addAll(itms);
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int color = ColorUtil.getAccentColor(context);
            highlightColor = ColorUtil.withAlpha(color, 90);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }
        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= this.items.size()) {
                return null;
            }
            return this.items.get(position);
        }
        /**
         * Every row reports id 0; clicks are resolved by position.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewGroup wrapper = null;
            DrawerItemHolder holder = null;
            // Rows are recycled: a new row stores a DrawerItemHolder in its tag, and reused rows
            // take the holder from there.
            if (view == null) {
                wrapper = (ViewGroup)inflater.inflate(R.layout.start_page_drawer_listitem, parent, false);
                holder = new DrawerItemHolder();

                holder.titleView = (TextView)wrapper.findViewById(R.id.titleTv);
                holder.iconView = (ImageView)wrapper.findViewById(R.id.iconIv);

                wrapper.setTag(holder);
            } else {
                wrapper = (ViewGroup)view;
                holder = (DrawerItemHolder)view.getTag();
            }

            final ListPopupTextIconAdapter.PopupItem item = (ListPopupTextIconAdapter.PopupItem)this.getItem(position);
            if(item != null) {
                if (drawerHelper != null) {
                    if (item.selected) {
                        Spannable span = new SpannableString(item.text);
                        span.setSpan(new BackgroundColorSpan(highlightColor), 0, item.text.length()
                                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (StartPageActivity.this.lightTheme) {
                            span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, item.text.length()
                                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, item.text.length()
                                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        holder.titleView.setText(span);
                    } else {
                        holder.titleView.setText(item.text);
                    }
                } else {
                    holder.titleView.setText(item.text);
                }
                // An iconRes of 0 or below clears the image, so a recycled row shows no leftover
                // icon.
                if (item.iconRes > 0) {
                    holder.iconView.setImageResource(item.iconRes);
                } else {
                    holder.iconView.setImageBitmap(null);
                }
            }
            return wrapper;
        }
    }

    /**
     * Cached child views of one drawer row, kept in the row's tag.
     */
    class DrawerItemHolder
    {
        private TextView titleView;
        private ImageView iconView;
    }

    /**
     * Listens for USB state, attach and detach broadcasts. An attach clears the cached storage
     * lists and shows a Crouton, once per connection because of usbConnected. A detach clears the
     * flag and the cache, so the next storage list tap rebuilds it.
     */
    private void registerUsbReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_STATE");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        usbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals("android.hardware.usb.action.USB_STATE")) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            extras.getBoolean("connected");
                        }
                    } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                        // The finishing check runs both here and inside the posted runnable, since
                        // the activity may start finishing in between.
                        if (isFinishing()) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                try {
                                    if(!usbConnected.get()) {
                                        usbConnected.set(true);
                                        internalStorages = null;
                                        Crouton.cancelAllCroutons();

                                        Crouton.makeText(StartPageActivity.this, getString(R.string.msg_usb_storage_is_connected), Style.INFO).show();
                                    }
                                } catch (Exception e) {
                                    AppLog.logThrowable(e);
                                }
                            }
                        });
                    } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                        usbConnected.set(false);
                        internalStorages = null;
                    }
                }
        };
        this.registerReceiver(usbReceiver, filter);
    }


     /**
      * Unregisters only when a receiver was created; with startScreen 1, finishInit returns before
      * creating one.
      */
     private void unregisterUsbReceiver()
     {
        if (usbReceiver != null) {
            this.unregisterReceiver(usbReceiver);
        }
     }

     /**
      * Menu form of the tool list, used before init and while no edit menu exists. Only one loader
      * runs at a time. When loading ends, the current orientation goes into funItemLayout's tag
      * for the rebuild check in dispatchClick. The loaded items plus an edit entry with action 100
      * fill a new QuickAction, which is then shown. A pick calls onToolSelected and releases the
      * menu.
      */
     private void showEditMenu()
     {
        if (accessoryLoader != null && accessoryLoader.isTaskRunning()) {
             return;
        }

        accessoryLoader = new AccessoryListLoader(this);
        accessoryLoader.startLoading(new app.callback.ResultCallback(){

            @Override
            public void accept(Object data) {
                 onLoaded((List<DrawerIconItem>)data);
            }

            public void onLoaded(List<DrawerIconItem> lst) {
                try {
                    if (isFinishing()) {
                        return;
                    }
                    int orientation = 0;
                    try {
                        orientation = StartPageActivity.this.getResources().getConfiguration().orientation;
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                        orientation = Configuration.ORIENTATION_PORTRAIT;
                    }
                    funItemLayout.setTag(orientation);
                    editMenu = new QuickAction(StartPageActivity.this, 1);
                    final List<DrawerIconItem> items = lst;
                    for (DrawerIconItem item : items) {
                        editMenu.addActionItem(item);
                    }
                    final DrawerIconItem settingItem = new DrawerIconItem(100,
                            StartPageActivity.this.getString(R.string.menu_item_edit), StartPageActivity.this.getResources().getDrawable(R.drawable.tools_setting_48));
                    editMenu.addActionItem(settingItem);
                    editMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                         @Override
                         public void onItemClick(QuickAction source, int pos, int actionId) {
                             onToolSelected(actionId);
                             if (editMenu != null) {
                                 editMenu.release();
                                 editMenu = null;
                             }
                         }
                    });
                    editMenu.setOnDismissListener(new QuickAction.OnDismissListener() {
                         @Override
                         public void onDismiss() {
                         }
                    });

                    editMenu.show(funItemLayout);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } finally {
                    // The loaded list is cleared in finally, after its items were added to the
                    // menu, and also when building failed.
                    if (lst != null) {
                        lst.clear();
                    }
                }
             }
        });
     }

    /**
     * Popup variant, used after init. items and lst are the same list with the edit entry
     * appended, and popupItems is built from it in order, so a popup position indexes both.
     */
    private void showToolPopup(final View targetView)
    {
        if (accessoryLoader != null && accessoryLoader.isTaskRunning()) {
             return;
        }

        accessoryLoader = new AccessoryListLoader(this);
        accessoryLoader.startLoading(new app.callback.ResultCallback(){

            @Override
            public void accept(Object data) {
                this.onLoaded((List<DrawerIconItem>)data);
            }

            public void onLoaded(List<DrawerIconItem> lst) {
                try {
                    if (isFinishing()) {
                        return;
                    }
                    final List<DrawerIconItem> items = lst;
                    final DrawerIconItem settingItem = new DrawerIconItem(100,
                            StartPageActivity.this.getString(R.string.menu_item_edit), StartPageActivity.this.getResources().getDrawable(R.drawable.tools_setting_48));
                    lst.add(settingItem);
                    ArrayList<ListPopupTextIconAdapter.PopupItem> popupItems = new ArrayList<ListPopupTextIconAdapter.PopupItem>();
                    for (DrawerIconItem item : lst) {
                        // Icons are chosen for ids 11, 100, 20, 24 and 23; every other item gets 0
                        // as its icon.
                        if (item.getActionId() == 11) {
                            //photo calendar
                            popupItems.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.tool_calendar_white));
                        } else if (item.getActionId() == 100) {
                            //edit
                            popupItems.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.tool_setting_white));
                        } else if (item.getActionId() == 20) {
                            //text
                            popupItems.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.tool_text_white));
                        } else if (item.getActionId() == 24) {
                            //fingerpaint
                            popupItems.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.tool_spray_white));
                        } else if (item.getActionId() == 23) {
                            //color picker
                            popupItems.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.tool_spoiler_white));
                        } else {
                            popupItems.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), 0));//no icon
                        }
                    }
                    ListPopupTextIconAdapter adapter = new ListPopupTextIconAdapter(StartPageActivity.this, popupItems);
                    int width = toolPopupWidth;
                    if (width == 0) {
                        width = (int)(DensityUtil.getScreenWidth(StartPageActivity.this)*0.7);//default width = 70% of total screen
                    }

                    final ListPopupWindow menuWindow = new ListPopupWindow(StartPageActivity.this);
                    menuWindow.setAdapter(adapter);
                    menuWindow.setWidth(ListPopupWindow.WRAP_CONTENT);
                    menuWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
                    menuWindow.setAnchorView(targetView);
                    menuWindow.setModal(true);
                    if (width > 0) {
                        toolPopupWidth = width;
                        menuWindow.setContentWidth(width);
                    }
                    menuWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (position >= 0 && position < items.size()) {
                                onToolSelected(items.get(position).getActionId());
                                // items is cleared after the first valid pick, so a second click
                                // on the same popup finds no item and only dismisses it.
                                items.clear();
                            }
                            menuWindow.dismiss();
                        }
                    });
                    menuWindow.show();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                    // On failure the list is cleared; on success it stays in place for the click
                    // handler.
                    if (lst != null) {
                        lst.clear();
                    }
                }
             }
        });
     }
}
