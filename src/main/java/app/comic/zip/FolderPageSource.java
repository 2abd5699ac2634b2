/*
 * Lists the image files found directly in one folder and decodes them straight from disk. open
 * accepts a folder, or a file whose parent folder is used, filters names with SubdirectoryFilter
 * and lets the optional listener sort them. It then appends absolute paths to entries, which the
 * index-based getters read. There is no extraction step, so every page counts as loaded.
 */
package app.comic.zip;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FilenameFilter;

import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.viewer.comic.SearchableList;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class FolderPageSource extends PageSource {
	/**
	 * Checked before listing and on each append; nothing here sets it back to false.
	 */
	private boolean cancelled = false;
	private SearchableList entries = new SearchableList();

	public FolderPageSource(int maxSize) {
		super();
		this.maxSize = maxSize;
	}

	@Override
	public void cancel() {
		cancelled = true;
	}
	
	@Override
	public void reset() {
		entries.clear();
	}

	@Override
	public int indexOfName(String path) {
		return entries.findIndex(path);
	}

	@Override
	public String getEntryName(int i) {
		if (i >= 0 && i < entries.size()) {
			return (String)entries.get(i);
		}
		return null;
	}

	@Override
	public Bitmap loadBitmap(Context context, String path, DisplayImageOptions decodingOptions, ImageSize targetSize) {
		Bitmap bmp = null;
		File srcFile = new File(path);
		Uri imgUri = Uri.fromFile(srcFile);
		bmp = ImageLoader.getInstance().loadImageSync(imgUri.toString(), targetSize, decodingOptions);
		return bmp;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public boolean isLoaded(int i) {
		return true;
	}

	@Override
	public void open(File file) {
		// Choosing a single file opens every image in its folder.
		if (file.isFile()) {
			file = file.getParentFile();
		}
		if (file.exists() == false || file.isDirectory() == false) {
			return;
		}
		if (cancelled) {
			return;
		}
		FilenameFilter filter = new SubdirectoryFilter();
		File[] files = file.listFiles(filter);
		// listFiles returns null when the folder cannot be read; either that or no matches leaves
		// the source empty.
		if (files == null || files.length <= 0) {
			return;
		}
		if (listener != null && !cancelled) {
			listener.sortFiles(files);
		}
		// A cancel during this loop leaves a partial list.
		for (int k = 0; k < files.length && !cancelled; k++) {
			// open appends without clearing, so reset is needed before opening another folder.
			entries.add(files[k].getAbsolutePath());
		}
	}

	/**
	 * Accepts image files only.
	 */
	class SubdirectoryFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			int t = FileUtils2.getFileTypeOfName(filename);
			// Same type test ArchivePageSource applies to archive entry names.
			if ((t & 0xf0) == 16) {
				return true;
			}
			return false;
		}
	}
}
