/*
 * Serves comic pages from a zip archive opened through ArchiveHelper. open closes any previous
 * archive, then records each page file by its slash-normalized name in pageNames, in archive
 * order, and in entryMap. Encrypted archives yield no pages. loadBitmap extracts the entry into a
 * timestamp-named cache file, reuses that file while it exists, and decodes it with ImageLoader.
 */
package app.comic.zip;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.viewer.comic.SearchableList;
import ziparchive.ArchiveHelper;
import zipentry.ZipEntry2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.TreeMap;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class ZipCache extends PageSource {
	private ArchiveHelper zip;
	private SearchableList pageNames = new SearchableList();
	/**
	 * Keyed by normalized entry name; a duplicate name keeps the last entry while pageNames lists
	 * it twice.
	 */
	private TreeMap entryMap = new TreeMap();

	public ZipCache(int maxSize) {
		this.maxSize = maxSize;
	}

	private File extractEntry(String pageName) {
		File file = null;
		FileOutputStream fileOutputStream = null;
		try {
			ZipEntry2 zipEntry2 = (ZipEntry2) this.entryMap.get(pageName);
			// A page is reused only if it was marked cached, has a temp name and its cache file
			// still exists.
			if (zipEntry2.cached && !TextUtils.isEmpty(zipEntry2.tempName)) {
				file = this.getCacheFile(zipEntry2.tempName);
				if (file.exists() && file.isFile()) {
					return file;
				}
			}
			// Each fresh extraction gets a new "Temp_" plus current-milliseconds name; the old
			// file is not reused.
			zipEntry2.tempName = "Temp_" + System.currentTimeMillis();
			file = this.getCacheFile(zipEntry2.tempName);
			fileOutputStream = new FileOutputStream(file);
			this.zip.extractTo(zipEntry2, fileOutputStream);
		} catch (Exception e2) {
			AppLog.logThrowable(e2);
			// A partial file is deleted, so loadBitmap's existence check then returns null.
			if (file != null) {
				file.delete();
			}
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException iOException) {
					AppLog.logThrowable(iOException);
				}
			}
		}
		return file;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void reset() {
		try {
			this.pageNames.clear();
			this.entryMap.clear();
			// Closing the archive means open must run again before loadBitmap can extract.
			if (this.zip != null) {
				this.zip.close();
			}
		} catch (Exception ex) {
			AppLog.logThrowable(ex);
		}
	}

	@Override
	public int indexOfName(String pageName) {
		return this.pageNames.findIndex(pageName);
	}

	@Override
	public String getEntryName(int i) {
		if (i < 0 || i >= this.pageNames.size()) {
			return null;
		}
		return (String) pageNames.get(i);
	}

	@Override
	public Bitmap loadBitmap(Context context, String pageName, DisplayImageOptions displayOptions, ImageSize imageSize) {
		File file = this.extractEntry(pageName);
		// Missing output, for example after a failed extraction, returns null instead of decoding.
		if (!file.exists() || !file.isFile()) {
			return null;
		}
		Uri uri = Uri.fromFile(file);
		Bitmap bitmap = ImageLoader.getInstance().loadImageSync(uri.toString(), imageSize, displayOptions);
		ZipEntry2 zipEntry2 = (ZipEntry2) this.entryMap.get(pageName);
		if (zipEntry2 != null) {
			zipEntry2.cached = true;
		}
		return bitmap;
	}

	@Override
	public boolean isLoaded(int i) {
		if (i >= 0 && i < this.pageNames.size()) {
			String pageName = this.getEntryName(i);
			if (StringUtils.isNotEmpty(pageName)) {
				ZipEntry2 zipEntry2 = (ZipEntry2) this.entryMap.get(pageName);
				if (zipEntry2 != null && zipEntry2.cached) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void open(File file) {
		try {
			this.pageNames.clear();
			this.entryMap.clear();
			// A missing path leaves the page list empty.
			if (!file.exists() || !file.isFile()) {
				return;
			}
			try {
				if (this.zip != null) {
					try {
						this.zip.close();
					} catch (Exception ex) {
						AppLog.logThrowable(ex);
					}
				}
				this.zip = new ArchiveHelper(file);
				// Encrypted archives are opened but produce no pages, since no password is asked
				// for.
				if (!this.zip.isEncrypted()) {
					for (ZipEntry2 zipEntry2 : (List<ZipEntry2>) zip.getEntries()) {
						// Directories and non-file entries are skipped.
						if (zipEntry2.isDirectory() || (!zipEntry2.isFile())) {
							continue;
						}
						String entryName = zipEntry2.isUnicode() ? zipEntry2.getUnicodeName() : zipEntry2.getName();
						// Same mask as 0xf0: only names whose masked type equals 16 become pages.
						int fileType = FileUtils2.getFileTypeOfName(entryName) & 240;
						if (fileType != 16) continue;
						// Backslash separators become "/", so "a\\b.jpg" is stored as "a/b.jpg".
						if (entryName.contains("\\")) {
							entryName = entryName.replace('\\', '/');
						}
						this.pageNames.add(entryName);
						this.entryMap.put(entryName, zipEntry2);
					}
				}
			} catch (Exception ex) {
				AppLog.logThrowable(ex);
			}
			return;
		} catch (Exception ex) {
			AppLog.logThrowable(ex);
		}
	}

	@Override
	public int getCount() {
		return this.pageNames.size();
	}
}
