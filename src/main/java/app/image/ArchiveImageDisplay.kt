package app.image

import android.widget.ImageView
import app.comic.zip.PageSource
import imagelistener.DisplayListener
import java.io.File
import imagemodel.ImageSize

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
		options: DisplayOptions,
		targetSize: ImageSize,
		startPage: Int,
		listener: DisplayListener?,
	): Unit = imageLoader.displayArchiveEntry(archiveFile, archiveEntry, reader, imageView, options, targetSize, startPage, listener)

}
