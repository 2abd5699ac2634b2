package app.image

import android.widget.ImageView
import java.io.File
import imagemodel.ImageSize

object FileIconDisplayHolder {

	/**
	 * Static entry point for Java callers; forwards unchanged to ImageLoader.displayFileIcon.
	 */
	@JvmStatic
	fun showFileIcon(
		imageLoader: ImageLoader,
		file: File,
		iconView: ImageView,
		targetSize: ImageSize?,
		options: DisplayOptions?,
		startPage: Int,
	): Unit = imageLoader.displayFileIcon(file, iconView, targetSize, options, startPage)

}
