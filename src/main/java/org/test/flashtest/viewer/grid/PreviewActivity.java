/*
 * Shows one image on screen and lets the user step through the other images of a folder by
 * flinging, with a timed slideshow toggled by a button that fades out after a short delay.
 * onCreate builds the File list from the public static imageList and the image_folder extra, picks
 * the starting index, and defers the first showImage until the image view has been laid out. Each
 * showImage stops the previous ImageLoadTask and starts a new one that decodes a bitmap bounded to
 * 1024x1024 and reads its EXIF rotation; for .gif paths it also starts a GifPlayTask that swaps
 * frames into the same view. When a load finishes, updateImageMatrix fits the rotated bitmap into
 * the view by combining a base (fit) matrix with a support (centering) matrix. The current path is
 * saved across recreation, and onDestroy stops the load and gif tasks, the slideshow timer and the
 * pending button hide.
 */
package org.test.flashtest.viewer.grid;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.view.GestureDetectorCompat;
import androidx.documentfile.provider.DocumentFile;

import app.bitmapcache.ViewerSettings;
import app.otg.OtgFileUtils;
import app.otg.SafFile;

import gifdecoder.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.dalvero.zipperplus.photocalendar.fastloader.RotatedBitmap;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileSizeUtil;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.StringUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * 이미지 보여주는 액티비티
 */
