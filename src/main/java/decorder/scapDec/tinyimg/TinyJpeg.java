/*
 * Wraps the native "tinyJpeg" library behind instance methods that take an input path or an input
 * file descriptor, plus an output path and a size. Class initialization tries to load the library
 * once. On failure it records that in a static flag, logs the error and queues a toast for the
 * user. From then on, both executeTask overloads return RESULT_ERROR without calling native code.
 */
package decorder.scapDec.tinyimg;

import android.widget.Toast;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.Toasts;

public class TinyJpeg {
	public static final int RESULT_ERROR = -1;

	private static boolean gLoadLibFail = false;

	/** Loads the 'tinyJpeg' native library when the class is initialized. */
	static {
		try {
			System.loadLibrary("tinyJpeg");
		} catch (UnsatisfiedLinkError e) {
			gLoadLibFail = true;
			AppLog.logThrowable(e);
			// Posted to the application's main handler so the toast is shown on the UI thread,
			// whichever thread triggered class initialization.
			ImageViewerApp.instance.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						String msg = ImageViewerApp.instance.getString(R.string.error_failed_to_load_tinyjpeg_so);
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
	 * Implemented by the 'tinyJpeg' native library.
	 */
	public native int execute(String inputPath, String outputPath, int size);

	public native int execute2(String inputPath, String outputPath, int inputFd, int size);

	public int executeTask(String inputPath, String outputPath, int size) {
		if (!gLoadLibFail)
			return execute(inputPath, outputPath, size);
		else {
			return RESULT_ERROR;
		}
	}

	public int executeTask(int inputFd, String outputPath, int size) {
		// The descriptor variant passes an empty string as the input path, because the input comes
		// from inputFd.
		if (!gLoadLibFail)
			return execute2("", outputPath, inputFd, size);
		else {
			return RESULT_ERROR;
		}
	}
}
