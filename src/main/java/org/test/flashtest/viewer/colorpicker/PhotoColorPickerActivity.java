/*
 * Lets the user load a photo from the camera, the gallery or a document chooser, shows it in a
 * pan-and-zoom image view, and reads the color at a point chosen by tap or joystick, showing its
 * name, RAL number, RGB and hex values. The photo's location lives in photoUri: it is set before
 * the camera launches or from the picker result. loadSelectedImage then decodes it asynchronously
 * through ImageLoader into imageView. pickColorAt samples a pixel, updates colorModel and moves
 * the marker, and updateColorInfo renders colorModel into the text views. Across recreation the
 * photo is saved as a file path and the color as an int, and the photo is reloaded after the first
 * layout.
 */
package org.test.flashtest.viewer.colorpicker;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.bitmapcache.ViewerSettings;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import bitmap.ImageUtils;

import colorname.ColorTracker;

import dialog.DialogItem;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import media.UriUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.dalvero.colormixer.ColorMixerActivity;
import org.dalvero.rgbmixer.RgbMixerMainActivity;
import org.dalvero.zipperplus.R;
import org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.FileSizeUtil;
import org.test.flashtest.util.FileUris;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.TouchUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.viewer.colorpicker.view.JoystickView;

import com.nostra13.universalimageloader.core.assist.ImageSize;

public class PhotoColorPickerActivity extends GalaxyMenuAppCompatActivity {
	private static String logTag = "PhotoColorPickerActivity";

	/**
	 * Request codes for startActivityForResult; onActivityResult handles the camera code on its
	 * own and treats the two picker codes alike.
	 */
	private static final int REQUEST_CAPTURE_IMAGE = 100;
	private static final int REQUEST_SELECT_PICTURE = 200;
	private static final int REQUEST_PICK_IMAGE = 201;

	private Toolbar toolbar;

	/**
	 * Set before the camera is launched, so a capture result is loaded from here rather than from
	 * the result intent.
	 */
	private Uri photoUri = null;
	private DisplayImageOptions displayOptions;
	/**
	 * Null until the first pick or until a color is restored from saved state; updateColorInfo
	 * reads it without a null check.
	 */
	private ColorTracker colorModel = null;
	/**
	 * Degrees passed to applyImageMatrix; nothing in this class changes it from 0.
	 */
	private int rotation = 0;

	private TouchImageView imageView;
	private JoystickView joystickView;
	private ImageView pickerTargetView;
	private TextView colorNameView;
	private ImageView colorSwatch;
	private TextView ralText;
	private TextView rgbText;
	private TextView hexText;
	/**
	 * Last picked point in imageView coordinates; joystick moves start from here and pickColorAt
	 * overwrites it.
	 */
	private int pickX = 0;
	private int pickY = 0;
	/**
	 * Keeps the fit-and-center step in onWindowFocusChanged to the first focus gain only.
	 */
	private boolean fitApplied = false;
	/**
	 * Indexed by colorModel.getColorIndex(); updateColorInfo range-checks the index first.
	 */
	private String[] colorNames;
	/**
	 * Direction and start time of the current joystick hold, used to speed up moves held in one
	 * direction.
	 */
	private int lastJoystickDirection = 0;
	private long lastMoveTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the views inflate with it.
		if (ViewerSettings.getInstance().appTheme == 1)
			setTheme(R.style.AppCompat_NoActionBar_Black900);

		super.onCreate(savedInstanceState);

		// photoUri was saved as a file path and is rebuilt into a share uri; a null path saved for
		// an unresolvable uri leaves photoUri null.
		if (savedInstanceState != null) {
			String photoUriStr = savedInstanceState.getString("photoUri");
			if (photoUriStr != null)
				photoUri = FileUris.getShareUri(new File(photoUriStr), null);

			if (savedInstanceState.containsKey("rgb"))
				colorModel = new ColorTracker(savedInstanceState.getInt("rgb"));
		}

