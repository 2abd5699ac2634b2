/*
 * Shows the images of one folder full screen, one at a time, with a thumbnail strip, a thumbnail
 * grid, file details, sharing and deletion. onCreate checks the launching intent and reads the
 * viewer settings. onResume decodes the opened file at once and then creates ImageAdapter, whose
 * background scan fills the image list that the gallery strip and the grid are given. Three
 * picture slots back three flipper views holding the previous, current and next image; neighbors
 * are decoded in background tasks so that a flip can animate to a slot that is already filled, and
 * the end of the in-animation rotates the slot indexes and preloads the next neighbor. GIF files
 * animate on their own thread, a one-second timer thread hides the controls after a pause in
 * touches, and preference changes are applied while the viewer runs.
 */
package org.test.flashtest.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import app.bitmapcache.ImageCache;
import app.bitmapcache.ViewerSettings;
import callback.ResultCallback;
import app.dialog.DialogHelper;
import app.filebrowser.copymove.CachedImage;
import flipview.PictureSlot;
import flipview.Rotate3DAnimation;
import gifdecoder.GifDecoder;
import app.imagebrowser.ImageGridPanel;
import imageloader.ImageLoadThread;
import app.settings.AppPrefs;
import app.filelist.task.FileSorter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.control.UnExceptionImageView;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.pref.AniImageviewPreferences;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

/**
 * image viewer class
 */
