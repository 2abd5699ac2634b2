package org.test.flashtest.resizeimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.BitmapUtils;

/**
 * Static helpers that size and decode bitmaps into a target box, either fitting the whole image
 * (FIT) or filling the box and cropping the overflow (CROP).
 */
public abstract class BitmapResizer
{
	public static enum ScaleMode
	{
		CROP, FIT
	};

	/** Calculates Rect of dstRect to fit srcWidth * scrHeight into dstWidth * dstHeight with scale mode */
	public static Rect getFitRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleMode scaleMode)
	{
		if (scaleMode == ScaleMode.FIT)
		{
			float srcRatio = (float)srcWidth / srcHeight;
			float dstRatio = (float)dstWidth / dstHeight;
			// A wider source fills the target width and shrinks in height. For example, 400x200
			// into 100x100 gives Rect(0,0,100,50).
			if (srcRatio > dstRatio)
				return new Rect(0, 0, dstWidth, (int)(dstWidth / srcRatio));
			else
				return new Rect(0, 0, (int)(dstHeight * srcRatio), dstHeight);
		}
		else
		{
			// In CROP the destination is always the whole target; getCropRect trims the source to
			// match.
			return new Rect(0, 0, dstWidth, dstHeight);
		}
	}

	/** Calculate maximum sample size to scale srcWidth * scrHeight into dstWidth * dstHeight with scale mode */
	public static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleMode scaleMode)
	{
		if (scaleMode == ScaleMode.FIT)
		{
			// Integer division floors, so the decoded side stays at least as large as the target.
			// For 4000x3000 into 1000x1000, FIT gives 4 and CROP gives 3. The decoder treats
			// results below 1 as 1 and rounds other values down to a power of two.
			if ((float)srcWidth / srcHeight > (float)dstWidth / dstHeight)
				return srcWidth / dstWidth;
			else
				return srcHeight / dstHeight;
		}
		else
		{
			if ((float)srcWidth / srcHeight > (float)dstWidth / dstHeight)
				return srcHeight / dstHeight;
			else
				return srcWidth / dstWidth;
		}
	}

	/** Calculates Rect of srcRect to crop bitmap srcWidth * scrHeight into dstWidth * dstHeight with scale mode */
	public static Rect getCropRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleMode scaleMode)
	{
		if (scaleMode == ScaleMode.CROP)
		{
			float srcRatio = (float)srcWidth / srcHeight;
			float dstRatio = (float)dstWidth / dstHeight;
			if (srcRatio > dstRatio)
			{
				// This keeps a centered slice with the target's aspect ratio. For example, 400x200
				// for 100x100 keeps Rect(100,0,300,200).
				int width = (int)(srcHeight * dstRatio);
				int left = (srcWidth - width) / 2;
				return new Rect(left, 0, left + width, srcHeight);
			}
			else
			{
				int height = (int)(srcWidth / dstRatio);
				int top = (srcHeight - height) / 2;
				return new Rect(0, top, srcWidth, top + height);
			}
		}
		else
		{
			return new Rect(0, 0, srcWidth, srcHeight);
		}
	}

	/** Scale a Bitmap to dstWidth * dstHeight with scale mode */
	public static Bitmap scaleBitmap(Bitmap bitmap, int dstWidth, int dstHeight, ScaleMode scaleMode)
	{
		Rect srcRect = getCropRect(bitmap.getWidth(), bitmap.getHeight(), dstWidth, dstHeight, scaleMode);
		// The output bitmap takes the size of destRect, so in FIT mode one side can be smaller
		// than requested.
		Rect destRect = getFitRect(bitmap.getWidth(), bitmap.getHeight(), dstWidth, dstHeight, scaleMode);
		Bitmap b = Bitmap.createBitmap(destRect.width(), destRect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		canvas.drawBitmap(bitmap, srcRect, destRect, new Paint(Paint.FILTER_BITMAP_FLAG));
		return b;
	}

	/** Decode and sample down a bitmap from an image to the nearest size to reqWidth * reqHeight with scale mode */
	public static Bitmap decodeUri(Context context, Uri uri, int reqWidth, int reqHeight, ScaleMode scaleMode)
	{
		Bitmap bm = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The first pass reads only outWidth and outHeight, without allocating pixels.
		opt.inJustDecodeBounds = true;

		ParcelFileDescriptor parcelFileDescriptor = null;
		try
		{
			parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
			// Both passes reuse this descriptor; decodeFileDescriptor leaves its position
			// unchanged.
			FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
			if (fileDescriptor != null)
			{
				BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opt);
				opt.inSampleSize = calculateSampleSize(opt.outWidth, opt.outHeight, reqWidth, reqHeight, scaleMode);
				opt.inJustDecodeBounds = false;
				bm = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opt);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and leaves bm null, so callers must handle a null result.
			AppLog.logThrowable(e);
		}
		finally
		{
			// Closing here releases the descriptor even when decoding throws.
			if (parcelFileDescriptor != null)
			{
				try
				{
					parcelFileDescriptor.close();
				}
				catch (IOException e)
				{
					AppLog.logThrowable(e);
				}
			}
		}
		return bm;
	}

	/** Decode and sample down a bitmap from a file to the nearest size to reqWidth * reqHeight with scale mode */
	public static Bitmap decodeFile(String path, int reqWidth, int reqHeight, ScaleMode scaleMode)
	{
		final BitmapFactory.Options options;
		if(BitmapUtils.nativeAllocEnabled)
		{
			options = BitmapUtils.createOptionsNativeAlloc();
		}
		else
		{
			options  = new BitmapFactory.Options();
		}
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight, scaleMode);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
