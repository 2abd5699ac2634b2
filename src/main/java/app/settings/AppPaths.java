/*
 * Holds the fixed folder paths the app uses as static string constants, plus the store link for
 * the app. Every path is built once at class load, from the external storage root or from the
 * app's cache directory.
 */
package app.settings;

import android.net.Uri;
import android.os.Environment;

import org.test.flashtest.ImageViewerApp;

//App Paths
public abstract class AppPaths {
	
	//zipper root directory
	public static final String zipperRootDir = Environment.getExternalStorageDirectory() + "/Zipper";
	
	public static final String tempDeleteDir = zipperRootDir + "/.Temporary_Delete_Folder";

	/**
	 * Read when the class first loads, so ImageViewerApp.instance must already be set, or the
	 * class fails to initialize.
	 */
	public static final String cacheTempDir = ImageViewerApp.instance.getCacheDir().getAbsolutePath() + "/.Temporary_Delete_Folder";
	
	/**
	 * These per-feature working folders are nested under tempDeleteDir and so share its location.
	 */
	public static final String comicDir = tempDeleteDir + "/.comic";
	
	public static final String dropboxDir = tempDeleteDir + "/.dropbox";
	
	public static final String onedriveDir = tempDeleteDir + "/.onedrive";
	
	public static final String rootExplrDir = tempDeleteDir + "/.rootexplr";
	
	/**
	 * Unlike the folders above, these sit directly under zipperRootDir.
	 */
	public static final String rootWorkDir = zipperRootDir + "/RootWork";
	
	public static final String driveDir = tempDeleteDir + "/.drive";
	
	public static final String lanDir = tempDeleteDir + "/.lan";
	
	public static final String fingerPaintDir = zipperRootDir + "/FingerPaint";
	
	public static final String fingerPaintWorkDir = fingerPaintDir + "/Work";
	
	public static final String fingerPaintBackDir = fingerPaintDir + "/Back";
	
	public static final String memoWidgetDir = zipperRootDir + "/MemoWidget";
	
	public static final String webRootDir = zipperRootDir + "/WebRoot";
	
	public static final String plUploadDir = webRootDir + "/plupload";
	
	public static final String httpServerDir = tempDeleteDir + "/HttpServer";
	
	public static final String svgDir = zipperRootDir + "/Svg";
	
	public static final String svgDrawableDir = svgDir + "/drawable";
	
	public static final String checkDir = zipperRootDir + "/.Check";
	
	public static final String freeImageDir = zipperRootDir + "/FreeImage";

	public static Uri getMarketUri() { return Uri.parse("market://details?id=com.example.editor");}
}
