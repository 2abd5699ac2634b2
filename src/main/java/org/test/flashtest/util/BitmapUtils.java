package org.test.flashtest.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.test.flashtest.cropimage.CropUtils;

public abstract class BitmapUtils {

	/**
	 * Cleared for good by createOptionsNativeAlloc once the reflection fails, so later
	 * decodeSampled calls skip the attempt.
	 */
	public static boolean nativeAllocEnabled = true;

	/**
	 * Creates a centered bitmap of the desired size.
	 * 
	 * @param source
	 *            original bitmap source
	 * @param width
	 *            targeted width
	 * @param height
	 *            targeted height
	 * @param centerPointXPercent
	 *            center point for will use for xAxis, must be between 0.0f and 1.0f inclusive. The interval
	 *            [0.0f, centerPointXPercent] represents the area to the left of the centerpoint and (centerPointXPercent, 1.0f] represents
	 *            the area to the right. A value of 0.5 will be the exact midpoint
	 * @param centerPointYPercent
	 *            center point for will use for yAxis, works the same as xAxis
	 */
	private static Bitmap cropCenter(Bitmap source, int width, int height, float centerPointXPercent, float centerPointYPercent) {

		// A null or recycled source gives null, so a failed decode in decodeCenterCrop ends as
		// null rather than an exception.
		if (source == null || source.isRecycled())
			return null;

		if (centerPointXPercent < 0 || centerPointXPercent > 1f || centerPointYPercent < 0 || centerPointYPercent > 1f) {
			throw new IllegalArgumentException("horizontalCenterPercent and verticalCenterPercent must be between 0.0f and 1.0f, inclusive.");
		}

		final int srcWidth = source.getWidth();
		final int srcHeight = source.getHeight();

		// exit early if no resize/crop needed
		if (width == srcWidth && height == srcHeight)
			return source;

		Matrix m = new Matrix();
		// The larger ratio makes the scaled region cover both target sides. For example, a 400x200
		// source and a 100x100 target give scale max(0.25, 0.5) = 0.5 and a 200x200 region with x
		// = 400 * 0.5 - 100 = 100 and y = 0.
		float scale = Math.max((float) width / srcWidth, (float) height / srcHeight);

		m.setScale(scale, scale);
		final int desiredWidth = Math.round(width / scale);
		final int desiredHeight = Math.round(height / scale);

		int x = (int) (srcWidth * centerPointXPercent - (desiredWidth / 2));
		// Clamping with min before max keeps the region inside the source. When the region is
		// wider than the source, max wins and x becomes 0.
		x = Math.min(x, srcWidth - desiredWidth);
		x = Math.max(x, 0);

		int y = (int) (srcHeight * centerPointYPercent - (desiredHeight / 2));
		y = Math.min(y, srcHeight - desiredHeight);
		y = Math.max(y, 0);

		Bitmap cropped = Bitmap.createBitmap(source, x, y, desiredWidth, desiredHeight, m, true);

		// The source is recycled whenever a new bitmap comes back, so callers must use only the
		// returned bitmap afterwards.
		if (cropped != source && !source.isRecycled()) {
			source.recycle();
		}

		return cropped;
	}

	/**
	 * Create a center crop thumbnail with the desired size
	 * 
	 * @param context
	 * @param fpath
	 * @param desiredSize
	 * @return Bitmap
	 */
	public static Bitmap decodeCenterCrop(Context context, String fpath, int desiredSize) {
		Options opts = new Options();
		// This bounds-only pass fills outWidth and outHeight without allocating pixels, and bm
		// stays null.
		opts.inJustDecodeBounds = true;
		Bitmap bm = BitmapFactory.decodeFile(fpath, opts);
		int width = opts.outWidth;
		int height = opts.outHeight;
		// Sampling happens only when both sides exceed desiredSize, so the short side is not
		// shrunk below the crop. For example, 1000x600 with a size of 100 gives ratios 10 and 6,
		// so the sample size is 6, which the decoder rounds down to a power of two.
		if (width > desiredSize && height > desiredSize) {
			int widthRatio = width / desiredSize;
			int heightRatio = height / desiredSize;
			opts.inSampleSize = Math.min(widthRatio, heightRatio);
			opts.inJustDecodeBounds = false;
			bm = BitmapFactory.decodeFile(fpath, opts);
		} else {
			opts.inJustDecodeBounds = false;
			bm = BitmapFactory.decodeFile(fpath, opts);
		}
		// cropCenter recycles the intermediate decode and scales it to exactly desiredSize square.
		bm = cropCenter(bm, desiredSize, desiredSize, 0.5f, 0.5f);
		return bm;
	}

