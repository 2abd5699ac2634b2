/*
 * Shows a directory's images full screen, one page per image, starting from the image path and
 * directory passed in the intent. An ImageAdapter lists the images on a background task and fills
 * one shared items list. The thumbnail Gallery, the ImagePagerAdapter pages and the grid
 * controller all read that same list, so adding or removing items affects all three. Selecting a
 * page swaps the active ViewTouchImage, updates currentFile and currentIndex, syncs the Gallery
 * and starts a GifThread for animated items. A HideTimer thread hides the controls after the user
 * stops touching, and two DecodeWorker threads are handed out to pages in turn.
 */
package org.test.flashtest.viewer;

import android.app.Activity;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.SharedElementCallback;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.print.PrintHelper;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.tortarel.FiltersActivity;

import app.filebrowser.copymove.CachedImage;
import app.delete.DeleteConfirmDialog;
import app.filelist.task.CachedFile;
import app.filelist.task.FileSorter;
import app.bitmapcache.ViewerSettings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.imagebrowser.GridSelectionController;
import app.otg.OtgFileUtils;
import app.otg.SafFile;
import app.settings.AppPaths;
import app.settings.AppPrefs;
import pager.FragmentPagerBase;

import gifdecoder.GifDecoder;

import gifimage.GifDrawable;
import showcase.ShowcaseHelper;
import pdfprint.PdfPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import imagepage.DecodeWorker;
import imagepage.ViewerContainer;
import imagepage.ViewerPage;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.control.UnExceptionImageView;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.cropimage.CropImageAct;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.pref.AniImageviewPreferences;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.FileUris;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.print.PrintSettingDialog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.viewer.imgfastloader.GalleryViewPager;
import org.test.flashtest.viewer.text.LongText.control.CustomHiddenMenuImageView;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.f_2;
import uk.co.deanwild.materialshowcaseview.j_2;

public class AniImageViewerFastActivity extends GalaxyMenuAppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ViewerContainer, View.OnClickListener {

	private ViewSwitcher viewSwitcher;
	private Gallery gallery;
	private ViewGroup iconBar;
	private ImageButton listMenuButton;
	private ImageView infoButton;
	private ImageView rotateButton;
	private CustomHiddenMenuImageView hiddenMenuButton;
	private TextView zoomValueText;
	private ImageView microscopeButton;
	private FloatingActionButton tiffFab;
	private GridSelectionController thumbnailController;
	private GalleryViewPager viewPager;
	public ImagePagerAdapter pagerAdapter;
	private int viewMode = 0;
	private final int defaultMode = 1;
	/**
	 * Set while the shared-element enter transition is postponed but not yet started; whichever of
	 * onTransitionReady or the 3-second fallback runs first clears it, so the other does not start
	 * it again.
	 */
	private AtomicBoolean transitionPending = new AtomicBoolean(false);
	private ArrayList imageNameList;
	private DetailFileTask detailTask;
	/**
	 * Stays -1 until the load task finds the opened file by name or a page is selected;
	 * onConfigurationChanged and setViewMode skip their work while it is negative.
	 */
	private int currentIndex = -1;
	private ViewTouchImage currentImageView;
	private boolean showcaseActive;
	private boolean showHiddenFiles;
    private FileSorter sortType;
	private File currentFile = null;
	/**
	 * Longest-side limit handed to the DecodeWorkers and to the filter editor; set from
	 * imageQuality in onCreate and when that preference changes.
	 */
	private int maxImageSize = 1024;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView or it has no effect.
		// appTheme 1 is dark, 2 and 3 are light; any other value keeps the manifest theme.
		int brightness = ViewerSettings.getInstance().appTheme;

		if (brightness == 1) {
			this.setTheme(R.style.AppCompat_NoActionBar_Black900);
		} else if (brightness == 2 || brightness == 3) {
			this.setTheme(R.style.AppCompat_NoActionBar_White);
		}

		// requestWindowFeature has to run before any content is added to the window, so it comes
		// before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.imageview_flip_fast);
		viewSwitcher = (ViewSwitcher) this.findViewById(R.id.switcher);
		gallery = (Gallery) this.findViewById(R.id.gallery);
		iconBar = (ViewGroup) this.findViewById(R.id.iconBarLayout);
		listMenuButton = (ImageButton) this.findViewById(R.id.listMenuBtn);
		infoButton = (ImageView) this.findViewById(R.id.infobtn);
		rotateButton = (ImageView) this.findViewById(R.id.rotateIv);
		zoomValueText = (TextView) this.findViewById(R.id.zoomValueTv);
		microscopeButton = (ImageView) this.findViewById(R.id.microscopeIv);
		hiddenMenuButton = (CustomHiddenMenuImageView) this.findViewById(R.id.hiddenMenuButton);
		tiffFab = (FloatingActionButton) this.findViewById(R.id.tiffFab);

