/*
 * Sets up process-wide state when the Android application starts. onCreate records the object as
 * the static instance and calls initialize(), which initializes the ad SDK and the image loader,
 * starts the shared task executor and opens the static database holders. It then writes defaults
 * for absent preferences and copies stored preferences into the ViewerSettings singleton. As its
 * last step, initialize() queues loadPreferencesAsync() on the executor, which loads more settings
 * and cleans working directories on that thread. releaseResources() undoes this by shutting the
 * executor down and closing and clearing each holder, while onLowMemory only empties the image
 * loader's caches.
 */
package org.test.flashtest;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;

import app.bitmapcache.ViewerSettings;
import app.database.RecentFileDb;
import app.filesort.FileSortDatabase;
import app.history.HistoryDatabase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import app.image.SystemImageLoader;
import app.settings.AppPaths;
import app.settings.AppPrefs;
import app.bellador.SmbSettingDatabase;
import app.store.DbManager;
import components.ComponentUtils;
import favorite.FavoriteDatabase;
import ftp.remotesite.DatabaseHolder;
import tasks.TaskExecutor;
import org.sellatec.appmgr.db.UserDefineAssociateAppDbController;
import org.jalvovia.ui.HttpServerService;
import org.dalvero.zipperplus.R;
import org.test.flashtest.pref.ThemePreferences;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.viewer.text.LongText.TextCache;
import org.test.flashtest.webbrowser.WebBrowserDownloadActivity;
import encoding.LocaleEncodingResolver;
import stream.DirectoryCleaner;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageViewerApp extends MultiDexApplication {
	
	/**
	 * Reached through getCacheManager(). It is null before initialize() opens it, if its opening
	 * throws, and after releaseResources().
	 */
	private static RecentFileDb cacheManager;
	/**
	 * The public holders below are closed and reset to null in releaseResources(). Those opened in
	 * initialize() share one try block, so a failure in one constructor or open() leaves it and
	 * every later holder in that block null.
	 */
	public static DatabaseHolder bookmarkStore;
	public static FavoriteDatabase thumbnailCache;
	public static DbManager imageLoader;
	public static HistoryDatabase historyDb;
	public static SmbSettingDatabase fileIndex;
	public static org.test.flashtest.minecraft.db.DbManager minecraftDb;
	public static UserDefineAssociateAppDbController appManagerDb;
	public static FileSortDatabase downloadManager;
	
	/**
	 * Created when the class loads, started in initialize() and shut down by releaseResources().
	 * Work reaches it through getTaskExecutor().
	 */
	private static TaskExecutor taskExecutor = new TaskExecutor();	
	
	/**
	 * Both handlers are built in onCreate on the main thread, so both bind to the main looper.
	 */
	public Handler mainHandler;
	public Handler workerHandler;
	
	public boolean appInitialized = false;
	public boolean appStarted = false;
	
	public static AtomicBoolean reloadPending = new AtomicBoolean();	
	public static AtomicBoolean scanInProgress = new AtomicBoolean();
	public static AtomicBoolean shutdownRequested = new AtomicBoolean(false);	
	
	/**
	 * Becomes true only on API levels 24 to 27, and only when the reflective StrictMode call
	 * succeeds.
	 */
	public boolean strictModeDisabled = false;
	/** Whether the archive engines were tried, and whether that failed (checked once per process). */
	public boolean nativeLibTried = false;
	public boolean nativeLibFailed = false;
	
	/**
	 * Stays null until onCreate assigns it, so getInstance() returns null before that point.
	 */
	public static ImageViewerApp instance = null;
	
	/**
	 * The Runnable runs on the executor's thread, so the ViewerSettings fields it writes may still
	 * be unset when initialize() and onCreate return.
	 */
	private void loadPreferencesAsync() {
		getTaskExecutor().execute(new Runnable() {
			@Override
			public void run() {
				ViewerSettings.getInstance().archiveType = AppPrefs.getStringPrefOr(ImageViewerApp.this, "pref_archive_type", "zip");
				
				// initEncoding() runs on this worker thread, not on the main thread.
				initEncoding();
				// Integer.parseInt throws on a stored value that is not numeric. Nothing in the
				// Runnable catches that, so every assignment after this line would be skipped.
				ViewerSettings.getInstance().compressLevel = Integer.parseInt(AppPrefs.getStringPrefOr(ImageViewerApp.this, "pref_compress_level_key", String.valueOf(-1)));
				ViewerSettings.getInstance().mediaScanAfterExtract = AppPrefs.getBooleanPrefOr(ImageViewerApp.this, "pref_start_media_scan_extracted", true);
				ViewerSettings.getInstance().scrollVertical = AppPrefs.getBooleanPrefOr(ImageViewerApp.this, "use_turo_archive_zip", false);
				
				String s = AppPrefs.getStringPrefOr(ImageViewerApp.this, "fb_how_copy_display_key", String.valueOf(0));
				ViewerSettings.getInstance().copyDisplayMode = Integer.parseInt(s);
				// The current field value is the fallback, so the field keeps its initial value
				// until initialize() has stored "fb_enable_dnd".
				ViewerSettings.getInstance().dragAndDropEnabled = AppPrefs.getBooleanPrefOr(ImageViewerApp.this, "fb_enable_dnd", ViewerSettings.getInstance().dragAndDropEnabled);
				
				ViewerSettings.getInstance().selectBrowserViewType = AppPrefs.getIntPrefOr(ImageViewerApp.this, "sel_file_browser_viwetype_key", 1);
				ViewerSettings.getInstance().copyType = AppPrefs.getIntPrefOr(ImageViewerApp.this, "sel_file_browser_copytype_key", 1);
				ViewerSettings.getInstance().useCurrentFolderForPreview = AppPrefs.getBooleanPrefOr(ImageViewerApp.this, "PREF_USE_CURRENT_FOLDER_FOR_PREVIEW_ZIP", false);
				ViewerSettings.getInstance().rootBrowserNoticeSeen = AppPrefs.getBooleanPrefOr(ImageViewerApp.this, "pref_checked_msg_root_browser", false);
				ViewerSettings.getInstance().transportNoticeSeen = AppPrefs.getBooleanPrefOr(ImageViewerApp.this, "pref_checked_msg_transport_act", false);
				ViewerSettings.getInstance().underline = true;
				ViewerSettings.getInstance().zipUserGuideShown = AppPrefs.getBooleanPrefOr(ImageViewerApp.this, "pref_shown_zip_user_guide_key", false);
				ViewerSettings.getInstance().showPassword = AppPrefs.getBooleanPrefOr(ImageViewerApp.this, "pref_show_password_key", true);
				try {
					// Directory failures are only logged, so the rest of the loading continues.
					FileUtils.ensureWritableDirectory(AppPaths.zipperRootDir);
					FileUtils.ensureWritableDirectory(AppPaths.tempDeleteDir);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}

				// Build.VERSION.SDK is the API level as a string, so it is parsed here.
				int api = Integer.parseInt(Build.VERSION.SDK);
				// showFlashPlayerNotice is set only when the API level is 7 or higher, the preference is
				// on, and the named package is not installed.
				if (api >= 7 && AppPrefs.getInstance().getNoSeeNoFlashDlg(ImageViewerApp.this) && !FileIntentUtils.isAppInstalled(ImageViewerApp.this, "com.adobe.flashplayer")){
					AppLog.logDebug("Zipper", "not found adobe flash player");
					ViewerSettings.getInstance().showFlashPlayerNotice = true;
                }
				
				try {
					// The download activity component is enabled or disabled to follow this
					// preference, which defaults to true.
					ViewerSettings.getInstance().downloadActivityEnabled = AppPrefs.getBooleanPrefOr(ImageViewerApp.this, "pref_enable_all_filedownload", true);
					ComponentName cname = new ComponentName(ImageViewerApp.this, WebBrowserDownloadActivity.class);
					ComponentUtils.setEnabled(getPackageManager(), cname, ViewerSettings.getInstance().downloadActivityEnabled);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				
				try {
					// The temp delete directory is wiped and recreated, and the root directory
					// gets its no-media marker, only when HttpServerService reports that it is not
					// running. Otherwise all three steps are skipped.
					if (!HttpServerService.isRunning()) {
						try {
							FileUtils.deleteRecursively(new File(AppPaths.tempDeleteDir));
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
						String dataPath = AppPaths.zipperRootDir;
						FileUtils.ensureWritableDirectory(dataPath);
						FileUtils.ensureWritableDirectory(AppPaths.tempDeleteDir);
						FileIntentUtils.createNoMediaFile(new File(dataPath));
					}

					// getDir returns the app-private "app_TempDir" directory and creates it if it
					// is absent, so the exists() check guards the cleaning.
					File tmpDir = ImageViewerApp.this.getDir("TempDir", Context.MODE_PRIVATE);
					if (tmpDir.exists()) {
						try {
							DirectoryCleaner.clean(tmpDir);
						} catch (IOException e) {
							AppLog.logThrowable(e);
						}
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				// debuggableBuild is true only for builds whose manifest marks the application
				// debuggable.
				ViewerSettings.getInstance().debuggableBuild = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			}
		});
	}
	
	/**
	 * Resolves the archive encoding and keeps it in ViewerSettings. A stored non-empty value is
	 * used as is. Otherwise the locale's encoding is accepted only if it equals, ignoring case, an
	 * entry of R.array.ftpencodingvalues, and "UTF-8" is used if it does not. The chosen value is
	 * stored, so later runs take the first path.
	 */
	private void initEncoding() {
		AppPrefs pref = AppPrefs.getInstance();
		String key = pref.getZipEncoding(this, "");
		String sys = "";
		if (TextUtils.isEmpty(key)) {
			LocaleEncodingResolver resolver = new LocaleEncodingResolver();
			String localeEncoding = resolver.resolve(Locale.getDefault());
			// The resolver is released as soon as the single lookup has finished.
			resolver.release();
			if (StringUtils.isNotEmpty(localeEncoding)) {
				String lowerSys = localeEncoding.toLowerCase();
				String[] list = getResources().getStringArray(R.array.ftpencodingvalues);
				for(int i=0; i<list.length; i++){
					// Only the comparison ignores case. sys keeps the resolver's own spelling, so
					// "shift_jis" matched against "Shift_JIS" stores "shift_jis".
					if(list[i].toLowerCase().equals(lowerSys)){
						sys = localeEncoding;
						break;
					}
				}
			}
			// Example: an empty resolver result, or one not found in the array, leaves sys as "",
			// so key becomes "UTF-8".
			key = TextUtils.isEmpty(sys) ? "UTF-8" : sys;
			
	        
			// getInstance() is non-null here because onCreate sets instance before initialize() queues this
			// work.
			AppPrefs.getInstance().putZipEncoding(ImageViewerApp.getInstance(), key);
		}
		
		// Runs on both paths, so encoding always ends up holding either the stored value or the
		// newly chosen one.
		ViewerSettings.getInstance().encoding = key;
	}

	private void shutdownTasks() {
		taskExecutor.shutdown();
	}
	
	public static ImageViewerApp getInstance() {
		return instance;
	}
	/**
	 * Returns null until initialize() has opened the database, and again after releaseResources().
	 */
	public static RecentFileDb getCacheManager() {
		return cacheManager;
	}
	
	public static TaskExecutor getTaskExecutor() {
		return taskExecutor;
	}
	
	/**
	 * The executor is shut down first, and then each open holder is closed and nulled, so a second
	 * call skips the holders already released. All steps share one try, so an exception logs and
	 * skips every later close, including the text cache.
	 */
	public void releaseResources() {
		try {
			shutdownTasks();
			if(cacheManager!=null) {
				cacheManager.close();
				cacheManager = null;
			}

			if(bookmarkStore!=null) {
				bookmarkStore.close();
				bookmarkStore = null;
			}
			
			if(thumbnailCache!=null) {
				thumbnailCache.close();
				thumbnailCache = null;
			}
			
			if(imageLoader!=null) {
				// DbManager is closed through its underlying database object, and the holder is
				// cleared even when that object is null.
				if(imageLoader.getDatabase()!=null) {
					imageLoader.getDatabase().close();
				}
				imageLoader = null;
			}
			
			if(historyDb!=null) {
				historyDb.close();
				historyDb = null;
			}
			
			if(fileIndex!=null) {
				fileIndex.close();
				fileIndex = null;
			}
			
			if(minecraftDb!=null){
				minecraftDb.CloseDB();
				minecraftDb = null;
			}

            if(appManagerDb!=null){
            	appManagerDb.CloseDB();
            	appManagerDb = null;
            }
			
			if(downloadManager!=null){
				downloadManager.close();
				downloadManager = null;
			}
			
			// Runs after the holders above, and uses the static instance rather than this.
			TextCache.forContext(getInstance()).close();
		} catch(Exception e) {
			AppLog.logThrowable(e);
		}
	}
	
	/**
	 * The order matters. The executor must be started before loadPreferencesAsync() queues work at
	 * the end, and absent preference keys are written before the reads that follow.
	 */
	public void initialize() {
		try {
			MobileAds.initialize(this);
		} catch(Exception e) {
			AppLog.logThrowable(e);
		}
		
		int api = Build.VERSION.SDK_INT;
		// VERSION_CODES.N is 24 and P is 28, so only API levels 24 through 27 try the reflective
		// call.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N && api<Build.VERSION_CODES.P) {
			// disable the FileUriExposedException check through reflection
			try {
				Method method = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				method.invoke(null);
				strictModeDisabled = true;
			} catch (Throwable e) {
				AppLog.logThrowable(e);
			}
		}
		
		// The disk cache is 100 × 1024 × 1024 = 104,857,600 bytes and the memory cache is 50,000
		// bytes. LIFO ordering means the most recently queued image tasks run first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCacheSize(100 * 1024 * 1024) // 100MB
				.memoryCacheSize(50000)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.imageDecoder(new SystemImageLoader())
				.build();
		// The global ImageLoader has to be initialized before any part of the app loads images
		// through it.
		ImageLoader.getInstance().init(config);

		// Must happen before loadPreferencesAsync() at the end of this method, which hands its
		// Runnable to this executor.
		taskExecutor.start();
		
		try {
			cacheManager = new RecentFileDb(this);
			cacheManager.open();
			
			bookmarkStore = new DatabaseHolder(this);
			bookmarkStore.open();
			
			thumbnailCache = new FavoriteDatabase(this);
			thumbnailCache.open();
			
			imageLoader = new DbManager(this);
			imageLoader.open();
			
			historyDb = new HistoryDatabase(this);
			historyDb.open();
			
			fileIndex = new SmbSettingDatabase(this);
			fileIndex.open();

			downloadManager = new FileSortDatabase(this);
			downloadManager.open();
		} catch(Exception e) {
			AppLog.logThrowable(e);
		}
		
		try {
			// A version lookup failure is only logged and leaves versionName unset.
			PackageManager pm = getPackageManager();
			PackageInfo pInfo;
			pInfo = pm.getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			ViewerSettings.getInstance().versionName = version;
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.logThrowable(e);
		}
		
		// The package name becomes lastTitle, and only the package named here turns autoRotate
		// off.
		String name = getPackageName();
		ViewerSettings.lastTitle = name;
		if("org.dalvero.zipperplus".equals(name)){
			ViewerSettings.autoRotate = false;
		}
		// Each has/put pair below writes a default only when the key is absent, so a value the
		// user has chosen is never overwritten. The reads further down then find a stored value.
		boolean d = AppPrefs.getInstance().hasShowLineNumber(this);
		if(!d){
			AppPrefs.getInstance().putShowLineNumber(this, true);
		}
		
		d = AppPrefs.hasPref(this, "pref_show_scrollnumber");
		if(!d){
			AppPrefs.putBooleanPref(this, "pref_show_scrollnumber", true);
		}
		
		d = AppPrefs.getInstance().hasSyntaxHighlight(this);
		if(!d){
			AppPrefs.getInstance().putSyntaxHighlight(this, true);
		}
		
		d = AppPrefs.getInstance().hasFontType(this);
		if(!d){
			AppPrefs.getInstance().putFontType(this, "NORMAL");
		}
		
		d = AppPrefs.getInstance().hasFontSize(this);
		if(!d){
			AppPrefs.getInstance().putFontSize(this, "14");
		}
		
		d = AppPrefs.hasPref(this, "pref_compress_level_key");
		// Stored as the string "-1", the same fallback the async loader passes to
		// Integer.parseInt.
		if(!d){
			AppPrefs.putStringPref(this, "pref_compress_level_key", String.valueOf(-1));
		}
		
		d = AppPrefs.hasPref(this, "pref_fast_scrollbar");
		if(!d){
			// fastScrollbar still holds its ViewerSettings initial value here, because it is read from
			// this key only further down.
			AppPrefs.putBooleanPref(this, "pref_fast_scrollbar", ViewerSettings.getInstance().fastScrollbar);
		}
		
		d = AppPrefs.hasPref(this, "pref_move_lastpos");
		if(!d) {
			AppPrefs.putBooleanPref(this, "pref_move_lastpos", ViewerSettings.getInstance().moveToLastPosition);
		}
	
		// Each read from here on uses the current ViewerSettings value as its fallback, unless it
		// names an explicit default such as Color.BLACK or 0.
		ViewerSettings.getInstance().showLineNumbers = AppPrefs.getInstance().getShowLineNumber(this);
		ViewerSettings.getInstance().showScrollNumber = AppPrefs.getBooleanPrefOr(this, "pref_show_scrollnumber", ViewerSettings.getInstance().showScrollNumber);
		ViewerSettings.getInstance().scrollNumberColor = AppPrefs.getIntPrefOr(this, "pref_scrollnumber_font", ViewerSettings.getInstance().scrollNumberColor);
		ViewerSettings.getInstance().syntaxHighlight = AppPrefs.getInstance().getSyntaxHighlight(this);
		ViewerSettings.getInstance().syntaxHighlightTheme = AppPrefs.getIntPrefSafe(this, "pref_syntax_highlight_theme", ViewerSettings.getInstance().syntaxHighlightTheme);
		ViewerSettings.getInstance().searchCaseSensitive = AppPrefs.getBooleanPrefOr(this, "pref_search_casesensitive", ViewerSettings.getInstance().searchCaseSensitive);
		ViewerSettings.getInstance().moveToLastPosition = AppPrefs.getBooleanPrefOr(this, "pref_move_lastpos", ViewerSettings.getInstance().moveToLastPosition);
		ViewerSettings.getInstance().useActionBar = AppPrefs.getBooleanPrefOr(this, "pref_useactionbar", ViewerSettings.getInstance().useActionBar);
		ViewerSettings.getInstance().fastScrollbar = AppPrefs.getBooleanPrefOr(this, "pref_fast_scrollbar", ViewerSettings.getInstance().fastScrollbar);
		
		ViewerSettings.getInstance().fontType = AppPrefs.getInstance().getFontType(this, ViewerSettings.getInstance().fontType);
		ViewerSettings.getInstance().textSize = AppPrefs.getInstance().getFontSize(this, ViewerSettings.getInstance().textSize);
		ViewerSettings.getInstance().textColor = AppPrefs.getIntPrefOr(this, "pref_font_textcolor", ViewerSettings.getInstance().textColor);
		ViewerSettings.getInstance().useHighlighterColor = AppPrefs.getBooleanPrefOr(this, "pref_use_highlighter_color", ViewerSettings.getInstance().useHighlighterColor);
		ViewerSettings.getInstance().highlightColor = AppPrefs.getIntPrefOr(this, "pref_font_highlightcolor", ViewerSettings.getInstance().highlightColor);
		ViewerSettings.getInstance().useUnderline = AppPrefs.getBooleanPrefOr(this, "pref_use_underline", ViewerSettings.getInstance().useUnderline);
		ViewerSettings.getInstance().underlineColor = AppPrefs.getIntPrefOr(this, "pref_underline_color", ViewerSettings.getInstance().underlineColor);
		ViewerSettings.getInstance().textBackgroundColor = AppPrefs.getIntPrefOr(this, "pref_back_textcolor", Color.BLACK);
		ViewerSettings.getInstance().openWithText = AppPrefs.getInstance().getOpenWithText(this, ViewerSettings.getInstance().openWithText);
		ViewerSettings.getInstance().openWithImage = AppPrefs.getInstance().getOpenWithImage(this, ViewerSettings.getInstance().openWithImage);
		ViewerSettings.getInstance().openWithZip = AppPrefs.getInstance().getOpenWithZip(this, ViewerSettings.getInstance().openWithZip);
		ViewerSettings.getInstance().screenMode = AppPrefs.getInstance().getScreenMode(this, String.valueOf(0));
		ViewerSettings.getInstance().screenRotation = AppPrefs.getInstance().getScreenRotate(this, 0);
		ViewerSettings.getInstance().screenOrientation = AppPrefs.getInstance().getScreenOrientation(this, ViewerSettings.getInstance().screenOrientation);
		ViewerSettings.getInstance().imageQuality = AppPrefs.getInstance().getImageQuality(this, 0);
		// An unparsable stored value throws here. The exception leaves initialize(), is logged by
		// onCreate, and leaves the settings after this point unset.
		ViewerSettings.getInstance().languageIndex = Integer.parseInt(AppPrefs.getStringPrefOr(this, "pref_language_setting", String.valueOf(ViewerSettings.getInstance().languageIndex)));
		
		// Runs after languageIndex has been read, so the stored language is the one applied.
		FileIntentUtils.applyLanguage(this);
		
		ViewerSettings.getInstance().initDateFormat(this);
		// The view type and start screen are stored as strings and parsed to int, with "0" when
		// absent. Neither parse has its own handler.
		String sVal = AppPrefs.getStringPrefOr(this, "fb_viewtype", String.valueOf(0) );  
		int index = Integer.parseInt(sVal);
		ViewerSettings.getInstance().viewType = index;
		sVal = AppPrefs.getStringPrefOr(this, "fb_start_screen", String.valueOf(0) );  
		index = Integer.parseInt(sVal);
		ViewerSettings.getInstance().startScreen = index;

		//--- default home directory
		String homeDir = "";    	
    	// Example: if external storage exists, the home directory defaults to its absolute path.
    	// Otherwise it falls back to "/". A stored "fb_home_dir" takes precedence over both.
    	if(Environment.getExternalStorageDirectory()!=null && Environment.getExternalStorageDirectory().exists()){
    		homeDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    	}
    	if(TextUtils.isEmpty(homeDir)){
    		homeDir = "/";
    	}
    	ViewerSettings.getInstance().homeDir = AppPrefs.getStringPrefOr(this, "fb_home_dir", homeDir);
		boolean tmp = AppPrefs.hasPref(this, "fb_enable_dnd");
		// Only stored here. The async loader reads "fb_enable_dnd" back into dragAndDropEnabled.
		if(tmp == false) {
			AppPrefs.putBooleanPref(this, "fb_enable_dnd", ViewerSettings.getInstance().dragAndDropEnabled);
		}
	    tmp = AppPrefs.hasPref(this, "fb_show_hidden");
		if(tmp == false) {
			AppPrefs.putBooleanPref(this, "fb_show_hidden", ViewerSettings.getInstance().showHiddenFiles);
		}
		// Stored first when absent, then read back, so on a fresh install the field keeps its
		// initial value.
		ViewerSettings.getInstance().showHiddenFiles = AppPrefs.getBooleanPrefOr(this, "fb_show_hidden", ViewerSettings.getInstance().showHiddenFiles);
		sVal = AppPrefs.getStringPrefOr(this, "fb_file_name_display_type_key", String.valueOf(1));
		index = Integer.parseInt(sVal);
		ViewerSettings.getInstance().fileNameDisplayType = index;
		sVal = AppPrefs.getStringPrefOr(this, "fb_file_name_display_maxlen_key", String.valueOf(100));
		// Unlike the parses above, this one has a fallback: a non-numeric stored value gives a
		// maximum length of 100.
		try {
			ViewerSettings.getInstance().fileNameMaxLength = Integer.parseInt(sVal);
		} catch(Exception e) {
			AppLog.logThrowable(e);
			ViewerSettings.getInstance().fileNameMaxLength = 100;
		}
		ViewerSettings.getInstance().padding = 1;
		ViewerSettings.getInstance().leftWingDisplayType = AppPrefs.getIntPrefOr(this, "pref_leftwing_display_type", 0);
		// The key is read with its spelling exactly as stored.
		ViewerSettings.getInstance().rightWingDisplayType = AppPrefs.getIntPrefOr(this, "pref_righttwing_display_type", ViewerSettings.getInstance().rightWingDisplayType);
        ViewerSettings.getInstance().vibrateOnHiddenMenuClick = AppPrefs.getBooleanPrefOr(this, "pref_use_vibrate_hidden_menu_click", ViewerSettings.getInstance().vibrateOnHiddenMenuClick);
        // A parse failure in this block leaves appTheme and altIconPack at whatever they held
        // before the failing line.
        try{
	        sVal = AppPrefs.getStringPrefOr(this, "APP_THEME", "0");
	        index = Integer.parseInt(sVal);
	        
	        ViewerSettings.getInstance().appTheme = index;
	        
	        sVal = AppPrefs.getStringPrefOr(this, "APP_ICON_PACK", "0");
	        // Only the value 1 turns altIconPack on. Any other integer turns it off.
	        if(Integer.parseInt(sVal)==1){
	        	ViewerSettings.getInstance().altIconPack = true;
	        } else {
	        	ViewerSettings.getInstance().altIconPack = false;
	        }
	        // Without custom theme support, appTheme values of 2 or more reset to 0 and full
	        // screen is forced off. Only appTheme 1 then applies the black theme.
	        if(!ThemePreferences.supportsCustomTheme()){
	        	if(ViewerSettings.getInstance().appTheme>=2)ViewerSettings.getInstance().appTheme=0;
	        	ViewerSettings.getInstance().altIconPack=false;
	        }
	        // The black theme is applied to the application context only after the reset above, so
	        // a reset value never reaches setTheme.
	        if(ViewerSettings.getInstance().appTheme==1){
	        	setTheme(R.style.AppCompat_Black900);
	        }
        }catch(Exception e){
        	AppLog.logThrowable(e);
        }
        // Queued last, so the worker reads preferences after the defaults above have been written.
        loadPreferencesAsync();
	}
	
	@Override
	public void onCreate() {
		// Runs first so the platform completes its own setup before this class does its work.
		super.onCreate();
		
		mainHandler = new Handler();
		workerHandler = new Handler();
		
		try {
			// instance is assigned before initialize() because initEncoding() and
			// releaseResources() reach the application through getInstance(), not this.
			instance = this;			
			initialize();
			
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		try {
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated processes, so on devices this release path is
		// not reached through here.
		releaseResources();
		super.onTerminate();
	}

}
