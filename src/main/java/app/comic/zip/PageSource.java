/*
 * Base type for page sources: an ordered list of page paths plus a way to decode each page as a
 * Bitmap. It holds the optional FileSorter that subclasses use for ordering, the maxSize value
 * their constructors set, and one static cache directory. getCacheFile maps an entry path into
 * that directory and keeps the result inside it.
 */
package app.comic.zip;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import app.filelist.task.FileSorter;
import app.settings.AppPaths;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public abstract class PageSource {
	protected FileSorter listener;
	protected int maxSize = 1024;
	/**
	 * Static, so every source shares it; ArchivePageSource extracts pages here.
	 */
	public static String cacheDir = AppPaths.comicDir;

	public void setListener(FileSorter sortListener) {
		this.listener = sortListener;
	}

	// maps an entry path to a file under the cache directory, creating its folders
	protected File getCacheFile(String srcFilename) {
		File cDir = new File(cacheDir);
		cDir.mkdirs();
		File dstFile = null;
		String sep = File.separator;
		// Example: "ch1/p01.jpg" becomes p01.jpg in the ch1 folder under the cache directory,
		// which is created on demand.
		if (srcFilename.contains(sep)) {
			String fn = srcFilename.substring(srcFilename.lastIndexOf(sep) + 1);
			String p = srcFilename.substring(0, srcFilename.lastIndexOf(sep));
			File subDir = new File(cDir, p);
			if (isUnder(cDir, subDir)) {
				subDir.mkdirs();
				dstFile = new File(subDir, fn);
			} else {
				// A folder part that resolves outside the cache, as ".." segments can, is dropped
				// and the bare name is used.
				dstFile = new File(cDir, fn);
			}
		} else {
			dstFile = new File(cDir, srcFilename);
		}
		// Final check on the whole path, so the returned file always resolves inside the cache
		// directory.
		if (!isUnder(cDir, dstFile)) {
			dstFile = new File(cDir, dstFile.getName());
		}
		return dstFile;
	}

	/**
	 * Canonical paths resolve ".." and links; the trailing separator keeps a sibling such as
	 * "cache2" from matching "cache". An IOException counts as outside.
	 */
	private static boolean isUnder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if (targetPath.equals(basePath)) {
				return true;
			}
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public abstract void cancel();

	public abstract void reset();

	public abstract void open(File file);

	public abstract int getCount();

	public abstract int indexOfName(String path);

	public abstract String getEntryName(int i);

	public abstract Bitmap loadBitmap(Context context, String path, DisplayImageOptions decodingOptions, ImageSize targetSize) throws IOException;

	public abstract boolean isLoaded(int i);
}
