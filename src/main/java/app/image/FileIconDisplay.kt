package app.image

import android.net.Uri
import android.widget.ImageView
import java.io.File
import org.test.flashtest.util.FileUtils2
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageSize
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware

fun ImageLoader.displayFileIcon(
	file: File,
	iconView: ImageView,
	targetSize: ImageSize?,
	options: DisplayImageOptions?,
	startPage: Int,
) {
	// Without a given size, the loader computes it from the view.
	val fileType = FileUtils2.getFileTypeOfName(file.name)
	// the upper bits of the file type select its group
	val tp = fileType and 0xf0
	val uri = Uri.fromFile(file)
	// Groups 0x10, 0x30 and 0x40 are shown; type 35 is matched exactly after them, and any other
	// type displays nothing. The loader's decoder reads each group's thumbnail from its own source.
	if (tp == 16) {
		displayImage(uri.toString(), ImageViewAware(iconView), options, targetSize, null, null)
	} else if (tp == 48) {
		displayImage(uri.toString(), ImageViewAware(iconView), options, targetSize, null, null)
	} else if (tp == 64) {
		displayImage(uri.toString(), ImageViewAware(iconView), options, targetSize, null, null)
	} else if (fileType == 35) {
		displayImage(uri.toString(), ImageViewAware(iconView), options, targetSize, null, null)
	}
}