	/**
	 * create bitmap with the rounded corner
	 * 
	 * @param bitmap
	 * @return
	 */
	public static Bitmap toRoundedCorners(Bitmap bitmap, int desiredCornerSize) {
		Bitmap output = null;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF rectf = new RectF(rect);
			paint.setAntiAlias(true);

			// The canvas starts transparent. The grey shape acts only as a mask: with SRC_IN the
			// bitmap's pixels survive only where the opaque shape was drawn.
			canvas.drawARGB(0, 0, 0, 0);

			paint.setColor(0xff888888);
			canvas.drawRoundRect(rectf, desiredCornerSize, desiredCornerSize, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		} catch (final Exception e) {
			AppLog.logThrowable(e);
		} catch (final OutOfMemoryError e) {
			AppLog.logThrowable(e);
		}
		return output;
	}

	/**
	 * create bitmap of circle type
	 * 
	 * @param bitmap
	 * @return
	 */
	public static Bitmap toCircle(Bitmap bitmap) {
		Bitmap output = null;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF rectf = new RectF(rect);
			paint.setAntiAlias(true);

			// The same masking applies as in toRoundedCorners: the oval bounds the visible area,
			// so a non-square bitmap gives an ellipse.
			canvas.drawARGB(0, 0, 0, 0);

			paint.setColor(0xff888888);
			canvas.drawOval(rectf, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		} catch (final Exception e) {
			AppLog.logThrowable(e);
		} catch (final OutOfMemoryError e) {
			AppLog.logThrowable(e);
		}
		return output;
	}

	public static BitmapFactory.Options createOptionsNativeAlloc() {
		Options opt = new BitmapFactory.Options();
		try {
			// hidden field; if it is missing, native allocation is switched off
			Field f = BitmapFactory.Options.class.getField("inNativeAlloc");
			f.setBoolean(opt, true);
			return opt;
		} catch (Exception e) {
			nativeAllocEnabled = false;
			AppLog.logThrowable(e);
			return opt;
		}
	}