public class AniImageViewerActivity extends MyActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final int kind = 1;
    /**
     * Position passed in the selectedImageIndex extra, -1 when absent. onResume shows the opened
     * image with it before the folder scan replaces currentPosition with the index it finds by
     * name.
     */
    private int initialIndex = 0;
    /**
     * File of the image on screen. showImageInternal and advancePicture update it, and the info
     * button reads it for the detail dialog.
     */
    private File currentFile = null;
    private Gallery gallery;
    private ImageView infoButton;
    private BitmapDrawable loadingIcon;
    /** full screen mode */
    private boolean fullscreen = true;
    /**
     * Static, so every instance shares it. applyTransition sets it true for the no_use transition;
     * showNextImage and showPreviousImage then decode directly instead of flipping the
     * ViewFlipper.
     */
    public static boolean noAnimation;

    /**
     * thumbnail view mode<br>
     * 0:gallery<br>
     * 1:thumbnail
     */
    private int viewMode;
    private ViewSwitcher viewSwitcher;

    /**
     * Image count above which the scan sets largeFolder: 51 images give true, 50 give false.
     */
    public final int threshold = 50;
    public boolean largeFolder = false;
    public ImageAdapter imageAdapter;
    /**
     * Folder to scan, taken from the showImageFileDir extra; onResume builds ImageAdapter on it.
     */
    private String folderPath = "";
    /**
     * Sorter from the intent's file_sort extra. It is kept only when sortOrder is 2; otherwise
     * FileScanTask builds one on first use and stores it here.
     */
    private FileSorter sortType;
    /**
     * Sort preference value: 2 keeps the intent's sorter and 1 makes the built sorter descending.
     * A change while the viewer runs closes it in onSharedPreferenceChanged.
     */
    private int sortOrder = 2;

    /**
     * Thumbnail grid. onResume hands it the adapter's images list, and setViewMode scrolls it to
     * the current position when viewMode becomes 1.
     */
    private ImageGridPanel thumbnailView;
    /**
     * Two background thumbnail loaders; getView submits to them in turn, with loaderIndex naming
     * the next one. They are started in onCreate and stopped in onDestroy.
     */
    private ImageLoadThread[] loaders = new ImageLoadThread[2];
    private int loaderIndex = 0;
    private Animation inAnimation;
    private Animation outAnimation;
    private Animation prevInAnimation;
    private Animation prevOutAnimation;

    /**
     * Picture slots and their views, indexed 0 to 2. prevSlot, currentSlot and nextSlot hold a
     * permutation of these indexes that advancePicture rotates after each flip, so images move
     * between slots without views being reassigned.
     */
    private PictureSlot[] pictures = new PictureSlot[3];
    private ViewTouchImage[] pictureViews = new ViewTouchImage[3];
    /**
     * At most one tracked decode per neighbor: nextLoadTask fills nextSlot and currentLoadTask
     * fills prevSlot, as startLoad arranges. Each field is cleared when its task posts its result.
     */
    private BitmapLoadTask nextLoadTask = null;
    private BitmapLoadTask currentLoadTask = null;

    private ViewFlipper viewFlipper;
    private int prevSlot;
    private int nextSlot;
    private int currentSlot;
    /**
     * 1 after a forward flip, -1 after a backward one. advancePicture uses it to pick the rotation
     * direction, and applyTransition uses it to pick the animation pair.
     */
    private int flipDirection = 1;
    /**
     * Rotation passed with every bitmap to the picture views; changed through the
     * screen_rotate_key preference.
     */
    private int screenAngle = 0;
    /**
     * Orientation mode as handled by applyOrientation: 1 portrait, 2 landscape, 0 sensor, -1
     * follow the system auto-rotate setting.
     */
    private int screenOrientation = 0;
    /**
     * imageQuality selects decodeSize: 0 gives 800, or 1024 when more than 50 MB of memory is
     * reported available; 1 gives 2048; any other value leaves the size as it is.
     */
    private int imageQuality = 0;
    private int decodeSize = 800;
    /**
     * True from the start of a flip until advancePicture finishes, so further taps cannot start a
     * second flip on top of the first.
     */
    private boolean flipping = false;
    /**
     * Transition name read from preferences; applyTransition maps it to an animation set.
     */
    private String transitionType = "no_use";
    /**
     * Index of the shown image in the adapter list; -1 before any image is shown and after
     * onDestroy. preloadNext and preloadPrevious do nothing while it is -1.
     */
    private int currentPosition = -1;

    /**
     * Counted down once a second by HideTimerThread; the controls hide when it drops below zero.
     */
    private int hideCountdown;
    /**
     * Loop flag for HideTimerThread, set in startHideTimer and cleared in onDestroy.
     */
    private boolean running;
    private HideTimerThread hideThread = null;
    private DetailFileTask detailTask;
    private ProgressDialog progressDialog = null;
    /**
     * Thread animating the current GIF, or null when none plays.
     */
    private GifPlayerThread gifPlayer;

    /**
     * Wakes each second and decrements hideCountdown. Once the value is negative it asks
     * hideHandler to hide the controls and sets the countdown to 10000, so the hide does not
     * repeat until something resets it. From resetHideCountdown's value 3 the checks see 3, 2, 1,
     * 0 and then -1, so the hide comes on about the fifth tick.
     */
    private class HideTimerThread extends Thread {
        public HideTimerThread() {

        }

        @Override
        public void run() {
            try {
                // The interrupt from onDestroy ends the sleep with an InterruptedException, which
                // the outer handler logs, and the thread ends.
                while (running && !isInterrupted()) {
                    Thread.sleep(1000L);
                    try {
                        if (hideCountdown < 0) {
                            // The timer thread must not touch views, so it sends a message to the
                            // handler bound to the main thread.
                            hideHandler.sendEmptyMessage(1);
                            hideCountdown = 10000;
                        }
                        hideCountdown--;
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * Releases the GIF thread and drops the reference so the next GIF gets a fresh thread, since a
     * Thread object can be started only once.
     */
    private void stopGif() {
        if (gifPlayer != null) {
            gifPlayer.release();
            gifPlayer = null;
        }
    }

    /**
     * viewMode doubles as the ViewSwitcher child index. Switching to the grid scrolls it to the
     * shown image and clears its selection; switching back refreshes the gallery strip.
     */
    private void setViewMode(int mode) {
        viewMode = mode;
        viewSwitcher.setDisplayedChild(viewMode);
        if (viewMode == 1) {
            if (currentPosition >= 0) {
                thumbnailView.scrollToPosition(currentPosition);
                thumbnailView.clearSelection();
            }
        } else {
            if (imageAdapter != null) {
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Three seconds, against the 60 set by startHideTimer, so the controls hide soon after the
     * last touch.
     */
    private void resetHideCountdown() {
        hideCountdown = 3;
    }

    /**
     * Sets one of the two window flags and clears the other so they cannot conflict, relays out
     * the decor view, and saves the choice in the app preferences.
     */
    private void applyFullscreen(boolean onOff) {
        if (onOff) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().getDecorView().requestLayout();
        AppPrefs.getInstance().putImgViewFullscreen(AniImageViewerActivity.this, onOff);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        if (currentPosition >= 0) {
            if (hasNeighbor(0)) {
                CachedImage imageInfo = (CachedImage) imageAdapter.getItem(currentPosition);
                if (imageInfo != null) {
                    try {
                        this.showImageInternal(imageInfo.file, currentPosition, true, true);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
        }
        FileIntentUtils.applyLanguage(this);
        applyOrientation(screenOrientation);
    }

    @Override
    protected void onDestroy() {
        // Stops every background producer before dropping the adapter: the detail task, grid
        // workers, thumbnail loaders, timer, GIF thread and slot decoders. Setting currentPosition
        // to -1 afterwards makes any late preload call return at once.
        super.onDestroy();
        dismissProgress();
        if (detailTask != null) {
            detailTask.stopTask();
            detailTask = null;
        }
        if (thumbnailView != null) {
            thumbnailView.stopWorkers();
        }

        try {
            for (int i = 0; i < loaders.length; i++) {
                if (loaders[i] != null) {
                    loaders[i].stopLoader(false);
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        // The cleared flag ends the loop at its next check, and the interrupt cuts the one-second
        // sleep short.
        running = false;
        try {
            if (hideThread != null) {
                hideThread.interrupt();
                hideThread = null;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        try {
            if (gifPlayer != null) {
                gifPlayer.release();
                gifPlayer = null;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        try {
            if (currentLoadTask != null) {
                currentLoadTask.stopTask();
            }
            if (nextLoadTask != null) {
                nextLoadTask.stopTask();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            currentLoadTask = null;
            nextLoadTask = null;
        }

        try {
            if (imageAdapter != null) {
                // clearImages stops the folder scan and empties the lists on a thread of its own.
                imageAdapter.clearImages();
                imageAdapter = null;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        currentPosition = -1;
        SystemUtils.requestGarbageCollection();
    }

    @Override
    protected void onPause() {
        // Cleanup runs only when the activity is finishing, not on a plain pause: decode tasks are
        // cancelled, drawables are detached from the slot views, and the preference listener
        // registered in onCreate is removed.
        super.onPause();
        if (isFinishing()) {
            try {
                if (currentLoadTask != null) {
                    currentLoadTask.stopTask();
                }
                if (nextLoadTask != null) {
                    nextLoadTask.stopTask();
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                currentLoadTask = null;
                nextLoadTask = null;
            }

            try {
                for (ImageView view : pictureViews) {
                    if (view != null) {
                        Drawable drawable = view.getDrawable();
                        if (drawable != null) {
                            // Clearing the callback stops the drawable from calling back into a
                            // view that is going away.
                            drawable.setCallback(null);
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            pref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // imageAdapter is still null on the first resume, so this block runs once per activity.
        if (imageAdapter == null) {
            try {
                // The opened file is decoded first. With no adapter yet, hasNeighbor is false and
                // no neighbor is preloaded.
                showImage(currentFile, initialIndex, false);
                // Constructing the adapter starts the background folder scan.
                imageAdapter = new ImageAdapter(this, new File(folderPath));
                gallery.setAdapter(imageAdapter);
                // The grid receives the adapter's images list while it is still empty; the scan's
                // onPostExecute fills it later.
                thumbnailView.setImages(imageAdapter.images);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * Deletes the image in the current slot after a yes/no dialog. The delete itself runs through
     * CmdProgressDialog2. Its callback removes the matching entries from the adapter list and
     * shows the image now at the removed index, wrapping to the first image past the end, or
     * closes the viewer when no image is left.
     */
    private void confirmDelete() {
        try {
            // Nothing is asked when the slot's file no longer exists on disk.
            File file = new File(pictures[currentSlot].getPath());
            if (!file.exists()) {
                return;
            }
            final ArrayList<String> paths = new ArrayList<String>();

            StringBuilder sb = new StringBuilder(getString(R.string.explorer_confirm_delete_msg) + "\n");
            String title = getString(R.string.explorer_confirm_delete);
            sb.append(file.getName());
            paths.add(file.getAbsolutePath());

            DialogHelper.showYesNoDialog(this, title, sb.toString(), new ResultCallback<Boolean>() {
                @Override
                public void run(Boolean result) {
                    onConfirmed(result);
                }

                public void onConfirmed(Boolean ok) {
                    if (!ok)
                        return;
                    if (!ok)
                        return;
                    CmdProgressDialog2.show(AniImageViewerActivity.this, 3, getString(R.string.delete_job), "", paths, new ResultCallback<Boolean>() {
                        @Override
                        public void run(Boolean result) {
                            onDeleted(result);
                        }

                        public void onDeleted(Boolean deleted) {
                            if (isFinishing()) {
                                return;
                            }
                            try {
                                int count = getImageCount();
                                if (count >= 1) {
                                    // Ends as the list index of the last removed path; it stays -1
                                    // when no path matched, and then no other image is shown.
                                    int position = -1;
                                    for (int i = 0; i < paths.size(); i++) {
                                        for (int j = 0; j < imageAdapter.images.size(); j++) {
                                            if (paths.get(i).equals(imageAdapter.images.get(j).absolutePath)) {
                                                imageAdapter.images.remove(j);
                                                position = j;
                                                break;
                                            }
                                        }
                                    }
                                    imageAdapter.notifyDataSetChanged();
                                    if (position >= 0) {
                                        // Example: with five images and index 4 deleted, the count
                                        // drops to 4, so index 4 is past the end and the first
                                        // image is shown.
                                        if (position >= imageAdapter.getCount()) {
                                            position = 0;
                                        }
                                        if (position < imageAdapter.getCount()) {
                                            CachedImage imageInfo = (CachedImage) imageAdapter.getItem(position);
                                            if (imageInfo != null) {
                                                try {
                                                    showImage(imageInfo.file, position, true);
                                                } catch (Exception e) {
                                                    AppLog.logThrowable(e);
                                                }
                                            }
                                        }
                                    }
                                }
                                count = getImageCount();
                                // Counted again after the removal; an empty list closes the viewer
                                // with a message.
                                if (count == 0) {
                                    Toasts.showToastDuration(AniImageViewerActivity.this, getString(R.string.msg_close_imageviewer), Toast.LENGTH_SHORT);
                                    finish();
                                }
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            } catch (OutOfMemoryError e) {
                                AppLog.logThrowable(e);
                                SystemUtils.requestGarbageCollection();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * 0 while the adapter does not exist yet or after onDestroy.
     */
    private int getImageCount() {
        return imageAdapter != null ? imageAdapter.getCount() : 0;
    }

    /**
     * Shares the current slot's file through FileIntentUtils, but only when that file still
     * exists.
     */
    private void sendFile() {
        try {
            File file = new File(pictures[currentSlot].getPath());
            if (!file.exists()) {
                return;
            }
            ArrayList<File> paths = new ArrayList<File>();
            paths.add(file);
            FileIntentUtils.shareFiles(this, paths, "");
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Values other than 1, 2, 0 and -1 leave the requested orientation unchanged.
     */
    private void applyOrientation(int flag) {
        switch (flag) {
        case 1:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case 2:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        case 0:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            break;
        // -1 follows the system auto-rotate setting. With it off (0, also the fallback when the
        // setting is absent), the screen is locked to the orientation it has now; with it on, the
        // sensor decides.
        case -1:
            try {
                int sysRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                if (sysRotation == 0) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.imageview_flip);

        viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        gallery = (Gallery) findViewById(R.id.gallery);
        infoButton = (ImageView) findViewById(R.id.infobtn);

        Intent intent = null;
        // A copy of the launching intent stored in the saved state under intent is preferred to
        // getIntent().
        if (savedInstanceState != null) {
            intent = savedInstanceState.getParcelable("intent");
        }
        if (intent == null) {
            intent = getIntent();
        }
        // Both the file and folder extras are required. The viewer closes without them, and also
        // when the file is not a readable regular file.
        if (!intent.hasExtra("showImageFilePath") || !intent.hasExtra("showImageFileDir")) {
            finish();
            return;
        }

        String fileName = intent.getStringExtra("showImageFilePath");
        String folderPath = intent.getStringExtra("showImageFileDir");
        int startIndex = intent.getIntExtra("selectedImageIndex", -1);
        sortType = (FileSorter) intent.getSerializableExtra("file_sort");
        File imageFile = new File(fileName);
        if (!imageFile.isFile() || !imageFile.canRead()) {
            finish();
            return;
        }
        try {
            this.folderPath = folderPath;
            this.currentFile = imageFile;
            initialIndex = startIndex;
        } catch (Exception e) {
            finish();
            return;
        }
        try {
            // The sort preference is stored as a string; if it fails to parse, sortOrder keeps its
            // default of 2.
            String imgLocalSort = AppPrefs.getStringPrefOr(this, "pref_img_sorts_key", String.valueOf(sortOrder));
            sortOrder = Integer.parseInt(imgLocalSort);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        // Only sort order 2 keeps the sorter from the intent. Otherwise the sorter is cleared so
        // that FileScanTask creates one, descending when sortOrder is 1.
        if (sortOrder != 2) {
            sortType = null;
        }

        // gallery configuration
        gallery.setVisibility(View.GONE);
        // The strip stays hidden until the scan finishes. Zero animation duration makes a
        // selection change jump straight to the item.
        gallery.setSelected(true);
        gallery.setAnimationCacheEnabled(false);
        gallery.setAnimationDuration(0);
        gallery.setCallbackDuringFling(false);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Tapping the image already shown does nothing; any other item is decoded
                // directly, without a flip animation.
                if (currentPosition != position) {
                    CachedImage imageInfo = (CachedImage) imageAdapter.getItem(position);
                    if (imageInfo != null) {
                        try {
                            showImage(imageInfo.file, position, false);
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }
                }
            }
        });

        infoButton.setVisibility(View.GONE);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Details are offered only while the file is still readable.
                if (currentFile != null && currentFile.canRead()) {
                    showFileDetail(currentFile);
                }
            }
        });
        loadingIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.file_loading_icon);

        // The timer starts at 60 seconds; the scan's onPostExecute later cuts it to 3.
        startHideTimer();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onPause, and only when the activity is finishing.
        pref.registerOnSharedPreferenceChangeListener(this);
        // The static flag may still hold a value from an earlier instance; applyTransition sets it
        // again once the preference is read.
        noAnimation = false;
        thumbnailView = new ImageGridPanel(this);

        // Slots start as current 0, next 1 and previous 2. advancePicture treats slot numbers as
        // flipper child indexes, comparing currentSlot with the flipper's displayed child after
        // each flip.
        currentSlot = 0;
        pictureViews[currentSlot] = (ViewTouchImage) findViewById(R.id.pic0);
        nextSlot = 1;
        pictureViews[nextSlot] = (ViewTouchImage) findViewById(R.id.pic1);
        prevSlot = 2;
        pictureViews[prevSlot] = (ViewTouchImage) findViewById(R.id.pic2);
        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        // The screen mode setting is a string, parsed into the 0 (gallery) or 1 (thumbnail) view
        // mode.
        viewMode = Integer.parseInt(ViewerSettings.getInstance().screenMode);
        screenAngle = ViewerSettings.getInstance().screenRotation;

        screenOrientation = ViewerSettings.getInstance().screenOrientation;
        applyOrientation(screenOrientation);

        // Example: quality 0 on a device reporting 200 MB available gives 1024, while one
        // reporting 40 MB stays at 800.
        imageQuality = ViewerSettings.getInstance().imageQuality;
        if (imageQuality == 0) {
            decodeSize = 800;
            if (ImageViewerApp.getInstance() != null) {
                int totalMem = SystemUtils.getAvailableMemoryMb(ImageViewerApp.getInstance());
                if (totalMem > 50) {
                    decodeSize = 1024;
                }
            }
        } else if (imageQuality == 1) {
            decodeSize = 2048;
        }

        // The animation preference is read on the shared task executor, and applyTransition runs
        // on that executor thread as well.
        ImageViewerApp.getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                transitionType = AppPrefs.getInstance().getAnimationType(AniImageViewerActivity.this, transitionType);
                applyTransition();
            }
        });

        // Shows the gallery or the grid, as saved in settings, before any image is loaded.
        setViewMode(viewMode);
        // Two thumbnail loader threads, fed in turn by ImageAdapter.getView and stopped in
        // onDestroy.
        for (int i = 0; i < loaders.length; i++) {
            loaders[i] = new ImageLoadThread(this);
            loaders[i].start();
        }
    }

    /**
     * Created while the activity is being constructed on the main thread, so it is bound to the
     * main looper and may change view visibility. Message 1 hides the controls.
     */
    Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                setControlsVisible(false);
            }
        }
    };

    /**
     * running must be true before start, otherwise the timer loop would exit at once.
     */
    private void startHideTimer() {
        running = true;
        hideCountdown = 60;
        hideThread = new HideTimerThread();
        hideThread.start();
    }

    /**
     * Adapter for the gallery strip over the images found in the folder. Its constructor starts
     * FileScanTask, which sorts and filters the folder in the background into pendingImages and
     * then moves them into images on the UI thread. getView fills thumbnails from ImageCache or
     * hands them to the loaders.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;
        private File folder;
        public ArrayList<CachedImage> images;
        /**
         * Set once the scan has published its list; hasNeighbor requires it before any neighbor is
         * preloaded.
         */
        public boolean ready = false;
        private ArrayList<CachedImage> pendingImages;
        private int totalFiles = 0;
        private int selectionIndex = 3;
        private float thumbWidth = 100.0F;
        private float thumbHeight = 66.7F;
        /**
         * Set by clearImages; the next getCount call clears it and notifies the observers.
         */
        private AtomicBoolean dirty = new AtomicBoolean(false);

        private FileScanTask scanTask;

        public ImageAdapter(Context context, File folder) {
            this.context = context;
            this.folder = folder;
            images = new ArrayList<CachedImage>(50);
            pendingImages = new ArrayList<CachedImage>(50);
            // The first attribute of R.styleable.Gallery1 gives the thumbnail background, 0
            // when unset.
            TypedArray styledAttrs = obtainStyledAttributes(R.styleable.Gallery1);
            bgResId = styledAttrs.getResourceId(0, 0);
            styledAttrs.recycle();
            // Thumbnails are 100 by 66.7 dp, converted to whole pixels.
            thumbWidth = (int) DensityUtil.dipToPixel(this.context, thumbWidth);
            thumbHeight = (int) DensityUtil.dipToPixel(this.context, thumbHeight);

            scanTask = new FileScanTask();
            scanTask.startTask(new Void[] { null });
        }

        /**
         * The scan is stopped first so it cannot publish into the lists. The lists are then
         * emptied on a separate thread, and the dirty flag makes the next getCount refresh the
         * views.
         */
        public void clearImages() {
            if (scanTask != null) {
                scanTask.stopTask();
            }
            new Thread() {
                @Override
                public void run() {
                    for (int i = 0; i < images.size(); i++) {
                        CachedImage imageInfo = images.get(i);
                        if (imageInfo.bitmap != null) {
                            imageInfo.bitmap = null;
                        }
                    }
                    images.clear();
                    pendingImages.clear();
                }
            }.start();
            setDirty(true);
        }

        public void setDirty(boolean flag) {
            dirty.set(flag);
        }

        @Override
        public int getCount() {
            // The flag is read and cleared together, so each clearImages call is followed by only
            // one notification.
            if (dirty.get()) {
                dirty.set(false);
                notifyDataSetChanged();
            }
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            try {
                return images.get(position);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Background scan of the folder. doInBackground lists, sorts and filters the files and
         * finds the opened file's index; onPostExecute publishes the list and starts the neighbor
         * preloads. cancelled is checked between steps so that stopTask ends the work early.
         */
        class FileScanTask extends CommonTask<Void, Void, Void> {
            boolean cancelled = false;

            /**
             * The files are sorted in place before filtering, so pendingImages keeps the sorter's
             * order.
             */
            public void collectImages(File[] files) {
                if (files == null || files.length == 0) {
                    return;
                }
                if (sortType == null) {
                    // Built on first use, descending when sortOrder is 1; the new sorter is stored
                    // in sortType and reused.
                    boolean desc = sortOrder == 1;
                    sortType = FileSorter.createSorterWithOptions(32, false, false, true, desc);
                }
                sortType.sortFiles(files);

                for (int i = 0, len = files.length; i < len; i++) {
                    if (cancelled) {
                        return;
                    }
                    File file = files[i];
                    CachedImage imageInfo = new CachedImage(file);
                    // Directories and other entries that are not files are skipped.
                    if (file.isFile()) {
                        imageInfo.entryType = 1;
                        int type = FileUtils2.getFileType(file);
                        // A type is kept only when its 0xf0 bits equal 0x10: 0x12 stays, 0x22
                        // becomes 0. Type 0 files are dropped. The kept type is stored in fileType,
                        // as showFileDetail also does.
                        type = (type & 0xf0) == 16 ? type : 0;
                        imageInfo.fileType = type;
                        if (type != 0) {
                            pendingImages.add(imageInfo);
                        }
                    }
                }
                if (pendingImages != null) {
                    int total = pendingImages.size();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setProgressBarIndeterminateVisibility(true);
            }

            /**
             * Synchronized and guarded by cancelled, so a second call does nothing. cancel(false)
             * lets a running step finish, and the progress spinner is hidden on the UI thread
             * unless the activity is finishing.
             */
            public void stopTask() {
                synchronized (this) {
                    if (!cancelled) {
                        cancelled = true;
                        cancel(false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                setProgressBarIndeterminateVisibility(false);
                            }
                        });
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // A missing or empty folder, or one that cannot be listed, ends the scan with an
                // empty list.
                final File[] files = folder.listFiles();
                if (files == null || files.length == 0) {
                    return null;
                }
                if (cancelled) {
                    return null;
                }
                collectImages(files);

                if (pendingImages != null && pendingImages.size() > 0) {
                    totalFiles = pendingImages.size();
                    if (totalFiles > threshold) {
                        largeFolder = true;
                    } else {
                        largeFolder = false;
                    }
                    if (cancelled) {
                        return null;
                    }
                    selectionIndex = 1;

                    // find the position of the file the viewer was opened with
                    for (int i = 0, len = pendingImages.size(); i < len; i++) {
                        if (cancelled) {
                            return null;
                        }
                        // Files are matched by name only. The first match wins; when none matches,
                        // currentPosition keeps its earlier value.
                        if (pendingImages.get(i).file.getName().equals(currentFile.getName())) {
                            currentPosition = i;
                            break;
                        }
                    }

                } else {
                    return null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread. It always hides the spinner, and unless the scan was
                // cancelled it publishes the list.
                setProgressBarIndeterminateVisibility(false);
                if (cancelled) {
                    return;
                }
                // With exactly one image found, the list is not published: images stays empty and
                // ready stays false, so the strip gets no items and no neighbor is preloaded.
                if (pendingImages.size() == 1) {
                    setControlsVisible(true);
                } else {
                    images.addAll(pendingImages);
                    ready = true;
                    setControlsVisible(true);
                    gallery.setAdapter(imageAdapter);
                    // Position 0 is the strip's default, so only later positions need an explicit
                    // selection.
                    if (currentPosition > 0) {
                        gallery.setSelection(currentPosition);
                    }
                    notifyDataSetChanged();

                    // Preloading needs at least three images so that previous, current and next
                    // are different files. With three images at index 0, the previous one is index
                    // 2 and the next is index 1.
                    if (images.size() > 2) {
                        preloadPrevious();
                        preloadNext();
                    }
                }
                resetHideCountdown();
            }
        }

        int bgResId;

        /**
         * Reuses the recycled view when one is given, otherwise builds a fixed-size thumbnail
         * view. A cached bitmap is set at once; otherwise a request holding a weak reference to
         * the view and the position goes to a loader.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView iv = null;
            try {
                CachedImage imageInfo = (CachedImage) getItem(position);
                if (convertView == null) {
                    iv = new UnExceptionImageView(context);
                    float ivwidth = thumbWidth, ivheight = thumbHeight;
                    iv.setLayoutParams(new Gallery.LayoutParams((int) ivwidth, (int) ivheight));
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    iv.setBackgroundResource(bgResId);
                } else {
                    iv = (ImageView) convertView;
                }
                iv.setTag(Integer.valueOf(position));
                if (imageInfo != null) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(imageInfo.absolutePath);
                    if (bitmap != null) {
                        iv.setImageBitmap(bitmap);
                    } else {
                        CachedImage ii = new CachedImage(imageInfo.file);
                        ii.weakBitmapRef = new WeakReference<ImageView>(iv);
                        ii.position = position;
                        ii.fileType = imageInfo.fileType;

                        // Round robin over the loaders: with two loaders, requests go to 0, 1, 0,
                        // 1 and so on.
                        if (loaderIndex >= loaders.length) {
                            loaderIndex = 0;
                        }
                        loaders[loaderIndex++].submit(ii);
                    }
                }
            } catch (OutOfMemoryError e) {
                AppLog.logThrowable(e);
                SystemUtils.requestGarbageCollection();
            }
            return iv;
        }
    }

    /**
     * Builds 3D rotation pairs around the display center. The outgoing image turns 90 degrees away
     * in 500 ms, while the incoming one waits 500 ms and then turns in from 90 degrees, so the two
     * halves do not overlap. Only the in-animations carry animationListener, so advancePicture
     * runs after the new image has arrived.
     */
    private void loadSpinAnimations() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final float centerX = display.getWidth() / 2.0f;
        final float centerY = display.getHeight() / 2.0f;
        inAnimation = new Rotate3DAnimation(90, 0, centerX, centerY, 1000, false);
        inAnimation.setDuration(500);
        inAnimation.setFillAfter(false);
        inAnimation.setFillBefore(true);
        inAnimation.setStartOffset(500);
        inAnimation.setInterpolator(new DecelerateInterpolator());
        inAnimation.setAnimationListener(animationListener);
        outAnimation = new Rotate3DAnimation(0, -90, centerX, centerY, 1000, true);
        outAnimation.setDuration(500);
        outAnimation.setFillAfter(false);
        outAnimation.setFillBefore(true);
        outAnimation.setInterpolator(new AccelerateInterpolator());
        prevInAnimation = new Rotate3DAnimation(-90, 0, centerX, centerY, 1000, false);
        prevInAnimation.setDuration(500);
        prevInAnimation.setFillAfter(false);
        prevInAnimation.setFillBefore(true);
        prevInAnimation.setStartOffset(500);
        prevInAnimation.setInterpolator(new DecelerateInterpolator());
        prevInAnimation.setAnimationListener(animationListener);
        prevOutAnimation = new Rotate3DAnimation(0, 90, centerX, centerY, 1000, true);
        prevOutAnimation.setDuration(500);
        prevOutAnimation.setFillAfter(false);
        prevOutAnimation.setFillBefore(true);
        prevOutAnimation.setInterpolator(new AccelerateInterpolator());
    }

    /**
     * prevOutAnimation shares the outAnimation object, so both directions fade out the same way.
     */
    private void loadFadeAnimations() {
        inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        inAnimation.setAnimationListener(animationListener);
        outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        prevInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        prevInAnimation.setAnimationListener(animationListener);
        prevOutAnimation = outAnimation;
    }

    private void loadPushAnimations() {
        inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_in);
        inAnimation.setAnimationListener(animationListener);
        outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_out);
        prevInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_in);
        prevInAnimation.setAnimationListener(animationListener);
        prevOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_out);
    }

    private void loadPushBackAnimations() {
        inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_in);
        inAnimation.setAnimationListener(animationListener);
        outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_back);
        prevInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pull_front);
        prevInAnimation.setAnimationListener(animationListener);
        prevOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_out);
    }

    private void loadPivotAnimations() {
        inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_left_in);
        inAnimation.setAnimationListener(animationListener);
        outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_left_out);
        prevInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_right_in);
        prevInAnimation.setAnimationListener(animationListener);
        prevOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_right_out);
    }

    /**
     * The in-animations start 200 ms late, giving the outgoing image a head start.
     */
    private void loadCarrouselAnimations() {
        inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.carrousel_right_in);
        inAnimation.setAnimationListener(animationListener);
        inAnimation.setStartOffset(200);
        outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.carrousel_left_out);
        prevInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.carrousel_left_in);
        prevInAnimation.setStartOffset(200);
        prevInAnimation.setAnimationListener(animationListener);
        prevOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.carrousel_right_out);
    }

    /**
     * Maps the preference name to an animation set. no_use sets noAnimation and returns without
     * touching the flipper, so later moves decode directly; any other unmatched name leaves the
     * animation fields as they were. Once a set is loaded, the pair matching the last flip
     * direction is installed, and any neighbor not yet loaded is preloaded.
     */
    private void applyTransition() {
        if (("translate_both").equals(transitionType)) {
            loadPushAnimations();
        } else if ("translate_new".equals(transitionType)) {
            loadPushBackAnimations();
        } else if ("fade".equals(transitionType) || "Fade".equals(transitionType)) {
            loadFadeAnimations();
        } else if ("pivot".equals(transitionType)) {
            loadPivotAnimations();
        } else if ("spin".equals(transitionType)) {
            loadSpinAnimations();
        } else if ("carrousel".equals(transitionType)) {
            loadCarrouselAnimations();
        } else if ("no_use".equals(transitionType)) {
            noAnimation = true;
            return;
        }

        noAnimation = false;
        if (flipDirection == 1) {
            viewFlipper.setInAnimation(inAnimation);
            viewFlipper.setOutAnimation(outAnimation);
        } else {
            viewFlipper.setInAnimation(prevInAnimation);
            viewFlipper.setOutAnimation(prevOutAnimation);
        }
        // 0 is ViewGroup.PERSISTENT_NO_CACHE, so the flipper keeps no drawing caches after
        // animating.
        viewFlipper.setPersistentDrawingCache(0);
        if (hasNeighbor(2)) {
            final PictureSlot nextBitmap = pictures[nextSlot];
            if (nextBitmap != null && !nextBitmap.isLoaded()) {
                preloadNext();
            }
            final PictureSlot prevBitmap = pictures[prevSlot];
            if (prevBitmap != null && !prevBitmap.isLoaded()) {
                preloadPrevious();
            }
        }
    }

    /**
     * True when the adapter exists, is ready and holds more than i images. hasNeighbor(2)
     * therefore means at least three images, and hasNeighbor(0) means at least one.
     */
    private boolean hasNeighbor(int i) {
        return imageAdapter != null && imageAdapter.getCount() > i && imageAdapter.ready;
    }

    /**
     * Loads the image after the current one into nextSlot, wrapping from the last index to 0; for
     * example, five images at index 4 load index 0. The old drawable's callback is cleared before
     * the slot is refilled, and the decode itself runs in a BitmapLoadTask.
     */
    private synchronized void preloadNext() {
        if (currentPosition == -1) {
            return;
        }

        int nextPosition = currentPosition + 1;
        if (nextPosition >= imageAdapter.getCount()) {
            nextPosition = 0;
        }

        if (pictureViews[nextSlot].getDrawable() != null) {
            if (((BitmapDrawable) pictureViews[nextSlot].getDrawable()).getBitmap() != null) {
                pictureViews[nextSlot].getDrawable().setCallback(null);
            }
        }
        startLoad(nextPosition, nextSlot, false);
    }

    /**
     * Mirror of preloadNext for prevSlot. Index 0 wraps to the last image, so with five images
     * index 0 loads index 4.
     */
    private synchronized void preloadPrevious() {
        if (currentPosition == -1) {
            return;
        }

        int previousPosition = currentPosition - 1;
        if (previousPosition < 0) {
            previousPosition = imageAdapter.getCount() - 1;
        }

        if (pictureViews[prevSlot].getDrawable() != null) {
            if (((BitmapDrawable) pictureViews[prevSlot].getDrawable()).getBitmap() != null) {
                pictureViews[prevSlot].getDrawable().setCallback(null);
            }
        }
        startLoad(previousPosition, prevSlot, true);
    }

    /**
     * The animation pair is set before showNext or showPrevious so the flipper animates in the
     * matching direction, and flipDirection is recorded for advancePicture. Values other than 1
     * and -1 do nothing.
     */
    private void flipPicture(int n) {
        switch (n) {
        case 1:
            viewFlipper.setInAnimation(inAnimation);
            viewFlipper.setOutAnimation(outAnimation);
            viewFlipper.showNext();
            flipDirection = 1;
            break;
        case -1:
            viewFlipper.setInAnimation(prevInAnimation);
            viewFlipper.setOutAnimation(prevOutAnimation);
            viewFlipper.showPrevious();
            flipDirection = -1;
            break;
        }
    }

    /**
     * args are {position, slot}. Loads for the previous image go through currentLoadTask and loads
     * for the next image through nextLoadTask. Starting one stops the earlier task of the same
     * kind, so an outdated request skips the decode if it has not begun and never shows its
     * result.
     */
    private void startLoad(int start, int slot, boolean loadPrevious) {
        if (loadPrevious) {
            if (currentLoadTask != null) {
                currentLoadTask.stopTask();
            }
            currentLoadTask = new BitmapLoadTask();
            currentLoadTask.startTask(new Integer[] { start, slot });
        } else {
            if (nextLoadTask != null) {
                nextLoadTask.stopTask();
            }
            nextLoadTask = new BitmapLoadTask();
            nextLoadTask.startTask(new Integer[] { start, slot });
        }
    }

    public void showImage(File file, int position, boolean flip) {
        showImageInternal(file, position, flip, false);
    }

    /**
     * Shows the file in the current slot, decoding it synchronously on the calling thread at
     * decodeSize; a failed decode is logged and leaves a null bitmap. With at least three images,
     * both neighbors are then preloaded. flip moves the strip selection to the position. Any
     * running GIF is stopped, and a new GIF thread starts when the path ends in .gif in any letter
     * case.
     */
    public void showImageInternal(File file, int position, boolean flip, final boolean configchange) {
        swipeCount = 0;
        currentFile = file;
        currentPosition = position;
        // The slot object is created on first use and afterwards reused with a new path.
        if (pictures[currentSlot] == null) {
            pictures[currentSlot] = new PictureSlot(file.getAbsolutePath());
        } else {
            if (pictureViews[currentSlot].getDrawable() != null) {
                pictureViews[currentSlot].getDrawable().setCallback(null);
            }
            pictures[currentSlot].setPath(file.getAbsolutePath());
        }
        Bitmap bitmap = null;
        try {
            bitmap = pictures[currentSlot].decode(getApplicationContext(), decodeSize);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        pictureViews[currentSlot].setImageBitmap(bitmap, screenAngle);
        if (hasNeighbor(2)) {
            preloadPrevious();
            preloadNext();
        }
        if (flip) {
            gallery.setSelection(position);
        }
        stopGif();
        if (file.getAbsolutePath().toLowerCase().endsWith(".gif")) {
            gifPlayer = new GifPlayerThread();
            gifPlayer.startPlayback(new String[] { file.getAbsolutePath() });
        }
    }

    /**
     * Decodes the whole GIF, then cycles its frames into the current slot view until release
     * clears playing. gifState records the result: 0 before decoding, 1 for zero width or height,
     * 2 for a usable image. Only state 2 switches the view into GIF mode.
     */
    private class GifPlayerThread extends Thread {
        private String gifPath;
        private GifDecoder decoder;
        private int frameIndex;
        /**
         * Floor for the frame delay: a delay below 50 ms, including 0, still waits 50 ms.
         */
        private final int minDelay = 50;
        /** 0: not decoded, 1: no image, 2: has image */
        public int gifState = 0;
        public int loadStage = 0;
        private boolean playing = true;

        public GifPlayerThread() {

        }

        private InputStream openStream() {
            if (gifPath != null) {
                try {
                    return new FileInputStream(gifPath);
                } catch (FileNotFoundException e) {
                    AppLog.logThrowable(e);
                }
            }
            return null;
        }

        /**
         * Ends the frame loop after its current sleep, takes the current slot view out of GIF mode
         * and sets the decoder's moreFrames to false. The decoder's frames are cleared on the UI
         * thread.
         */
        public void release() {
            playing = false;
            pictureViews[currentSlot].setAniGifMode(false);
            if (decoder != null) {
                decoder.moreFrames = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        decoder.clearFrames();
                    }
                });
            }
        }

        /**
         * Starts the thread, so it can be called only once per instance.
         */
        public void startPlayback(String[] args) {
            playing = true;
            gifPath = args[0];
            start();
        }

        @Override
        public void run() {
            // A release that comes before the thread runs makes it exit without decoding.
            if (!playing) {
                return;
            }
            try {
                gifState = 0;
                loadStage = 0;
                decoder = new GifDecoder();
                frameIndex = 0;

                loadStage = 1;
                decoder.readStream(openStream());
                // playing is checked again because release may be called while the stream is being
                // decoded.
                if (playing) {
                    if (decoder.width == 0 || decoder.height == 0) {
                        gifState = 1;
                    } else {
                        gifState = 2;
                    }
                    if (gifState == 2) {
                        pictureViews[currentSlot].setAniGifMode(true);
                        // A single-frame GIF keeps the still image that showImageInternal has
                        // already set.
                        if (decoder.getFrameCount() > 1) {
                            // The first frame shown here is index 1. With three frames, the loop
                            // then shows 2, 0, 1, 2 and so on, each after the delay of the frame
                            // before it.
                            frameIndex++;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap bitmap = decoder.getFrame(frameIndex);
                                    pictureViews[currentSlot].setImageBitmap(bitmap, screenAngle);
                                }
                            });
                            while (playing) {
                                Thread.sleep(Math.max(decoder.getDelay(frameIndex), minDelay));

                                frameIndex++;

                                if (frameIndex >= decoder.getFrameCount()) {
                                    frameIndex = 0;
                                }
                                Bitmap bitmap = decoder.getFrame(frameIndex);
                                pictureViews[currentSlot].setGifFrame(bitmap);
                            }
                        }
                    }
                }
                playing = false;
            } catch (Exception e) {
                AppLog.logThrowable(e);
                playing = false;
            } catch (OutOfMemoryError e) {
                AppLog.logThrowable(e);
                playing = false;
            } finally {
                // A garbage collection is requested however the thread ends.
                SystemUtils.requestGarbageCollection();
            }
        }
    }

    /**
     * With the next slot loaded and animation on, it starts a flip; currentPosition and the slots
     * change later, in advancePicture, when the in-animation ends. A flip already running makes
     * the call do nothing. Otherwise, with more than one image, it moves currentPosition forward,
     * wrapping to 0, and decodes that image directly.
     */
    private void showNextImage() {
        final PictureSlot nextBitmap = pictures[nextSlot];
        if (nextBitmap != null && nextBitmap.isLoaded() && !noAnimation) {
            stopGif();
            if (!flipping) {
                flipping = true;
                flipPicture(1);
            }
        } else {
            if (currentPosition < 0) {
                return;
            }
            int count = getImageCount();
            if (count > 1) {
                if (currentPosition + 1 >= imageAdapter.getCount()) {
                    currentPosition = 0;
                } else {
                    ++currentPosition;
                }
                CachedImage imageInfo = (CachedImage) imageAdapter.getItem(currentPosition);
                if (imageInfo != null) {
                    try {
                        showImage(imageInfo.file, currentPosition, true);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
        }
    }

    private int swipeCount = 0;

    /**
     * Mirror of showNextImage going backward; from index 0 it wraps to the last image.
     */
    private void showPreviousImage() {
        swipeCount = 0;
        final PictureSlot prevBitmap = pictures[prevSlot];
        if (prevBitmap != null && prevBitmap.isLoaded() && !noAnimation) {
            stopGif();
            if (!flipping) {
                flipping = true;
                flipPicture(-1);
            }
        } else {
            if (currentPosition < 0) {
                return;
            }
            int count = getImageCount();
            if (count > 1) {
                if (currentPosition - 1 < 0) {
                    currentPosition = imageAdapter.getCount() - 1;
                } else {
                    --currentPosition;
                }
                CachedImage imageInfo = (CachedImage) imageAdapter.getItem(currentPosition);
                if (imageInfo != null) {
                    try {
                        showImage(imageInfo.file, currentPosition, true);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
        }
    }

    /**
     * Runs after a flip animation ends. It moves currentPosition one step in flipDirection with
     * wrap-around and rotates the three slot indexes the same way: going forward, current 0, next
     * 1 and previous 2 become 1, 2 and 0, so the old current slot becomes the previous one and the
     * old previous slot is reloaded as the new next. It then syncs the strip selection, restarts
     * playback for a loaded .gif and clears flipping.
     */
    private void advancePicture() {
        try {
            if (flipDirection == 1) {
                if (currentPosition + 1 >= imageAdapter.getCount()) {
                    currentPosition = 0;
                } else {
                    ++currentPosition;
                }
                prevSlot = (prevSlot + 1) % 3;
                currentSlot = (currentSlot + 1) % 3;
                nextSlot = (nextSlot + 1) % 3;

                // If the rotated index differs from the child the flipper actually shows, the slot
                // indexes are rebuilt from the displayed child.
                if (currentSlot != viewFlipper.getDisplayedChild()) {
                    currentSlot = viewFlipper.getDisplayedChild();
                    prevSlot = (currentSlot + 1) % 3;
                    nextSlot = (currentSlot + 2) % 3;
                }

                // Only the neighbor in the direction of travel is reloaded; the other neighbor
                // already holds the image just left.
                preloadNext();
            } else {
                if (currentPosition - 1 < 0) {
                    currentPosition = imageAdapter.getCount() - 1;
                } else {
                    --currentPosition;
                }
                // Backward rotation with wrap: current 0 becomes 2, 1 becomes 0.
                prevSlot = (prevSlot == 0) ? 2 : prevSlot - 1;
                currentSlot = (currentSlot == 0) ? 2 : currentSlot - 1;
                nextSlot = (nextSlot == 0) ? 2 : nextSlot - 1;

                if (currentSlot != viewFlipper.getDisplayedChild()) {
                    currentSlot = viewFlipper.getDisplayedChild();
                    prevSlot = Math.abs((currentSlot - 1) % 3);
                    nextSlot = Math.abs((currentSlot - 2) % 3);
                }

                preloadPrevious();
            }
            gallery.setSelection(currentPosition);
            stopGif();
            final PictureSlot currentBitmap = pictures[currentSlot];
            // currentFile follows the slot only when the slot's image has loaded.
            if (currentBitmap != null && currentBitmap.isLoaded()) {
                String path = pictures[currentSlot].getPath();
                currentFile = new File(path);
                if (path.toLowerCase().endsWith(".gif")) {
                    gifPlayer = new GifPlayerThread();
                    gifPlayer.startPlayback(new String[] { path });
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
            Toasts.showToastDuration(AniImageViewerActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT);
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
            Toasts.showToastDuration(AniImageViewerActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
            SystemUtils.requestGarbageCollection();
        } finally {
            flipping = false;
        }
        // Filtering and dithering are turned on for every slot drawable so scaled images draw
        // smoothly.
        for (final ViewTouchImage view : pictureViews) {
            if (view.getDrawable() != null) {
                view.getDrawable().setDither(true);
                view.getDrawable().setFilterBitmap(true);
                view.setDrawingCacheEnabled(true);
                // 1024 * 1024 equals View.DRAWING_CACHE_QUALITY_HIGH.
                view.setDrawingCacheQuality(1024 * 1024);
            }
        }
    }

    public void goPrevious() {
        showPreviousImage();
    }

    public void goNext() {
        showNextImage();
    }

    /**
     * The info button's visibility stands for the controls' state, so a call changes views only
     * when that state flips. The strip is shown only when there is more than one image.
     */
    private void setControlsVisible(boolean visible) {
        if (visible) {
            if (!infoButton.isShown()) {
                if (getImageCount() > 1) {
                    gallery.setVisibility(View.VISIBLE);
                }
                infoButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (infoButton.isShown()) {
                if (getImageCount() > 0) {
                    gallery.setVisibility(View.GONE);
                }
                infoButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds window-coordinate rectangles for the strip and the info button and tests the event's
     * x and y against them. A tap outside both toggles the controls, and a tap on either keeps
     * them visible. It restarts the hide countdown and always returns true.
     */
    public boolean handleTap(MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        resetHideCountdown();
        final Rect galleryHitRect = new Rect();
        gallery.getDrawingRect(galleryHitRect);
        final int[] galleryLocation = new int[2];
        gallery.getLocationInWindow(galleryLocation);
        galleryHitRect.offsetTo(galleryLocation[0], galleryLocation[1]);
        final Rect infoHitRect = new Rect();
        infoButton.getDrawingRect(infoHitRect);
        // The location array is reused for the info button.
        infoButton.getLocationInWindow(galleryLocation);
        infoHitRect.offsetTo(galleryLocation[0], galleryLocation[1]);
        final boolean handled;
        if (!galleryHitRect.contains(x, y) && !infoHitRect.contains(x, y)) {
            if (!(infoButton.isShown())) {
                handled = true;
                setControlsVisible(true);
            } else {
                handled = true;
                setControlsVisible(false);
            }
        } else {
            handled = true;
            setControlsVisible(true);
        }
        return handled;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }
 
    /**
     * Send and delete act on the shown image while the single-image child is displayed, and on the
     * grid otherwise. Returns true for every item, including unknown ones.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_settings:
            Intent i = new Intent(this, AniImageviewPreferences.class);
            startActivity(i);
            break;
        case R.id.menu_fullscreen:
            fullscreen = !fullscreen;
            applyFullscreen(fullscreen);
            break;
        case R.id.menu_thumbnails:
            int mode = 0;
            // Switching away from the single-image view stops the GIF thread before the grid
            // appears.
            if (viewSwitcher.getDisplayedChild() == 0) {
                stopGif();
                mode = 1;
            }
            setViewMode(mode);
            break;
        case R.id.menu_send:
            try {
                if (viewSwitcher.getDisplayedChild() == 0) {
                    sendFile();
                } else {
                    thumbnailView.openSelectedFile();
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            break;
        case R.id.menu_delete:
            try {
                if (viewSwitcher.getDisplayedChild() == 0) {
                    confirmDelete();
                } else {
                    thumbnailView.showMenu();
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }

            break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.imageview_menu, menu);
        return true;
    }

    /**
     * Refreshes the menu each time it opens. The fullscreen icon reflects the current state, the
     * grid toggle is enabled only when there are images, and its label names the view it switches
     * to. In grid mode, delete and send are made visible only when images exist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_fullscreen);
        if (fullscreen) {
            item.setIcon(R.drawable.file_check_icon);
        } else {
            item.setIcon(R.drawable.ic_menu_toggle_holo_light);
        }
        MenuItem itemThumbnail = menu.findItem(R.id.menu_thumbnails);
        MenuItem delete = menu.findItem(R.id.menu_delete);
        MenuItem send = menu.findItem(R.id.menu_send);
        if (imageAdapter.getCount() > 0) {
            itemThumbnail.setEnabled(true);
        } else {
            itemThumbnail.setEnabled(false);
        }
        if (viewMode == 0) { // gallery
            itemThumbnail.setTitle(R.string.menu_item_thumbnails);
            itemThumbnail.setIcon(R.drawable.ic_menu_thumbnail);
            delete.setVisible(true);
            send.setVisible(true);
        } else { // thumbnail
            itemThumbnail.setTitle(R.string.menu_item_gallery);
            itemThumbnail.setIcon(R.drawable.ic_menu_gallery);
            if (imageAdapter.getCount() > 0) {
                delete.setVisible(true);
                send.setVisible(true);
            }
        }
        return true;
    }

    /**
     * Runs on a BitmapLoadTask's background thread. It replaces the slot with a new PictureSlot
     * for the list entry and decodes it at decodeSize; a position outside the list leaves the slot
     * unchanged.
     */
    private void loadBitmapAt(int position, int slot) {
        if (imageAdapter == null) {
            return;
        }
        CachedImage imageInfo = (CachedImage) imageAdapter.getItem(position);
        if (imageInfo != null) {
            pictures[slot] = new PictureSlot(imageInfo.absolutePath);
            try {
                pictures[slot].decode(getApplicationContext(), decodeSize);
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * The background step decodes into pictures[slot]. The result step runs on the UI thread and
     * sets that slot's bitmap on its view at screenAngle unless the task was stopped. It then
     * clears whichever of currentLoadTask or nextLoadTask still points to this task, so startLoad
     * does not stop a finished task.
     */
    private class BitmapLoadTask extends CommonTask {
        private int slot;
        private boolean cancelled = false;

        public BitmapLoadTask() {
        }

        private Boolean loadBitmap(Integer... args) {
            int start = args[0];
            slot = args[1];
            if (!cancelled) {
                AniImageViewerActivity.this.loadBitmapAt(start, slot);
            }
            return true;
        }

        private void showBitmap(Boolean result) {
            super.onPostExecute(result);
            if (!cancelled && !isCancelled()) {
                try {
                    // decode is called again with the same size to get the bitmap for the view.
                    final Bitmap bitmap = pictures[slot].decode(getApplicationContext(), decodeSize);
                    pictureViews[slot].setImageBitmap(bitmap, screenAngle);
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }
            if (currentLoadTask == this) {
                currentLoadTask = null;
            } else if (nextLoadTask == this) {
                nextLoadTask = null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBitmap((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Boolean) result);
        }

        /**
         * cancel(false) does not interrupt a decode in progress. The cancelled flag makes
         * loadBitmap skip the work if it has not started, and makes showBitmap skip the display.
         */
        public void stopTask() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

    }

    /**
     * Attached only to the in-animations. When one ends, advancePicture is posted to run 10 ms
     * later on the flipper instead of inside the callback itself.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            viewFlipper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    advancePicture();
                    flipping = false;
                }
            }, 10);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    /**
     * Starts the detail task only when the extension maps to an image type, meaning its 0xf0 bits
     * equal 0x10; any earlier detail task is stopped first. Files without an extension are
     * ignored.
     */
    public void showFileDetail(File target) {
        String ext = FileUtils2.getFileExtension(target);
        if (StringUtils.isNotEmpty(ext)) {
            int type = FileUtils2.getFileTypeByExtension(ext, target.getName());
            if ((type & 0xf0) == 16) {
                if (detailTask != null) {
                    detailTask.stopTask();
                }

                CachedImage imageInfo = new CachedImage(target);
                imageInfo.fileType = type;

                detailTask = new DetailFileTask(AniImageViewerActivity.this, imageInfo);

                detailTask.startTask(new Void[] { null });
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // any touch down restarts the countdown that hides the controls
        final int action = ev.getAction();
        // Masking removes the pointer index bits, so the check sees only the action itself; the
        // event is always passed on to the views.
        final int actionCode = action & MotionEvent.ACTION_MASK;
        if (actionCode == MotionEvent.ACTION_DOWN) {
            resetHideCountdown();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Applies a changed viewer preference right away. A new animation type reloads the
     * transitions, rotation re-angles all three slot views, orientation is reapplied, quality
     * recomputes decodeSize, and a changed sort order closes the viewer. Rotation, orientation and
     * quality are also written to the shared ViewerSettings.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("animationtype".equals(key)) {
            ImageViewerApp.getTaskExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    transitionType = AppPrefs.getInstance().getAnimationType(AniImageViewerActivity.this, transitionType);
                    applyTransition();
                }
            });
        } else if ("screen_rotate_key".equals(key)) {
            // The current angle is the fallback, so nothing changes unless the stored value
            // differs.
            final int angle = AppPrefs.getInstance().getScreenRotate(this, screenAngle);
            if (screenAngle != angle) {
                screenAngle = angle;
                final int rotateAngle = ViewerSettings.getInstance().screenRotation = screenAngle;
                try {
                    ViewTouchImage view = pictureViews[currentSlot];
                    if (view != null) {
                        view.setAngle(rotateAngle);
                    }
                    view = pictureViews[prevSlot];
                    if (view != null) {
                        view.setAngle(screenAngle);
                    }
                    view = pictureViews[nextSlot];
                    if (view != null) {
                        view.setAngle(screenAngle);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        } else if ("screen_orientation_key".equals(key)) {
            int orientation = AppPrefs.getInstance().getScreenOrientation(this, screenOrientation);
            if (screenOrientation != orientation) {
                screenOrientation = orientation;
                int sorientation = ViewerSettings.getInstance().screenOrientation = screenOrientation;
                applyOrientation(sorientation);
            }
        } else if ("pref_image_quality_key".equals(key)) {
            // Only decodes started after this use the new size; images already on screen keep
            // theirs.
            final int imgQt = AppPrefs.getInstance().getImageQuality(this, imageQuality);
            if (imageQuality != imgQt) {
                imageQuality = imgQt;
                ViewerSettings.getInstance().imageQuality = imageQuality;
                if (imageQuality == 0) {
                    decodeSize = 800;
                    if (ImageViewerApp.getInstance() != null) {
                        int totalMem = SystemUtils.getAvailableMemoryMb(ImageViewerApp.getInstance());
                        if (totalMem > 50) {
                            decodeSize = 1024;
                        }
                    }

                } else if (imageQuality == 1) {
                    decodeSize = 2048;
                }

            }
        } else if ("pref_img_sorts_key".equals(key)) {
            try {
                String imgLocalSort = AppPrefs.getStringPrefOr(this, "pref_img_sorts_key", String.valueOf(sortOrder));

                int sort = Integer.parseInt(imgLocalSort);
                if (sortOrder != sort) {
                    sortOrder = sort;
                    // The list is sorted once per scan, so the new order takes effect when the
                    // viewer is opened again.
                    finish();
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Every orientation request, including those from applyOrientation, passes through here.
     * Requests are dropped on Build.VERSION_CODES.O (API level 26); on other levels they are
     * passed on, and failures are logged.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return;
        }
        try {
            super.setRequestedOrientation(requestedOrientation);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }
}
