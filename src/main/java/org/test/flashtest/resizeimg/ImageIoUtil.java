package org.test.flashtest.resizeimg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.file.ExternalStorage;
import app.imageutil.ImageFileInfo;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.Toasts;

/**
 * Static bitmap load and save helpers. Callers own every bitmap returned here.
 */
public abstract class ImageIoUtil {

	/** 이미지를 원하는 위치에 저장한다. */
	public static boolean saveBitmap(Context context, ImageFileInfo saveFileInfo, Bitmap image) {
		boolean rt = false;
		OutputStream ostream = null;
		try {
			try {
				ostream = new FileOutputStream(saveFileInfo.file);
			} catch (FileNotFoundException e) {
				AppLog.logThrowable(e);
				// From Lollipop on, when the plain file open fails and the parent folder is on the
				// external SD card, the ExternalStorage stream is tried instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (ExternalStorage.isInExternalSd(context, saveFileInfo.file.getParentFile().getAbsolutePath())) {
						try {
							ostream = ExternalStorage.openOutputStream(context, saveFileInfo.file.getParentFile(), saveFileInfo.file.getName());
						} catch (Exception e1) {
							AppLog.logThrowable(e1);
							return false;
						}
					}
				}
			}
			// format type 18 is saved as PNG, everything else as JPEG
			if (saveFileInfo.getFormatType() != 18) {
				rt = image.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
			} else {
				rt = image.compress(Bitmap.CompressFormat.PNG, 100, ostream);
			}
			// Recycling happens only after compress completes, so a bitmap whose save throws is
			// left unrecycled.
			image.recycle();
		} catch (Exception e) {
			AppLog.logThrowable(e);
			if (e.getMessage() != null) {
				Toasts.showToastDuration(context, e.getMessage(), 0);
			}
		} catch (OutOfMemoryError e) {
			AppLog.logThrowable(e);
			if (e.getMessage() != null) {
				Toasts.showToastDuration(context, e.getMessage(), 0);
			}
		} finally {
			if (ostream != null) {
				try {
					ostream.close();
				} catch (Exception e) {
					rt = false;
				}
			}
		}
		return rt;
	}

	/**
	 * Returns null when the insert throws NullPointerException or IllegalArgumentException.
	 */
	public static Uri insertMediaStore(ContentResolver cr, String title, File file, long time, ImageFileInfo imageInfo) {
		Uri rtUri = null;
		try {
			Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.ImageColumns.TITLE, title);
			values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
			// DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds. For example, time 5,000
			// stores 5,000 and 5.
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time);
			values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, time / 1000);
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, imageInfo.getMimeType());
			values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
			values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
			values.put(MediaStore.Images.ImageColumns.ORIENTATION, imageInfo.rotation);
			rtUri = cr.insert(baseUri, values);
		} catch (NullPointerException e) {
			AppLog.logThrowable(e);
		} catch (IllegalArgumentException e) {
			AppLog.logThrowable(e);
		}
		return rtUri;
	}

	/**
	 * Loads the image with the specified Uri and scales it to the requested size.
	 * 
	 * @param imageUri
	 *            The Uri of the image to load
	 * @param reqWidth
	 *            The desired width.
	 * @param reqHeight
	 *            The desired height.
	 */
	public static Bitmap decodeUri(Context context, Uri imageUri, final int reqWidth, final int reqHeight, BitmapResizer.ScaleMode mode) {
		Bitmap bitmap = null;
		try {
			Bitmap origBitmap = BitmapResizer.decodeUri(context, imageUri, reqWidth, reqHeight, mode);
			bitmap = BitmapResizer.scaleBitmap(origBitmap, reqWidth, reqHeight, mode);
			if (bitmap != origBitmap) {
				origBitmap.recycle();
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return bitmap;
	}

	/**
	 * Loads a subsampled image with the specified Uri and draws it at the requested size.
	 * 
	 * @param imageUri
	 *            The Uri of the image to load
	 * @param reqWidth
	 *            The desired width.
	 * @param reqHeight
	 *            The desired height.
	 * @param outputRawSize
	 *            Receives the original width and height.
	 */
	public static Bitmap decodeUriSampled(Context context, Uri imageUri, final int reqWidth, final int reqHeight, int[] outputRawSize) {
		Bitmap bitmap = null;
		ParcelFileDescriptor fd = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			fd = context.getContentResolver().openFileDescriptor(imageUri, "r");
			FileDescriptor fdesc = fd.getFileDescriptor();
			if (fdesc != null) {
				BitmapFactory.decodeFileDescriptor(fdesc, null, options);
				int width = options.outWidth;
				int height = options.outHeight;

				// Picks the largest power-of-two sample size that keeps the long side above the
				// requested long side. Example: 4000x3000 with 800x600 requested gives
				// 4000/2=2000>800, then 4000/4=1000>800, then 4000/8=500, so it stops at 4, about
				// 1000x750.
				int max = Math.max(width, height);
				int maxReq = Math.max(reqWidth, reqHeight);
				int scale = 1;
				while (max / (2 * scale) > maxReq) {
					scale *= 2;
				}
				options.inJustDecodeBounds = false;
				options.inSampleSize = scale;
				Bitmap subSample = BitmapFactory.decodeFileDescriptor(fdesc, null, options);

				// Resize
				Rect src = new Rect(0, 0, subSample.getWidth(), subSample.getHeight());
				// The output is exactly reqWidth x reqHeight. The source is stretched to fit, so
				// its aspect ratio is not preserved.
				Rect dst = new Rect(0, 0, reqWidth, reqHeight);
				bitmap = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				canvas.drawBitmap(subSample, src, dst, paint);
				// outputRawSize needs at least two slots. It receives the dimensions before
				// sampling.
				outputRawSize[0] = width;
				outputRawSize[1] = height;
				subSample.recycle();
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
			Toasts.showToastDuration(context, e.getMessage(), 0);
		} catch (OutOfMemoryError e) {
			AppLog.logThrowable(e);
			Toasts.showToastDuration(context, e.getMessage(), 0);
		} finally {
			if (fd != null) {
				try {
					fd.close();
				} catch (Exception e) {
				}
			}
			try {
				// A collection is requested on every exit path, success or failure.
				SystemUtils.requestGarbageCollection();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
		return bitmap;
	}

	/**
	 * Loads the image with the specified imagePath and scales it to the requested size.
	 * 
	 * @param imagePath
	 *            The path of the image to load
	 * @param reqWidth
	 *            The desired width.
	 * @param reqHeight
	 *            The desired height.
	 */
	public static Bitmap decodePath(Context context, String imagePath, final int reqWidth, final int reqHeight, BitmapResizer.ScaleMode mode) {
		Bitmap bitmap = null;
		try {
			Bitmap origBitmap = BitmapResizer.decodeFile(imagePath, reqWidth, reqHeight, mode);
			bitmap = BitmapResizer.scaleBitmap(origBitmap, reqWidth, reqHeight, mode);
			if (bitmap != origBitmap) {
				origBitmap.recycle();
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return bitmap;
	}

	/**
	 * Loads a subsampled image with the specified imagePath and draws it at the requested size.
	 * 
	 * @param imagePath
	 *            The path of the image to load
	 * @param reqWidth
	 *            The desired width.
	 * @param reqHeight
	 *            The desired height.
	 * @param outputRawSize
	 *            Receives the original width and height.
	 */
	public static Bitmap decodePathSampled(Context context, String imagePath, final int reqWidth, final int reqHeight, int[] outputRawSize) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			int width = options.outWidth;
			int height = options.outHeight;

			int max = Math.max(width, height);
			int maxReq = Math.max(reqWidth, reqHeight);
			int scale = 1;
			// Same power-of-two sampling as decodeUriSampled. For example, 3000x2000 with 1024
			// requested stops at scale 2.
			while (max / (2 * scale) > maxReq) {
				scale *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			Bitmap subSample = BitmapFactory.decodeFile(imagePath, options);

			// Resize
			Rect src = new Rect(0, 0, subSample.getWidth(), subSample.getHeight());
			Rect dst = new Rect(0, 0, reqWidth, reqHeight);
			bitmap = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(subSample, src, dst, paint);
			outputRawSize[0] = width;
			outputRawSize[1] = height;
			subSample.recycle();
		} catch (Exception e) {
			AppLog.logThrowable(e);
			Toasts.showToastDuration(context, e.getMessage(), 0);
		} catch (OutOfMemoryError e) {
			AppLog.logThrowable(e);
			Toasts.showToastDuration(context, e.getMessage(), 0);
		} finally {
			try {
				SystemUtils.requestGarbageCollection();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
		return bitmap;
	}
}
