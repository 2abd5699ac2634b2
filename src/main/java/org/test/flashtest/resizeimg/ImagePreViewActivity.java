/*
 * Collects images from intent extras, a file browser or the gallery pickers, shows them as a
 * checkable list in the drawer and as full previews in a ViewPager, and converts the checked ones
 * in the mode chosen by the tab: tab 0 resizes to a fixed or custom WxH using a fit mode, and tab
 * 1 shrinks JPG/PNG files with the native TinyJpeg/TinyPng encoders. ImageListAdapter and
 * PreviewPagerAdapter each keep their own list, but both lists hold the same ImageItem objects, so
 * a selection toggled in one is seen by the other. Options are read from preferences in onCreate
 * and written back on a background executor after the options dialog. The OK button leads through
 * showConfirmDialog to a ResizeTask, which writes its outputs into workingDir, can register them
 * in MediaStore and then offers to share them.
 */
package org.test.flashtest.resizeimg;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import decorder.scapDec.tinyimg.TinyJpeg;
import decorder.scapDec.tinyimg.TinyPng;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.ResultCallback;
import app.dialog.DialogHelper;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.imageutil.ImageFileInfo;
import app.imageutil.ResizeOptionsDialog;
import app.imageutil.ViewCleaner;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import media.UriUtils;
import app.mount.StorageHelper;
import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.OpenAsDialog;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileSizeUtil;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;

public class ImagePreViewActivity extends GalaxyMenuAppCompatActivity implements View.OnClickListener {
	
	// 현재 적용된 해상도 리사이즈 옵션 (WxH 중 하나)
	public int resizeSize = RESIZE_SIZE_800x600;
	
	// 현재 적용된 비율 맞춤 옵션
	public int resizeFit = RESIZE_FIT_FIT;
	
	// WxH가 CUSTOM 상태일 때 사용자가 선택한 커스텀 해상도 너비
	public int customWidth = 0;
	// WxH가 CUSTOM 상태일 때 사용자가 선택한 커스텀 해상도 높이
	public int customHeight = 0;
	
	// 리사이징된 파일이 저장될 기본 작업 폴더 절대경로
	public String workingDir = "";
	
	// 리사이징 완료 후 MediaStore(갤러리) 에 등록할 지 여부 
	public boolean saveToMediaStore = true;
	
	
	/**
	 * Keyed by pager position; instantiateItem adds an entry and destroyItem removes it, so only
	 * pages the ViewPager currently holds are present, and the list checkbox handler uses it to
	 * update the matching page's checkbox.
	 */
	private WeakHashMap<Integer, View> thumbViews = new WeakHashMap<Integer, View>();
	
	// 해상도 리사이즈 옵션 캐시에 사용되는 pref 키
	private final String sizeKey = "pref_imgresize_size";
	
	// 비율맞춤 종류 캐시에 사용되는 pref 키
	private final String fitKey = "pref_imgresize_fit";
	
	// 커스텀 해상도 너비 캐시에 사용되는 pref 키
	private final String customWidthKey = "pref_imgresize_custom_width";
	
	// 커스텀 해상도 높이 캐시에 사용되는 pref 키
	private final String customHeightKey = "pref_imgresize_custom_height";
	
	// 갤러리에 등록 여부 캐시에 사용되는 pref 키
	private final String saveToMediaStoreKey = "pref_imagesize_save_mediastore";

	// 리사이징 종류 설명창을 다시 안보이게 하는 옵션에 사용되는 pref 키
	private final String resizeTypeExpKey= "read_resize_type_exp";

	/**
	 * 기본 작업 디렉토리
	 */
	private File resizedDir;
	
	/**
	 * 최초로 empty 로딩시작한 것인지 여부
	 */
	private boolean startedEmpty;
	
	private int unusedCounter;
	
	/**
	 * Values stored in resizeFit and the fitKey preference; resizeItem maps them to a sampled
	 * decode without aspect, a FIT scale or a CROP scale.
	 */
	static final int RESIZE_FIT_NO_ASPECT = 0;
	static final int RESIZE_FIT_FIT = 1;
	static final int RESIZE_FIT_CROP = 2;
	
	private final ImageLoadingListener imageLoaderConfig = new SimpleImageLoadingListener();

	ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Indices stored in resizeSize and the sizeKey preference; getResizeSize and getResizeSizeText
	 * translate them, and only RESIZE_SIZE_CUSTOM reads customWidth and customHeight.
	 */
	private static final int RESIZE_SIZE_160x120 = 0;
	private static final int RESIZE_SIZE_320x240 = 1;
	private static final int RESIZE_SIZE_640x480 = 2;
	private static final int RESIZE_SIZE_800x600 = 3;
	private static final int RESIZE_SIZE_1024x768 = 4;
	private static final int RESIZE_SIZE_CUSTOM = 5;
	
	/**
	 * 외부에서 설정한 리사이징 이미지 파일 경로
	 * 일시적으로 static 변수에 넣어서 전달한다.
	 */
	public static final ArrayList<String> pendingImagePaths = new ArrayList<String>();
	


	private Button okBtn;
	private Button cancelBtn;
	private Button convertBtn;
	private ImageButton optionBtn;
	private ViewGroup fileInfoLayout;
	private TextView filePathTv;
	private TextView fileSizeTv;
	private ListView fileListView;
	private TextView emptyTv;
	private ImageListAdapter imageListAdapter;
	
	private com.github.clans.fab.FloatingActionButton fab;
	private PreviewPagerAdapter previewAdapter;
	ViewPager viewPager;
	private View fileInfoDownLine;

	private TextView pageTv;

	private String lastOpenDir;
	private HorizontalScrollView filePathScroll;

	private ImageItem currentImage;

	private ViewPager.OnPageChangeListener pageChangeListener;

	private ResizeImgSlidingTabLayout tabLayout;

	DisplayImageOptions displayOptions;

	private DrawerLayout drawerLayout;
	private ResizeTask resizeTask;


	private ActionBarDrawerToggle drawerToggle;

	public ImagePreViewActivity() {
		
	}
	