		// intent에서 데이타 유무 체크
		Intent intent = this.getIntent();
		// Stays false unless both the image and its directory resolve, either as plain readable
		// files or as document-API files; false makes the activity finish at the check further
		// down.
		boolean notNeedFinish = false;
		if (intent.hasExtra("showImageFilePath") && intent.hasExtra("showImageFileDir")) {
			String imagePath = intent.getStringExtra("showImageFilePath");
			String imageDir = intent.getStringExtra("showImageFileDir");
			// Kept as initialIndex only on the plain-file path; the load task later replaces it
			// with the index it finds for currentFile's name.
			int idx = intent.getIntExtra("selectedImageIndex", -1);
            // Sorter supplied by the caller; it is discarded below unless the saved sort order is
            // 2, and collectImages builds its own sorter when it is null.
            sortType = (FileSorter) intent.getSerializableExtra("file_sort");
			transitionOnEnter = intent.getBooleanExtra("aniTransitionOnEnter", false);
			imageNameList = intent.getStringArrayListExtra("imageNameList");

			File file = new File(imagePath);
			try {
				// A readable regular file is used directly. Anything else is tried through the
				// document API, where both the image and its directory must resolve before the
				// viewer stays open.
				if (file.isFile() && file.canRead()) {
					this.imageDir = new File(imageDir);
					this.currentFile = file;
					this.initialIndex = idx;
					notNeedFinish = true;
				} else {
					try {
						// A path that is unreadable and does not need the document API cannot be
						// opened at all, so the activity finishes.
						if (!OtgFileUtils.needsDocumentApi(imagePath)) {
							notNeedFinish = false;
						} else {
							DocumentFile docFile = OtgFileUtils.getDocumentFile(this, file,
                                    false, false, OtgFileUtils.OtgOperation.GET);
							if (docFile != null) {
								currentFile = new SafFile(this, docFile.getUri(),
										true, file.getName());
								// file is reused here to point at the directory, so the following
								// lookup resolves the folder rather than the image.
								file = new File(imageDir);
								DocumentFile imgDirFile = OtgFileUtils.getExistingDocument(this, file);
								if (imgDirFile != null) {
									this.imageDir = new SafFile(this, imgDirFile
											.getUri(), true, file
											.getName());
									notNeedFinish = true;
								}
							}
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			} catch (Exception e) {
				// falls through to finish()
			}

			// The menu is set up only when the viewer is going to stay open.
			if (notNeedFinish) {
				initGalaxyMenu();
			}
		}
		if (!notNeedFinish) {
			this.finish();
			return;
		}
		// Read once here; the load task uses it to decide whether names starting with '.' are
		// listed.
		showHiddenFiles = ViewerSettings.getInstance().showHiddenFiles;
		try {
			// The preference is stored as a string. If parsing fails, the default 2 is kept. For
			// example "1" later gives an ascending sorter in collectImages.
			sortOrder = Integer.parseInt(AppPrefs.getStringPrefOr(this, "pref_img_sorts_key", String.valueOf(sortOrder)));
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		// Only order 2 keeps the sorter from the intent. For 1 and any other value, collectImages
		// creates one, ascending only when sortOrder is 1.
		if (sortOrder!=2){
		    sortType = null;
        }
		// application setup
		gallery.setVisibility(View.GONE);
		gallery.setSelected(true);
		gallery.setAnimationCacheEnabled(false);
		// With zero animation and no callbacks during a fling, Gallery selection changes land at
		// once instead of firing intermediate selections.
		gallery.setAnimationDuration(0);
		gallery.setCallbackDuringFling(false);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// A tap on the image already shown does nothing. Otherwise any running GIF is
				// stopped before paging, so its thread does not keep drawing frames into the page
				// being left.
				if (viewPager.getCurrentItem() == position)
					return;
				stopGifThread();
				if (viewPager.getCurrentItem() != position)
					viewPager.setCurrentItem(position, true);
			}
		});

		// INVISIBLE rather than GONE keeps the bar's layout space; the load task shows it once
		// images are found.
		iconBar.setVisibility(View.INVISIBLE);
		infoButton.setOnClickListener(this);
		rotateButton.setOnClickListener(this);
		hiddenMenuButton.setOnClickListener(this);
		microscopeButton.setOnClickListener(this);
		tiffFab.setOnClickListener(this);
		tiffFab.setVisibility(View.GONE);

		// The first countdown is 60 one-second ticks; later touches reset it to 3.
		startHideTimer();

		// Paired with the unregister call in onDestroy, so preference edits made in the settings
		// screen reach onSharedPreferenceChanged while the viewer is alive.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

		thumbnailController = new GridSelectionController(this);
		viewPager = (GalleryViewPager) this.findViewById(R.id.galleryPager);
		viewPager.setContainer(this);
		// Two pages are kept alive on each side of the current one, which matches the plus or
		// minus two range the rotation preference walks through.
		viewPager.setOffscreenPageLimit(2);
		ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				try {
					if (tiffFab.getVisibility() == View.VISIBLE) {
						tiffFab.setVisibility(View.GONE);
					}
					int currentItem = viewPager.getCurrentItem();
					stopGifThread();
					Fragment fragment = pagerAdapter.getFragment(currentItem);
					if (fragment != null && fragment instanceof ViewerPage) {
						ViewerPage frag = (ViewerPage) fragment;
						if (currentImageView != null) {
							currentImageView.release();
						}
						currentImageView = frag.getTouchImage();
						if (currentImageView != null) {
							currentImageView.activate();
						}
						// The pager and the Gallery share imageAdapter.items, so a pager position
						// indexes this adapter directly.
						CachedImage item = (CachedImage) imageAdapter.getItem(position);
						if (item != null) {
							// In this list CachedImage.fileType holds the file type code (see
							// collectImages). Type 16 is the one played frame by frame by
							// GifThread.
							if (item.fileType == 16) {
								// A new thread is created for each animated page, because a Thread
								// can be started only once; stopGifThread above has already ended
								// the previous one.
								gifThread = new GifThread();
								gifThread.startDecoding(new String[] { item.absolutePath });
							}
							// Menu actions, the info button, sending and deleting all act on this
							// file, so it must follow the visible page.
							currentFile = item.file;
							currentIndex = position;
							if (gallery.getSelectedItemPosition() != position)
								gallery.setSelection(position);
						}
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
		viewPager.setOnPageChangeListener(onPageChangeListener);

		// The number is the ViewSwitcher child to show: 0 is the pager and 1 is the thumbnail
		// grid.
		viewMode = Integer.parseInt(ViewerSettings.getInstance().screenMode);
		rotationMode = ViewerSettings.getInstance().screenRotation;
		orientationMode = ViewerSettings.getInstance().screenOrientation;
		applyOrientation(orientationMode);

		// Quality 0 gives 1024, or 1600 with the microscope button when more than 50 MB is
		// available. Quality 1 gives 2048. Any other value keeps the 1024 field default.
		imageQuality = ViewerSettings.getInstance().imageQuality;
		if (imageQuality == 0) {
			maxImageSize = 1024;
			if (ImageViewerApp.getInstance() != null
					&& SystemUtils.getAvailableMemoryMb(ImageViewerApp.getInstance()) > 50) {
				maxImageSize = 1600;
				microscopeButton.setVisibility(View.VISIBLE);
			}
		} else if (imageQuality == 1) {
			maxImageSize = 2048;
		}
		setViewMode(viewMode);
		// Used for Gallery thumbnails. resetViewBeforeLoading clears a recycled thumbnail view so
		// it does not show the previous image while the new one loads.
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).build();
		// Both workers are created with the current maxImageSize, started here and shut down in
		// onDestroy; pages obtain them through getDecodeWorker.
		for (int i = 0; i < decoders.length; i++) {
			decoders[i] = new DecodeWorker(this, maxImageSize);
			decoders[i].start();
		}
		// showZoomLabel ignores calls while this is still null.
		uiHandler = new TitleHandler(this);
		setupSharedElementTransition();
	}

	private void setupSharedElementTransition() {
		// The enter transition is postponed only when the caller asked for it, runtime permissions
		// are supported and the file exists; otherwise the window enters without a shared element.
		if (transitionOnEnter && ViewerSettings.supportsRuntimePermissions() && currentFile != null
				&& currentFile.exists()) {
			// Postpone the enter transition; it is started anyway after 3 seconds.
			supportPostponeEnterTransition();
			// Remap the shared element when the visible page is not the initial one.
			setEnterSharedElementCallback(new SharedElementCallback() {
				@Override
				public void onMapSharedElements(List names, Map sharedElements) {
					try {
						// With no active image view the mapping is emptied, so no shared element
						// is animated.
						if (currentImageView == null) {
							names.clear();
							sharedElements.clear();
						}
						else if (initialIndex != viewPager.getCurrentItem()) {
							names.clear();
							names.add(getString(R.string.shared_element_to_ani_imageviewer));
							sharedElements.clear();
							sharedElements.put(getString(R.string.shared_element_to_ani_imageviewer), currentImageView);
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			});
			transitionPending.set(true);
			// Fallback: if no page reports ready within 3000 ms, the transition is started here so
			// the screen is not left waiting.
			viewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						if (transitionPending.get()) {
							supportStartPostponedEnterTransition();
							transitionPending.set(false);
						}
					}
				}
			}, 3000);
		}
	}

