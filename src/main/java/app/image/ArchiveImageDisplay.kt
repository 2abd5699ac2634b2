package app.image

import android.net.Uri
import android.widget.ImageView
import app.comic.zip.PageSource
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageSize
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import java.io.File

/**
 * Static entry point for Java callers; forwards every argument unchanged to
 * ImageLoader.displayArchiveEntry.
 */
object ArchiveImageDisplay {

	@JvmStatic
	fun showArchiveEntry(
		imageLoader: ImageLoader,
		archiveFile: File,
		archiveEntry: String,
		reader: PageSource,
		imageView: ImageView,
		options: DisplayImageOptions,
		targetSize: ImageSize,
		startPage: Int,
		listener: ImageLoadingListener?,
	): Unit = imageLoader.displayArchiveEntry(archiveFile, archiveEntry, reader, imageView, options, targetSize, startPage, listener)

}

/**
 * One archive entry for the loader's decoder (SystemImageLoader), read through its page source.
 * Both caches are off for the read itself; the loader keeps the result in memory.
 */
class ArchivePage(val reader: PageSource, val entry: String, options: DisplayImageOptions) {
	val options: DisplayImageOptions = DisplayImageOptions.Builder().cloneFrom(options).cacheInMemory(false).cacheOnDisk(false).build()
}

fun ImageLoader.displayArchiveEntry(
	archiveFile: File,
	archiveEntry: String,
	reader: PageSource,
	imageView: ImageView,
	options: DisplayImageOptions,
	targetSize: ImageSize?,
	startPage: Int,
	listener: ImageLoadingListener?,
) {
	// Returns silently when the loader has no configuration.
	if (!isInited) return
	// The size is appended so each size of one entry gets its own uri and cache key, e.g. "p1.jpg"
	// at 200x300 becomes "p1.jpg_200x300".
	var im = if (targetSize == null) {
		archiveEntry
	} else {
		"${archiveEntry}_${targetSize.width}x${targetSize.height}"
	}

	val uri = Uri.fromFile(File(archiveFile, im)).toString()
	val imageAware = ImageViewAware(imageView)
	// The decoder reads the plain archiveEntry through reader, not the suffixed name in uri, which
	// names no file, so the disk cache is not asked for it.
	val pageOptions = DisplayImageOptions.Builder().cloneFrom(options).cacheOnDisk(false)
		.extraForDownloader(ArchivePage(reader, archiveEntry, options)).build()
	displayImage(uri, imageAware, pageOptions, targetSize, listener, null)
}