	/**
	 * decode bitmap from the given file, halving the sample size while both sides stay at least 200 pixels
	 * 
	 * @param file
	 *            image file
	 * @return Bitmap or null if the file is not found
	 */
	public static Bitmap decodeDownsampled(File file) {
		try {
			Options opts = new Options();
			int scale = 1;
			opts.inJustDecodeBounds = true;
			FileInputStream boundsIn = new FileInputStream(file);
			try {
				BitmapFactory.decodeStream(boundsIn, null, opts);
			} finally {
				CropUtils.closeSilently(boundsIn);
			}
			int width = opts.outWidth;
			int height = opts.outHeight;
			// The loop halves while both halved sides stay at or above 200. For example, 1600x1200
			// goes to 800x600 and then 400x300, and stops there because 150 < 200, so scale is 4.
			// An undecodable file leaves scale at 1.
			while (width / 2 >= 200 && height / 2 >= 200) {
				width /= 2;
				height /= 2;
				scale *= 2;
			}
			Options decodeOpts = new Options();
			decodeOpts.inSampleSize = scale;
			FileInputStream decodeIn = new FileInputStream(file);
			try {
				return BitmapFactory.decodeStream(decodeIn, null, decodeOpts);
			} finally {
				CropUtils.closeSilently(decodeIn);
			}
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * decode bitmap from the given file <br>
	 * rotated upright by its EXIF orientation
	 * 
	 * @param context
	 * @param filePath
	 * @param desireSize
	 * @return
	 */
	public static Bitmap decodeUpright(Context context, String filePath, int desireSize) {
		Bitmap res = null;
		try {
			// An out-of-memory error during decoding is swallowed, and null is returned.
			res = decodeCenterCrop(context, filePath, desireSize);
		} catch (OutOfMemoryError e) {
			AppLog.logThrowable(e);
		}
		if (res != null) {
			try {
				int rotate = 0;
				ExifInterface exif = new ExifInterface(filePath);
				// Only the three pure rotations turn the image. A missing tag (-1), normal
				// orientation, and flipped or transposed orientations leave it as decoded.
				int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				switch (exifRotation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotate = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotate = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotate = 270;
						break;
				}
				if (rotate > 0) {
					Matrix matrix = new Matrix();
					// With a rotation matrix createBitmap recomputes the bounds, so 90 and 270
					// degrees swap width and height.
					matrix.setRotate(rotate, res.getWidth() / 2, res.getHeight() / 2);
					Bitmap newres = Bitmap.createBitmap(res, 0, 0, res.getWidth(), res.getHeight(), matrix, true);
					// The original is recycled only when a distinct bitmap was produced, so the
					// returned one is never recycled.
					if (res != newres)
						res.recycle();
					res = newres;
				}
			} catch (final Exception e) {
				AppLog.logThrowable(e);
			} catch (final OutOfMemoryError e) {
				AppLog.logThrowable(e);
			}
		}
		return res;
	}

	/**
	 * decode a mutable bitmap from the given file <br>
	 * rotated upright by its EXIF orientation
	 * 
	 * @param context
	 * @param filePath
	 * @param desireSize
	 * @return
	 */
	public static Bitmap decodeMutableUpright(Context context, String filePath, int desireSize) {
		// The image is sampled but not cropped. Rotation errors are logged and the unrotated
		// bitmap is returned.
		Bitmap res = decodeMutableSampled(context, filePath, desireSize);
		if (res != null) {
			try {
				int rotate = 0;
				ExifInterface exif = new ExifInterface(filePath);
				int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				switch (exifRotation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotate = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotate = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotate = 270;
						break;
				}
				if (rotate > 0) {
					Matrix matrix = new Matrix();
					matrix.setRotate(rotate, res.getWidth() / 2, res.getHeight() / 2);
					Bitmap newres = Bitmap.createBitmap(res, 0, 0, res.getWidth(), res.getHeight(), matrix, true);
					if (res != newres)
						res.recycle();
					res = newres;
				}
			} catch (final Exception e) {
				AppLog.logThrowable(e);
			} catch (final OutOfMemoryError e) {
				AppLog.logThrowable(e);
			}
		}
		return res;
	}

	/**
	 * create bitmap with the given image file. <br>
	 * sampling size is calculated with given desiredThumbSize
	 * 
	 * @param context
	 * @param filePath
	 * @param desiredThumbSize
	 *            target thumb size
	 * @return Bitmap
	 */
	public static Bitmap decodeSampled(Context context, String filePath, int desiredThumbSize) {
		Options opts = null;
		// Native allocation is tried only for thumbnails larger than 300 and only while it has not
		// failed before.
		if (nativeAllocEnabled && desiredThumbSize > 300) {
			opts = createOptionsNativeAlloc();
		} else {
			opts = new Options();
		}
		opts.inJustDecodeBounds = true;
		Bitmap bm = BitmapFactory.decodeFile(filePath, opts);
		int width = opts.outWidth;
		int height = opts.outHeight;
		// Either side exceeding the target triggers sampling, which differs from decodeCenterCrop.
		// For example, 1000x600 with 400 gives max(3, 2) = 3.
		if (width > desiredThumbSize || height > desiredThumbSize) {
			int widthRatio = width / desiredThumbSize + 1;
			int heightRatio = height / desiredThumbSize + 1;
			opts.inSampleSize = Math.max(widthRatio, heightRatio);
		}
		opts.inJustDecodeBounds = false;
		bm = BitmapFactory.decodeFile(filePath, opts);
		return bm;
	}

	/**
	 * create mutable bitmap with the given image file. <br>
	 * sampling size is calculated with given desiredThumbSize
	 * 
	 * @param context
	 * @param filePath
	 * @param desiredThumbSize
	 *            target thumb size
	 * @return Bitmap
	 */
	public static Bitmap decodeMutableSampled(Context context, String filePath, int desiredThumbSize) {
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		Bitmap bm = BitmapFactory.decodeFile(filePath, opts);
		int width = opts.outWidth;
		int height = opts.outHeight;
		if (width > desiredThumbSize || height > desiredThumbSize) {
			int widthRatio = width / desiredThumbSize + 1;
			int heightRatio = height / desiredThumbSize + 1;
			opts.inSampleSize = Math.max(widthRatio, heightRatio);
		}
		opts.inJustDecodeBounds = false;
		// inMutable lets callers draw onto the decoded bitmap.
		opts.inMutable = true;
		bm = BitmapFactory.decodeFile(filePath, opts);
		return bm;
	}

	/**
	 * decode bitmap from the given image file sampled down to about 90 pixels
	 * 
	 * @param context
	 * @param filePath
	 *            image file path of fs
	 * @return
	 */
	public static Bitmap decodeSmallThumbnail(Context context, String filePath) {
		int desiredSize = 90;
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		int width = opts.outWidth;
		int height = opts.outHeight;
		// For example, 400x300 gives ratios 5 and 4, so the sample size is 5, which the decoder
		// treats as 4; the result is about 100x75.
		if (width > desiredSize || height > desiredSize) {
			int widthRatio = width / desiredSize + 1;
			int heightRatio = height / desiredSize + 1;
			opts.inSampleSize = Math.max(widthRatio, heightRatio);
		}
		opts.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(filePath, opts);
	}

	/**
	 * decode bitmap from the given Uri scaled to 90 pixels on its larger side
	 * 
	 * @param context
	 * @param uri
	 *            image uri
	 * @return
	 */
	public static Bitmap decodeThumbnailFromUri(Context context, Uri uri) throws FileNotFoundException {
		int desiredSize = 90;
		Options o = new Options();
		o.inJustDecodeBounds = true;

		InputStream boundsIn = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(boundsIn, null, o);
		} finally {
			CropUtils.closeSilently(boundsIn);
		}

		int REQUIRED_SIZE = desiredSize;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;

		int maxDimension = Math.max(width_tmp, height_tmp);
		int scale = 1;
		// scale doubles until the sampled larger side is at most 90. For example, a larger side of
		// 1000 stops at scale 8 (1000 / 16 = 62), so the decode is about 125 and rateScale = 90 /
		// 125 = 0.72.
		while (true) {
			if (maxDimension / (scale * 2) <= REQUIRED_SIZE) {
				break;
			}
			scale *= 2;
		}

		// Images with a larger side under 90 get a rateScale above 1 and are enlarged.
		float rateScale = (float) REQUIRED_SIZE / ((float) maxDimension / (float) scale);

		o.inJustDecodeBounds = false;
		o.inSampleSize = scale;
		ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
		Bitmap original;
		try {
			original = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, o);
		} finally {
			CropUtils.closeSilently(pfd);
		}
		if (original == null) {
			return null;
		}
		original.getWidth();

		// Equality holds only when the larger side is exactly 90 and scale stayed 1.
		if (REQUIRED_SIZE == maxDimension) {
			return original;
		}

		Matrix matrix = new Matrix();
		matrix.postScale(rateScale, rateScale);
		Bitmap res = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
		if (res != original) {
			original.recycle();
		}

		return res;
	}