	/**
	 * Only the page at currentIndex counts. The flag is cleared before posting so the 3-second
	 * fallback does not start the transition a second time.
	 */
	public void onTransitionReady(int position) {
		if (position == currentIndex) {
			transitionPending.set(false);
			viewPager.post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						supportStartPostponedEnterTransition();
					}
				}
			});
		}
	}

	public boolean isTransitionPending() {
		return transitionPending.get();
	}

	@Override
	public void onConfigurationChanged(final Configuration config) {
		super.onConfigurationChanged(config);

		if (currentIndex >= 0 && hasImageAt(0)) {
			CachedImage item = (CachedImage) imageAdapter.getItem(currentIndex);
			if (item != null) {
				try {
					selectImage(item.file, currentIndex, true, true);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}
		FileIntentUtils.applyLanguage(this);

		applyOrientation(orientationMode);
	}

	/**
	 * decode true also moves the Gallery selection; the pager is moved to idx in every case.
	 */
	public void selectImage(File file, int idx, boolean decode, boolean setPager) {
		if (decode)
			gallery.setSelection(idx);
		viewPager.setCurrentItem(idx);
	}

    public void openDetail(File file) {
        String ext = FileUtils2.getFileExtension(file);
        if (StringUtils.isNotEmpty(ext)) {
            int type = FileUtils2.getFileTypeByExtension(ext, file.getName());
            // Only types whose group under mask 0xf0 is 16 get details, for example 0x12 but not
            // 0x21. Any earlier detail task is stopped first, so only one runs.
            if ((type & 0xf0) == 16) {
                if (detailTask != null) {
                    detailTask.stopTask();
                }
                CachedImage fitem = new CachedImage(file);
                fitem.fileType = type;
                detailTask = new DetailFileTask(this, fitem);
                detailTask.startTask(new Void[] { null });
            }
        }
    }

	public void selectImageAndScroll(File file, int idx, boolean pagerSel) {
		// pagerSel is passed as the decode flag, so it decides whether the Gallery selection moves
		// too.
		selectImage(file, idx, pagerSel, false);
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive; only
	 * what 1 with a non-empty String is shown, anything else is dropped.
	 */
	static class TitleHandler extends Handler {

		WeakReference activityRef;

		TitleHandler(AniImageViewerFastActivity activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AniImageViewerFastActivity activity = (AniImageViewerFastActivity) activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				try {
					switch (msg.what) {
						case 1:
							if (msg.obj instanceof String) {
								String title = (String) msg.obj;
								if (TextUtils.isEmpty(title))
									break;
								activity.showTitle(title, msg.arg1);
								break;
							}
							break;
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}
	};

	private TitleHandler uiHandler;

	private void showTitle(String title, int imageType) {
		zoomValueText.setText(title);
	}

	/**
	 * Pending label messages are removed so only the newest scale is shown. The scale is rounded
	 * to one decimal: 1.26 becomes (int)(1.31 * 10) = 13, then 1.3, giving "x1.3".
	 */
	public void showZoomLabel(float scale, int miniW) {
		if (uiHandler != null) {
			uiHandler.removeMessages(1);
			uiHandler.removeMessages(2);
			Message msg = uiHandler.obtainMessage(1, "x" + (int) ((scale + 0.05) * 10) / 10.0f);
			msg.arg1 = miniW;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Null when the pager has no live fragment for its current item or the lookup fails.
	 */
	private ViewerPage getCurrentPage() {
		try {
			return getPageAt(viewPager.getCurrentItem());
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return null;
	}

	/**
	 * The cast failure for a fragment that is not a ViewerPage is caught and logged, giving null.
	 */
	private ViewerPage getPageAt(int idx) {
		ViewerPage pf = null;
		try {
			if (pagerAdapter != null) {
				pf = (ViewerPage) pagerAdapter.getFragment(idx);
				return pf;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return pf;
	}

	private int getImageCount() {
		if (imageAdapter != null)
			return imageAdapter.getCount();
		else
			return 0;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int action_code = action & MotionEvent.ACTION_MASK;

		// Every new touch restarts the 3-tick hide countdown, except while the tutorial is
		// showing, which keeps its own 60-tick count.
		if (action_code == MotionEvent.ACTION_DOWN && (showcaseActive == false)) {
			resetHideTimer(3);
		}
		try {
			// An exception from a child's touch handling is logged and the event is reported as
			// not handled, instead of crashing the viewer.
			return super.dispatchTouchEvent(event);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// When a showcase exists and its h() returns false, back calls p(), drops the showcase,
		// clears showcaseActive and hides the controls without leaving.
		if (showcaseView != null) {
			if (!showcaseView.h()) {
				showcaseView.p();
				showcaseView = null;
				showcaseActive = false;
				setControlsVisible(false);
				return;
			}
		}

		// In the thumbnail grid, back first ends a selection action mode if one is open, and
		// otherwise returns to the pager.
		if (viewMode == 1) {
			if (thumbnailController.finishActionMode()) {
				return;
			}
			setViewMode(0);
		} else {
			// In the pager, a first back press hides visible controls; the next one leaves, with
			// the shared-element return on API 21 and later, and plain finish if that throws.
			if (infoButton.isShown()) {
				setControlsVisible(false);
			} else {
				try {
					if (Build.VERSION.SDK_INT >= 21) {
						finishAfterTransition();
					} else {
						super.onBackPressed();
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
					finish();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.imageview_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The options menu and the popup menu both route through onMenuAction.
		return onMenuAction(item.getItemId());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem fullscreen = menu.findItem(R.id.menu_fullscreen);
		CharSequence fsChecked = fullscreen.getTitle();
		// A leading '*' marks fullscreen as on. It is stripped first so that repeated prepares,
		// such as each popup, never stack stars: "Fullscreen" becomes "*Fullscreen" and stays that
		// way.
		if (fsChecked.length() > 0 && fsChecked.charAt(0) == '*') {
			fullscreen.setTitle(fsChecked.subSequence(1, fsChecked.length()));
		}
		if (this.fullscreen) {
			fullscreen.setTitle("*" + fullscreen.getTitle());
		}

		MenuItem gallery = menu.findItem(R.id.menu_thumbnails);
		MenuItem delete = menu.findItem(R.id.menu_delete);
		MenuItem send = menu.findItem(R.id.menu_send);
		MenuItem resize = menu.findItem(R.id.menu_resize);
		MenuItem crop = menu.findItem(R.id.menu_crop);
		MenuItem unSelect = menu.findItem(R.id.menu_deselect_all);
		MenuItem print = menu.findItem(R.id.menu_print);
		MenuItem edit = menu.findItem(R.id.menu_edit);

		// The thumbnail/gallery toggle is disabled when no images are loaded.
		if (imageAdapter.getCount() > 0) {
			gallery.setEnabled(true);
		} else {
			gallery.setEnabled(false);
		}

		// Pager mode offers single-file actions on the current image; thumbnail mode offers
		// selection actions and hides resize, crop and print.
		if (viewMode == 0) {
			gallery.setTitle(R.string.menu_item_thumbnails);
			gallery.setIcon(R.drawable.ic_menu_thumbnail);
			delete.setVisible(true);
			send.setVisible(true);
			resize.setEnabled(true);
			crop.setEnabled(true);
			resize.setVisible(true);
			crop.setVisible(true);
			unSelect.setVisible(false);
			if (FiltersActivity.isNativeLoaded()) {
				edit.setVisible(true);
			} else {
				edit.setVisible(false);
			}

			if (PrintHelper.systemSupportsPrint()) {
				print.setVisible(true);
			} else {
				print.setVisible(false);
			}
		} else {
			gallery.setTitle(R.string.menu_item_gallery);
			gallery.setIcon(R.drawable.ic_menu_gallery);
			if (imageAdapter.getCount() > 0) {
				delete.setVisible(true);
				send.setVisible(true);
				unSelect.setVisible(true);
			} else {
				unSelect.setVisible(false);
			}

			resize.setEnabled(false);
			crop.setEnabled(false);

			resize.setVisible(false);
			crop.setVisible(false);
			print.setVisible(false);
			edit.setVisible(FiltersActivity.isNativeLoaded());
		}
		return true;
	}

	/**
	 * Returns true for every id, including ids not listed here.
	 */
	public boolean onMenuAction(int itemId) {
		switch (itemId) {
			case R.id.menu_crop:
				// Crop opens for the current file with request code 1, which onActivityResult
				// checks.
				if (currentFile != null && currentFile.isFile()) {
					Intent intent = new Intent(this, CropImageAct.class);
					intent.setDataAndType(FileUris.getShareUri(currentFile, intent), "image/*");
					intent.putExtra("image-path", currentFile.getAbsolutePath());
					intent.putExtra("crop", true);
					intent.putExtra("scale", false);
					intent.putExtra("scaleUpIfNeeded", false);
					intent.putExtra("return-data", false);
					this.startActivityForResult(intent, 1);
				}
				break;
			case R.id.menu_fullscreen:
				// The field is flipped before being applied, so isFullscreen and the next menu
				// prepare see the new state.
				setFullscreen(fullscreen = !fullscreen);
				break;
			case R.id.menu_resize:
				if (currentFile != null && currentFile.isFile()) {
					Intent intent = new Intent(this, ImagePreViewActivity.class);
					intent.putExtra("imagepath", currentFile.getAbsolutePath());
					this.startActivity(intent);
				}
				break;
			case R.id.menu_delete:
				try {
					// Child 0 is the pager, which acts on currentFile; otherwise the grid
					// controller acts on its selection.
					if (viewSwitcher.getDisplayedChild() == 0) {
						deleteCurrentFile();
					} else {
						thumbnailController.tryDeleteSelected();
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				break;
			case R.id.menu_send:
				try {
					if (viewSwitcher.getDisplayedChild() == 0) {
						sendCurrentFile();
					} else {
						thumbnailController.sendSelected();
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				break;
			case R.id.menu_thumbnails:
				if (viewSwitcher.getDisplayedChild() == 0) {
					// The GIF is stopped before switching to the grid, so no frames are drawn into
					// a hidden page.
					stopGifThread();
					setViewMode(1);
				} else {
					setViewMode(0);
				}
				break;

			case R.id.menu_deselect_all:
				if (viewSwitcher.getDisplayedChild() == 1) {
					thumbnailController.clearAdapterSelection();
				}
				break;

			case R.id.menu_settings:
				this.startActivity(new Intent(this, AniImageviewPreferences.class));
				break;
			case R.id.menu_print:
				printCurrentImage();
				break;
			case R.id.menu_edit:
				Intent intent = new Intent(this, FiltersActivity.class);
				intent.putExtra("image_path", currentFile.getAbsolutePath());
				intent.putExtra("image_size", maxImageSize);
				this.startActivity(intent);
				break;
		}
		return true;
	}

	private void printCurrentImage() {
		// Prints the bitmap the page is currently displaying, whether a decoded bitmap or the
		// current GIF frame, rather than rereading the file; nothing happens when no bitmap is
		// available.
		try {
			ViewerPage page = getCurrentPage();
			if (page == null)
				return;

			int currentItem = viewPager.getCurrentItem();
			CachedImage ci = (CachedImage) imageAdapter.getItem(currentItem);
			if (ci == null)
				return;

			Bitmap bitmap = null;
			if (page.imageView.getDrawable() instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) page.imageView.getDrawable();
				if (null != bitmapDrawable && bitmapDrawable.getBitmap() != null) {
					bitmap = bitmapDrawable.getBitmap();
				}
			} else if (page.imageView.getDrawable() instanceof GifDrawable) {
				GifDrawable gifDrawable = (GifDrawable) page.imageView.getDrawable();
				if (null != gifDrawable && gifDrawable.getBitmap() != null) {
					bitmap = gifDrawable.getBitmap();
				}
			}

			if (bitmap != null) {
				String preFilePath[] = FileUtils2.splitFileNameAndExt(ci.file); // filename, extension
				// The PDF gets the image's base name with a .pdf suffix in the same folder, made
				// unique so an existing file is not overwritten.
				final String pdfFilePath = FileUtils2.makeUniqueNameWithSuffix(preFilePath[0], ".pdf",
						ci.file.getParentFile());

				final Bitmap printImg = bitmap;
				PrintSettingDialog psDlg = new PrintSettingDialog(AniImageViewerFastActivity.this,
						androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog);
				psDlg.setScaleMode(true);
				psDlg.setListener(new PrintSettingDialog.PrintListener() {
					@Override
					public void onPrintRange(int prType, int scType, int selectedPage, int fromPage, int toPage,
							int numberOfPages) {
					}

					@Override
					public void onPrintScaled(int left, int top, int right, int bottom, int scaleMode) {
						// Margins from the dialog are converted to pixels before being handed to
						// the printer along with the chosen scale mode.
						PrintAttributes.Margins margins = new PrintAttributes.Margins(
								(int) DensityUtil.toPixels(AniImageViewerFastActivity.this, left),
								(int) DensityUtil.toPixels(AniImageViewerFastActivity.this, top),
								(int) DensityUtil.toPixels(AniImageViewerFastActivity.this, right),
								(int) DensityUtil.toPixels(AniImageViewerFastActivity.this, bottom));
						PdfPrinter pdfPrinter = new PdfPrinter(AniImageViewerFastActivity.this);
						pdfPrinter.setOrientation(2);
						pdfPrinter.setScaleMode(scaleMode);
						pdfPrinter.print(pdfFilePath, printImg, margins, null);
					}
				});
				psDlg.show();
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The adapters are built only on the first resume, after onCreate has set imageDir. The
		// Gallery, the pager and the grid controller all receive the same items list, which is
		// empty until the load task fills it.
		if (imageAdapter == null) {
			try {
				imageAdapter = new ImageAdapter(this, imageDir);
				gallery.setAdapter(imageAdapter);
				pagerAdapter = new ImagePagerAdapter(this.getSupportFragmentManager());
				pagerAdapter.setItems(imageAdapter.items);
				viewPager.setAdapter(pagerAdapter);
				thumbnailController.setItems(imageAdapter.items);
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}

	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	/**
	 * Each mode adds its own flag and clears the opposite one so the window never carries both;
	 * the choice is also saved through AppPrefs.
	 */
	private void setFullscreen(boolean b) {
		if (b) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		this.getWindow().getDecorView().requestLayout();

		AppPrefs.getInstance().putImgViewFullscreen(this, b);
	}

	private void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		viewSwitcher.setDisplayedChild(viewMode);
		// Entering the grid scrolls to the current image and clears any old selection. Returning
		// to the pager refreshes both adapters so deletions made in the grid are shown.
		if (this.viewMode == 1) {
			if (currentIndex >= 0) {
				thumbnailController.scrollToPosition(currentIndex);
				thumbnailController.clearSelection();
			}
		} else {
			if (imageAdapter != null)
				imageAdapter.notifyDataSetChanged();
			if (pagerAdapter != null)
				pagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("animationtype".equals(key)) {
			// nothing to do for the animation type
		} else if ("screen_rotate_key".equals(key)) {
			int rm = AppPrefs.getInstance().getScreenRotate(this, rotationMode);
			if (rotationMode != rm) {
				rotationMode = rm;
				ViewerSettings.getInstance().screenRotation = rotationMode;
				try {
					if (currentImageView != null) {
						currentImageView.setAngle(rotationMode);
					}
					// The angle is applied to the current page and up to two pages on each side,
					// skipping indices outside the list. For example, with the current page 0 of
					// 3, pages 0, 1 and 2 are updated.
					if (pagerAdapter != null && pagerAdapter.getCount() > 1) {
						int currentItem = viewPager.getCurrentItem();
						int[] indices = new int[] { currentItem - 2, currentItem - 1, currentItem, currentItem + 1, currentItem + 2 };
						for (int i = 0; i < indices.length; i++) {
							if (indices[i] >= 0 && indices[i] < pagerAdapter.getCount()) {
								ViewerPage frag = (ViewerPage) pagerAdapter.getFragment(indices[i]);
								if (frag != null) {
									ViewTouchImage viewTouchImage = null;
									viewTouchImage = frag.getTouchImage();
									if (viewTouchImage != null) {
										viewTouchImage.setAngle(rotationMode);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		} else if ("screen_orientation_key".equals(key)) {
			int _orientationMode = AppPrefs.getInstance().getScreenOrientation(this, orientationMode);
			if (orientationMode != _orientationMode) {
				orientationMode = _orientationMode;
				ViewerSettings.getInstance().screenOrientation = orientationMode;
				applyOrientation(orientationMode);
			}
		} else if ("pref_image_quality_key".equals(key)) {
			// maxImageSize is recomputed by the same rules as in onCreate; the microscope button's
			// visibility is not changed here.
			int imageQuality = AppPrefs.getInstance().getImageQuality(this, this.imageQuality);
			if (this.imageQuality != imageQuality) {
				this.imageQuality = imageQuality;
				ViewerSettings.getInstance().imageQuality = this.imageQuality;
				if (this.imageQuality == 0) {
					maxImageSize = 1024;
					if (ImageViewerApp.getInstance() != null
							&& SystemUtils.getAvailableMemoryMb(ImageViewerApp.getInstance()) > 50) {
						maxImageSize = 1600;
					}
				} else if (this.imageQuality == 1) {
					maxImageSize = 2048;
				}
			}
		} else if ("pref_img_sorts_key".equals(key)) {
			try {
				// A changed sort order closes the viewer, since the list order is fixed when it is
				// loaded.
				int _sortOrderMode = Integer.parseInt(AppPrefs.getStringPrefOr(this, "pref_img_sorts_key", String.valueOf(sortOrder)));
				if (sortOrder != _sortOrderMode) {
					sortOrder = _sortOrderMode;
					finish();
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}

	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// On API 26 orientation requests are ignored entirely; on other versions a failure is
		// logged instead of thrown.
		if (Build.VERSION.SDK_INT != 26) {
			try {
				super.setRequestedOrientation(requestedOrientation);
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
		if (detailTask != null) {
			detailTask.stopTask();
			detailTask = null;
		}
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		try {
			if (thumbnailController != null) {
				thumbnailController.cancelImageLoading();
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		imageLoader.stop();
		GifDrawable.clearCache();
		try {
			if (hideTimer != null) {
				hideTimer.cancel();
				hideTimer = null;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		try {
			if (gifThread != null) {
				gifThread.stopThread();
				gifThread = null;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		for (DecodeWorker decoder : decoders) {
			if (decoder != null) {
				decoder.shutdown();
			}
		}
		try {
			if (imageAdapter != null) {
				imageAdapter.release();
				imageAdapter = null;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		currentIndex = -1;

	}

	private void sendCurrentFile() {
		try {
			// Only a file that still exists is shared.
			if (currentFile != null && currentFile.exists()) {
				ArrayList<File> files = new ArrayList<File>();
				files.add(currentFile);
				FileIntentUtils.shareFiles(this, files, "");
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	private void deleteCurrentFile() {
		try {
			if (currentFile != null && currentFile.exists()) {
				// The same list goes to the dialog and to the callback, so removeDeletedImages
				// later removes exactly the confirmed paths.
				final ArrayList<String> paths = new ArrayList<String>();
				paths.add(currentFile.getAbsolutePath());

				DeleteConfirmDialog dlg = new DeleteConfirmDialog(this, new DeleteConfirmCallback(this, paths));
				dlg.setFiles(paths);
				dlg.showConfirmDialog();
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Each path removes its first matching item by absolute path. selectedIndex ends at the last
	 * removed position, which now holds the next image or wraps to 0. For example, deleting c from
	 * [a, b, c] leaves index 2, which is out of range, so a is shown.
	 */
	final void removeDeletedImages(ArrayList paths, Boolean onTrash) {
		try {
			if (getImageCount() >= 1) {
				int selectedIndex = -1;
				for (int i = 0; i < paths.size(); ++i) {
					for (int j = 0; j < imageAdapter.items.size(); j++) {
						CachedImage cImg = (CachedImage) imageAdapter.items.get(j);
						if (((String) paths.get(i)).equals(cImg.absolutePath)) {
							imageAdapter.items.remove(j);
							selectedIndex = j;
							break;
						}
					}
				}
				// The flag makes the pager's next getCount issue another notify, so pages whose
				// files are gone are dropped.
				pagerAdapter.needsRefresh.set(true);
				pagerAdapter.notifyDataSetChanged();
				imageAdapter.notifyDataSetChanged();
				thumbnailController.refresh();
				if (selectedIndex >= 0) {
					if (selectedIndex >= imageAdapter.getCount()) {
						selectedIndex = 0;
					}

					if (selectedIndex < imageAdapter.getCount()) {
						CachedImage item = (CachedImage) imageAdapter.getItem(selectedIndex);
						if (item != null) {
							try {
								this.selectImageAndScroll(item.file, selectedIndex, true);
							} catch (Exception e) {
								AppLog.logThrowable(e);
							}
						}
					}
				}
			}

			// With no images left the viewer tells the user and closes.
			if (getImageCount() == 0) {
				final Context context = this;
				Toasts.showToastDuration(context, context.getString(R.string.msg_close_imageviewer),
						Toast.LENGTH_SHORT);
				this.finish();
			}

		} catch (Exception e) {
			AppLog.logThrowable(e);
		} catch (OutOfMemoryError e) {
			AppLog.logThrowable(e);
			SystemUtils.requestGarbageCollection();
		}
	}

	private void applyOrientation(int mode) {
		// -1 follows the system auto-rotate setting: with it off, the screen is locked to its
		// present orientation; with it on, the sensor decides. 0 is sensor, 1 portrait, 2
		// landscape; other values leave the orientation as it is.
		switch (mode) {
			case -1:
				try {
					int rotation = Settings.System.getInt(getContentResolver(),
							Settings.System.ACCELEROMETER_ROTATION,
							0);

					if (rotation == 0) {
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else {
							this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					} else {
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				break;
			case 0:
				try {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				break;
			case 1:
				try {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				break;
			case 2:
				try {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				String myString = data.getAction();
				if (!TextUtils.isEmpty(myString)) {
					Uri uri = Uri.parse(myString);
					File f = new File(uri.getPath());
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finishAfterTransition() {
		try {
			// If the transition-aware finish throws, a plain finish still closes the activity.
			super.finishAfterTransition();
		} catch (Exception e) {
			finish();
		}
	}


	private void setControlsVisible(boolean visible) {
		if (visible) {
			// Nothing changes when the bar is already in the requested state. The strip appears
			// only for more than one image and is refreshed when shown, since it may have been
			// hidden while the list changed.
			if (!iconBar.isShown()) {
				if (getImageCount() > 1) {
					gallery.setVisibility(View.VISIBLE);
					if (imageAdapter != null)
						imageAdapter.notifyDataSetChanged();
				}
				iconBar.setVisibility(View.VISIBLE);
			}
		} else {
			if (iconBar.isShown()) {
				if (getImageCount() > 0) {
					gallery.setVisibility(View.GONE);
				}
				iconBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void showTutorial() {
		// Runs only on Lollipop or later, when f_2.i returns false and no showcase is open; it
		// also returns early when f_2.g returns true.
		if (FileIntentUtils.isLollipopOrLater()
				&& f_2.i(this, "SHOWCASE_IMAGEVIEW") == false
				&& showcaseView == null) {
			if (f_2.g(this, AppPaths.checkDir, ".imageViewTutorial", "SHOWCASE_IMAGEVIEW")) {
				return;
			}

			// While the tutorial runs, the controls are shown and the countdown is pushed to 60
			// ticks, and touches no longer reset it.
			showcaseActive = true;
			setControlsVisible(true);
			resetHideTimer(60);

			final j_2 config = new j_2();
			config.k(300);
			config.j(ColorUtil.getAccentColor(this));

			showcaseView = new f_2(this, "SHOWCASE_IMAGEVIEW");
			showcaseView.j(config);
			showcaseView.f(infoButton, "", getString(R.string.imageview_explain_info_button), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			showcaseView.f(rotateButton, "", getString(R.string.imageview_explain_rotate_button), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			showcaseView.f(listMenuButton, "", getString(R.string.msg_click_this_area_opne_menu), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			// The microscope target is added only when that button is visible, which happens only
			// at quality 0 with enough free memory.
			if (microscopeButton.getVisibility() == View.VISIBLE) {
				showcaseView.f(microscopeButton, "", getString(R.string.imageview_explain_microscope_button), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
			}
			showcaseView.l(new f_2.b_2() {
				@Override
				public void a(MaterialShowcaseView showcase, int itemIndex) {
					try {
						if (isFinishing() == false) {
							// When the callback reports item index 2, showcaseActive is cleared
							// and the controls are hidden, so normal auto-hide resumes.
							if (itemIndex == 2) {
								showcaseActive = false;
								setControlsVisible(false);
							}
							if (showcase != null && showcase.M()) {
								ShowcaseHelper.track();
							}
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			});
			showcaseView.o();
		}
	}

	private void startHideTimer() {
		// 3 * 20 gives 60 one-second ticks before the first hide.
		hideTimer = new HideTimer(3 * 20);
		hideTimer.start();
	}

	/**
	 * Counts down once a second. When remain is below zero it posts message 1 to hideHandler and
	 * then waits until reset or cancel notifies it. With remain 3 the hide fires after about five
	 * seconds: 3, 2, 1, 0, -1, then the post.
	 */
	private class HideTimer extends Thread {
		private int remain;
		private boolean running = true;

		public HideTimer(int remain) {
			this.remain = remain;
		}

		/**
		 * running is cleared first, then a waiting loop is woken by notify and a sleeping one by
		 * interrupt, so the thread ends in either state.
		 */
		public void cancel() {
			running = false;

			synchronized (this) {
				notify();
			}
			interrupt();
		}

		public void reset(int remain) {
			// notify must be called while holding the monitor. Resetting a timer that is waiting
			// after a hide wakes it to count again from the new value.
			synchronized (this) {
				this.remain = remain;
				notify();
			}
		}

		@Override
		public void run() {
			try {
				while (running && !isInterrupted()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						AppLog.logThrowable(e);
					}

					try {
						if (remain < 0) {
							hideHandler.sendEmptyMessage(1);
							synchronized (this) {
								try {
									wait();
								} catch (InterruptedException e) {
									AppLog.logThrowable(e);
								}
							}
							continue;
						}
						--remain;
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}

	}

	private f_2 showcaseView;
	/**
	 * The handler is built with the main thread's looper, so the hide runs on the UI thread even
	 * though HideTimer sends from its own thread.
	 */
	Handler hideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				setControlsVisible(false);
			}
		}
	};

	private void resetHideTimer(int remain) {
		if (hideTimer != null) {
			hideTimer.reset(remain);
		}
	}

	private void stopGifThread() {
		// Stops the animation and drops the reference, so the next animated page gets a fresh
		// thread.
		if (gifThread != null) {
			gifThread.stopThread();
			gifThread = null;
		}
	}

	/**
	 * Decodes a whole GIF file, then loops its frames into currentImageView, waiting each frame's
	 * delay but never less than minDelay.
	 */
	private class GifThread extends Thread {
		private GifDecoder decoder;
		private int idx;
		private String filePath;
		private final int minDelay = 50;
		private boolean running = true;
		// 0 is none, 1 is broken, 2 is ok
		public int imageKind = 0;
		public int loadStage = 0;

		private InputStream getStream() {
			if (filePath != null) {
				try {
					return new FileInputStream(filePath);
				} catch (FileNotFoundException e) {
					AppLog.logThrowable(e);
				}
			}
			return null;
		}

		public void stopThread() {
			// Clearing running ends the frame loop after its current sleep; the decoder's frames
			// are cleared on the UI thread.
			running = false;

			if (currentImageView != null) {
				currentImageView.setAniGifMode(false);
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
		}

		public void startDecoding(String filePaths[]) {
			running = true;
			// Only the first path is used, and start() means each instance can run once.
			filePath = filePaths[0];
			start();
		}

		@Override
		public void run() {
			if (!running)
				return;
			try {
				imageKind = 0;
				loadStage = 0;
				decoder = new GifDecoder();
				idx = 0;
				loadStage = 1;
				decoder.readStream(getStream());
				// A stop requested during decoding ends the thread before anything is drawn.
				if (!running)
					return;
				// Zero width or height marks the file as broken (1); anything else counts as ok
				// (2).
				imageKind = (decoder.width == 0 || decoder.height == 0) ? 1 : 2;

				if (imageKind != 2 || currentImageView == null)
					return;

				currentImageView.setAniGifMode(true);

				// A GIF with one frame or none stays as the static image the page already shows.
				if (decoder.getFrameCount() <= 1) {
					return;
				}

				idx++;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap = decoder.getFrame(idx);
						currentImageView.setGifInitBitmap(bitmap,0);
					}
				});
				while (running) {
					// A frame delay of 20 ms waits 50 ms, and 100 ms waits 100 ms. The index wraps
					// to 0 after the last frame, so the animation loops until stopped.
					Thread.sleep(Math.max(decoder.getDelay(idx), minDelay));
					idx++;
					if (idx >= decoder.getFrameCount()) {
						idx = 0;
					}
					Bitmap bitmap = decoder.getFrame(idx);
					currentImageView.setFrameBitmap(bitmap);
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} catch (OutOfMemoryError e) {
				AppLog.logThrowable(e);
			} finally {
				// running is cleared on every exit path, so the thread is never treated as active
				// after it ends.
				running = false;
				SystemUtils.requestGarbageCollection();
			}
		}
	}

	private GifThread gifThread;
	private DisplayImageOptions displayOptions;
	private ProgressDialog progressDialog = null;
	private HideTimer hideTimer = null;

	/**
	 * Either a plain File or a SafFile, set in onCreate and handed to ImageAdapter on the first
	 * resume.
	 */
	private java.io.File imageDir = null;
	/**
	 * Compared with the pager's current item in the shared-element callback to detect that the
	 * user has paged away.
	 */
	private int initialIndex = 0;

	public ImageAdapter imageAdapter;
	private int unusedCounter = 0;

	/**
	 * Two workers, handed out in turn by getDecodeWorker.
	 */
	private DecodeWorker[] decoders = new DecodeWorker[2];
	private int decoderIndex = 0;
	private boolean fullscreen = true;

	private int imageQuality = 0;
	private int rotationMode = 0;
	private int orientationMode = 0;
	/**
	 * 2 keeps the sorter passed in the intent, and 1 sorts ascending when collectImages builds its
	 * own sorter.
	 */
	private int sortOrder = 2;

	private boolean transitionOnEnter = false;

	/**
	 * Passed to each new non-document page; toggling it rebuilds the pager so pages are recreated
	 * with the new value.
	 */
	private boolean microscopeMode = false;
	private long lastMicroscopeClick = 0;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public boolean handleTouch(MotionEvent event) {
		// A touch restarts the hide countdown unless the tutorial is showing. A touch inside the
		// strip or the info button shows the controls; elsewhere it toggles them. It always
		// reports the touch as handled.
		int x = (int) event.getX();
		int y = (int) event.getY();
		if ((showcaseActive == false)) {
			resetHideTimer(3);
		}
		Rect r = new Rect();
		gallery.getDrawingRect(r);
		int[] l = new int[2];
		gallery.getLocationInWindow(l);
		// Drawing rects are local, so they are moved to the views' window positions before testing
		// the touch point.
		r.offsetTo(l[0], l[1]);

		Rect r2 = new Rect();
		infoButton.getDrawingRect(r2);
		infoButton.getLocationInWindow(l);
		r2.offsetTo(l[0], l[1]);

		if (r.contains(x, y) || r2.contains(x, y)) {
			setControlsVisible(true);
		} else if (!iconBar.isShown()) {
			setControlsVisible(true);
		} else {
			setControlsVisible(false);
		}

		return true;
	}

	private void showPopupMenu(View v) {
		// The popup inflates the same menu and runs onPrepareOptionsMenu, so titles and visibility
		// match the options menu.
		PopupMenu popup = new PopupMenu(this, v);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				AniImageViewerFastActivity.this.onOptionsItemSelected(item);
				return true;
			}
		});
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.imageview_menu, popup.getMenu());
		onPrepareOptionsMenu(popup.getMenu());
		popup.show();
	}

	@Override
	public void onClick(View v) {
		if (infoButton == v) {
			if (currentFile == null)
				return;
			if (!currentFile.canRead())
				return;
			openDetail(currentFile);
		} else if (rotateButton == v) {
			// The rotate button saves the current page's state, which getItem restores when that
			// image's page is created again.
			saveCurrentPageState();
		} else if (hiddenMenuButton == v) {
			try {
				if (ViewerSettings.getInstance().vibrateOnHiddenMenuClick) {
					SystemUtils.vibrateShort();
				}
				// The confirmExit setting picks between showing the popup menu and
				// ViewUtil.sendMenuKeyWorkaround.
				boolean quickMenu = ViewerSettings.getInstance().confirmExit;
				if (quickMenu) {
					showPopupMenu(v);
				} else {
					ViewUtil.sendMenuKeyWorkaround(this);
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} catch (Error e) {
				AppLog.logThrowable(e);
			}
		} else if (microscopeButton == v) {
			// Clicks within 2000 ms of the last accepted one are ignored.
			if ((System.currentTimeMillis() - lastMicroscopeClick) > 2000) {
				try {
					imageLoader.stop();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				microscopeMode = !microscopeMode;
				if (microscopeMode) {
					microscopeButton.setImageResource(R.drawable.ic_zoom_60_cyan);
					Toasts.showResToastDuration(this,R.string.imageview_explain_microscope_button, Toast.LENGTH_LONG);
				} else {
					microscopeButton.setImageResource(R.drawable.ic_zoom_60);
				}
				if (currentImageView != null) {
					currentImageView.release();
				}

				final int page = viewPager.getCurrentItem();
				// Detaching and reattaching the adapter forces every page to be recreated with the
				// new microscopeMode; the delayed onPageSelected then binds currentImageView to
				// the recreated page.
				viewPager.setAdapter(null);
				viewPager.setAdapter(pagerAdapter);
				viewPager.setCurrentItem(page);
				viewPager.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isFinishing())
							return;
						if (viewPager.getPageChangeListener() != null) {
							viewPager.getPageChangeListener().onPageSelected(page);
						}
					}
				}, 500);
				lastMicroscopeClick = System.currentTimeMillis();
			}
		}

	}

	public void saveCurrentPageState() {
		if (pagerAdapter != null) {
			pagerAdapter.saveCurrentState();
		}
	}

	/**
	 * Backs the thumbnail strip and owns the items list shared with the pager and the grid. Its
	 * constructor starts FileListTask, which fills imageItems in the background, and onPostExecute
	 * copies them into items on the UI thread.
	 */
	public class ImageAdapter extends BaseAdapter {

		private int totalCount = 0;

		private Context context;
		private java.io.File directory;

		public boolean loadComplete = false;

		/**
		 * Set to 1 once the load task finds images. w and h are the thumbnail size in dp,
		 * converted to pixels in the constructor.
		 */
		private int loadState = 3;
		private float w = 100.0f;
		private float h = 66.7f;

		private int backgroundRes;

		class FileListTask extends CommonTask<Void, Void, Void> {
			boolean canceld = false;

			public void stopTask() {
				// cancel(false) does not interrupt the work; the loops poll canceld instead. The
				// progress spinner is turned off on the UI thread.
				if (!canceld) {
					canceld = true;
					this.cancel(false);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isFinishing())
								return;
							setProgressBarIndeterminateVisibility(false);
						}
					});
				}
			}

			/**
			 * Sorts the files, then keeps those whose type falls in group 16 under mask 0xf0,
			 * storing the type in fileType. For example 0x12 is kept and 0x21 dropped.
			 */
			public void collectImages(File[] allFiles) {
				if (allFiles == null || allFiles.length == 0)
					return;

                // The sorter built here is stored on the activity and reused for later loads.
                if (sortType == null) {
                    boolean ascending = sortOrder == 1;
                    sortType = FileSorter.createSorterWithOptions(32, false, false, true, ascending);
                }
                sortType.sortFiles(allFiles);

                for (java.io.File f : allFiles) {
					if (canceld)
						return;

					if (f instanceof CachedFile) {
						((CachedFile) f).lowerName = null;
					}

					CachedImage fitem = new CachedImage(f);

					if (f.isFile()) {
						fitem.entryType = 1;
						int type = FileUtils2.getFileType(f);

						int ih = (type & 0xf0);
						if (ih != 16) {
							type = 0;
						}
						fitem.fileType = type;
						if (type != 0) {
							imageItems.add(fitem);
						}
					}
				}
				// If the opened file is not in the image group, it is still placed first with type
				// 18, so the file the user opened can be shown.
				if (imageItems != null && currentFile != null){
					if (currentFile.isFile() && (FileUtils2.getFileType(currentFile) & 0xf0)!= 16) {
						CachedImage info = new CachedImage(currentFile);
						info.fileType = 18;
						imageItems.add(0, info);
					}
				}

				if (imageItems != null) {
					imageItems.size();
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// A name list from the intent takes priority: each existing file in the directory
				// is added with type 18 without checking its extension. Otherwise the directory is
				// listed and filtered through collectImages.
				ArrayList names = imageNameList;
				int i = 0;
				if (names != null && imageNameList.size() > 0) {
					for (String name : (ArrayList<String>) imageNameList) {
						File f = new File(directory, name);
						if (f.exists() && f.isFile()) {
							CachedImage fitem = new CachedImage(f);
							fitem.entryType = 1;
							fitem.fileType = 18;
							imageItems.add(fitem);
						}
					}
				} else {
					File[] allFiles;
					// Document-backed folders are listed through listFiles; plain folders use
					// list() so hidden entries can be skipped before any File objects are made.
					if (directory instanceof SafFile) {
						allFiles = directory.listFiles();
					} else {
						ArrayList fileList = new ArrayList();
						String[] entries = directory.list();
						if (entries != null) {
							try {
								if (entries.length > 0) {
									int length = entries.length;
									for (int j = 0; j < length; j++) {
										// hidden entries are skipped unless enabled
										if (showHiddenFiles || entries[j].length() <= 0
												|| entries[j].charAt(0) != '.') {
											fileList.add(new CachedFile(directory, entries[j]));
										}
									}
								}
							} catch (Exception e) {
								AppLog.logThrowable(e);
							}
						}
						if (fileList.size() > 0) {
							allFiles = (File[]) fileList.toArray(new CachedFile[fileList.size()]);
							fileList.clear();
						} else {
							allFiles = null;
						}
					}
					if (allFiles == null || allFiles.length == 0) {
						return null;
					}
					if (canceld) {
						return null;
					}
					collectImages(allFiles);
				}
				if (canceld) {
					return null;
				}
				if (imageItems != null && imageItems.size() > 0) {
					totalCount = imageItems.size();
					loadState = 1;
					// The opened file is found by name alone. If there is no match, currentIndex
					// keeps its value and onPostExecute does not position the pager.
					for (; i < imageItems.size() && !canceld; i++) {
						if (((CachedImage) imageItems.get(i)).file.getName()
								.equals(currentFile.getName())) {
							currentIndex = i;
							initialIndex = i;
							return null;
						}
					}
					return null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				setProgressBarIndeterminateVisibility(false);
				if (!canceld) {
					if (imageItems.size() >= 1) {
						items.addAll(imageItems);
						setControlsVisible(true);
						// The adapter is set on the strip again so it picks up the filled list.
						gallery.setAdapter(imageAdapter);
						if (pagerAdapter != null) {
							pagerAdapter.needsRefresh.set(true);
						}
						if (currentIndex >= 0) {
							if (pagerAdapter != null) {
								pagerAdapter.notifyDataSetChanged();
								// The jump is made without animation so the opened image appears
								// directly.
								viewPager.setCurrentItem(currentIndex, false);
								// The page-change callback is run again once the shown page exists,
								// so currentImageView and GIF playback are set for it.
								viewPager.post(new Runnable() {
									@Override
									public void run() {
										if (!isFinishing())
											viewPager.getPageChangeListener().onPageSelected(viewPager.getCurrentItem());
									}
								});
							}
							gallery.setSelection(currentIndex);
						}
						ImageAdapter.this.notifyDataSetChanged();
					}
					resetHideTimer(3);
					showTutorial();
					loadComplete = true;
				}
			}
		}

		public ArrayList items;
		private ArrayList imageItems;
		private FileListTask loadTask;

		public ImageAdapter(Context context, java.io.File directory) {
			this.context = context;
			this.directory = directory;

			items = new ArrayList(50);
			imageItems = new ArrayList(50);
			final int[] attrSets = R.styleable.Gallery1;
			TypedArray array = obtainStyledAttributes(attrSets);
			backgroundRes = array.getResourceId(0, 0);
			array.recycle();

			w = (int) DensityUtil.toPixels(this.context, w);
			h = (int) DensityUtil.toPixels(this.context, h);

			loadTask = new FileListTask();
			loadTask.startTask(new Void[] { null });
		}

		public void release() {
			// The listing task is stopped first; the bitmaps are dropped and the lists emptied on
			// a separate thread.
			if (loadTask != null) {
				loadTask.stopTask();
			}
			new Thread() {
				@Override
				public void run() {
					try {
						int cnt = items.size();
						for (int i = 0; i < cnt; i++) {
							CachedImage di = (CachedImage) items.get(i);
							if (di.bitmap != null) {
								di.bitmap = null;
							}
							di.recycle();
						}
						items.clear();
						imageItems.clear();
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
					if (pagerAdapter != null) {
						pagerAdapter.needsRefresh.set(true);
					}
				};
			}.start();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			Object o = null;
			try {
				if (position < 0 || position >= items.size()) {
				} else {
					o = items.get(position);
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = null;
			try {
				CachedImage item = (CachedImage) getItem(position);

				if (convertView == null) {
					imageView = new UnExceptionImageView(context);
					imageView.setLayoutParams(new Gallery.LayoutParams((int) w, (int) h));
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setBackgroundResource(backgroundRes);
				} else {
					imageView = (ImageView) convertView;
				}

				imageView.setTag(Integer.valueOf(position));
				imageView.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));
				imageView.setImageResource(R.drawable.circle_menu_transparent);// init
																				// icon
				if (item != null) {
					Uri uri = Uri.fromFile(item.file);
					imageLoader.displayImage(uri.toString(), imageView, displayOptions, null);
				}
			} catch (OutOfMemoryError e) {
				AppLog.logThrowable(e);
				SystemUtils.requestGarbageCollection();
			}
			return imageView;
		}
	}

	/**
	 * Keeps the live fragments by position in a SparseArray, added in instantiateItem and removed
	 * in destroyItem, so getFragment returns null for pages that are not alive. savedStates maps a
	 * file path to the state value given to new pages.
	 */
	public class ImagePagerAdapter extends FragmentPagerBase {
		public ArrayList items;
		public boolean dirtyFlag = false;
		public AtomicBoolean needsRefresh = new AtomicBoolean(false);

		public ImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		private SparseArray fragments = new SparseArray();
		private HashMap savedStates = new HashMap();

		public Fragment getFragment(int position) {
			return (Fragment) fragments.get(position);
		}

		public void saveCurrentState() {
			// The state is keyed by the page's filePath; getItem looks it up by absolutePath, so
			// it is restored only when the two strings are equal.
			try {
				int idx = viewPager.getCurrentItem();
				if (idx >= 0) {
					ViewerPage fm = (ViewerPage) fragments.get(idx);
					if (fm != null) {
						savedStates.put(fm.filePath, fm.saveState());
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}

		public void setItems(ArrayList items) {
			this.items = items;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			fragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			// A pending refresh is consumed once: the flag is cleared before notifyDataSetChanged,
			// whose own count query then skips this step.
			if (needsRefresh.get()) {
				needsRefresh.set(false);
				notifyDataSetChanged();
			}
			if (items == null)
				return 0;
			return items.size();
		}

		@Override
		public Fragment getItem(int position) {
			// -1 is passed when no state was saved for that path.
			Integer ss = (Integer) savedStates.get(((CachedImage) items.get(position)).absolutePath);
			int savedState = -1;
			if (ss != null) {
				savedState = (int) ss;
			}

			String name = "";
			// Only the page at currentIndex gets the shared-element name, and only where runtime
			// permissions are supported, so at most one page carries it.
			if (currentIndex == position) {

				if (ViewerSettings.supportsRuntimePermissions()) {
					name = getString(R.string.shared_element_to_ani_imageviewer);
				}
			}
			if (((CachedImage) items.get(position)).file instanceof SafFile) {
				return ViewerPage.newInstanceForSaf(AniImageViewerFastActivity.this,
						(SafFile) ((CachedImage) items.get(position)).file, position, savedState, name);
			} else {
				return ViewerPage.newInstance(AniImageViewerFastActivity.this, ((CachedImage) items.get(position)).fileType,
						((CachedImage) items.get(position)).absolutePath, position, savedState, name,
                        microscopeMode);
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// A page whose file no longer exists reports POSITION_NONE, so the pager drops it
			// after a delete; all other pages keep the default answer.
			if (object instanceof ViewerPage) {
				ViewerPage fragment = (ViewerPage) object;
				if (fragment != null && !TextUtils.isEmpty(fragment.filePath)) {
					java.io.File file = new java.io.File(fragment.filePath);
					if (!file.isFile() || !file.exists()) {
						return POSITION_NONE;
					}
				}
			}
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment f = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, f);
			return f;
		}
	}

	@Override
	public DecodeWorker getDecodeWorker() {
		// Hands out the two workers in turn under the activity's lock: successive calls get 0, 1,
		// 0, 1 and so on.
		DecodeWorker dw = null; // Round-robin
		synchronized (this) {
			if (decoderIndex >= decoders.length) {
				decoderIndex = 0;
			}
			dw = decoders[decoderIndex];
			decoderIndex++;
		}
		return dw;
	}

	/**
	 * True only after loading finishes with more than index items.
	 */
	private boolean hasImageAt(int index) {
		return imageAdapter != null && imageAdapter.getCount() > index && imageAdapter.loadComplete;
	}

	private void dismissProgressDialog() {
		// Dismisses and clears the dialog, if one was shown.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

}