	/**
	 * Wraps FileUtils.openOutputStreamTracked so that any exception is logged and becomes a null
	 * return, which callers treat as an unwritable working directory. The flag is handed through,
	 * and callers read it afterwards to decide whether outputs are staged in resizedDir first.
	 */
	private OutputStream openOutputStream(Context context, File file, AtomicBoolean useMediaStore) {
		OutputStream os = null;
		try {
			os = FileUtils.openOutputStreamTracked(context, file, useMediaStore);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return os;
	}

	/**
	 * 기본 작업 폴더에 파일을 생성한다.
	 */
	private File createFileInWorkingDir(String filename) {
		// A new File is built from workingDir on every call, so a changed option takes effect on
		// the next file.
		return createFileInDir(filename, new File(workingDir));
	}
	
	/**
	 * Creates dir if it is missing, then forms a name from the base name and an extension that is
	 * always jpg unless the given one is png in any letter case. For example 'Photo.PNG' keeps
	 * png, while 'a.webp' or a name with no extension ends in jpg. The base name, the extension
	 * and dir go to makeUniqueNameWithSuffix to avoid a name clash.
	 */
	private File createFileInDir(String filename, File dir) {
		if (dir.exists()==false || dir.isDirectory()==false) {
			dir.mkdirs();
		}

		String[] a = FileUtils2.splitPathNameAndExt(filename);
		
		String ext = "jpg";
		if (StringUtils.isNotEmpty(a[1])) {
			String extLower = a[1].toLowerCase();
			if (extLower.equals("png")) ext = "png";
		}
		
		String uniqueName = FileUtils2.makeUniqueNameWithSuffix(a[0], "."+ext, dir);
		
		File newFile = new File(dir, uniqueName + "."+ext);

		return newFile;
	}



	/**
	 * @return 실패한 경우 null, 아닌 경우 {너비, 높이} 배열이 리턴된다.
	 */
	private int[] getResizeSize() {
		int width = 0, height = 0;
		
		switch (resizeSize) {
		case RESIZE_SIZE_160x120:
			width = 160;
			height = 120;
			break;
		case RESIZE_SIZE_320x240:
			width = 320;
			height = 240;
			break;
		case RESIZE_SIZE_640x480:
			width = 640;
			height = 480;
			break;
		case RESIZE_SIZE_800x600:
			width = 800;
			height = 600;
			break;
		case RESIZE_SIZE_1024x768:
			width = 1024;
			height = 768;
			break;
		case RESIZE_SIZE_CUSTOM:
			width = customWidth;
			height = customHeight;
			break;
		}
		
		// Catches an unset custom size (both fields start at 0) and any unknown resizeSize value,
		// which leaves both at 0; for example CUSTOM with 1200x0 returns null.
		if (width<=0 || height<=0) {
			return null; 
		}
		return new int[] {width, height};
	}

	/**
	 * Label used only on the file info line; an unknown resizeSize gives an empty string, and
	 * CUSTOM shows the stored numbers even when they are 0.
	 */
	private String getResizeSizeText() {
		String text = "";
		switch (resizeSize) {
		case RESIZE_SIZE_160x120:
			text = "160x120";
			break;
		case RESIZE_SIZE_320x240:
			text = "320x240";
			break;
		case RESIZE_SIZE_640x480:
			text = "640x480";
			break;
		case RESIZE_SIZE_800x600:
			text = "800x600";
			break;
		case RESIZE_SIZE_1024x768:
			text = "1024x768";
			break;
		case RESIZE_SIZE_CUSTOM:
			text = String.valueOf(customWidth)+"x"+String.valueOf(customHeight);
			break;
		}
		
		return text;
	}


	/**
	 * Builds both adapters and their listeners only once, guarded by imageListAdapter being null;
	 * later calls only update the empty view and clear the passed list. Each path becomes a file
	 * URI item with selected=true, and setItems copies the item references into each adapter's own
	 * list, so both adapters share the same ImageItem objects.
	 */
	@SuppressWarnings("deprecation")
	private void setupImageList(ArrayList<String> imagePathList) {
		if (imageListAdapter == null) {
			// Pauses thumbnail loading while the list scrolls or flings.
			fileListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
			fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
						drawerLayout.closeDrawers();
					}

					// Non-local items are ignored here; for a local one the pager page is found by
					// URI, and if none matches only the size text is cleared.
					ImageItem item = (ImageItem)imageListAdapter.getItem(position);
					if (item!=null && item.isLocal()) {
                        currentImage = item;
						int mainIndex = previewAdapter.indexOfUri(item.uri);
                        if (mainIndex >= 0) {
							viewPager.setCurrentItem(mainIndex, true);
                        } else {
							fileSizeTv.setText("");
                        }
					}
				}
			});
			imageListAdapter = new ImageListAdapter(this);
			fileListView.setAdapter(imageListAdapter);
			
			ArrayList<ImageItem> addList = new ArrayList<ImageItem>();

			for (String filePath : imagePathList) {
				addList.add(new ImageItem(Uri.fromFile(new File(filePath)), true));
			}
			imageListAdapter.setItems(addList);

			previewAdapter = new PreviewPagerAdapter(this);
			previewAdapter.setItems(addList);
			viewPager.setAdapter(previewAdapter);
			// For local items this updates currentImage and the info and path rows; the 'n/total'
			// page counter is updated for every page.
			pageChangeListener = new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					ImageItem item = (ImageItem)previewAdapter.getImageItem(position);
					if (item!=null && item.isLocal()) {
                        currentImage = item;
						fileInfoLayout.setVisibility(View.VISIBLE);
						fileInfoDownLine.setVisibility(View.VISIBLE);
						updateFileInfo();
						updateFilePath(currentImage.getPath());
                    }
                    pageTv.setText(String.valueOf(position+1) + "/" + previewAdapter.getCount());
					pageTv.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}

			};
			viewPager.addOnPageChangeListener(pageChangeListener);
			// Page 0 is passed to the listener directly so the info rows show the first image at
			// start.
			if (addList.size()>0) {
				pageChangeListener.onPageSelected(0);
			}
		}
		
		// Decided from the incoming list, not from the adapter contents; the list passed in may be
		// the static pendingImagePaths, which the clear below empties once its entries are in the
		// adapters.
		if (imagePathList!=null && imagePathList.size()>0) {
			emptyTv.setVisibility(View.GONE);
		} else {
			emptyTv.setVisibility(View.VISIBLE);
		}
		
		// 리스트에 새로 추가되었으므로 전달받은 목록은 비운다.
		imagePathList.clear();
	}
	
	/**
	 * 빈 상태로 시작한 경우 메뉴키 입력을 흉내내어 메뉴를 연다.
	 */
	private void simulateMenuKey() {
		// Instrumentation.sendKeySync must not be called on the main thread, so the down and up
		// events are sent from a separate thread; failures are only logged.
		new Thread() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

				try {
					KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
					new Instrumentation().sendKeySync(downEvent);

					KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
					new Instrumentation().sendKeySync(upEvent);
				} catch(Exception e) {
					AppLog.logThrowable(e);
				} 
			}
		}.start();
	}

	/**
	 * Returns at once when the list is empty. On OK it empties both adapters, the page-view map
	 * and the info texts and resets currentImage, leaving preferences and files on disk as they
	 * are.
	 */
	private void confirmClearHistory() {
		if (imageListAdapter==null || imageListAdapter.getCount()==0) return;

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this)
				.setTitle(getString(R.string.notice_caption))
				.setMessage(getString(R.string.msg_clear_history))
				.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						emptyTv.setVisibility(View.VISIBLE);
						if (imageListAdapter != null) {
							imageListAdapter.clear();
							imageListAdapter.notifyDataSetChanged();
						}

						if (previewAdapter != null) {
							previewAdapter.clear();
							previewAdapter.notifyDataSetChanged();
						}

						thumbViews.clear();
						fileSizeTv.setText("");
						filePathTv.setText("");
						currentImage = null;
						
						pageTv.setText("");
						pageTv.setVisibility(View.INVISIBLE);
					}
				})
				.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		int infoIconId = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(this)?DialogHelper.getInfoIcon(2):infoIconId);
		builder.show();
	}

	/**
	 * Each option uses its current field value as the default, so on first run the initializers
	 * apply (800x600, FIT, register in MediaStore). resizedDir must already be set, because an
	 * empty stored working dir falls back to it; the working-dir key is a literal and must match
	 * the one in savePreferences.
	 */
	private void loadPreferences() {
		resizeSize = AppPrefs.getIntPrefOr(this, sizeKey, resizeSize);
		resizeFit = AppPrefs.getIntPrefOr(this, fitKey, resizeFit);
		customWidth = AppPrefs.getIntPrefOr(this, customWidthKey, customWidth);
		customHeight = AppPrefs.getIntPrefOr(this, customHeightKey, customHeight);
		workingDir = AppPrefs.getStringPrefOr(this, "pref_imagesize_working_dir", workingDir);
		saveToMediaStore = AppPrefs.getBooleanPrefOr(this, saveToMediaStoreKey, saveToMediaStore);

		if (workingDir==null || workingDir.length()==0) {
			workingDir = resizedDir.getAbsolutePath();
		}

		File dir = new File(workingDir);
		if (dir.exists()==false || dir.isDirectory()==false) {
			dir.mkdirs();
		}
	}
	
	/**
	 * Called from onDestroy: stops the image loader, stops a running ResizeTask and removes the
	 * click listeners from the bottom buttons, logging any exception instead of throwing it.
	 */
	private void stopLoading() {
		try {
			imageLoader.stop();

			if (resizeTask != null) {
				resizeTask.stopTask();
			}

			ViewCleaner.clearViewListeners(cancelBtn, true);
			ViewCleaner.clearViewListeners(convertBtn, true);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Writes all six options on the shared task executor; the field values are read when the
	 * runnable runs, not when it is queued, and nothing is written if the activity is finishing by
	 * then.
	 */
	private void savePreferences() {
		ImageViewerApp.getTaskExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;

				AppPrefs.putIntPref(ImagePreViewActivity.this, sizeKey, resizeSize);
				AppPrefs.putIntPref(ImagePreViewActivity.this, fitKey, resizeFit);
				AppPrefs.putIntPref(ImagePreViewActivity.this, customWidthKey, customWidth);
				AppPrefs.putIntPref(ImagePreViewActivity.this, customHeightKey, customHeight);
				AppPrefs.putStringPref(ImagePreViewActivity.this, "pref_imagesize_working_dir", workingDir);
				AppPrefs.putBooleanPref(ImagePreViewActivity.this, saveToMediaStoreKey, saveToMediaStore);
			}
		});
	}

	/**
	 * Checks before showing anything. On the resolution tab it returns silently when the size or
	 * the fit is invalid and shows a toast when nothing is selected. On the size tab it counts
	 * only selected JPG/PNG items and shows a toast when that count is 0. Only the OK button runs
	 * action, and only while the activity is not finishing.
	 */
	private void showConfirmDialog(Runnable action) {
		View dlgView = View.inflate(this, R.layout.image_resize_confirm_dialog, null);

		TextView titleTv = dlgView.findViewById(R.id.convertTitleTv);

		ViewSwitcher viewSwicher = dlgView.findViewById(R.id.viewSwicher);
		// Tab 0 is resolution resize and tab 1 is file-size reduction; onClick uses the same index
		// to set useMediaSizeMode.
		int tabValue = tabLayout.getSelectedTab();
		if (tabValue == 0) {
			viewSwicher.setDisplayedChild(0);
			titleTv.setText(R.string.img_res_resolution_resize);
			TextView sizeTv = dlgView.findViewById(R.id.sizeTv);
			TextView scaleOptTv = dlgView.findViewById(R.id.scaleOptTv);
			TextView savePathTv = dlgView.findViewById(R.id.savePathTv);
			TextView totCntTv = dlgView.findViewById(R.id.totalCntTv);

			int[] a = getResizeSize();
			if (a == null) {
				return;
			}

			sizeTv.setText(a[0] + "x" + a[1]);

			switch (resizeFit) {
				case RESIZE_FIT_NO_ASPECT:
					scaleOptTv.setText(R.string.img_res_fit_no_aspect);
					break;
				case RESIZE_FIT_FIT:
					scaleOptTv.setText(R.string.img_res_fit_aspect);
					break;
				case RESIZE_FIT_CROP:
					scaleOptTv.setText(R.string.img_res_fit_crop_fit);
					break;
				default:
					return;
			}

			savePathTv.setText(workingDir);

			int tot = 0;
			if (imageListAdapter != null) {
				tot = imageListAdapter.getSelectedItems().size();
			}
			if (tot == 0) {
				showToast(getString(R.string.msg_noselect_file));
				return;
			}

			totCntTv.setText(String.valueOf(tot));
		} else {
			viewSwicher.setDisplayedChild(1);
			titleTv.setText(R.string.img_res_file_size_reduce);
			TextView savePathTv = dlgView.findViewById(R.id.savePathTv2);
			TextView totCntTv = dlgView.findViewById(R.id.totalCntTv2);

			savePathTv.setText(workingDir);

			int tot = 0;
			if (imageListAdapter != null) {
				ArrayList<ImageItem> list = imageListAdapter.getSelectedItems();
				for (ImageItem item : list) {
					// 17, 18 타입(JPG, PNG)만 용량 줄이기 대상이다.
					int specificType = item.getFileType();
					if (specificType != 18 && specificType != 17) {
						continue;
					}
					tot++;
				}
			}
			if (tot == 0) {
				showToast(getString(R.string.msg_noselect_file));
				return;
			}

			totCntTv.setText(String.valueOf(tot));
		}

		new RoundCornerAlertDialogBuilder(this)
				.setView(dlgView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (action != null && !isFinishing()) {
							action.run();
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show()
		;
	}
	
	/**
	 * Skipped once the user has ticked the checkbox and pressed OK; leaving the dialog any other
	 * way keeps it coming back on the next start.
	 */
	private void showExplainDialog() {
		boolean noMoreSeeValue = AppPrefs.getBooleanPrefOr(this, resizeTypeExpKey, false);
		if (noMoreSeeValue) return;

		View dlgView = View.inflate(this, R.layout.image_resize_explain_dialog, null);
		final CheckBox noMoreCb = dlgView.findViewById(R.id.noMoreSeeCB);

		new RoundCornerAlertDialogBuilder(this)
				.setView(dlgView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (noMoreCb.isChecked()) {
							AppPrefs.putBooleanPref(ImagePreViewActivity.this, resizeTypeExpKey, true);
						}
					}
				})
				.create()
				.show();
	}

	/**
	 * Called from worker threads (ResizeTask, ResizeRunnable), so the toast is posted to the UI
	 * thread and dropped if the activity is finishing.
	 */
	private void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					Toasts.showToastDuration(ImagePreViewActivity.this, msg, Toast.LENGTH_LONG);
				}
			}
		});
	}
	
	/**
	 * true 이면 시작시 설명창을 보여주고, 아니면 탭을 숨긴다.
	 */
	private boolean initialized = false;
	
	/**
	 * 최종 이미지 리사이징 작업을 수행한다.
	 */
	class ResizeTask extends CommonTask {

		/**
		 * Exists only from showProgress until dismissProgress sets it back to null.
		 */
		ProgressDialog progressDialog;
		boolean stopped = false;
		/**
		 * A Vector because several ResizeRunnable workers add results at the same time; its size
		 * is also the done count in file-size mode.
		 */
		Vector<ImageFileInfo> resultFiles = new Vector<ImageFileInfo>();
		/**
		 * Summed under the task's lock by the workers and shown only in file-size mode.
		 */
		long totalOriginalSize = 0;
		long totalResizedSize = 0;
		int totalCount = 0;
		/**
		 * True for the file-size tab, where images are handled by a thread pool; false for
		 * resolution resize, which runs one image at a time on the task thread.
		 */
		boolean useMediaSizeMode;

		ResizeTask(boolean useMediaSizeMode) {
			this.useMediaSizeMode = useMediaSizeMode;
		}
		
		/**
		 * Checked between items and by each ResizeRunnable before and after it encodes; becomes
		 * true after stopTask, after the task is cancelled or once the activity is finishing.
		 */
		boolean shouldStop() {
			return stopped || isCancelled() || isFinishing();
		}
		
		/**
		 * Horizontal bar whose max and progress are replaced by each {max, done} pair that is
		 * published; cancelling the dialog with the back key stops the task.
		 */
		private void showProgress() {
			progressDialog = ProgressDialogs.createProgressDialog(ImagePreViewActivity.this);
			progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Prevents stopTask from running again when a stop was already requested
					// elsewhere.
					if (shouldStop()) {
						return;
					}
					stopTask();
				}
			});
			progressDialog.show();
		}
		
		private void dismissProgress() {
			if (progressDialog!=null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		/**
		 * @return 해상도 리사이징으로 변환된 파일 개수
		 */
		private int resizeImages() {
			// Works on a copy of the selected items, so changes to the list during the run do not
			// affect it. Only the resolution branch increments count; in file-size mode the
			// results are reported through resultFiles.
			ArrayList<ImageItem> items = new ArrayList<ImagePreViewActivity.ImageItem>();
			if (imageListAdapter != null) {
				items.addAll(imageListAdapter.getSelectedItems());
			}

			if (items.size() == 0) {
				showToast(getString(R.string.msg_noselect_file));
				return 0;
			}

			int count = 0;

			if (useMediaSizeMode) {
				// Filters in place; the i-- after remove keeps the next element from being
				// skipped. For example, in [jpg, png, gif, jpg] removing the gif at index 2 makes
				// the loop check the jpg that moves into index 2.
				for (int i = 0; i < items.size() && !shouldStop(); i++) {
					ImageItem item = items.get(i);
					// 17, 18 타입(JPG, PNG)만 용량 줄이기 대상이다.
					int specificType = item.getFileType();
					if (specificType != 18 && specificType != 17) {
						items.remove(i);
						i--;
						continue;
					}
				}

				if (items.size()==0) {
					showToast(getString(R.string.msg_noselect_file));
					return 0;
				}

				// Progress pairs are {max, done}; this resets the bar to 0 of the remaining count.
				publishProgress(new Integer[]{items.size(), 0});

				try {
					TinyPng tinyPng = new TinyPng();
					TinyJpeg tinyJpg = new TinyJpeg();
					// totalCount is the max for publishCurrentProgress, which workers call with
					// resultFiles.size() as the done value.
					totalCount = items.size();
					publishCurrentProgress();

					// Test write: opening and then deleting a throwaway file checks that the
					// working directory can be written and lets the tracked open set
					// useMediaStore; if it cannot be opened the batch ends here with no toast.
					AtomicBoolean useMediaStore = new AtomicBoolean(false);
					File testFile = createFileInWorkingDir(".ZipperImgResize"+System.currentTimeMillis());
					OutputStream os = openOutputStream(ImagePreViewActivity.this, testFile, useMediaStore);
					if (os == null) {
						return count;
					}
					try {
						os.close();
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
					if (testFile.exists()) {
						FileUtils.deleteFile(ImagePreViewActivity.this, testFile);
					}

					// Up to five images are compressed at the same time, and every worker is given
					// the same TinyJpeg and TinyPng instances.
					ExecutorService threadpool = Executors.newFixedThreadPool(5);
					ArrayList<File> chosenFiles = new ArrayList<File>();
					// All output names are chosen on this thread before any worker writes a file,
					// so chosenFiles is what keeps two items with the same name apart. For
					// example, a second 'a.jpg' retries with 'a_1.jpg', then 'a_2.jpg', until the
					// name differs from every name already chosen.
					for (int i = 0; i < items.size(); i++) {
						ImageItem item = items.get(i);
						File outputFile = createFileInWorkingDir(item.getName());
						String[] nameParts = FileUtils2.splitPathNameAndExt(outputFile.getName());
						for (int n = 1; chosenFiles.contains(outputFile); n++) {
							outputFile = createFileInWorkingDir(nameParts[0] + "_" + n + "." + nameParts[1]);
						}
						chosenFiles.add(outputFile);
						ResizeRunnable runnable = new ResizeRunnable(this, tinyJpg, tinyPng, item, outputFile, useMediaStore);
						threadpool.execute(runnable);
					}
					// shutdown lets the queued workers finish; the wait is capped at 1800 seconds
					// (30 minutes), after which the method goes on even if workers are still
					// running.
					threadpool.shutdown();
					threadpool.awaitTermination(30 * 60, TimeUnit.SECONDS);
					AppLog.logDebug("ImagePreViewActivity", "End ndk Threadpoll");

					if (!shouldStop()) {
						publishProgress(new Integer[]{items.size(), items.size()});
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
					String ermsg = e.getMessage();
					if (StringUtils.isNotEmpty(ermsg)) {
						showToast(e.getMessage());
					}
				}
			} else {
				int[] a = getResizeSize();
				if (a==null) {
					return 0;
				}
				final int widthSize = a[0];
				final int heightSize = a[1];
				// Either side below 10 pixels is rejected with a toast, for example a custom size
				// of 8x600.
				if (widthSize<10 || heightSize<10) {
					showToast(getString(R.string.img_res_msg_error_input_wrong_imagesize));
					return 0;
				}

				AtomicBoolean useMediaStore = new AtomicBoolean(false);
				File testFile = createFileInWorkingDir(".ZipperImgResize"+System.currentTimeMillis());
				OutputStream os = openOutputStream(ImagePreViewActivity.this, testFile, useMediaStore);
				if (os == null) {
					return count;
				}
				try {
					os.close();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				if (testFile.exists()) {
					FileUtils.deleteFile(ImagePreViewActivity.this, testFile);
				}

				publishProgress(new Integer[]{items.size(), 0});
				// One-element out parameter: resizeItem stores the written file's info here every
				// time it returns true, so it is read only after a successful resize.
				final ImageFileInfo[] resizedFileInfo = new ImageFileInfo[1];

				for (int i=0; i<items.size() && !shouldStop(); i++) {
					ImageItem item = items.get(i);
					File outputFile;
					// With MediaStore-backed output the image is first written under a hidden
					// temporary name in resizedDir and then moved to its real name in workingDir;
					// otherwise it goes straight to a unique name in workingDir.
					if (useMediaStore.get()) {
						outputFile = createFileInDir(".ZipperImgResize"+System.currentTimeMillis(), resizedDir);
					} else {
						outputFile = createFileInWorkingDir(item.getName());
					}
					boolean done = resizeItem(item, widthSize, heightSize, outputFile, resizedFileInfo);

					if (!done) {
						showToast(item.getName()+": "+getString(R.string.img_res_msg_fail_resize));
					} else {
						if (useMediaStore.get()) {
							File desiredFile = createFileInWorkingDir(item.getName());
							try {
								// On a successful move the info is pointed at the final file and
								// refreshed; if the move fails, the temporary file remains the
								// result.
								if (FileUtils.moveFile(ImagePreViewActivity.this, outputFile, desiredFile, new AtomicBoolean(false))) {
									resizedFileInfo[0].file = desiredFile;
									resizedFileInfo[0].refresh();
								}
							} catch (IOException e) {
								AppLog.logThrowable(e);
							}
						}
						// Published only after a successful resize, so a failed item leaves the
						// bar where it was until the next success.
						publishProgress(new Integer[]{items.size(), i + 1});
						// Only outputs that exist on disk are counted and offered for sharing;
						// with saveToMediaStore on, each is registered under its base name.
						if (resizedFileInfo[0] != null && resizedFileInfo[0].file != null && resizedFileInfo[0].file.exists()) {
							resultFiles.add(resizedFileInfo[0]);
							count++;
							if (saveToMediaStore) {
								String[] nameAndExt = FileUtils2.splitFileNameAndExt(resizedFileInfo[0].file);
								ImageIoUtil.insertMediaStore(getContentResolver(), nameAndExt[0], resizedFileInfo[0].file, System.currentTimeMillis(), resizedFileInfo[0]);
							}
						}
					}
				}

				if (!shouldStop()) {
					publishProgress(new Integer[]{items.size(), items.size()});
				}
			}

			return count;
		}

		/**
		 * 해상도 리사이징 작업을 수행한다.
		 *
		 * @return true: 성공, resizedFileInfo 에 목표 타겟파일의 정보가 담겨있음.
		 *         false: 실패, resizedFileInfo 사용하지 마십시요.
		 */
		private boolean resizeItem(ImageItem item, final int width, final int height, final File outputFile, final ImageFileInfo[] resizedFileInfo) {
			boolean failed = false;

			Bitmap resizedbmp;

			try {
				// NO_ASPECT decodes with sampling toward the target box (osize receives a size
				// that is not read afterwards); FIT and CROP use the matching BitmapResizer scale
				// mode. Local items are read by path and the others through their URI.
				switch (resizeFit) {
					case RESIZE_FIT_NO_ASPECT:
						int[] osize = new int[2];
						if (item.isLocal()) {
							resizedbmp = ImageIoUtil.decodePathSampled(ImagePreViewActivity.this, item.getPath(), width, height, osize);
						} else {
							resizedbmp = ImageIoUtil.decodeUriSampled(ImagePreViewActivity.this, item.uri, width, height, osize);
						}

						break;
					case RESIZE_FIT_FIT:
						if (item.isLocal()) {
							resizedbmp = ImageIoUtil.decodePath(ImagePreViewActivity.this, item.getPath(), width, height, BitmapResizer.ScaleMode.FIT);
						} else {
							resizedbmp = ImageIoUtil.decodeUri(ImagePreViewActivity.this, item.uri, width, height, BitmapResizer.ScaleMode.FIT);
						}
						break;
					case RESIZE_FIT_CROP:
						if (item.isLocal()) {
							resizedbmp = ImageIoUtil.decodePath(ImagePreViewActivity.this, item.getPath(), width, height, BitmapResizer.ScaleMode.CROP);
						} else {
							resizedbmp = ImageIoUtil.decodeUri(ImagePreViewActivity.this, item.uri, width, height, BitmapResizer.ScaleMode.CROP);
						}
						break;
					default:
						resizedbmp = null;
						break;
				}

				ImageFileInfo dstFileInfo = new ImageFileInfo(outputFile);

				boolean done = ImageIoUtil.saveBitmap(ImagePreViewActivity.this, dstFileInfo, resizedbmp);

				// A failed save fails the item before any EXIF work is done.
				if (!done) {
					return false;
				}

				// A failed EXIF copy is only logged; the resized file still counts as a success.
				try {
					// 원본이미지(EXIF Orientation 이 있는 파일의 EXIF 를 새로 리사이징된 파일에 카피한다.)
					if (item.isLocal()) {
						copyExifFromPath(item.getPath(), outputFile.getAbsolutePath(), resizedbmp.getWidth(), resizedbmp.getHeight());
					} else {
						// ExifInterface can read from a FileDescriptor only from API 24, so on
						// older versions outputs made from content URIs get no EXIF copied.
						if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {
							copyExifFromUri(item.uri, outputFile.getAbsolutePath(), resizedbmp.getWidth(), resizedbmp.getHeight());
						}
					}

					dstFileInfo.refresh();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}

				resizedFileInfo[0] = dstFileInfo;
			} catch (Exception e) {
				AppLog.logThrowable(e);
				failed = true;
			} catch (OutOfMemoryError e) {
				AppLog.logThrowable(e);
				failed = true;
			}

			return !failed;
		}

		/**
		 * Opens the URI read-only and closes the descriptor in finally; if the URI cannot be
		 * opened, FileNotFoundException goes up to resizeItem, which only logs it.
		 */
		private void copyExifFromUri(Uri uri, String outputFilePath, int width, int height) throws FileNotFoundException {
			ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");

			try {
				FileDescriptor fd = pfd.getFileDescriptor();
				if (fd != null) {
					ExifInterface exif = new ExifInterface(fd);
					copyExif(exif, outputFilePath, width, height);
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} finally {
				try {
					if (pfd != null) pfd.close();
				} catch (IOException e) {
					AppLog.logThrowable(e);
				}
			}
		}

		private void copyExifFromPath(String inputPath, String outputFilePath, int width, int height) throws IOException {
			ExifInterface srcExif = new ExifInterface(inputPath);
			copyExif(srcExif, outputFilePath, width, height);
		}

		/**
		 * Copies only those listed tags whose values are not empty, then writes the pixel size
		 * when the source recorded one; saveAttributes runs only if at least one tag was set, so a
		 * source without EXIF leaves the output unchanged.
		 */
		private void copyExif(ExifInterface srcExif, String outputFilePath, int width, int height) throws IOException {
			String[] atributes = new String[] {
					android.media.ExifInterface.TAG_F_NUMBER,
					android.media.ExifInterface.TAG_DATETIME,
					android.media.ExifInterface.TAG_DATETIME_DIGITIZED,
					android.media.ExifInterface.TAG_EXPOSURE_TIME,
					android.media.ExifInterface.TAG_FLASH,
					android.media.ExifInterface.TAG_FOCAL_LENGTH,
					android.media.ExifInterface.TAG_GPS_ALTITUDE,
					android.media.ExifInterface.TAG_GPS_ALTITUDE_REF,
					android.media.ExifInterface.TAG_GPS_DATESTAMP,
					android.media.ExifInterface.TAG_GPS_LATITUDE,
					android.media.ExifInterface.TAG_GPS_LATITUDE_REF,
					android.media.ExifInterface.TAG_GPS_LONGITUDE,
					android.media.ExifInterface.TAG_GPS_LONGITUDE_REF,
					android.media.ExifInterface.TAG_GPS_PROCESSING_METHOD,
					android.media.ExifInterface.TAG_GPS_TIMESTAMP,
					android.media.ExifInterface.TAG_ISO_SPEED_RATINGS,
					android.media.ExifInterface.TAG_MAKE,
					android.media.ExifInterface.TAG_MODEL,
					android.media.ExifInterface.TAG_ORIENTATION,
					android.media.ExifInterface.TAG_SUBSEC_TIME,
					android.media.ExifInterface.TAG_SUBSEC_TIME_DIGITIZED,
					android.media.ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
					android.media.ExifInterface.TAG_WHITE_BALANCE
			};

			ExifInterface newExif = new ExifInterface(outputFilePath);
			int cnt = 0;
			for (int i = 0; i < atributes.length; i++) {
				String value = srcExif.getAttribute(atributes[i]);
				if (StringUtils.isNotEmpty(value)) {
					newExif.setAttribute(atributes[i], value);
					cnt++;
				}
			}
			int origWidth = srcExif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
			int origHeight = srcExif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
			// Dimensions are written only when the source has both; the resized size is used, and
			// the original only when width or height is not positive.
			if (origWidth > 0 && origHeight > 0) {
				if (width > 0 && height > 0) {
					newExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
					newExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
				} else {
					newExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(origWidth));
					newExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(origHeight));
				}
				cnt++;
			}
			if (cnt > 0) {
				newExif.saveAttributes();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// No dialog is shown for a task that was stopped before it started.
			if (shouldStop()) {
				return;
			}

			showProgress();
		}

		/**
		 * Only the first call has an effect: it marks the task stopped, closes the dialog and
		 * requests cancellation; workers see the stop through shouldStop before and after each
		 * image.
		 */
		public void stopTask() {
			if (stopped == false) {
				stopped = true;
				dismissProgress();
				cancel(false);
			}
		}
		
		/**
		 * Untyped entry point that forwards to the Void... version; onProgressUpdate and
		 * onPostExecute below forward in the same way.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((Void[])params);
		}
		
		protected Void doInBackground(Void... params) {
			if (shouldStop()) {
				return null;
			}
			
			resizeImages();

			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgress((Integer[]) values);
		}

		/**
		 * Expects exactly {max, done}; any other shape is ignored, and updates that arrive after
		 * the dialog has been dismissed are dropped.
		 */
		protected void updateProgress(Integer... params) {
			super.onProgressUpdate(params);
			if (params == null || params.length != 2) return;
			try {
				if (progressDialog != null) {
					progressDialog.setMax(params[0]);
					progressDialog.setProgress(params[1]);
				}
			} catch (NullPointerException e) {
				AppLog.logThrowable(e);
			}
		}
		
		/**
		 * Uses resultFiles.size(), so in file-size mode only successful images move the bar
		 * forward.
		 */
		public void publishCurrentProgress() {
			publishProgress(new Integer[]{totalCount, resultFiles.size()});
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void)result);
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// A stopped or cancelled run ends silently; otherwise the dialog closes, and if any
			// file was made a result dialog names the first output (followed by ' ...' when there
			// are more) and a positive answer shares all outputs.
			if (shouldStop()) {
				stopped = true;
				return;
			}

			stopped = true;
			
			dismissProgress();
			
			if (resultFiles.size() > 0) {
				try {
					StringBuilder sb = new StringBuilder();
					String ok = ImagePreViewActivity.this.getString(R.string.convert_completed);

					if (resultFiles.size()==1) {
						sb.append(String.format(getString(R.string.msg_imagefile_converted), resultFiles.get(0).file.getAbsolutePath()));
					} else {
						sb.append(String.format(getString(R.string.msg_imagefile_converted), resultFiles.get(0).file.getAbsolutePath()+" ..."));
					}

					DialogHelper.showBooleanResultDialog(ImagePreViewActivity.this, ok, sb.toString(), false, new ResultCallback() {
						public void handleResult(Boolean result) {
							if (result) {
								ArrayList<File> shareList = new ArrayList<>();
								for (ImageFileInfo item : resultFiles) {
									shareList.add(item.file);
								}
								FileIntentUtils.shareFiles(ImagePreViewActivity.this, shareList, "");
							}
						}

						@Override
						public void run(Object o) {
							handleResult((Boolean) o);
						}
					});

					if (useMediaSizeMode) {
						// Shown only in file-size mode, and only when the total did not grow, for
						// example '4.0 MB -> 1.2 MB'.
						if (totalOriginalSize > 0 && totalResizedSize <= totalOriginalSize) {
							StringBuilder sb1 = new StringBuilder();
							sb1.append(Formatter.formatFileSize(ImagePreViewActivity.this, totalOriginalSize));
							sb1.append(" -> ");
							sb1.append(Formatter.formatFileSize(ImagePreViewActivity.this, totalResizedSize));
							Toasts.showToastDuration(ImagePreViewActivity.this, sb1.toString(), Toast.LENGTH_LONG);
						}
					}

				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}
	}

	/**
	 * 파일 용량 줄이기 작업을 이미지 한 개 단위로 수행한다.
	 */
	class ResizeRunnable implements Runnable {
		/**
		 * Each instance handles one image on a pool thread; task supplies the stop check, the
		 * result list and the size totals.
		 */
		TinyPng tinyPng = new TinyPng();
		ResizeTask task;
		TinyJpeg tinyJpeg;
		ImageItem item;
		File outputFile;
		AtomicBoolean useMediaStore;

		ResizeRunnable(ResizeTask task, TinyJpeg tinyJpeg, TinyPng tinyPng, ImageItem item, File outputFile, AtomicBoolean useMediaStore) {
			new TinyJpeg();
			this.task = task;
			this.tinyJpeg = tinyJpeg;
			this.tinyPng = tinyPng;
			this.item = item;
			this.outputFile = outputFile;
			this.useMediaStore = useMediaStore;
		}

		@Override
		public void run() {
			if (task.shouldStop()) {
				return;
			}

			boolean success = true;
			int fd = -1;
			boolean openFailed;
			// A non-local source is passed to the native encoder as a raw descriptor detached from
			// the ParcelFileDescriptor, so closing pfd afterwards does not close fd; fd = -1 means
			// the encoder reads item.getPath() instead.
			try {
				// 로컬 파일이 아니면 파일 디스크립터를 넘겨서 처리한다.
				if (!item.isLocal()) {
					ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(item.uri, "r");
					if (pfd.getFileDescriptor() != null) {
						fd = pfd.detachFd();
					} else {
						fd = -1;
					}
					pfd.close();
				} else {
					fd = -1;
				}
				openFailed = false;
			} catch (Exception e) {
				AppLog.logThrowable(e);
				// Any failure while opening the URI fails the item without calling an encoder.
				openFailed = true;
			}

			// resultInfo is built from outputFile, whose extension createFileInDir limited to jpg
			// or png, so the branch below follows the output name rather than the source.
			ImageFileInfo resultInfo = new ImageFileInfo(outputFile);
			if (!openFailed) {
				// 17 타입(JPG)이 아니면 PNG 로 압축한다.
				if (resultInfo.getFormatType() != 17) {
					if (useMediaStore.get()) {
						// The temporary name includes the thread id, so workers that start in the
						// same millisecond do not clash; the file is moved to outputFile on
						// success and deleted on failure.
						File tempFile = createFileInDir(".ZipperImgResize" + System.currentTimeMillis() + "_" + Thread.currentThread().getId(), resizedDir);
						if (fd != -1) {
							success = tinyPng.executeTask(fd, tempFile.getAbsolutePath());
						} else {
							success = tinyPng.executeTask(item.getPath(), tempFile.getAbsolutePath());
						}
						if (success) {
							try {
								if (FileUtils.moveFile(ImagePreViewActivity.this, tempFile, outputFile, new AtomicBoolean(false))) {
									resultInfo.file = outputFile;
								}
							} catch (IOException e) {
								AppLog.logThrowable(e);
							}
						} else if (tempFile.exists()) {
							tempFile.delete();
						}
					} else if (fd != -1) {
						success = tinyPng.executeTask(fd, outputFile.getAbsolutePath());
					} else {
						success = tinyPng.executeTask(item.getPath(), outputFile.getAbsolutePath());
					}
				} else if (useMediaStore.get()) {
					File tempFile = createFileInDir(".ZipperImgResize" + System.currentTimeMillis() + "_" + Thread.currentThread().getId(), resizedDir);
					int result = fd != -1
							? tinyJpeg.executeTask(fd, tempFile.getAbsolutePath(), -1)
							: tinyJpeg.executeTask(item.getPath(), tempFile.getAbsolutePath(), -1);
					// A non-zero result from TinyJpeg fails the item.
					if (result != 0) {
						success = false;
					}
					if (success) {
						try {
							if (FileUtils.moveFile(ImagePreViewActivity.this, tempFile, outputFile, new AtomicBoolean(false))) {
								resultInfo.file = outputFile;
							}
						} catch (IOException e) {
							AppLog.logThrowable(e);
						}
					} else if (tempFile.exists()) {
						tempFile.delete();
					}
				} else {
					int result = fd != -1
							? tinyJpeg.executeTask(fd, outputFile.getAbsolutePath(), -1)
							: tinyJpeg.executeTask(item.getPath(), outputFile.getAbsolutePath(), -1);
					if (result != 0) {
						success = false;
					}
				}
			} else {
				success = false;
			}

			// A stop during encoding drops the outcome: no toast, no totals and no MediaStore
			// entry, even though the output may already be written.
			if (task.shouldStop()) {
				return;
			}

			if (!success) {
				showToast(item.getName() + ": " + getString(R.string.img_res_msg_fail_resize));
			} else {
				if (resultInfo.file != null && resultInfo.file.exists()) {
					// Totals are updated under the task's lock because several workers can finish
					// at the same time.
					synchronized (task) {
						task.totalOriginalSize += item.getSize();
						task.totalResizedSize += resultInfo.file.length();
					}
					resultInfo.refresh();
					task.resultFiles.add(resultInfo);
					task.publishCurrentProgress();
					if (saveToMediaStore) {
						String[] nameAndExt = FileUtils2.splitFileNameAndExt(resultInfo.file);
						ImageIoUtil.insertMediaStore(getContentResolver(), nameAndExt[0], resultInfo.file, System.currentTimeMillis(), resultInfo);
					}
				}
			}
		}
	}
	

	
	/**
     * Called when the activity is first created.
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_resize_layout);

		// Default output folder DCIM/Resized on external storage; it is also the fallback working
		// dir and the place for temporary files when output goes through MediaStore.
		resizedDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM+"/Resized");

		String imagePath = "";
        
        ArrayList<String> imagePathList = null;
        try {
        	// The images come either from a single 'imagepath' extra or, when the 'hasImagePash'
        	// flag is set, from the static pendingImagePaths filled by the caller; with neither,
        	// the activity starts empty.
        	if (getIntent()!=null) {
				if (getIntent().hasExtra("imagepath")) {
					imagePath = getIntent().getStringExtra("imagepath");
					if (StringUtils.isNotEmpty(imagePath)) {
						imagePathList = new ArrayList<String>();
						imagePathList.add(imagePath);
					}
				} else if (getIntent().getBooleanExtra("hasImagePash", false)) {
					// The static list itself is used, so setupImageList's clear empties it once it
					// is loaded.
					imagePathList = pendingImagePaths;
					if (imagePathList!=null && imagePathList.size()>0) {
						imagePath = imagePathList.get(0);
					}
				}
        	}
			if (TextUtils.isEmpty(imagePath)) {
				startedEmpty = true;
			}
		} catch (Exception e) {
        	AppLog.logThrowable(e);
        }

		if (imagePathList == null) {
			imagePathList = new ArrayList<String>();
		}
		
		initialized = true;
		
		// Order matters: buildUp finds the views that setupImageList uses, and loadPreferences
		// needs resizedDir, which is set above.
		buildUp();
		
		setupImageList(imagePathList);
		
		// 설정값 불러오기
		loadPreferences();
		
		fileSizeTv.setText("");

		// An empty start hides the info row; onAttachedToWindow then opens the menu so the user
		// can add images.
		if (startedEmpty) {
			fileInfoLayout.setVisibility(View.INVISIBLE);
		}

		if (initialized) {
			showExplainDialog();
		} else {
			tabLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Run after onCreate has restored state so the drawer indicator matches the drawer's open
		// or closed state.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
		FileIntentUtils.applyLanguage(this);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!startedEmpty) return;
		
		// Only for an empty start: after 500 ms, unless the activity is finishing, a menu key
		// press is simulated to open the options menu.
		fileInfoLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;
				simulateMenuKey();
			}
		}, 500);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onDestroy() {
		
		// Stops background work before super.onDestroy; clearing pendingImagePaths keeps a later
		// launch from reusing this launch's paths.
		stopLoading();
		pendingImagePaths.clear();
		super.onDestroy();
		

	}
	
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawers();
			return;
		}

		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_preview_activity_menu, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle handles the home button before the menu items are checked.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true ;
		}
    	switch (item.getItemId()) {
        	case R.id.menu_fileopen:
        	{
        		// The file browser opens in the folder of the last shown local image, or the
        		// external storage root; only its first returned path is added, as a file URI.
        		if (lastOpenDir==null || lastOpenDir.length()==0) {
        			lastOpenDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        		}

				String title = getString(R.string.file_opens);
				CmdBrowserDialog.createDialogWithDbText(ImagePreViewActivity.this, title, lastOpenDir, 12, "", "", false, false
						, new ResultCallback() {
							@Override
							public void run(Object o) {
								run((String[]) o);
							}

							public void run(String[] params) {
								if (params!=null && params.length>=1) {
									addImages(Uri.fromFile(new File(params[0])));
								}
							}
						});
				
        		return true;
        	}
		case R.id.menu_picture_from_gallery:
			// For a single image, Lollipop and newer use pickImage; older versions use a
			// GET_CONTENT chooser with request code 200.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				pickImage(true);
			} else {
				launchGalleryChooser();
			}
			return true;
		case R.id.menu_pictures_from_gallery:
			pickImage(false);
			return true;
        	case R.id.menu_clear_list:
        		confirmClearHistory();
        		return true;
    	}
    	
        return super.onOptionsItemSelected(item);
	}

	private void pickImage(boolean singleSelect) {
		try {
			if (singleSelect) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
				startActivityForResult(intent, 201);
			} else {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), 201);
				Toasts.showResToastDuration(this, R.string.can_select_multiple_images, Toast.LENGTH_LONG);
			}
		} catch (ActivityNotFoundException e) {
			AppLog.logThrowable(e);
			try {
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 201);
			} catch(ActivityNotFoundException en) {
				AppLog.logThrowable(en);
				try {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, 201);
				} catch(ActivityNotFoundException ene) {
					AppLog.logThrowable(ene);
					if (ene.getMessage()!=null) {
						Toasts.showResToast(this, R.string.msg_no_found_launcher);
					}
				}
			}
		}
	}

	private void launchGalleryChooser() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		try {
			startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 200);
		} catch (ActivityNotFoundException en) {
			Toasts.showResToast(this, R.string.msg_no_found_launcher);
			AppLog.logThrowable(en);
		}
	}
	
	/**
	 * Also remembers the parent folder as lastOpenDir when it exists, so the file browser opens
	 * there next time.
	 */
	private void updateFilePath(String absolutPath) {
		if (!TextUtils.isEmpty(absolutPath)) {
			filePathTv.setText(absolutPath);
		} else {
			filePathTv.setText(absolutPath);
		}
		
		File parentDir = new File(absolutPath).getParentFile();
		if (parentDir!=null && parentDir.exists()) {
			lastOpenDir = parentDir.getAbsolutePath();
		}
	}
	
	/**
     * 이미지 파일에 대한 정보를 표시한다.
     */
    final void updateFileInfo() {
        // Returns early when there is no image. On tab 0 it shows the original and target size,
        // for example 'width=4000, height=3000 --> 800x600'; the original size reads 0 until the
        // preview loader has measured the image.
        if (imageListAdapter==null || imageListAdapter.getCount()==0 || currentImage == null) return;

        int tabValue = tabLayout.getSelectedTab();
		if (tabValue == 0) {
			String info = "width=" + currentImage.imageSize[0] + ", height=" + currentImage.imageSize[1];
			String txt = " --> " + getResizeSizeText();
			fileSizeTv.setText(info+txt);
			
			// After 500 ms the path row is scrolled to its right end so the end of the path is
			// visible.
			filePathScroll.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) return;
					
					filePathScroll.fullScroll(View.FOCUS_RIGHT);
				}
			}, 500);
		} else {
			fileSizeTv.setText(R.string.img_res_file_size_reduce_explain);
		}
    }
    
    
    /**
     * Binds the views, installs the tab, drawer and button listeners and builds the shared
     * DisplayImageOptions; it must run before setupImageList, which uses fileListView, viewPager
     * and the info views.
     */
    private void buildUp() {
    	viewPager = (ViewPager) findViewById(R.id.viewPager);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        okBtn = (Button) findViewById(R.id.okBtn);
        fileInfoLayout = (ViewGroup) findViewById(R.id.fileInfoLayout);
        filePathTv = (TextView) findViewById(R.id.filePathTv);
        fileSizeTv = (TextView) findViewById(R.id.fileSizeTv);
        optionBtn = (ImageButton) findViewById(R.id.optionBtn);

        fileListView = (ListView) findViewById(R.id.fileLv);
		emptyTv = (TextView) findViewById(R.id.emptyTv);

		tabLayout = (ResizeImgSlidingTabLayout) findViewById(R.id.tab);
		tabLayout.setDistributeEvenly(true);
		tabLayout.setTabTitles(new String[]{getString(R.string.img_res_resolution_resize), getString(R.string.img_res_file_size_reduce)}, new ResizeImgSlidingTabLayout.TabSelectedListener() {
			@Override
			public void onTabSelected(int position) {
				updateFileInfo();
			}
		});

        fileInfoDownLine = findViewById(R.id.fileInfo_down_line);
        fileInfoDownLine.setVisibility(View.INVISIBLE);
        filePathScroll = (HorizontalScrollView) findViewById(R.id.filePathScroll);
        pageTv = (TextView) findViewById(R.id.pageTv);
        pageTv.setText("");
        pageTv.setVisibility(View.INVISIBLE);
        fab = (com.github.clans.fab.FloatingActionButton) findViewById(R.id.fab);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerListener(drawerToggle);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cancelBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        optionBtn.setOnClickListener(this);
        fab.setOnClickListener(this);

		// Shared by the list thumbnails and the pager previews, with memory and disk caching so
		// recycled views do not reload from the source.
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
    }
    
    /**
     * Does nothing before setupImageList has created the adapters. A URI is skipped only if an
     * equal URI is already listed, so the same image added once as a file URI and once as a
     * content URI appears twice. New items go to both adapters as selected.
     */
    private void addImages(Uri... uris) {
		if (uris.length==0) return;

		if (imageListAdapter!=null) {
			ArrayList<ImageItem> listData = imageListAdapter.getItems();
			boolean hasChanged = false;
			for (int i=0; i<uris.length; i++) {
				boolean alreadyAdded = false;
				Uri newUri = uris[i];
				for (int j=0; j<listData.size(); j++) {
					ImageItem data = listData.get(j);
					if (data.matchesUri(newUri)) {
						alreadyAdded = true;
						break;
					}
				}
				
				if (alreadyAdded==false) {
					ImageItem newItem = new ImageItem(newUri, true);
					imageListAdapter.getItems().add(newItem);
					previewAdapter.getItems().add(newItem);
					hasChanged = true;
				}
			}
			
			if (hasChanged) {
				imageListAdapter.notifyDataSetChanged();
				previewAdapter.notifyDataSetChanged();
				// uris[0] is looked up whether it was newly added or already present, and the
				// pager jumps to it only when something was added.
				int index = previewAdapter.indexOfUri(uris[0]);
				if (index >= 0) {
					viewPager.setCurrentItem(index, true);
					pageChangeListener.onPageSelected(index);
				}
			}
			
			if (emptyTv.getVisibility()==View.VISIBLE) {
				emptyTv.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both picker request codes are handled the same way: a single pick comes in getData and a
		// multiple pick in ClipData.
		if ((requestCode == 200 || requestCode == 201) && resultCode == RESULT_OK) {
			AppLog.logVerbose("ImagePreViewActivity", "Select result OK");
			try {
				if (data.getData() != null) {
					addImages(data.getData());
				} else if (data.getClipData() != null) {
					List<Uri> list = new ArrayList<>();
					ClipData clipData = data.getClipData();
					Uri singleUri;
					if (clipData != null) {
						for (int i = 0; i < clipData.getItemCount(); i++) {
							singleUri = clipData.getItemAt(i).getUri();
							list.add(singleUri);
						}
					}
					if (list.size() > 0) {
						addImages(list.toArray(new Uri[0]));
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fab:
				try {
					// Opens the options menu through the menu-key helper.
					ViewUtil.sendMenuKeyWorkaround(this);
				} catch (Throwable e) {
					AppLog.logThrowable(e);
				}
				break;

		case R.id.cancelBtn:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.okBtn:
		{
			// Before confirming, a toast says whether workingDir is on internal storage or on an
			// external card; this happens only when StorageHelper returns more than one path, and
			// the first matching path decides.
			final String internalAbsPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			ArrayList<String> storages = new ArrayList<String>();
			storages.addAll(StorageHelper.getStoragePaths(true));

			if (storages.size() > 1) {
				for (String dirPath : storages) {
					if (dirPath.equals(internalAbsPath)) {
						if (workingDir.startsWith(dirPath)) {
							Toasts.showResToastDuration(this, R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
							break;
						}
					} else {
						if (workingDir.startsWith(dirPath)) {
							Toasts.showResToastDuration(this, R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
							break;
						}
					}
				}
			}

			showConfirmDialog(new Runnable() {
				@Override
				public void run() {
					// Tab 1 selects file-size mode; a previous task is stopped before the new one
					// starts, so resizeTask always refers to the newest run.
					boolean useMediaSizeMode = tabLayout.getSelectedTab() == 1;

					if (resizeTask != null) {
						resizeTask.stopTask();
					}
					resizeTask = new ResizeTask(useMediaSizeMode);
					resizeTask.startTask(new Void[]{null});
				}
			});

		}
			break;
		case R.id.optionBtn:

			// The dialog gets the current option values; a true first result refreshes the info
			// line and saves the options.
			ResizeOptionsDialog.create(this, getString(R.string.image_resize_option), workingDir,
					customWidth, customHeight,
					resizeSize, resizeFit, saveToMediaStore,
					new ResultCallback() {
						public void handleResult(Boolean[] result) {
							if (result!=null && result[0]) {
								updateFileInfo();
								savePreferences();
							}
						}

						@Override
						public void run(Object o) {
							handleResult((Boolean[])o);
						}
					});
			break;
		}
	}
	
	/**
	 * 이미지 파일에 대한 정보를 가진다.
	 *
	 */
	class ImageItem {
		// 미리보기 로딩 후 이미지 크기를 이미 구했는지 여부
		boolean sizeLoaded;
		/**
		 * 로컬 파일이 아닌 경우 null
		 */
		private File localFile;
		/**
		 * Identity of the item: duplicate checks and pager lookups compare this exact URI.
		 */
		Uri uri;
		/**
		 * Toggled from both the list and the pager checkbox; ResizeTask converts only items where
		 * it is true.
		 */
		boolean selected;
		/**
		 * Original pixel size, filled in by PreviewImageLoadListener; it stays 0x0 until then.
		 */
		int[] imageSize = new int[2];
		private String name;
		/**
		 * -1 means not yet detected; getFileType stores the first result it finds, and a failed
		 * detection stays -1 and is tried again on the next call.
		 */
		private int fileType = -1;

		/**
		 * Turns the URI into a path and keeps it as localFile only if it names an existing regular
		 * file; otherwise the item is read through the content resolver.
		 */
		public ImageItem(Uri uri, boolean selected) {
			this.uri = uri;
			this.selected = selected;

			try {
				String path = UriUtils.getPathFromUri(ImagePreViewActivity.this, uri);
				if (StringUtils.isNotEmpty(path)) {
					File f = new File(path);
					if (f.exists() && f.isFile()) {
						localFile = f;
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}

		/**
		 * Checks existence on every call, so a local file deleted later makes the item non-local,
		 * while the other methods only test localFile for null.
		 */
		public boolean isLocal() {
			return localFile != null && localFile.exists();
		}

		public long getSize() {
			if (localFile != null) return localFile.length();

			// A negative size from FileSizeUtil becomes 0.
			return Math.max(FileSizeUtil.getFileSize(ImagePreViewActivity.this, uri), 0L);
		}

		public String getName() {
			if (localFile != null) return localFile.getName();

			// For a remote item the name is built once from the last URI segment, or the current
			// time if there is none, and then kept. An extension is added when the name is not in
			// the image type group: '.png' for the PNG type and '.jpg' for anything else, so a
			// JPEG behind a URI ending in '12345' becomes '12345.jpg'.
			if (TextUtils.isEmpty(name)) {
				String filename = uri.getLastPathSegment();
				if (TextUtils.isEmpty(filename)) filename = String.valueOf(System.currentTimeMillis());
				name = filename;

				// 이름의 타입 그룹이 이미지(0x10)가 아니면 내용으로 확장자를 정한다.
				int nameType = FileUtils2.getFileTypeOfName(name);
				nameType = nameType & 0xF0;
				if (nameType != 16) {
					int fileType = getFileType();
					if (fileType != 18) {
						name += ".jpg";
					} else {
						name += ".png";
					}
				}
			}
			return name;
		}

		public String getPath() {
			if (localFile != null) return localFile.getAbsolutePath();

			return uri.getPath();
		}

		public int getFileType() {
			if (fileType == -1) {
				if (localFile != null) {
					fileType = FileUtils2.getFileType(localFile);
				} else {
					// Remote content is identified from its stream by the signature detector, and
					// the detected extension is turned into a type through a placeholder file
					// name.
					AtomicBoolean useMediaStore = new AtomicBoolean(false);
					InputStream is = null;
					try {
						is = getContentResolver().openInputStream(uri);
						OpenAsDialog.FileSignature fs = new OpenAsDialog.SignatureDetector(useMediaStore).detect(is);
						if (fs!=null && StringUtils.isNotEmpty(fs.extension)) {
							String f = "dummy." + fs.extension;
							fileType = FileUtils2.getFileTypeByExtension(fs.extension, f);
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								AppLog.logThrowable(e);
							}
						}
					}
				}
			}
			return fileType;
		}

		/**
		 * Local items are given to the image loader as a file URI built from the resolved file.
		 */
		public Uri getDisplayUri() {
			if (localFile != null) return Uri.fromFile(localFile);

			return uri;
		}

		public boolean matchesUri(Uri uri) {
			return this.uri.equals(uri);
		}
	}
	
	/**
	 * Drawer list with its own ArrayList, holding the same ImageItem objects as the pager adapter.
	 */
	class ImageListAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater inflater=null;
		private Context context;
		private ArrayList<ImageItem> items;

		public ImageListAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			items = new ArrayList<ImagePreViewActivity.ImageItem>();
		}

		public void clear() {
			items.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Returns the live list, which addImages appends to directly; callers must call
		 * notifyDataSetChanged afterwards.
		 */
		public ArrayList<ImageItem> getItems() {
			return items;
		}
		
		/**
		 * A new list of the selected items in list order; changing it does not change the adapter.
		 */
		public ArrayList<ImageItem> getSelectedItems() {
			ArrayList<ImageItem> selItems = new ArrayList<ImageItem>();
			for (ImageItem item : items) {
				if (item.selected) {
					selItems.add(item);
				}
			}
			return selItems;
		}
		
		public void setItems(ArrayList<ImageItem> addList) {
			items.clear();
			items.addAll(addList);
			notifyDataSetChanged();
		}
		
		class ListViewHolder {
			ImageView thumbView;
			TextView nameView;
			CheckBox checkBox;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (position >=0 && position < items.size()) {
				return items.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows reuse their holder. The checkbox tag carries the position for onClick, and
		 * the thumbnail is reset to a placeholder before the loader fills it, so a recycled row
		 * does not keep showing its previous image while loading.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ListViewHolder holder;
			if (v == null) {
				v = inflater.inflate(R.layout.image_resize_list_item, null);
				holder = new ListViewHolder();
				holder.thumbView = (ImageView) v.findViewById(R.id.thumbIv);
				holder.nameView = (TextView) v.findViewById(R.id.nameTv);
				holder.checkBox = (CheckBox) v.findViewById(R.id.selChk);
				v.setTag(holder);
			} else {
				holder = (ListViewHolder) v.getTag();
			}

			ImageItem item = (ImageItem) getItem(position);
			if (item != null) {
				holder.nameView.setText(item.getName());
				holder.checkBox.setChecked(item.selected);
				holder.checkBox.setTag(position);
				holder.checkBox.setOnClickListener(this);

				holder.thumbView.setTag(R.id.thumbImageUniversalLoader, position);
				holder.thumbView.setImageResource(R.drawable.file_img_icon);


				if (item.isLocal()) {
					imageLoader.displayImage(item.getDisplayUri().toString(), holder.thumbView, displayOptions, null);
				} else {
					imageLoader.displayImage(item.getDisplayUri().toString(), new ImageViewAware(holder.thumbView), displayOptions, null, null, null);
				}
			}

			return v;
		}

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.selChk:
			{
				Object obj = v.getTag();
				if (obj!=null && obj instanceof Integer) {
					int position = (Integer)obj;

					ImageItem item = (ImageItem) getItem(position);
					if (item!=null) {
						item.selected = !item.selected;

						// Redraws the list rows with the new flag.
						ImageListAdapter.this.notifyDataSetChanged();

						// 미리보기 페이지의 체크박스도 같이 갱신한다.
						View pageView = thumbViews.get(position);
						if (pageView != null) {
							CheckBox selectChk = (CheckBox) pageView.findViewById(R.id.selectChk);
							if (selectChk != null) {
								selectChk.setChecked(item.selected);
							}
						}
					}
				}
			}
				break;
			}
		}
	}
	
	/**
	 * Full-size previews, one page per item, each with a checkbox bound to its ImageItem.
	 */
	class PreviewPagerAdapter extends PagerAdapter {
		// 이 어댑터를 가진 액티비티
		final ImagePreViewActivity activity = ImagePreViewActivity.this;
		LayoutInflater inflater = null;
		Context context;
		ArrayList<ImageItem> items;
		
		public PreviewPagerAdapter(Context context) {
			super();
			this.context = context;
			inflater = LayoutInflater.from(context);
			items = new ArrayList<ImageItem>();
		}

		public void clear() {
			items.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Also drops the page's thumbViews entry, so later checkbox updates from the list skip
			// a page the pager no longer holds.
			View view = (View) object;
			container.removeView(view);
			
			thumbViews.remove(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE after a clear makes ViewPager drop every page; otherwise
			// pages keep their positions and appended items add pages at the end.
			if (items.size()==0) {
				return POSITION_NONE;
			}
			
			return super.getItemPosition(object);	
		}

		/**
		 * The checkbox tag holds the ImageItem itself, so a toggle updates the shared item and
		 * redraws the list; loading the image waits for the first layout pass through
		 * PreviewLayoutListener.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View rootView = inflater.inflate(R.layout.image_resize_viewpager, null); 

			final ImageView imageView = (ImageView) rootView.findViewById(R.id.photoIv);
			CheckBox selChk = (CheckBox) rootView.findViewById(R.id.selectChk);

			if (position < items.size()) {
				selChk.setTag(items.get(position));
				selChk.setChecked(items.get(position).selected);
				selChk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Object obj = v.getTag();
						if (obj!=null && obj instanceof ImageItem) {
							((ImageItem)obj).selected = ((CheckBox)v).isChecked();
							imageListAdapter.notifyDataSetChanged();
						}
					}
				});

				final ImageItem item = (ImageItem)items.get(position);

				imageView.getViewTreeObserver().addOnGlobalLayoutListener(new PreviewLayoutListener(this, imageView, position, item));
			}

			container.addView(rootView);
			// The page view holds its own key, so the weakly held key stays reachable while the entry exists.
			Integer thumbKey = position;
			thumbViews.remove(thumbKey);
			rootView.setTag(thumbKey);
			thumbViews.put(thumbKey, rootView);
			
			return rootView;
		}

		public ImageItem getImageItem(int position) {
			if (position >= 0 && position < items.size()) {
				return items.get(position);
			}
			return null;
		}
		
		public ArrayList<ImageItem> getItems() {
			return items;
		}

		/**
		 * First position whose item has an equal URI, or -1.
		 */
		public int indexOfUri(Uri uri) {
			for (int i=0; i<items.size(); i++) {
				ImageItem item = items.get(i);
				if (item.matchesUri(uri)) {
					return i;
				}
			}
			
			return -1;
		}

		public void setItems(List<ImageItem> addList) {
			items.clear();
			items.addAll(addList);
			notifyDataSetChanged();
		}	
	}
}