public class PreviewActivity extends MyAppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
	/** 보여줄 전체 이미지 파일 리스트 */
	private ArrayList imageFiles;
	
	/** 전달받은 이미지 파일 리스트 */
	public static ArrayList imageList;
	
	/**
	 * Set by the first completed load; until then taps and the autoplay button do nothing and
	 * onConfigurationChanged skips refitting.
	 */
	private boolean loaded = false;
	/**
	 * Position in imageFiles; it wraps both ways, e.g. with 5 files next from 4 goes to 0 and
	 * previous from 0 goes to 4.
	 */
	private int currentIndex = 0;
	/**
	 * Only the latest load task is kept; startImageLoad stops the previous one so an older path's
	 * result is dropped in its onPostExecute.
	 */
	private ImageLoadTask currentTask;
	/**
	 * Bitmap paired with its EXIF rotation; the fit and translation helpers read it and return
	 * early while it is null.
	 */
	private RotatedBitmap currentBitmap;
	/**
	 * Starts from the extra_rotaion_angle extra, then is overwritten by each finished load's EXIF
	 * rotation.
	 */
	private int currentRotation = 0;
	
	/** 현재 보여주는 이미지 파일 */
	private File currentFile;
	
	private ImageView image1; 
	private ImageButton btnAutoPlay;

	/**
	 * Toggled only in onClick; onPause reads it to stop a running slideshow.
	 */
	private boolean autoPlaying = false;
	
	/** 슬라이드쇼를 위한 타이머에 사용되는 값들 */
	private Timer timer;
	/**
	 * A fresh Timer and task are made on each start, because a cancelled java.util.Timer cannot
	 * schedule again.
	 */
	private TimerTask task;
	
	/** 버튼을 잠시 보여준후 없애는데 사용되는 alpha 애미메이션 */
	private Animation hideAlpha = null;
	
	/** 버튼을 없애주는 동작을 캔슬하기 위해서 필요한 변수 */
	private Runnable hideRunnable = null;
	
	/** 제스처 검출 */
	private GestureDetectorCompat gestureDetector;

	/**
	 * Built in onCreate before the first showImage, because every loadImageSync call passes it.
	 */
	private DisplayImageOptions options;
	
	/**
	 * Non-null only while a .gif path is playing; stopGifTask stops it and sets it back to null.
	 */
	private GifPlayTask gifTask;
	
	private ImageLoader loader = ImageLoader.getInstance();
	/**
	 * Bound passed to the image loader so decoded bitmaps are scaled to about 1024x1024 instead of
	 * full resolution.
	 */
	private ImageSize imageSize = new ImageSize(1024, 1024);
	
	/** 2개 이상의 이미지가 존재하는 지 여부 */
	private boolean hasSeveralImages = false;
	
	/** 슬라이드쇼 기능에 있어 이미지 변경되는데 사용되는 시간 ms 단위*/
	private long slideDelay = 1000;
	/**
	 * Scale that setFitMatrix uses as its cap unless the view needs a larger factor; mCurrentScale
	 * holds the value chosen by the last fit.
	 */
	private float maxScale = 2;
	private float mCurrentScale = 2;
    /** matrix used in the android matrix conversion process */
    private Matrix mSupportMatrix = new Matrix();
    /** matrix used in the android matrix conversion process */
    protected Matrix mBaseMatrix = new Matrix();
    /**
     * display matrix combining the base matrix and the support matrix
     */
    protected final Matrix mDisplayMatrix = new Matrix();

    protected final float[] mMatrixValues = new float[9];

    /**
     * Read from the aniTransitionOnEnter extra; decides whether the enter transition is postponed
     * and later started.
     */
    private boolean transitionOnEnter = false;
	/**
	 * True while the enter transition is postponed; whichever of the load result or the 3 s
	 * fallback runs first clears it.
	 */
	private AtomicBoolean transitionPending = new AtomicBoolean(false);

	/**
	 * Every touch goes to the gesture detector first; because onDown returns true, down events are
	 * consumed here and btnAutoPlay never gets its own touches, which is why the tap and
	 * long-press handlers hit-test it and call performClick.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector stays null when onCreate finishes early for a missing path, so the null
		// check lets touches fall through.
		if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
            return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/** 보여줄 이미지 다음거 보여주는 부분 */
	private void showNextImage() {
		// No-op when the list is null or empty, as when no image_folder extra was given; with one
		// file it reloads the same image.
		if (imageFiles != null && imageFiles.size() > 0) {
			currentIndex++;
			if (currentIndex >= imageFiles.size())
				currentIndex = 0;

			// The cast is needed because imageFiles is a raw list of File objects.
			showImage(((File) imageFiles.get(currentIndex)).getAbsolutePath());
		}
	}

	/** 보여줄 이미지 이전 거 보여주는 부분 */
	private void showPreviousImage() {
		if (imageFiles != null && imageFiles.size() > 0) {
			currentIndex--;
			if (currentIndex < 0)
				currentIndex = imageFiles.size() - 1;

			showImage(((File) imageFiles.get(currentIndex)).getAbsolutePath());

		}
	}
	
	/** view 가 해당 좌표위에 있는지 확인하는 부분 */
	private boolean isPointInView(View view, int rawX, int rawY) {
		// Turns the view's local drawing rect into screen coordinates so it compares with raw
		// event coordinates, e.g. rect 0,0-100,100 at screen location (500,1200) becomes
		// 500,1200-600,1300 and a raw tap at (550,1250) is inside.
		int[] location = new int[2];
		Rect rect = new Rect();
		view.getDrawingRect(rect);
		view.getLocationOnScreen(location);
		rect.offset(location[0], location[1]);
		if (rect.contains(rawX, rawY)) {
			return true;
		}
		return false;
	}
	
	/** 이미지 로딩 태스크 시작 */
	private void startImageLoad(String imagePath) {
		/** 현재 구동중이던 태스크 중단 시키는 부분 */
		if (currentTask != null) {
			// Stopping marks the old task cancelled so its late result cannot replace the newer
			// image.
			currentTask.stopTask();
		}
		
		currentTask = new ImageLoadTask();
		currentTask.startTask(new String[]{imagePath});
	}

	/** 선택된 이미지 보여주는 부분 */
	private void showImage(String imagePath) {
		// Set at once so onSaveInstanceState saves the requested path even before loading
		// completes.
		this.currentFile = new File(imagePath);
		startImageLoad(imagePath);
		// Any animation of the previous image is stopped for each new path, gif or not.
		stopGifTask();
		
		// The lower-cased check also plays names such as "A.GIF".
		if (currentFile.getAbsolutePath().toLowerCase().endsWith(".gif")) {
			gifTask = new GifPlayTask();
			gifTask.startTask(new String[]{imagePath});
		}
	}

	/** 
	 * 공유 요소 전환 애니메이션 준비, 3초 안에 로딩되지 않으면 전환을 바로 시작
	 * */
	private void setupSharedElementTransition() {
		if (!transitionOnEnter || !ViewerSettings.supportsRuntimePermissions()) {
			return;
		}
		
		// A missing file would never produce a bitmap, so the transition is not postponed for it.
		if (currentFile == null || !currentFile.exists()) {
			return;
		}
		
		image1.setTransitionName(getString(R.string.shared_element_to_preview_act));
		
		// Holds the enter transition until onPostExecute sets the bitmap, or until the 3000 ms
		// fallback below starts it.
		supportPostponeEnterTransition();
		transitionPending.set(true);
		image1.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The fallback starts the transition only if the load has not already done so.
				if (!isFinishing() && transitionPending.get()) {
					supportStartPostponedEnterTransition();
					transitionPending.set(false);
				}
			}
		}, 3000);
	}
	
	/** 버튼을 잠시 보여주는 부분 */
	private void showButtonTemporarily() {
		// Cancelling first means repeated taps restart the visible period instead of queueing
		// several hides.
		cancelButtonHide();
		// One runnable instance is reused so removeCallbacks with the same instance can cancel it.
		if (hideRunnable == null) {
			hideRunnable = new Runnable() {
				public void run() {
					try {
						/** Activity 가 종료 중이면 아무것도 하지 않는다. */
						if (isFinishing())
							return;
						
						// 이전 버튼 동작은 중단 시킨다.
						cancelButtonHide();
						
						// A fresh fade is loaded each time because cancelButtonHide cancels the
						// old one and detaches its listener.
						hideAlpha = AnimationUtils.loadAnimation(
								PreviewActivity.this, android.R.anim.fade_out);
						hideAlpha.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {
								
							}
	
							public void onAnimationRepeat(Animation animation) {
								
							}
	
							public void onAnimationEnd(Animation animation) {
								try {
									/** Activity 가 종료 중이면 아무것도 하지 않는다. */
									if (isFinishing())
										return;
									
									btnAutoPlay.removeCallbacks(hideRunnable);
									// Without this the button would reappear once the fade ends;
									// it stays visible 2000 ms, fades for 2000 ms, then is hidden.
									btnAutoPlay
											.setVisibility(android.view.View.INVISIBLE);
								} catch(Exception e) {
									AppLog.logThrowable(e);
								}
							}
						});
						hideAlpha.setDuration(2000);
						btnAutoPlay.startAnimation(hideAlpha);
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			};
		}
		btnAutoPlay.postDelayed(hideRunnable, 2000);
	}

	/** 버튼 숨기는 동작 중지 시켜주기 */
	private void cancelButtonHide() {
		try {
			if (hideRunnable != null) {
				btnAutoPlay.removeCallbacks(hideRunnable);
			}
			
			btnAutoPlay.clearAnimation();
			btnAutoPlay.setAnimation(null);
	
			if (hideAlpha != null) {
				hideAlpha.cancel();
				hideAlpha.setAnimationListener(null);
			}
		} catch(Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/** 슬라이드 쇼 중지시켜주기 */
	private void stopSlideshow() {
		// Both are cancelled but the fields are kept; calling this again is harmless since
		// Timer.cancel and TimerTask.cancel may be repeated.
		if (timer != null)
			timer.cancel();
		if (task != null)
			task.cancel();
	}
	
	private void stopGifTask() {
		if (gifTask != null) {
			gifTask.stopTask();
			gifTask = null;
		}
	}

	/**
	 * Sets one of the two window flags and clears the other so both are never set together, then
	 * relayouts to apply the change.
	 */
	private void setFullscreen(boolean isFullscreen) {
		if (isFullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().getDecorView().requestLayout();
	}

	/** 슬라이드 쇼 시작시켜주기 */
	private void startSlideshow() {
		// Stopping first keeps two timers from advancing the images at once.
		stopSlideshow();
		timer = new Timer();
		task = new TimerTask() {
			public void run() {
				// Index and tasks are changed only on the UI thread, as a fling changes them.
				runOnUiThread(new Runnable() {
					public void run() {
						showNextImage();
					}
				});
			}
		};
		// The first change comes after slideDelay and then every slideDelay ms, 1000 ms by
		// default.
		timer.schedule(task, slideDelay, slideDelay);
	}
	
	private void setupGestures() {
		/** 제스처 정의해 놓는 부분 */
		gestureDetector = new GestureDetectorCompat(this, 
			new GestureDetector.OnGestureListener() {
				// Returning true lets the detector go on to report flings, taps and long presses.
				public boolean onDown(MotionEvent e) {
					return true;
				}

				/** 좌우로 던지면 다음/이전 이미지 보여주기 */
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					// A fling counts when the horizontal travel exceeds 120 px and the horizontal
					// speed exceeds 200 px/s, e.g. moving from x=400 to x=250 (150 px) at -800
					// px/s shows the next image; the vertical part is ignored.
					try {
						/** fling left */
						if (e1.getX() - e2.getX() > 120 && 
								Math.abs(velocityX) > 200) {
							showNextImage();
						/** fling right */
						} else if (e2.getX() - e1.getX() > 120 && 
								Math.abs(velocityX) > 200) {
							showPreviousImage();
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
					return true;
				}

				// The button's long click is forwarded by hit-testing, since the button receives
				// no touches of its own.
				public void onLongPress(MotionEvent e) {
					if (loaded & hasSeveralImages) {
						boolean isPointInView = isPointInView(btnAutoPlay,
								(int) e.getRawX(), (int) e.getRawY());
						if (isPointInView) {
							btnAutoPlay.performLongClick();
						}
					}
				}

				// Scrolls are consumed without moving the image.
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					return true;
				}

				public void onShowPress(MotionEvent e) {
				}

				/** 한번 탭 했을 때 */
				public boolean onSingleTapUp(MotionEvent e) {
					// Taps act only after the first load and with at least two images: a tap on
					// the button toggles the slideshow, a tap elsewhere reveals the hidden button
					// and schedules its hide.
					if (loaded & hasSeveralImages) {
						boolean isPointInView = isPointInView(btnAutoPlay,
								(int) e.getRawX(), (int) e.getRawY());
						if (isPointInView) {
							btnAutoPlay.performClick();
							return true;
						} else {
							// A tap while the button is already visible does not extend its timer.
							if (btnAutoPlay.getVisibility() != android.view.View.VISIBLE) {
								btnAutoPlay
										.setVisibility(android.view.View.VISIBLE);
								showButtonTemporarily();
							}
						}
					}
					return true;
				}
			});
	}
	
	/** activity 초기화 부분 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.grid_image_preview);
		image1 = (ImageView) findViewById(R.id.image_preview);
		btnAutoPlay = (ImageButton) findViewById(R.id.autoPlayBtn);

		/** matrix 로 이미지 위치와 크기를 직접 지정합니다. */
		image1.setScaleType(ImageView.ScaleType.MATRIX);

		btnAutoPlay.setOnClickListener(this);
		btnAutoPlay.setOnLongClickListener(this);

		final Intent intent = getIntent();
		// Empty by default; if neither the intent nor saved state supplies a path the activity
		// finishes below.
		String imagePath = "";
		/** 먼저 보여줄 이미지 전달 */
		if (intent.hasExtra("extra_imgpath")) {
			imagePath = intent.getStringExtra("extra_imgpath");
		}

		// The navigation list is built only when both the static imageList and the image_folder
		// extra exist; otherwise imageFiles stays null.
		if (imageList != null && getIntent().hasExtra("image_folder")) {
			imageFiles = new ArrayList();
			try {
				/** 전체 리스트에서 전달받은 이미지 위치 찾기 */
				ArrayList tmpImageList = imageList;
				String tmpImageFolder = getIntent().getStringExtra("image_folder");
				boolean hasCurrentImage = false;
				if (StringUtils.isNotEmpty(imagePath) && 
						tmpImageList != null && tmpImageList.size() > 0) {
					for (int i = 0; i < tmpImageList.size(); i++) {
						// Each name is joined to the folder, and the first match with
						// extra_imgpath becomes the start, e.g. folder "/pics", names
						// ["a.jpg","b.jpg"] and path "/pics/b.jpg" give currentIndex 1; with no
						// match it stays 0.
						File tmpFile = new File(tmpImageFolder, 
								(String) tmpImageList.get(i));
						imageFiles.add(tmpFile);
						if (!hasCurrentImage && imagePath.equals(tmpFile.getAbsolutePath())) {
							currentIndex = i;
							hasCurrentImage = true;
						}
					}
				}

			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
		
		/** full screen 보여주기 */
		if (intent.hasExtra("extra_fullscreen")) {
			setFullscreen(intent.getBooleanExtra("extra_fullscreen", true));
		}
		
		/** 현재 보여줄 이미지 회전 확인 */
		if (intent.hasExtra("extra_rotaion_angle")) {
			currentRotation = intent.getIntExtra("extra_rotaion_angle", currentRotation);
		}

		transitionOnEnter = intent.getBooleanExtra("aniTransitionOnEnter", false);

		// A saved path takes precedence over the intent's path so recreation returns to the image
		// the user had reached.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("current_imgpath")) {
				imagePath = savedInstanceState.getString("current_imgpath");
			}
		}
		
		// With no path there is nothing to show; returning skips gesture and button setup.
		if (TextUtils.isEmpty(imagePath)) {
			this.finish();
			return;
		}
		
		/** 이미지 프리뷰 정의 부분 */
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.circle_menu_transparent)
				.showImageOnFail(R.drawable.circle_menu_transparent)
				.cacheInMemory(true)
				.build();

		final String tmpImagePath = imagePath;
		// Loading waits for the first layout so image1 has a real size when setFitMatrix divides
		// by it; the listener removes itself so it runs once.
		image1.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						try {
							image1.getViewTreeObserver().removeOnGlobalLayoutListener(this);

							showImage(tmpImagePath);
							
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
					}
				});
		
		// Set now because setupSharedElementTransition checks that this file exists.
		currentFile = new File(tmpImagePath);
		setupSharedElementTransition();

		setupGestures();
		
		// At least two images enable the slideshow button; otherwise it is hidden for good.
		if (imageFiles != null && imageFiles.size() >= 2)
			hasSeveralImages = true;
		else
			hasSeveralImages = false;
		if (!hasSeveralImages)
			btnAutoPlay.setVisibility(android.view.View.INVISIBLE);
	}
	
	/**
	 * Loads one path: the background step resolves the file, decodes it and reads its rotation,
	 * and onPostExecute publishes the result to the activity fields and view. The finally block
	 * marks it done, so each instance serves a single load.
	 */
	private class ImageLoadTask extends CommonTask<String, Void, Void> {
		private int rotation = 0;
		private File path = null;
		private boolean cancelled = false;
		/**
		 * The bitmap is held only weakly between the two steps; if it is collected meanwhile,
		 * onPostExecute updates the rotation and file but leaves the view unchanged.
		 */
		private WeakReference bitmapRef;

		/**
		 * True after stopTask, after a framework cancel, or while the activity is finishing.
		 */
		private boolean shouldAbort() {
			return cancelled
				|| isCancelled()
				|| isFinishing();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (shouldAbort()) {
				return;
			}
		}

		/**
		 * Only the first call has an effect; cancel(false) does not interrupt a decode in
		 * progress, so loadBitmap checks shouldAbort again after decoding.
		 */
		public void stopTask() {
			if (!cancelled) {
				cancelled = true;
				cancel(false);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (shouldAbort()) {
					return;
				}
				
				// Rotation and file are committed even when no bitmap arrived.
				currentRotation = rotation;
				currentFile = path;

				if (bitmapRef == null || bitmapRef.get() == null) {
					return;
				}
				
				if (!isFinishing() ) {
					try {
						// Pending is cleared before starting so the 3 s fallback does not start
						// the transition a second time.
						if (transitionOnEnter) {
							transitionPending.set(false);
							supportStartPostponedEnterTransition();
						}
						
						// setFitMatrix reads this pair's dimensions and matrix, so it must be set
						// before updateImageMatrix.
						currentBitmap = new RotatedBitmap((Bitmap) bitmapRef.get(), rotation);
						image1.setImageBitmap((Bitmap) bitmapRef.get());
						// With MATRIX scale type the view draws with whatever matrix is set, so it
						// is recomputed for each new bitmap.
						updateImageMatrix();
						
						// Only the first successful load flashes the button.
						if (!loaded) {
							loaded = true;
							showButtonTemporarily();
						}
						
						if (currentBitmap != null && currentBitmap.getBitmap() != null) {
							int viewWidth = image1.getWidth();
							int viewHeight = image1.getHeight();
							float bmpWidth = currentBitmap.getWidth();
							float bmpHeight = currentBitmap.getHeight();
							AppLog.logDebug("PreviewActivity", "1) viewHeight=" + viewHeight + ",viewWidth=" + viewWidth);
							AppLog.logDebug("PreviewActivity", "1) bmpHeight=" + bmpHeight + ",bmpWidth=" + bmpWidth);
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
				// Only the weak reference is dropped; the view and currentBitmap still hold the
				// bitmap.
				this.bitmapRef.clear();
			} finally {
				cancelled = true;
			}
		}
		
		protected Void loadBitmap(String... uri) {
			if (shouldAbort()) {
				return null;
			}
			try {
				String path = uri[0];
				File currentFile = new File(path);
				this.path = currentFile;
				
				try {
				    // Paths needing the document API are swapped for a SafFile backed by a content
				    // URI; if the lookup returns null or throws, the plain file path is used.
				    if (OtgFileUtils.needsDocumentApi(path)) {
					    	DocumentFile df = OtgFileUtils.getDocumentFile(PreviewActivity.this, 
					    			currentFile, false, false, OtgFileUtils.OtgOperation.GET);
					    	if(df != null) {
					    		currentFile = new SafFile(PreviewActivity.this, df.getUri(), false, currentFile.getName());
					    	}
				    }
				} catch(Exception e) {
					AppLog.logThrowable(e);
				}

				Bitmap bmp;
				if (currentFile instanceof SafFile) {
					bmp = loader.loadImageSync(((SafFile)currentFile).getUri().toString(), imageSize, options);
				} else {
					Uri imageUri = Uri.fromFile(currentFile);
		    		bmp = loader.loadImageSync(imageUri.toString(), imageSize, options);
				}

				// A null or recycled result leaves bitmapRef null, so onPostExecute leaves the
				// view unchanged.
				if (bmp == null || bmp.isRecycled()) {
					return null;
				}
				
				// Checked again because the decode may take long and the user may have moved on.
				if (shouldAbort()) {
					return null;
				}
				
			    rotation = FileSizeUtil.getExifOrientation(ImageViewerApp.instance, currentFile.getAbsolutePath());
			    bitmapRef = new WeakReference(bmp);
		    } catch (Exception e) {
				AppLog.logThrowable(e);
		    }
		    // The result travels through the task's fields, so the return value is always null.
		    return null;
		}
		
		// Do the task in background/non UI thread
		@Override
		protected Void doInBackground(String... uri) {
			return loadBitmap(uri);
		}
	}
	
	/**
	 * Decodes a whole gif in the background, then while running sleeps each frame's delay,
	 * advances the index and publishes the frame; onProgressUpdate puts it on image1. Playback
	 * loops until running is cleared.
	 */
	private class GifPlayTask extends CommonTask<String, Void, Void> {
		private String path;
		private Bitmap currentFrame;
		private Bitmap nextFrame;
		private GifDecoder gifDecoder;
		private int frameIndex;
		private int counter;
		/**
		 * Lower bound on the frame pause, e.g. a 20 ms or 0 ms delay still sleeps 50 ms.
		 */
		private final int minDelay = 50;
		private boolean running;
		
		public GifPlayTask() {
			super();
			running = true;
			gifDecoder = new GifDecoder();
		}
		
		/**
		 * Returns null when the path is unset or the file cannot be opened.
		 */
		private InputStream openGifStream() {
			if (path==null) return null;
			try {
				InputStream is = new FileInputStream(path);
				return is;
			} catch (FileNotFoundException e) {
				return null;
			}
		}

		/**
		 * Wraps to the first frame, e.g. with 3 frames the order is 0,1,2,0.
		 */
		private void nextFrame() {
			frameIndex++;
			if (frameIndex>=gifDecoder.getFrameCount()) {
				// Loop to back again
				frameIndex = 0;
			} 			
		}
	
		protected Void decodeFrames(String... paths) {
			if (!running) {
				cancel(true);
				return null;
			}
			
			try {
				counter = 0;
				path = paths[0];
				frameIndex = 0;
				
				// The whole stream is read before playback; a failed read leaves width or height
				// at 0 and the loop is skipped.
				gifDecoder.readStream(openGifStream());
				if (running) {
					if (gifDecoder.width > 0 
							&& gifDecoder.height > 0) {
						try {
					        while (running) {
					            // The first image on screen is the static bitmap from
					            // ImageLoadTask; the loop waits frame 0's delay and then publishes
					            // frame 1, and so on.
					            Thread.sleep(Math.max(gifDecoder.getDelay(frameIndex), minDelay));
								nextFrame();
					        	nextFrame = gifDecoder.getFrame(frameIndex);
					        	if (nextFrame!=null) {
						    		publishProgress();
					        	}
					        }
						} catch (Exception exception) {
							// Any exception in the loop, such as an interrupted sleep, ends
							// playback.
							running = false;
						}
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				running = false;
			} catch (OutOfMemoryError e) {
				AppLog.logThrowable(e);
				running = false;
				SystemUtils.requestGarbageCollection();
			}
			if (!running) {
				cancel(true);
			}
			return null;
		}
		
		// Do the task in background/non UI thread
		@Override
		protected Void doInBackground(String... uri) {
			return decodeFrames(uri);
		}
		
		/**
		 * This change the imageview and the status. 
		 * 
		 */
		protected void showFrame(Void... values) {
			// The running check drops frames after a stop, the identity check skips republishing
			// the same bitmap, and the assignment inside the condition stores the new frame.
			if (running && 
					currentFrame != nextFrame && 
					((currentFrame = nextFrame) != null)) {
				image1.getDrawable().setCallback(null);
				image1.setImageBitmap(currentFrame);
			}
		}
		
		@Override
		protected void onCancelled() {
			// A cancel also clears running so the frame loop ends.
			stopTask();
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			running = false;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			showFrame(values);
		}
		
		public void stopTask() {
			// The loop sees this after its current sleep and exits.
			running = false;
			if (gifDecoder!=null) {
				gifDecoder.moreFrames = false;
			}
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// A configuration change can resize the view, so after the next layout the bitmap is
		// refitted; the listener removes itself to run once.
		if (loaded) {
			image1.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						public void onGlobalLayout() {
							if (currentBitmap != null && currentBitmap.getBitmap() != null) {
								updateImageMatrix();
							} 
							image1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
		}

		FileIntentUtils.applyLanguage(this);
	}
	
	/**
	 * Shifts the matrix by the offsets from getTranslationRect, whose left and top carry dx and
	 * dy.
	 */
	protected void applyTranslation(Matrix matrix, boolean horizontalFit, boolean verticalFit) {
		if (currentBitmap == null || currentBitmap.getBitmap() == null) {
			return;
		}
		
        RectF rect = getTranslationRect(horizontalFit, verticalFit);

        float deltaX = rect.left;
        float deltaY = rect.top;

        if (deltaX != 0 || deltaY != 0)
            matrix.postTranslate(rect.left, rect.top);
    }
	
	/**
	 * Maps the bitmap's unrotated bounds through the display matrix, which includes the rotation,
	 * to get its on-screen rectangle.
	 */
	protected RectF getMappedImageRect() {
		if (currentBitmap == null || currentBitmap.getBitmap() == null) {
			return null;
		}
		
        Matrix m = getDisplayMatrix();

        RectF result = new RectF(0, 0, currentBitmap.getBitmap().getWidth(), currentBitmap.getBitmap().getHeight());

        m.mapRect(result);

        return result;
    }
	
	/**
	 * Per axis: an image smaller than the view is centered, otherwise a gap at the leading edge
	 * and then at the trailing edge is closed. E.g. view height 1000 with mapped top 0 and height
	 * 600 gives deltaY = (1000-600)/2 - 0 = 200; width 1200 spanning -50..1150 in a 1080 view
	 * covers it, so deltaX stays 0.
	 */
	protected RectF getTranslationRect(boolean horizontalFit, boolean verticalFit) {
		if (currentBitmap == null || currentBitmap.getBitmap() == null) {
			return new RectF(0, 0, 0, 0);
		}
		
        RectF rect = getMappedImageRect();

        float deltaX = 0, deltaY = 0;

        float height = rect.height();
        float width = rect.width();

        if (verticalFit) {
            int viewHeight = image1.getHeight();
            if (height < viewHeight) {
                deltaY = ((viewHeight - height) / 2 - rect.top);
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = image1.getHeight() - rect.bottom;
            } 
        }

        if (horizontalFit) {
            int viewWidth = image1.getWidth();
            if (width < viewWidth) {
                deltaX = ((viewWidth - width) / 2 - rect.left);
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }

        // Only left and top are meaningful; they hold the offsets, not a rectangle.
        return new RectF(deltaX, deltaY, 0, 0);
    }	
	
	/**
     * This method calculates display matrix according to current base matrix
     * and current support matrix
     */
    protected Matrix getDisplayMatrix() {
        // Base is applied first and the support matrix after it.
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSupportMatrix);
        return mDisplayMatrix;
    }
		
    /**
     * Chooses a uniform scale: view 1080x1920 with bitmap 4000x3000 gives widthScale 0.27,
     * heightScale 0.64 and scale 0.27; a 200x300 bitmap gives 5.4 and 6.4, which exceed maxScale
     * 2, so mCurrentScale becomes 6.4 and scale 5.4. Leftover offset is evened out by
     * applyTranslation in updateImageMatrix.
     */
    protected void setFitMatrix(RotatedBitmap bmp, Matrix matrix) {
        int width = image1.getWidth();
        int height = image1.getHeight();
        float drawableWidth = bmp.getWidth();
        float drawableHeight = bmp.getHeight();
        
        matrix.reset();
        float widthScale = width / drawableWidth;
        float heightScale = height / drawableHeight;

        if (widthScale > maxScale || heightScale > maxScale) {
        	mCurrentScale = Math.max(widthScale, heightScale);
        } else {
        	mCurrentScale = maxScale;
        }
        
        float scale = Math.min(Math.min(widthScale, mCurrentScale), Math.min(heightScale, mCurrentScale));
        
        // The bitmap's own matrix is applied before the scale and offset.
        matrix.postConcat(bmp.getMatrix());
        matrix.postScale(scale, scale);
        matrix.postTranslate((width - (drawableWidth * scale)) / mCurrentScale, (height - (drawableHeight * scale)) / mCurrentScale);
    }

    protected void updateImageMatrix() {
    	// Resetting the support matrix keeps earlier translations from accumulating across refits.
    	mSupportMatrix.reset();
    	
		if (currentBitmap != null) {
			// 이미지를 뷰 크기에 맞추는 base matrix 계산
			mBaseMatrix.reset();
			setFitMatrix(currentBitmap, mBaseMatrix);
		}
		
		// Here the display matrix equals the base matrix, since support was just reset, so the
		// offsets center the fitted image.
		applyTranslation(mSupportMatrix, true, true);
		image1.setImageMatrix(getDisplayMatrix());
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

    @Override
	public void onClick(View v) {
		// Ignored until the first load has finished.
		if (v == btnAutoPlay && loaded) {
			autoPlaying = !autoPlaying;
			if (autoPlaying) {
				btnAutoPlay.setImageResource(R.drawable.circled_pause_50);
				startSlideshow();
			} else {
				btnAutoPlay.setImageResource(R.drawable.circled_play_50);
				stopSlideshow();
			}
			// Each toggle restarts the show-then-fade cycle with the button visible.
			cancelButtonHide();
			showButtonTemporarily();
			btnAutoPlay.setVisibility(android.view.View.VISIBLE);
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // An empty string is saved when there is no file; onCreate then finds an empty path
            // and finishes.
            outState.putString("current_imgpath", currentFile != null ? currentFile.getAbsolutePath() : "");
        }
        super.onSaveInstanceState(outState);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// performClick goes through onClick, which flips autoPlaying off, restores the play icon
		// and stops the timer, so the slideshow does not resume on return.
		if (autoPlaying) {
			/** 자동 플레이 중이면 중지 시킵니다. */
			btnAutoPlay.performClick();
		}
	}

	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.stopTask();
		}
		
		stopGifTask();
		stopSlideshow();
		cancelButtonHide();
		
		// The drawable's callback is cleared before the view drops it.
		Drawable d = image1.getDrawable();
		if (d != null) {
			d.setCallback(null);
		}
		image1.setImageDrawable(null);
		image1.setBackgroundDrawable(null);
		
		if (currentBitmap != null) {
			// Drops this activity's reference to the last bitmap.
			currentBitmap.setBitmap(null);
		}
		// The static list is cleared so it is not held past this activity and must be set again
		// for the next launch.
		imageList = null;

		super.onDestroy();
	}
}
