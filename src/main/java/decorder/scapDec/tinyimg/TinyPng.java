/*
 * Wraps the native "tinyPng" library in the same way as the JPEG wrapper, but with boolean
 * results. A static initializer loads the library once; on failure it sets a flag, logs the error
 * and posts a toast to the main thread. Both executeTask overloads, one taking a path and one a
 * descriptor, call native code only while that flag is clear. Otherwise they return false, the
 * same value a failed native call gives.
 */
package decorder.scapDec.tinyimg;

import android.widget.Toast;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.Toasts;

public class TinyPng {
	private static boolean gLoadLibFail = false;

	/** Loads the 'tinyPng' native library when the class is initialized. */
	static {
		try {
			System.loadLibrary("tinyPng");
		} catch (UnsatisfiedLinkError e) {
			gLoadLibFail = true;
			AppLog.logThrowable(e);
			ImageViewerApp.instance.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						String msg = ImageViewerApp.instance.getString(R.string.error_failed_to_load_tinypng_so);
						// On x86 devices a second line is added to the message.
						if (FileIntentUtils.isX86()) {
							msg += "\n" + ImageViewerApp.instance.getString(R.string.error_not_support_x86_7zip_so);
						}
						Toasts.showToastDuration(ImageViewerApp.instance, msg, Toast.LENGTH_SHORT);
					} catch (Exception e2) {
						AppLog.logThrowable(e2);
					}
				}
			});

			String msg = e.getMessage();
			if (msg == null) msg = "";
			new Exception(msg);
		}
	}

	/**
	 * Implemented by the 'tinyPng' native library.
	 */
	public native boolean execute(String inputPath, String outputPath);

	public native boolean execute2(int inputFd, String outputPath);

	public boolean executeTask(String inputPath, String outputPath) {
		if (!gLoadLibFail)
			return execute(inputPath, outputPath);
		else {
			return false;
		}
	}

	public boolean executeTask(int inputFd, String outputPath) {
		if (!gLoadLibFail)
			return execute2(inputFd, outputPath);
		else {
			return false;
		}
	}

}