	/**
	 * Add the given bitmap file to MediaStore
	 * 
	 * @param cr
	 * @param fpath
	 *            image file apth
	 * @param title
	 *            image title
	 * @param description
	 *            image description
	 * @return
	 */
	public static String addImageToGallery(ContentResolver cr, File fpath, String title, String description) {
		String storeUrl = null;
		try {
			long now = System.currentTimeMillis();
			Uri uriImageTable = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			ContentValues imageVal = new ContentValues();
			imageVal.put(MediaStore.Images.Media.TITLE, title);
			imageVal.put(MediaStore.Images.Media.DISPLAY_NAME, fpath.getName());
			imageVal.put(MediaStore.Images.Media.DESCRIPTION, description);
			// DATE_TAKEN is in milliseconds, while DATE_ADDED and DATE_MODIFIED are in seconds.
			// The MIME type is always JPEG whatever the file holds.
			imageVal.put(MediaStore.Images.Media.DATE_TAKEN, now);
			imageVal.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
			imageVal.put(MediaStore.Images.Media.DATE_MODIFIED, now / 1000);
			imageVal.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			imageVal.put(MediaStore.Images.Media.SIZE, fpath.length());
			imageVal.put(MediaStore.Images.Media.DATA, fpath.getPath());
			// null results, such as a failed insert or any exception, give a null return.
			Uri imageUri = cr.insert(uriImageTable, imageVal);
			if (imageUri != null) {
				storeUrl = imageUri.toString();
			}

		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return storeUrl;
	}

	public static Uri saveToMediaStore(Context context, Bitmap bitmap) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
		// A null or empty URL from insertImage maps to a null Uri.
		if (StringUtils.isNotEmpty(url)) {
			return Uri.parse(url);
		} else {
			return null;
		}
	}

