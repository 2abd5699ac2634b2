/*
 * Shows the pages of a comic, from an image folder or an archive chosen by file extension, in a
 * swipeable pager. Opening a path sets rootFile/openFile/browseDir and starts a read task;
 * loadComic builds a PageSource, and goToPage selects the first page or the one saved in the
 * history database. Tap zones, swipes and an optional auto-advance thread all go through
 * moveToNextPage/moveToPrevPage, which respect the chosen reading direction and are serialized on
 * pageLock. Each page selection updates currentPath, which saveLastPos writes back to history when
 * a book is switched or the activity exits.
 */
package org.test.flashtest.viewer.comic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import callback.ResultCallback;
import guide.FileActionHelper;
import comicview.ComicPageFragment;
import comicview.ComicViewerContainer;
import org.test.flashtest.viewer.zoom.ViewTouchImage;
import app.history.ComicHistoryDao;
import app.history.ComicHistoryEntry;
import media.UriUtils;
import app.comic.zip.ArchivePageSource;
import app.comic.zip.FolderPageSource;
import app.comic.zip.PageSource;
import app.comic.zip.SevenZipCache;
import app.comic.zip.ZipCache;
import app.comic.zip.ZipPageCache;
import app.settings.AppPrefs;
import app.bitmapcache.ViewerSettings;
import app.filelist.task.FileSorter;
import viewer.thumbnails.ThumbnailPagerAdapter;
import app.touch.RepeatClickListener;

import java.io.File;
import java.lang.ref.WeakReference;

import org.dalvero.zipperplus.R;
import org.json.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.viewer.comic.imgfastloader.GalleryViewPager;
import org.test.flashtest.viewer.text.LongText.control.CustomHiddenMenuImageView;

