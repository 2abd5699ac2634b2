/*
 * Builds an animated GIF from image files through the native gifflen encoder. encode decodes the
 * first path to fix the frame size and calls init. It then feeds each decoded frame's ARGB pixels
 * to addFrame in path order and finally calls close.
 */
package decorder.scapDec;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.SystemUtils;

public class GifEncoder {

	private static final int QUALITY = 100;
	private static final int COLOR = 256;

	static GifEncoder giffle;

	public Context mContext = null;
	private Bitmap bitmap = null;

	private int width = 0;
	private int height = 0;
	private int[] pixels = null;

	private int length;

	static {
		System.loadLibrary("gifflen");
	}

	public native int init(String path, int width, int height, int colorCount, int quality, int delay);
	public native int addFrame(int[] pixels);
	public native void close();

	public void encode(Context context, String[] paths, int intev, String gifpath) {
		bitmap = BitmapUtils.decodeDownsampled(new File(paths[0]));
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		// The delay passed to init is intev divided by ten with integer division, so 250 gives 25
		// and anything under 10 gives 0. A nonzero result from init ends encode before any frame
		// is added.
		if (init(gifpath, width, height, COLOR, QUALITY, intev / 10) != 0) {
			return;
		}
		for (int k = 0; k < paths.length; k ++) {
			try {
				if(k > 0){
					bitmap = BitmapUtils.decodeDownsampled(new File(paths[k]));
				}
				pixels = new int[width * height];
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				addFrame(pixels);
				bitmap.recycle();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} catch (OutOfMemoryError e) {
				AppLog.logThrowable(e);
			}
		}
		close();
		SystemUtils.requestGarbageCollection();
	}
}