	/**
	 * Scale the given bitmap down so that its larger side is at most biggestMaxSize
	 * 
	 * @param bm
	 * @param biggestMaxSize
	 *            maximum Size of width and height
	 * @return
	 */
	public static Bitmap scaleBitmap(Bitmap bm, int biggestMaxSize) {
		if (bm == null)
			return null;

		int maxSize = biggestMaxSize;
		int outWidth;
		int outHeight;
		int inWidth = bm.getWidth();
		int inHeight = bm.getHeight();
		// The larger side is capped at maxSize and the other side scaled and truncated. For
		// example, 800x600 with 200 gives 200x150. Square images take the height branch. Images
		// are never enlarged.
		if (inWidth > inHeight) {
			if (maxSize < inWidth) {
				outWidth = maxSize;
				outHeight = (int) (inHeight * ((float) maxSize / inWidth));
			} else {
				outWidth = inWidth;
				outHeight = inHeight;
			}
		} else if (maxSize < inHeight) {
			outHeight = maxSize;
			outWidth = (int) (inWidth * ((float) maxSize / inHeight));
		} else {
			outWidth = inWidth;
			outHeight = inHeight;
		}

		return Bitmap.createScaledBitmap(bm, outWidth, outHeight, true);
	}

	/**
	 * get the size of bitmap in bytes
	 * 
	 * @param bitmap
	 * @return the byte count of given bitmap
	 */
	public static int getBitmapSize(Bitmap bitmap) {
		// A recycled bitmap counts as zero bytes.
		if (bitmap == null || bitmap.isRecycled()) {
			return 0;
		}
		return bitmap.getAllocationByteCount();
	}

	/**
	 * get image size of the given image uri.<br>
	 * largeImage with a big size in mega pixel cause OOM exception
	 * 
	 * @param context
	 * @param uri
	 *            image uri
	 * @return value in pixel. value[0] means width and value[1] means height
	 */
	public static int[] getImageSizeFromUri(Context context, Uri uri) {
		// The result stays {0, 0} when opening fails or the descriptor is null.
		int[] size = new int[2];
		ContentResolver cr = context.getContentResolver();
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		try {
			ParcelFileDescriptor pdf = cr.openFileDescriptor(uri, "r");
			FileDescriptor fd = pdf.getFileDescriptor();
			if (fd != null) {
				BitmapFactory.decodeFileDescriptor(fd, null, opts);
				size[0] = opts.outWidth;
				size[1] = opts.outHeight;
			}
			pdf.close();
		} catch (final Exception e) {
			AppLog.logThrowable(e);
		} catch (final OutOfMemoryError oom) {
			AppLog.logThrowable(oom);
		}
		return size;
	}

	/**
	 * get image file size of the given image file.<br>
	 * largeImage with a big size in mega pixel cause OOM exception
	 * 
	 * @param imageFile
	 *            image file path
	 * @return value in pixel. value[0] means width and value[1] means height
	 */
	public static int[] getImageSize(final String imageFile) {
		int[] size = new int[2];
		try {
			Options opts = new Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageFile, opts);
			size[0] = opts.outWidth;
			size[1] = opts.outHeight;
		} catch (final Exception e) {
			AppLog.logThrowable(e);
		}
		return size;
	}
}