public class ComicViewerFastActivity extends GalaxyMenuAppCompatActivity implements View.OnClickListener,
        ComicViewerContainer, SharedPreferences.OnSharedPreferenceChangeListener, ViewTouchImage.PageListener, ViewTouchImage.GestureListener {

    // UI components
    private FileActionHelper coachMark;
    /**
     * Full-screen layer whose background starts half-dark and is made transparent on the first
     * page move.
     */
    private ViewGroup controlLayout;
    private View leftTouchArea;
    private View rightTouchArea;
    private Animation fadeOutAnim;
    /**
     * Built once and reused, so removeCallbacks in cancelHideAnimation can find the same instance
     * that was posted.
     */
    private Runnable hidePageRunnable;
    /**
     * Sorting options handed to every PageSource; built once in onCreate from the sort preference.
     */
    private FileSorter imageOptions;

    GalleryViewPager galleryPager;
    ViewTouchImage currentImageView;
    ViewGroup progressLayout;
    public TextView pageText;
    CustomHiddenMenuImageView menuButton;
    RecyclerView thumbnailList;
    SeekBar pageSeekBar;
    ViewGroup seekBarContainer;
    View thumbnailDivider;
    ThumbnailPagerAdapter thumbnailAdapter;

    public ComicPagerAdapter pageAdapter;
    /**
     * Current page provider; replaced under pageLock and reset before being dropped so its
     * resources are released.
     */
    PageSource pageSource;
    /**
     * Entry name of the selected page; empty until a page is selected, and saving is skipped while
     * it is empty.
     */
    String currentPath;

    /**
     * Book the user opened, used as the history key; openFile may later point to the first image
     * inside it.
     */
    File rootFile;
    File openFile;
    String browseDir;

    /**
     * Back press handling needs two presses within 2000 ms; other clicks, non-back keys and menu
     * preparation clear this flag.
     */
    private boolean backPressedOnce = false;
    private long backPressTime = 0;

    // type
    public final int typeFolder = 1;
    /**
     * These values match the case numbers in createPageSource, which is called with them.
     */
    public final int typeZip = 2;
    public final int typeAlz = 3;
    public final int typeEgg = 4;
    public final int typeRar = 5;

    private ReadComicFileTask readTask;
    private SaveLastPosTask saveTask;
    private AutoMoveThread autoMoveThread;
    private RepeatClickListener leftTouchListener;
    private RepeatClickListener rightTouchListener;
    private AutoMoveHandler autoMoveHandler;

    // preference
    final String prefBright = "pref_comic_bright";
    final String prefZoomOpt = "pref_comic_zoomopt";
    final String prefOrientation = "pref_comic_orientation";
    final String prefAutoMoveUse = "pref_comic_automove_use";
    final String prefAutoMoveSeconds = "pref_comic_automove_seconds";
    final String prefReadDirection = "pref_comic_read_direction";
    /**
     * With readNextDirection, "next" raises the pager index; with readPrevDirection it lowers it,
     * so right-to-left reading swaps the meaning of both tap zones.
     */
    final int readNextDirection = 0;
    final int readPrevDirection = 1;
    /**
     * Passed to every page image when it becomes current.
     */
    int zoomOption = 1;
    int brightness;
    DisplayImageOptions viewOptions = new DisplayImageOptions.Builder().considerExifParams(true).build();
    /**
     * Set to 0 by startReadTask and to the clock on each page change; the auto-move handler does
     * nothing while it is 0, so auto paging waits until the first page is shown.
     */
    int startPage = 0;
    int orientation = -1;
    boolean autoMoveEnabled = false;
    int autoMoveSeconds = 5;
    int sourceType;
    private long lastPageChangeTime = 0;
    /**
     * Tracks onResume/onPause so the auto-move thread only fires while the activity is in front.
     */
    private boolean resumed = false;
    int readDirection = readNextDirection;
    /**
     * When true, the saved location is restored on open and the current location saved on switch
     * or exit.
     */
    boolean moveToLastPos = true;
    /**
     * Saved entry name of the page last read in this book, or empty when there is none.
     */
    String lastOpenLoc = "";
    /**
     * Set in onCreate when no page path is known yet; read in onAttachedToWindow to open the
     * options menu.
     */
    private boolean openMenuOnAttach = false;
    /**
     * Cleared once the browser has been shown or when the intent already names a file, so the open
     * dialog appears at most once.
     */
    private boolean showBrowserOnAttach = true;
    private boolean backgroundCleared = false;
    boolean pendingReload;
    boolean historyTrimmed;

    /**
     * Guards swaps of pageSource in loadComic and the index arithmetic of both page moves.
     */
    private Object pageLock = new Object();

    /**
     * Decode size given to each PageSource; onCreate raises it to 1600 when more than 50 of
     * available memory is reported.
     */
    private int decodeSize = 1024;

    /**
     * 0 or 1 from the "pref_cv_img_sorts_key" string preference; 1 sets the last option of the
     * FileSorter to true.
     */
    private int sortType = 0;

    /**
     * Makes the coach mark logic in onWindowFocusChanged run only on the first focus gain.
     */
    private boolean decorShown = false;

    /**
     * Both tap zones go through RepeatClickListener instances kept in fields so auto-move can
     * disable them and onDestroy can release them.
     */
    private void setupTouchListeners() {
        leftTouchListener = new RepeatClickListener(view -> onLeftTouch(view));
        rightTouchListener = new RepeatClickListener(view -> onRightTouch(view));
        leftTouchArea.setOnTouchListener(leftTouchListener);
        rightTouchArea.setOnTouchListener(rightTouchListener);
        menuButton.setOnClickListener(this);
    }

    private void initPageHandler() {
        autoMoveHandler = new AutoMoveHandler(this);
    }

    /**
     * Saves the position of the book being left (without finishing), then switches to the new
     * path; paths that do not exist are ignored, and any failure, such as a file with no parent
     * folder, is only logged.
     */
    private void openPath(String path) {
        saveLastPos(false);
        try {
            File file = new File(path);
            if (file.exists()) {
                rootFile = file;
                openFile = rootFile;
                if (openFile.isDirectory()) {
                    browseDir = openFile.getAbsolutePath();
                } else {
                    browseDir = openFile.getParentFile().getAbsolutePath();
                }
                startReadTask();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Advances one page in reading order, wrapping around at the ends only when the book has more
     * than 3 pages. Example with 10 pages reading forward at index 9: nextIdx is 10, which is not
     * below 10, so it wraps to 0; with 3 pages at index 2 the call does nothing.
     */
    private void moveToNextPage() {
        // The first move removes the dark overlay shown at start-up.
        if (!backgroundCleared) {
            controlLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
            backgroundCleared = true;
        }
        // Holding pageLock keeps the count and index consistent with a concurrent loadComic
        // replacing pageSource.
        synchronized (pageLock) {
            if (galleryPager != null && pageSource != null) {
                int currentIdx = galleryPager.getCurrentItem();
                int totalCount = pageSource.getCount();
                int nextIdx;

                if (readDirection == readNextDirection) {
                    nextIdx = currentIdx + 1;
                    if (nextIdx >= totalCount) {
                        if (totalCount <= 3) return;
                        nextIdx = 0;
                    }
                } else {
                    nextIdx = currentIdx - 1;
                    if (nextIdx < 0) {
                        if (totalCount <= 3) return;
                        nextIdx = totalCount - 1;
                    }
                }
                galleryPager.setCurrentItem(nextIdx);
            }
        }
    }

    /**
     * Mirror of moveToNextPage: steps back in reading order. Reading forward at index 0 of 10
     * pages it wraps to 9; in reverse direction it raises the index instead and wraps from the
     * last page to 0.
     */
    private void moveToPrevPage() {
        synchronized (pageLock) {
            if (!backgroundCleared) {
                controlLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
                backgroundCleared = true;
            }
            if (galleryPager != null && pageSource != null) {
                int currentIdx = galleryPager.getCurrentItem();
                int totalCount = pageSource.getCount();
                int prevIdx;
                if (readDirection == readNextDirection) {
                    prevIdx = currentIdx - 1;
                    if (prevIdx < 0) {
                        // Books of 3 or fewer pages stop at the ends instead of wrapping.
                        if (totalCount <= 3) return;
                        prevIdx = totalCount - 1;
                    }
                } else {
                    prevIdx = currentIdx + 1;
                    if (prevIdx >= totalCount) {
                        if (totalCount <= 3) return;
                        prevIdx = 0;
                    }
                }
                galleryPager.setCurrentItem(prevIdx);
            }
        }
    }


    private void initThumbnailList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        thumbnailList.setLayoutManager(layoutManager);
        // A user drag scrolls the thumbnail list to the same index as the seek bar, so progress
        // values are page indexes. When the list is hidden, ComicViewerActions.showThumbnailList runs
        // first.
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && pageSource != null && pageSource.getCount() > 0) {
                    if (thumbnailList.getVisibility() != View.VISIBLE) {
                        ComicViewerActions.showThumbnailList(ComicViewerFastActivity.this);
                    }
                    thumbnailList.scrollToPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (thumbnailList.getVisibility() != View.VISIBLE) {
                    ComicViewerActions.showThumbnailList(ComicViewerFastActivity.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The seek bar starts hidden until an action shows it.
        ComicViewerActions.hidePageSeekBar(this);
    }

    /**
     * Reuses the options menu resource and handlers; calling onPrepareOptionsMenu also clears the
     * pending back-press state.
     */
    private void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onOptionsItemSelected(item);
                return true;
            }
        });
        popup.inflate(R.menu.comic_viewer_menu);
        onPrepareOptionsMenu(popup.getMenu());
        popup.show();
    }


    /**
     * Stops both the delayed fade start and a running fade; errors are logged and ignored so this
     * can run during teardown.
     */
    private void cancelHideAnimation() {
        try {
            if (hidePageRunnable != null) {
                pageText.removeCallbacks(hidePageRunnable);
            }
            pageText.clearAnimation();
            pageText.setAnimation(null);
            if (fadeOutAnim != null) {
                fadeOutAnim.cancel();
                fadeOutAnim.setAnimationListener(null);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Maps a type number 1 to 5 to a PageSource built with decodeSize and records the matching
     * sourceType. An unknown number returns null and leaves sourceType unchanged, and loadComic
     * then falls back to the folder source.
     */
    private PageSource createPageSource(int type) {
        PageSource source = null;
        // Releases the previous source first; loadComic sets the field to null before calling, so
        // on that path this reset is skipped.
        if (this.pageSource != null) {
            try {
                this.pageSource.reset();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        switch (type) {
            case 1:
                source = new FolderPageSource(decodeSize);
                sourceType = typeFolder;
                break;
            case 2:
                source = new ZipPageCache(this, decodeSize);
                sourceType = typeZip;
                break;
            case 3:
                source = new ArchivePageSource(this, decodeSize);
                sourceType = typeAlz;
                break;
            case 4:
                source = new ZipCache(decodeSize);
                sourceType = typeEgg;
                break;
            case 5:
                source = new SevenZipCache(this, decodeSize);
                sourceType = typeRar;
                break;

        }
        return source;
    }

    /**
     * A zoomed image is scrolled to its left edge before any page change; the page move itself
     * follows the reading direction.
     */
    private void onLeftTouch(View v) {
        if ((pageSource == null) || (pageSource.getCount() == 0)) {
            return;
        }
        if (currentImageView != null && currentImageView.canScrollLeft()) {
            currentImageView.scrollLeft();
            return;
        }
        moveToPrevPage();
    }

    /**
     * Same order as onLeftTouch: scroll a zoomed image right first, then move to the next page in
     * reading order.
     */
    private void onRightTouch(View v) {
        if (pageSource == null || pageSource.getCount() == 0) {
            return;
        }
        if (currentImageView != null && currentImageView.canScrollRight()) {
            currentImageView.scrollRight();
            return;
        }
        moveToNextPage();
    }

    /**
     * The first callback handles the choice between file browser and album; the second receives a
     * path string directly, ignores empty values and shows a toast when the path does not exist.
     */
    private void showOpenDialog() {
        ComicViewerActions.showOpenSourceDialog(this,
                new ResultCallback<ImageSourceType>() {
                    @Override
                    public void run(ImageSourceType type) {
                        if (type == ImageSourceType.File) {
                            // Falls back to external storage root when no folder has been opened
                            // yet.
                            if (browseDir == null || browseDir.length() == 0)
                                browseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                            CmdBrowserDialog fbDlg = CmdBrowserDialog.createDialogWithDbText(
                                    ComicViewerFastActivity.this, getString(R.string.file_opens), browseDir, 30, "",
                                    getString(R.string.open_btn), true, false, new ResultCallback<String[]>() {
                                        @Override
                                        public void run(String[] results) {
                                            if (results != null && results.length >= 1) {
                                                String loadPath = results[0];
                                                openPath(loadPath);
                                            }
                                        }
                                    });
                            fbDlg.setShowZipThumbnails(true);
                        } else if (type == ImageSourceType.Album) {
                            // API 21 and higher use pickImageFromGallery; older versions use the
                            // GET_CONTENT helper.
                            if (Build.VERSION.SDK_INT >= 21) {
                                ComicViewerActions.pickImageFromGallery(ComicViewerFastActivity.this);
                            } else {
                                ComicViewerActions.chooseImageWithGetContent(ComicViewerFastActivity.this);
                            }
                        }
                    }
                },
                new ResultCallback<String>() {
                    @Override
                    public void run(String value) {
                        if (value != null && !value.isEmpty()) {
                            saveLastPos(false);
                            File file = new File(value);
                            if (file.exists()) {
                                rootFile = file;
                                openFile = rootFile;
                                if (openFile.isDirectory()) {
                                    browseDir = openFile.getAbsolutePath();
                                } else {
                                    browseDir = openFile.getParentFile().getAbsolutePath();
                                }
                                startReadTask();
                            } else {
                                showToast(getString(R.string.msg_file_not_exist));
                            }
                        }
                    }
                });
    }

    /**
     * Gets the fragment at the position, if the adapter has one, and makes its image current with
     * the zoom option and this activity as page listener. When the fragment is not a
     * ComicPageFragment, currentImageView keeps its old value.
     */
    void updateCurrentImageView(int position) {
        Fragment f = pageAdapter.getFragment(position);
        if (f != null && f instanceof ComicPageFragment) {
            ComicPageFragment pf = (ComicPageFragment) f;
            currentImageView = pf.getTouchImage();
            currentImageView.setImageZoomOpt(zoomOption);
            currentImageView.setPageMovieListener(this);
        }
    }

    @Override
    public File getRootFile() {
        return rootFile;
    }

    /**
     * Restarts the hide timer on each call: 1000 ms after the last touch or page change a 3000 ms
     * fade starts, and when it ends the page counter becomes invisible, about 4 s in total.
     */
    void scheduleHidePageText() {
        cancelHideAnimation();
        if (hidePageRunnable == null) {
            hidePageRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        fadeOutAnim = AnimationUtils.loadAnimation(ComicViewerFastActivity.this, android.R.anim.fade_out);
                        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                try {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    // Drops any repost that may have been queued while the fade
                                    // ran.
                                    pageText.removeCallbacks(hidePageRunnable);
                                    pageText.setVisibility(View.INVISIBLE);
                                } catch (Exception e) {
                                    AppLog.logThrowable(e);
                                }
                            }
                        });
                        fadeOutAnim.setDuration(3000);
                        pageText.startAnimation(fadeOutAnim);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            };
        }
        // fade out the page text after a delay
        pageText.postDelayed(hidePageRunnable, 1000);
    }

    /**
     * Find page source from the file
     */
    void loadComic() {
        // Runs under pageLock so page moves never see a half-built source; currentPath is cleared
        // so nothing is saved for the old book until a page of the new one is selected.
        synchronized (pageLock) {
            currentPath = "";
            if (openFile == null) openFile = rootFile;
            // Nothing is opened and a toast is shown when neither openFile nor rootFile exists.
            if (openFile == null || !openFile.exists()) {
                showToast(getString(R.string.msg_file_not_exist));
                return;
            }
            if (pageSource != null) {
                try {
                    pageSource.reset();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            pageSource = null;
            if (pageAdapter != null) {
                pageAdapter.setRefreshPending(true);
            }
            try {
                lastOpenLoc = "";
                // The saved location is read from the history row keyed by rootFile's absolute
                // path, in the JSON field "json_last_open_loc"; a missing row or empty JSON leaves
                // lastOpenLoc empty.
                if (moveToLastPos) {
                    ComicHistoryDao dao = new ComicHistoryDao(ImageViewerApp.historyDb);
                    ComicHistoryEntry entity = dao.findByPath(rootFile.getAbsolutePath());
                    if (entity != null) {
                        // get last opened location
                        if (StringUtils.isNotEmpty(entity.jsonData)) {
                            JSONObject jsonobj = new JSONObject(entity.jsonData);
                            lastOpenLoc = jsonobj.getString("json_last_open_loc");
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            // The extension is taken after the last dot, lowercased. Example: "Vol1.CBZ" gives
            // "cbz" and a zip source; "book." has its dot at the last character, so no extension
            // is read and the folder source is used.
            if (openFile.isFile()) {
                String temp = openFile.getName().toLowerCase();
                int extDot = temp.lastIndexOf('.');
                if (extDot >= 0 && extDot < temp.length() - 1) {
                    String ext = temp.substring(extDot + 1);
                    if (ext.equals("zip") || ext.equals("zipx") || ext.equals("cbz") || ext.equals("apk")) {
                        pageSource = createPageSource(typeZip);
                    } else if (ext.equals("rar") || ext.equals("cbr") || ext.equals("7z")) {
                        pageSource = createPageSource(typeRar);
                    } else if (ext.equals("alz")) {
                        pageSource = createPageSource(typeAlz);
                    } else if (ext.equals("egg")) {
                        pageSource = createPageSource(typeAlz);
                    }
                }
            }
            // Directories and files with unknown or missing extensions are read as a folder of
            // images.
            if (pageSource == null) {
                pageSource = createPageSource(typeFolder);
            }
            if (pageAdapter != null) pageAdapter.setRefreshPending(true);
            try {
                // The sorter must be set before open so entries come back in the chosen order.
                pageSource.setListener(imageOptions);
                pageSource.open(openFile);
                // For a folder, openFile becomes the first page's file so saveLastPos, which
                // requires openFile to exist, has a concrete file to check.
                if (sourceType == typeFolder) {
                    if (openFile.isDirectory() && pageSource.getCount() > 0) {
                        openFile = new File(pageSource.getEntryName(0));
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            if (pageAdapter != null) pageAdapter.setRefreshPending(true);
        }
    }

    /**
     * Starts a background save only when restoring is enabled, the book and source exist and a
     * page has been selected. Returns true when the task started; with finishAfter the task then
     * closes the activity, so callers must not finish it themselves.
     */
    boolean saveLastPos(boolean finishAfter) {
        try {
            if (moveToLastPos && openFile != null && openFile.exists() && pageSource != null) {
                if (StringUtils.isNotEmpty(currentPath)) {
                    saveTask = new SaveLastPosTask(rootFile, openFile, currentPath, sourceType, finishAfter);
                    saveTask.startTask((Void) null);
                    return true;
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return false;
    }

    /**
     * Posts to the UI thread so it can be called from background work, and skips the toast if the
     * activity is closing.
     */
    void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                Toasts.showToastDuration(ComicViewerFastActivity.this, msg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Replaces any running thread, and disables both tap zones so manual taps do not compete with
     * auto paging until stopAutoMove.
     */
    void startAutoMove() {
        stopAutoMove();
        autoMoveThread = new AutoMoveThread();
        autoMoveThread.startThread();
        leftTouchListener.disable();
        rightTouchListener.disable();
    }

    /**
     * Synchronized on the activity; a still-loading task is stopped so only the latest request
     * loads, and lastPageChangeTime returns to 0 to pause auto paging until a page is selected.
     */
    synchronized void startReadTask() {
        if (readTask != null) {
            if (readTask.isLoading()) {
                readTask.stopTask();
            }
        }
        readTask = new ReadComicFileTask(this);
        readTask.startTask((Void) null);
        lastPageChangeTime = 0;
    }

    /**
     * Stopping only clears the running flag; the thread ends after its current sleep of up to a
     * second.
     */
    synchronized void stopAutoMove() {
        if (autoMoveThread != null) {
            autoMoveThread.stopThread();
            autoMoveThread = null;
        }
        leftTouchListener.enable();
        rightTouchListener.enable();
    }

    /**
     * Any swipe on the image toggles the page controls regardless of distance.
     */
    @Override
    public void onImageSwipe(float distanceX, float distanceY) {
        ComicViewerActions.togglePageControls(this);
    }

    @Override
    public void onEdgeReached() {
        moveToPrevPage();
    }

    public void onCleanup() {
    }

    /**
     * Each touch-down on a non-empty book shows the page counter again and restarts its hide
     * timer.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if ((pageSource != null) && (pageSource.getCount() > 0)) {
                    if (pageText.getVisibility() != View.VISIBLE) {
                        pageText.setVisibility(View.VISIBLE);
                    }
                    scheduleHidePageText();
                }
            }
            return super.dispatchTouchEvent(event);
        } catch (IllegalArgumentException e) {
            AppLog.logThrowable(e);
            return true;
        }
    }

    /**
     * Reloads all pages and selects a position. Only for position 0 with a saved location is the
     * saved page used instead: if lastOpenLoc is the 12th entry, indexOfName returns 11,
     * currentPath becomes that name and page 11 is selected. A name no longer in the book returns
     * a negative index and page 0 stays.
     */
    public void goToPage(int position) {
        try {
            pageAdapter.refreshAll();
            int selectPosition = position;
            if (moveToLastPos) {
                if (StringUtils.isNotEmpty(lastOpenLoc)) {
                    if (position == 0) {
                        int lastPos = pageSource.indexOfName(lastOpenLoc);
                        if (lastPos >= 0) {
                            currentPath = lastOpenLoc;
                            pageAdapter.zoomLevel = lastPos;
                            selectPosition = lastPos;
                        }
                    }
                }
            }
            AppLog.logDebug("GalleryViewPager", "requestLoadImage()");
            galleryPager.setCurrentItem(selectPosition);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    @Override
    public void onNextSwipe() {
        moveToNextPage();
    }

    /**
     * Request 1 is the settings screen started from the menu, after which the restore setting is
     * reread. Requests 200 and 201 carry a Uri that is turned into a file path and opened; any
     * failure, including a missing Intent, is logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            moveToLastPos = AppPrefs.getBooleanPrefOr(this, "pref_cv_move_lastpos", moveToLastPos);
        } else if (requestCode == 200 || requestCode == 201) { // open file
            if (resultCode == RESULT_OK) {
                AppLog.logVerbose("ComicViewerFastActivity", "Select result OK");
                try {
                    String filePath = UriUtils.getPath(this, data.getData());
                    if (StringUtils.isNotEmpty(filePath)) {
                        openPath(filePath);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

    /**
     * Runs when the window attaches, after onCreate has decided whether to open the menu or the
     * open dialog.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (openMenuOnAttach) {
            try {
                openOptionsMenu();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        if (showBrowserOnAttach) {
            showBrowserOnAttach = false;
            try {
                showOpenDialog();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * A visible seek bar is closed first. Otherwise the first press shows a toast and stores the
     * time, and a second press within 2000 ms stops loading, saves and exits: through the save
     * task when one starts, else through super. A later second press counts as a new first press.
     */
    @Override
    public void onBackPressed() {
        if (seekBarContainer.getVisibility() == View.VISIBLE) {
            ComicViewerActions.hidePageSeekBar(this);
            return;
        }
        if (backPressedOnce && (backPressTime + 2000 > System.currentTimeMillis())) {
            try {
                if (readTask != null && readTask.isLoading()) {
                    readTask.stopTask();
                }
                readTask = null;
                if (saveLastPos(true)) {
                    return;
                }
                super.onBackPressed();
            } catch (Exception e) {
                AppLog.logThrowable(e);
                finish();
            }
        } else {
            backPressedOnce = false;
        }
        if (!backPressedOnce) {
            backPressedOnce = true;
            Toasts.showResToastDuration(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
            backPressTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onClick(View v) {
        // Any click cancels the pending double-back exit.
        backPressedOnce = false;
        if (menuButton == v) {
            try {
                if (ViewerSettings.getInstance().vibrateOnHiddenMenuClick) {
                    SystemUtils.vibrateShort();
                }
                // With the confirmExit setting the popup menu is shown; otherwise a menu key press
                // is simulated to open the options menu.
                if (ViewerSettings.getInstance().confirmExit) {
                    showPopupMenu(v);
                } else {
                    ViewUtil.sendMenuKeyWorkaround(this);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } catch (Error e) {
                AppLog.logThrowable(e);
            }

        } else if (pageSource != null) {
            pageSource.getCount();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        FileIntentUtils.applyLanguage(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, which fix the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        initGalaxyMenu();

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.comicviewer_fast_activity);

        // find views
        controlLayout = (ViewGroup) findViewById(R.id.controlLayout);
        pageText = (TextView) findViewById(R.id.pageTv);
        galleryPager = (GalleryViewPager) findViewById(R.id.galleryPager);
        leftTouchArea = findViewById(R.id.leftBtnLayout);
        rightTouchArea = findViewById(R.id.rightBtnLayout);
        progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
        menuButton = (CustomHiddenMenuImageView) findViewById(R.id.hiddenMenuButton);
        thumbnailList = (RecyclerView) findViewById(R.id.thumbnailRecycler);
        thumbnailDivider = findViewById(R.id.thumbnailDivider);
        pageSeekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBarContainer = (ViewGroup) findViewById(R.id.seekBarBackground);
        progressLayout.setVisibility(View.GONE);
        pageText.setVisibility(View.INVISIBLE);
        setupTouchListeners();
        initThumbnailList();
        // Each page selection updates currentPath, shows a counter such as "(5/20)" for index 4 of
        // 20 pages, updates the seek bar progress, and stamps lastPageChangeTime for auto paging.
        galleryPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                try {
                    if (pageSource == null || galleryPager == null) return;
                    // The pager's current item is read instead of the callback argument; an index
                    // outside the source leaves currentPath and the counter unchanged.
                    int pos = galleryPager.getCurrentItem();
                    int total = pageSource.getCount();
                    if (pos >= 0 && pos < total) {
                        currentPath = pageSource.getEntryName(pos);
                        pageText.setText("(" + (pos + 1) + "/" + total + ")");
                        pageText.setVisibility(View.VISIBLE);
                        scheduleHidePageText();
                        AppLog.logDebug("GalleryViewPager", "Page changed: pos=" + pos + ", path=" + currentPath);
                        ComicViewerActions.updatePageProgress(ComicViewerFastActivity.this, pos);
                    }
                    lastPageChangeTime = System.currentTimeMillis();
                    updateCurrentImageView(pos);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
        if (ImageViewerApp.getInstance() != null) {
            int limit = SystemUtils.getAvailableMemoryMb(ImageViewerApp.getInstance());
            if (limit > 50) {
                decodeSize = 1600;
            }
        }
        currentPath = "";
        zoomOption = AppPrefs.getIntPrefOr(this, prefZoomOpt, zoomOption);
        orientation = AppPrefs.getIntPrefOr(this, prefOrientation, orientation);
        autoMoveEnabled = AppPrefs.getBooleanPrefOr(this, prefAutoMoveUse, autoMoveEnabled);
        autoMoveSeconds = AppPrefs.getIntPrefOr(this, prefAutoMoveSeconds, autoMoveSeconds);
        readDirection = AppPrefs.getIntPrefOr(this, prefReadDirection, readDirection);
        try {
            // The sort type is stored as a string; when absent, the default "0" is written so the
            // preference exists from then on.
            if (AppPrefs.hasPref(this, "pref_cv_img_sorts_key")) {
                sortType = Integer.parseInt(AppPrefs.getStringPrefOr(this, "pref_cv_img_sorts_key", String.valueOf(sortType)));
            } else {
                AppPrefs.putStringPref(this, "pref_cv_img_sorts_key", String.valueOf(sortType));
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        // The sort choice is read only here, which is why onSharedPreferenceChanged tells the user
        // a new sort applies next time.
        if (sortType == 1) {
            imageOptions = FileSorter.createSorterWithOptions(32, false, false, true, true);
        } else {
            imageOptions = FileSorter.createSorterWithOptions(32, false, false, true, false);
        }
        initPageHandler();
        ComicViewerActions.applyScreenBrightness(this);
        ComicViewerActions.applyOrientation(this);
        controlLayout.setBackgroundColor(Color.argb(125, 0, 0, 0));

        // Returning true consumes every touch on the control layer so it does not reach views
        // beneath it.
        controlLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        moveToLastPos = AppPrefs.getBooleanPrefOr(this, "pref_cv_move_lastpos", moveToLastPos);
        try {
            if (getIntent() != null) {
                // An "imagepath" extra that exists starts loading at once and suppresses the open
                // dialog; a missing path leaves both the dialog and the menu to
                // onAttachedToWindow.
                if (getIntent().hasExtra("imagepath")) {
                    rootFile = new File(getIntent().getStringExtra("imagepath"));
                    openFile = rootFile;
                    if (openFile.exists()) {
                        if (openFile.isDirectory()) {
                            browseDir = openFile.getAbsolutePath();
                        } else {
                            browseDir = openFile.getParentFile().getAbsolutePath();
                        }
                        startReadTask();
                        showBrowserOnAttach = false;
                    }
                }
            }
            // currentPath was just cleared above, so this asks for the menu on attach unless it
            // was set meanwhile.
            if (TextUtils.isEmpty(currentPath)) {
                openMenuOnAttach = true;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.comic_viewer_menu, menu);
        return true;
    }

    /**
     * Undoes onCreate's registrations and stops every background worker: pending auto-move
     * messages, the thread, the read task and the fade, then resets the page source.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        if (leftTouchListener != null) {
            leftTouchListener.release();
        }
        if (rightTouchListener != null) {
            rightTouchListener.release();
        }
        if (readTask != null && readTask.isLoading()) {
            readTask.stopTask();
        }
        readTask = null;
        autoMoveHandler.removeMessages(0);
        stopAutoMove();
        cancelHideAnimation();
        try {
            if (pageSource != null) {
                pageSource.reset();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        onCleanup();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the back key keeps the double-back state; any other key release clears it.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressedOnce = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        switch (aItem.getItemId()) {
            case R.id.menu_read_direction:  // read direction
                ComicViewerActions.showReadDirectionDialog(this);
                break;
            case R.id.menu_history_list:
                ComicViewerActions.loadComicHistory(this);
                break;
            case R.id.menu_history_delete:
                ComicViewerActions.showClearHistoryDialog(this);
                break;
            case R.id.menu_zoomopt: // zoom
                ComicViewerActions.showZoomModeDialog(this);
                break;
            case R.id.menu_rotation:  // orientation
                ComicViewerActions.showOrientationDialog(this);
                break;
            case R.id.menu_movepage: // move page
                ComicViewerActions.showPageMoveInput(this);
                break;
            case R.id.menu_bright: // brightness
                ComicViewerActions.showBrightnessDialog(this);
                break;
            case R.id.menu_autopage:
                ComicViewerActions.showAutoMoveDialog(this);
                break;
            case R.id.menu_fileopen:
                // Same two-way choice as showOpenDialog, but a null choice or a closing activity
                // is ignored.
                ComicViewerActions.showFileOrAlbumDialog(this, new ResultCallback<ImageSourceType>() {
                    @Override
                    public void run(ImageSourceType type) {
                        if (type == null) {
                            return;
                        }
                        if (isFinishing()) {
                            return;
                        }
                        if (type == ImageSourceType.File) {
                            if (browseDir == null || browseDir.length() == 0)
                                browseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                            CmdBrowserDialog fbDlg = CmdBrowserDialog.createDialogWithDbText(
                                    ComicViewerFastActivity.this, getString(R.string.file_opens), browseDir, 30, "",
                                    getString(R.string.open_btn), true, false, new ResultCallback<String[]>() {
                                        @Override
                                        public void run(String[] results) {
                                            if (results != null && results.length >= 1) {
                                                String loadPath = results[0];
                                                openPath(loadPath);
                                            }
                                        }
                                    });
                            fbDlg.setShowZipThumbnails(true);
                        } else if (type == ImageSourceType.Album) {
                            if (Build.VERSION.SDK_INT >= 21) {
                                ComicViewerActions.pickImageFromGallery(ComicViewerFastActivity.this);
                            } else {
                                ComicViewerActions.chooseImageWithGetContent(ComicViewerFastActivity.this);
                            }
                        }
                    }
                });
                break;
            case R.id.menu_setting: // settings.
                Intent intent = new Intent(ComicViewerFastActivity.this, ComicViewerPreference.class);
                // Request code 1 makes onActivityResult reread the restore setting on return.
                startActivityForResult(intent, 1);
                break;
            default:
                return super.onOptionsItemSelected(aItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        backPressedOnce = false;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Only the sort preference is watched; it takes effect only at the next start.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("pref_cv_img_sorts_key".equals(key)) {
            Toasts.showResToastDuration(this, R.string.msg_available_on_nexttime_comicviewer, Toast.LENGTH_SHORT);
        }
    }

    /**
     * On the first focus gain only, shows coach mark 8 if FileActionHelper reports it available;
     * the dismiss listener clears the field so the helper can be released.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            return;
        }
        try {
            if (isFinishing()) {
                return;
            }
            if (decorShown) {
                return;
            }
            decorShown = true;
            View rootView = getWindow().getDecorView().getRootView();
            if (rootView != null && FileActionHelper.isAvailable(this, 8)) {
                if (coachMark == null) {
                    coachMark = new FileActionHelper(this, 8);
                    coachMark.setTutorialDismissListener(new Runnable() {
                        @Override
                        public void run() {
                            coachMark.dismiss();
                            coachMark = null;
                        }
                    });
                }
                if (!coachMark.isShowing()) {
                    coachMark.show(rootView);
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * On API level 26 exactly, orientation requests are skipped; on other levels they go to super
     * and errors are logged.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            try {
                super.setRequestedOrientation(requestedOrientation);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    @Override
    public PageSource getPageSource() {
        return pageSource;
    }

    public enum ImageSourceType {File, Album}

    /**
     * Runs auto-paging steps on the thread whose looper it was created on, onCreate's thread. The
     * weak reference means a queued message does not keep a destroyed activity reachable.
     */
    static class AutoMoveHandler extends Handler {
        WeakReference activityRef;

        AutoMoveHandler(ComicViewerFastActivity f) {
            activityRef = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            ComicViewerFastActivity activity = (ComicViewerFastActivity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (msg.what == 0 && !activity.isFinishing()) {
                // Zero means a read task has started but no page has been selected yet, so the
                // step is skipped.
                if (activity.lastPageChangeTime == 0) {
                    return;
                }
                try {
                    // An empty book or a missing current image ends auto paging.
                    if (activity.pageSource == null || activity.pageSource.getCount() == 0) {
                        activity.stopAutoMove();
                        return;
                    }
                    if (activity.currentImageView == null) {
                        activity.stopAutoMove();
                        return;
                    }
                    // A zoomed image is scrolled first, as with taps; only when it cannot scroll
                    // further does the page change. In reverse direction moveToNextPage itself
                    // lowers the index.
                    if (activity.readDirection == activity.readNextDirection) {
                        if (activity.pageSource.getCount() > activity.pageSource.indexOfName(activity.currentPath)) { // move next page
                            if (activity.currentImageView.canScrollRight()) {
                                activity.currentImageView.scrollRight();
                            } else {
                                activity.moveToNextPage();
                            }
                        }
                    } else {
                        if (activity.pageSource.indexOfName(activity.currentPath) > 0) { // move previous page
                            if (activity.currentImageView.canScrollLeft()) {
                                activity.currentImageView.scrollLeft();
                            } else {
                                activity.moveToNextPage();
                            }
                        }
                    }
                    // Restarts the wait so the next step comes autoMoveSeconds later, counted from
                    // this step.
                    activity.lastPageChangeTime = System.currentTimeMillis();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }

            }
        }

    }

    /**
     * Polls once per second and posts message 0 to autoMoveHandler when the activity is resumed
     * and autoMoveSeconds have passed since the last page change. Example: with 5 seconds and a
     * change at t, the first check after t+5 s posts a step. removeMessages first keeps at most
     * one step queued.
     */
    class AutoMoveThread extends Thread {
        public boolean running = false;

        public AutoMoveThread() {

        }

        public void startThread() {
            running = true;
            start();
        }

        public void stopThread() {
            running = false;
        }

        @Override
        public void run() {
            try {
                while (running) {
                    if (resumed) {
                        long period = System.currentTimeMillis() - lastPageChangeTime;
                        if (period > (autoMoveSeconds * 1000)) {
                            autoMoveHandler.removeMessages(0);
                            autoMoveHandler.sendEmptyMessage(0);
                        }
                    }
                    // Skips the sleep after stopThread so the loop ends without the extra second.
                    if (running) {
                        Thread.sleep(1000);
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * Writes the current location to the history row found by imageFile's path, which callers give
     * as rootFile. The size stored is bookFile's length, and page is passed to update unchanged.
     * No row is created when none exists, and failures are only logged.
     */
    class SaveLastPosTask extends CommonTask<Void, Void, Void> {
        private File imageFile;
        private File bookFile;
        private String lastLoc;
        private int page;
        private boolean finishAfter;

        public SaveLastPosTask(File imgFile, File bookFile, String loc, int page, boolean finishAfter) {
            this.imageFile = imgFile;
            this.bookFile = bookFile;
            this.lastLoc = loc;
            this.page = page;
            this.finishAfter = finishAfter;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (bookFile != null && bookFile.exists()) {
                    if (StringUtils.isNotEmpty(lastLoc)) {
                        JSONObject jsonobj = new JSONObject();
                        jsonobj.put("json_last_open_loc", lastLoc);
                        ComicHistoryDao dao = new ComicHistoryDao(ImageViewerApp.historyDb);
                        Integer id = dao.findIdByPath(imageFile.getAbsolutePath());
                        if (id != null) {
                            dao.update(id, page, imageFile.getAbsolutePath(), System.currentTimeMillis(), bookFile.length(), jsonobj.toString());
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return null;
        }

        /**
         * Runs after the write attempt, whether or not it succeeded, so a requested exit still
         * happens.
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (finishAfter) {
                ComicViewerFastActivity.this.finish();
            }
        }
    }
}