		setContentView(R.layout.color_picker_activity);

		toolbar = (Toolbar) findViewById(R.id.toolBar);
		toolbar.inflateMenu(R.menu.color_picker_menu);
		setSupportActionBar(toolbar);
		initGalaxyMenu();

		imageView = (TouchImageView) findViewById(R.id.imageView);

		pickerTargetView = (ImageView) findViewById(R.id.pickerTargetIv);
		joystickView = (JoystickView) findViewById(R.id.joystickView);
		colorNameView = (TextView) findViewById(R.id.textViewColorName);
		colorSwatch = (ImageView) findViewById(R.id.imageViewColor);
		ralText = (TextView) findViewById(R.id.textViewRal);
		rgbText = (TextView) findViewById(R.id.textViewRgb);
		hexText = (TextView) findViewById(R.id.textViewHex);

		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(touchListener);

		// Loading needs the frame's measured size for the decode target, so it waits for the first
		// layout pass.
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (photoUri != null) {
					try {
						loadSelectedImage();
						updateColorInfo();
					} catch (FileNotFoundException e) {
						AppLog.logThrowable(e);
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
				// Removed after the first pass so later layouts don't reload the image.
				imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		joystickView.setOnJoystickMoveListener(new JoystickView.OnMoveListener() {
			@Override
			public void onMove(int angle, int strength, int direction) {
				AppLog.logDebug(logTag, direction + ", , " + angle + ", " + strength);

				// Holding one direction speeds up: velocity is the hold time in ms divided by 500,
				// at least 1. Held 1600 ms with strength 80, a move is (80 / 20) * 3 = 12 px.
				// Changing direction restarts the timer at velocity 1.
				long velocity = 1;
				if (lastJoystickDirection != direction) {
					lastMoveTime = System.currentTimeMillis();
				} else {
					long durationTime = System.currentTimeMillis() - lastMoveTime;
					velocity = durationTime / 500l;
					if (velocity < 1) {
						velocity = 1;
					}
				}
				// Direction codes come in pairs per axis; any other value moves nothing but still
				// becomes lastJoystickDirection. Strength below 20 gives a step of 0 through
				// integer division.
				switch (direction) {
					// move the picker right
					case 1:
					case 2: {
						pickX += (strength / 20) * velocity;
						// Clamped to the last pixel column so the sample stays inside the view.
						if (pickX >= imageView.getWidth())
							pickX = imageView.getWidth() - 1;
						pickColorAt(imageView, pickX, pickY);
					}
					break;

					// move the picker up
					case 3:
					case 4: {
						pickY -= (strength / 20) * velocity;
						if (pickY < 0)
							pickY = 0;
						pickColorAt(imageView, pickX, pickY);
					}
					break;

					// move the picker left
					case 5:
					case 6: {
						pickX -= (strength / 20) * velocity;
						if (pickX < 0)
							pickX = 0;
						pickColorAt(imageView, pickX, pickY);
					}
					break;

					// move the picker down
					case 7:
					case 8: {
						pickY += (strength / 20) * velocity;
						// Clamped to the last pixel row, matching the column clamp above.
						if (pickY >= imageView.getHeight())
							pickY = imageView.getHeight() - 1;
						pickColorAt(imageView, pickX, pickY);
					}
					break;
				}
				lastJoystickDirection = direction;
			}
		}, 100);

		colorNames = getResources().getStringArray(R.array.color_names);

		// Both a failed load and an empty uri show the error drawable.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.gif_image_error)
				.showImageForEmptyUri(R.drawable.gif_image_error)
				.build();

		// A placeholder image gives the picker something to sample before any photo is loaded.
		Bitmap initBgImg = BitmapFactory.decodeResource(getResources(), R.drawable.cp_bg_init);
		imageView.setImageBitmap(initBgImg);
	}

	/**
	 * Fits the drawable inside the view keeping its aspect ratio, centers it, then rotates it
	 * about the view center. View 1080x1920 with image 3000x4000: portrait fits height first,
	 * 1920/4000 = 0.48, giving width 1440 > 1080, so scale becomes 0.36, size 1080x1440 and
	 * translateY = 960 - 720 = 240.
	 */
	private void applyImageMatrix(int rotation) {
		Matrix matrix = new Matrix();

		// Values start from a new identity matrix, so only the entries set below differ from it.
		float[] f = new float[9];
		matrix.getValues(f);

		int displayPanelWidth = imageView.getWidth();
		int displayPanelHeight = imageView.getHeight();

		Drawable d = imageView.getDrawable();
		// Nothing to fit yet; the view's matrix is left unchanged.
		if (d == null) {
			return;
		}

		// get the width of image
		int origW = d.getIntrinsicWidth();
		int origH = d.getIntrinsicHeight();

		// set the image left/top
		f[Matrix.MTRANS_X] = 0f;
		f[Matrix.MTRANS_Y] = 0f;

		// resize width as fit display
		boolean needLeftTopCorner = (origW < origH);
		// Portrait images fit height first, others fit width first; the checks below shrink
		// further if the other side still overflows.
		if (!needLeftTopCorner)
			f[Matrix.MSCALE_X] = f[Matrix.MSCALE_Y] = (float) displayPanelWidth / (float) origW;
		if (needLeftTopCorner) {
			f[Matrix.MSCALE_X] = f[Matrix.MSCALE_Y] = (float) displayPanelHeight / (float) origH;
		}
		// scaled width, height
		int scaledW = (int) (origW * f[Matrix.MSCALE_X]);
		int scaledH = (int) (origH * f[Matrix.MSCALE_Y]);

		if (scaledW > displayPanelWidth)
			f[Matrix.MSCALE_X] = f[Matrix.MSCALE_Y] = (float) displayPanelWidth / (float) origW;
		if (scaledH > displayPanelHeight)
			f[Matrix.MSCALE_X] = f[Matrix.MSCALE_Y] = (float) displayPanelHeight / (float) origH;

		// update the scaled width, height;
		scaledW = (int) (origW * f[Matrix.MSCALE_X]);
		scaledH = (int) (origH * f[Matrix.MSCALE_Y]);

		// The side that ends up smaller than the view is centered along that axis.
		if (scaledW < displayPanelWidth)
			f[Matrix.MTRANS_X] = (float) displayPanelWidth / 2F - (float) scaledW / 2F;
		if (scaledH < displayPanelHeight)
			f[Matrix.MTRANS_Y] = (float) displayPanelHeight / 2F - (float) scaledH / 2F;

		matrix.setValues(f);
		// postRotate runs after scale and translate, so the fitted image turns about the view
		// center (integer-divided).
		matrix.postRotate(rotation, displayPanelWidth / 2, displayPanelHeight / 2); // Rotate the image based on the orientation

		imageView.setImageMatrix(matrix);
	}

	private void loadSelectedImage() throws FileNotFoundException {
		// fails with a NullPointerException while the image view is not available
		imageView.getClass();

		FileDescriptor fd = null;
		// Stays -1 when no orientation could be read; the callbacks pass Math.abs of it, so 1 in
		// that case.
		int orientation = -1;
		try {
			// A resolvable file path reads Exif from the file and leaves fd null; a content uri
			// goes through a file descriptor instead.
			String fpath = UriUtils.getFilePath(this, photoUri);
			if (StringUtils.isNotEmpty(fpath)) {
				orientation = FileSizeUtil.getExifOrientation(ImageViewerApp.instance, fpath);
			} else {
				// An exception here is logged by the catch below and loading continues with fd
				// null.
				ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(photoUri, "r");
				try {
					fd = pfd.getFileDescriptor();
					if (fd != null) {
						// Before API 24 the orientation comes from the media store instead of the
						// descriptor.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							orientation = FileSizeUtil.getExifOrientation(fd);
						} else {
							orientation = FileSizeUtil.getOrientationFromMediaStore(ImageViewerApp.instance, photoUri);
						}
					}
				} finally {
					// The descriptor is closed before loading; afterwards fd serves only as a
					// non-null marker.
					pfd.close();
				}
				// A content uri whose descriptor is null is not loaded at all.
				if (fd == null)
					return;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

		// the target size is the size of the image frame
		FrameLayout fl_image = (FrameLayout) findViewById(R.id.frameLayoutImage);
		int viewWidth = fl_image.getWidth();
		int viewHeight = fl_image.getHeight();
		ImageSize targetSize = new ImageSize(viewWidth, viewHeight);

		if (fd != null) {
			final int orientationCopy = orientation;
			ImageLoader.getInstance().loadImage(photoUri.toString(), targetSize, displayOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					// Only a live bitmap is shown; a null or recycled one keeps the current image.
					if (loadedImage != null && !loadedImage.isRecycled()) {
						imageView.setImageBitmap(loadedImage, Math.abs(orientationCopy));
					}
				}
			});
		} else {
			final int orientationCopy = orientation;
			ImageLoader.getInstance().loadImage(photoUri.toString(), targetSize, displayOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					if (loadedImage != null && !loadedImage.isRecycled()) {
						imageView.setImageBitmap(loadedImage, Math.abs(orientationCopy));
					}
				}
			});
		}
	}

	private void launchCameraCapture() {
		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		photoUri = createOutputUri(cameraIntent);
		// Null when the output file's directory could not be created or the uri could not be
		// built.
		if (photoUri == null) {
			Toasts.showResToastDuration(this, R.string.cant_write_external_storage, Toast.LENGTH_LONG);
			return;
		}
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		try {
			startActivityForResult(cameraIntent, REQUEST_CAPTURE_IMAGE);
		} catch (ActivityNotFoundException e) {
			Toasts.showResToast(this, R.string.msg_no_found_launcher);
			AppLog.logThrowable(e);
		}
	}

	private void launchGalleryPicker() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("vnd.android.cursor.dir/image");
			startActivityForResult(intent, REQUEST_PICK_IMAGE);
		} catch (ActivityNotFoundException e) {
			AppLog.logThrowable(e);
			try {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE);
			} catch (ActivityNotFoundException e2) {
				AppLog.logThrowable(e2);
				try {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_PICK_IMAGE);
				} catch (ActivityNotFoundException e3) {
					AppLog.logThrowable(e3);
					if (e3.getMessage() != null)
						Toasts.showResToast(this, R.string.msg_no_found_launcher);
				}
			}
		}
	}

	/**
	 * Uses ACTION_GET_CONTENT in a chooser; its result arrives under REQUEST_SELECT_PICTURE.
	 */
	private void launchDocumentChooser() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		try {
			startActivityForResult(
					Intent.createChooser(intent, getString(R.string.select_picture)),
					REQUEST_SELECT_PICTURE);
		} catch (ActivityNotFoundException e) {
			Toasts.showResToast(this, R.string.msg_no_found_launcher);
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Samples the pixel, updates colorModel and the info views, centers the marker on the point
	 * and stores it as the new pick point. A 40x40 marker at (100, 200) gets margins (80, 180).
	 * Returns false and changes nothing if sampling throws a NullPointerException.
	 */
	private boolean pickColorAt(View view, int x, int y) {
		int bitmapColor = 0;
		try {
			bitmapColor = ImageUtils.getPixelColor(view, x, y);
		} catch (NullPointerException ex) {
			return false;
		}

		if (colorModel == null) {
			colorModel = new ColorTracker(bitmapColor);
		} else {
			colorModel.setColor(bitmapColor);
		}

		updateColorInfo();

		int targetViewWidth = pickerTargetView.getWidth();
		int targetViewHeght = pickerTargetView.getHeight();
		int leftMargin = (int) ((float) x - targetViewWidth / 2);
		int topMargin = (int) ((float) y - targetViewHeght / 2);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pickerTargetView.getLayoutParams();
		lp.setMargins(leftMargin, topMargin, 0, 0);
		lp.gravity = Gravity.TOP;
		pickerTargetView.requestLayout();

		pickX = x;
		pickY = y;

		return true;
	}

	/**
	 * Picks only on ACTION_DOWN, then forwards every event to imageView's own handler for pan and
	 * zoom and returns its result.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				pickColorAt(v, x, y);
			}
			return imageView.onTouch(v, event);
		}
	};

	/**
	 * Builds a timestamped IMG_ name in a subfolder of the public Pictures directory, falling back
	 * to Pictures under external storage. Locale.US keeps the digits ASCII. Returns null if the
	 * folder can't be created.
	 */
	private static File createImageFile() {
		String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		defaultPath += "/Pictures";
		File albumsDir = new File(FileUtils2.getPublicDirectoryPath(Environment.DIRECTORY_PICTURES, defaultPath));
		File module = new File(albumsDir, "Zipper");
		if (!module.exists()) {
			boolean success = module.mkdirs();
			if (!success) {
				AppLog.logError(logTag, "failed to create directory");
				return null;
			}
		}
		albumsDir = module;

		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		String imageFileName = "IMG_" + timeStamp + ".jpg";
		File image = new File(albumsDir.getPath() + File.separator + imageFileName);
		return image;
	}

	/**
	 * A NullPointerException while building the uri leaves the result null, which
	 * launchCameraCapture reports as unwritable storage.
	 */
	private Uri createOutputUri(Intent intent) {
		Uri ret = null;
		try {
			File photoFile = createImageFile();
			ret = FileUris.getShareUri(photoFile, intent);
		} catch (NullPointerException ex) {
			// no file could be created
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.color_picker_menu, menu);

		MenuItem rgbMixerItem = menu.findItem(R.id.rgb_mixer);
		MenuItem colorMixerItem = menu.findItem(R.id.color_mixer);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.picture_from_camera:
				launchCameraCapture();
				return true;

			case R.id.picture_from_gallery:
				// From Lollipop on the user chooses between the gallery picker and the document
				// chooser; older versions go straight to the chooser.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// set up the dialog items
					final DialogItem[] entries = new DialogItem[] {
							new DialogItem(getString(R.string.ph_album_album), R.drawable.cp_ic_content_picture),
							new DialogItem(getString(R.string.file_info_file), R.drawable.cp_ic_content_file),
					};
					ArrayAdapter<DialogItem> itemsAdapter =
							new ArrayAdapter<DialogItem>(this, android.R.layout.select_dialog_item, android.R.id.text1, entries) {
								@Override
								public View getView(int position, View convertView, android.view.ViewGroup parent) {
									View v = super.getView(position, convertView, parent);
									TextView tv = (TextView) v.findViewById(android.R.id.text1);
									tv.setCompoundDrawablesWithIntrinsicBounds(entries[position].iconRes, 0, 0, 0);
									// 5 dp to pixels, rounded: density 3.0 gives 15.5, truncated
									// to 15.
									int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
									tv.setCompoundDrawablePadding(dp5);
									return v;
								}
							};

					new RoundCornerAlertDialogBuilder(this)
							.setAdapter(itemsAdapter, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									// Taps that arrive while the activity is finishing start
									// nothing.
									if (PhotoColorPickerActivity.this.isFinishing())
										return;
									if (item == 0) {
										launchGalleryPicker();
									} else if (item == 1) {
										launchDocumentChooser();
									}
								}
							})
							.show();
				} else {
					launchDocumentChooser();
				}
				return true;

			case R.id.rgb_mixer:
				startActivity(new Intent(this, RgbMixerMainActivity.class));
				return true;

			case R.id.color_mixer:
				startActivity(new Intent(this, ColorMixerActivity.class));
				return true;

			case R.id.rgb_to_hex:
				startActivity(new Intent(this, RgbToHexActivity.class));
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Renders colorModel into the name, swatch, RAL, RGB and hex views; an index outside
	 * colorNames gives an empty name. Each channel is 0 to 255, so toHexString gives one or two
	 * digits, and each goes through padTwoDigits.
	 */
	protected void updateColorInfo() {
		int r = Color.red(colorModel.getColor());
		int g = Color.green(colorModel.getColor());
		int b = Color.blue(colorModel.getColor());
		String colorName = "";

		int colorIndex = colorModel.getColorIndex();
		try {
			if (colorIndex >= 0 && colorIndex < colorNames.length)
				colorName = colorNames[colorIndex];
		} catch (ArrayIndexOutOfBoundsException ex) {
			// ignore
		}

		colorNameView.setText(colorName);
		colorSwatch.setBackgroundColor(colorModel.getColor());

		ralText.setText("RAL: " + Integer.toString(colorModel.getRalNumber(), 10));
		rgbText.setText("RGB: " + Integer.toString(r, 10) + ", " + Integer.toString(g, 10) + ", " + Integer.toString(b, 10));
		hexText.setText("HEX: #" + ImageUtils.padTwoDigits(Integer.toHexString(r)) + ImageUtils.padTwoDigits(Integer.toHexString(g)) + ImageUtils.padTwoDigits(Integer.toHexString(b)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For a capture photoUri is already set; the picker branch below takes it from the result
		// data.
		if ((requestCode == REQUEST_CAPTURE_IMAGE) && (resultCode == RESULT_OK)) {
			AppLog.logVerbose(logTag, "Capture result OK");
			try {
				loadSelectedImage();
			} catch (FileNotFoundException ex) {
				// ignore
			} catch (NullPointerException ex) {
				// On a NullPointerException the image view is looked up again and loading is
				// retried once; a second failure is ignored.
				imageView = (TouchImageView) findViewById(R.id.imageView);
				try {
					loadSelectedImage();
				} catch (Exception ex2) {
					// ignore
				}
			}
		}

		if (((requestCode == REQUEST_PICK_IMAGE)
				|| (requestCode == REQUEST_SELECT_PICTURE))
				&& (resultCode == RESULT_OK)) {
			AppLog.logVerbose(logTag, "Select result OK");
			try {
				photoUri = data.getData();
				loadSelectedImage();
			} catch (FileNotFoundException ex) {
				// ignore
			} catch (NullPointerException ex) {
				imageView = (TouchImageView) findViewById(R.id.imageView);
				try {
					loadSelectedImage();
				} catch (Exception ex2) {
					// ignore
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		AppLog.logDebug(logTag, "onSaveInstanceState");
		if (photoUri != null) {
			String filepath = null;
			try {
				filepath = UriUtils.getFilePath(this, photoUri);
			} catch (Exception ex) {
				AppLog.logThrowable(ex);
			}
			savedInstanceState.putString("photoUri", filepath);
		}
		if (colorModel != null)
			savedInstanceState.putInt("rgb", colorModel.getColor());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLog.logDebug(logTag, "onDestroy method entered");
	}

	@Override
	public void onStop() {
		super.onStop();
		AppLog.logDebug(logTag, "onStop method entered");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on the first focus gain, when the view has its size: fit the current drawable, then
		// simulate a touch at the view's center.
		if (hasFocus) {
			if (!fitApplied) {
				applyImageMatrix(rotation);
				TouchUtils.simulateTouch(imageView, true, imageView.getWidth() / 2, imageView.getHeight() / 2);
				fitApplied = true;
			}
		}
	}

	/**
	 * When true, the options menu opens as soon as the window attaches.
	 */
	private boolean openMenuOnAttach = false;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (openMenuOnAttach) {
			try {
				openOptionsMenu();
			} catch (Exception ex) {
				AppLog.logThrowable(ex);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The app's language is reapplied after each configuration change.
		FileIntentUtils.applyLanguage(this);
	}

}
