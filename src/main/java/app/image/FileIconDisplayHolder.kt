/*
 * Gives Java callers a static call that forwards each argument unchanged to the ImageLoader
 * displayFileIcon extension, which decides from the file type whether an icon is shown.
 */
package app.image

import android.widget.ImageView
import java.io.File
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageSize

object FileIconDisplayHolder {

	@JvmStatic
	fun showFileIcon(
		imageLoader: ImageLoader,
		file: File,
		iconView: ImageView,
		targetSize: ImageSize?,
		options: DisplayImageOptions?,
		startPage: Int,
	): Unit = imageLoader.displayFileIcon(file, iconView, targetSize, options, startPage)

}
