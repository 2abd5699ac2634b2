package app.image

import android.net.Uri
import android.widget.ImageView
import java.io.File
import org.test.flashtest.ImageViewerApp
import org.test.flashtest.util.FileUtils2
import imagemodel.ImageSize
import imagemodel.ImageSizeDefaults

fun ImageLoader.displayFileIcon(
	file: File,
	iconView: ImageView,
	targetSize: ImageSize?,
	options: DisplayOptions?,
	startPage: Int,
) {
	val targetSize = targetSize ?: ImageSize(ImageSizeDefaults.WIDTH, ImageSizeDefaults.HEIGHT)
	val fileType = FileUtils2.getFileTypeOfName(file.name)
	// the upper bits of the file type select its group
	val tp = fileType and 0xf0
	val uri = Uri.fromFile(file)
	// Groups 0x10, 0x30 and 0x40 each use their own loader; type 35 is matched exactly after them,
	// and any other type displays nothing.
	if (tp == 16) {
		displayIcon16(uri.toString(), iconView, options, startPage, targetSize, null)
	} else if (tp == 48) {
		displayIcon48(uri.toString(), iconView, options, startPage, targetSize, null)
	} else if (tp == 64) {
		displayIcon64(uri.toString(), iconView, options, startPage, targetSize, null)
	} else if (fileType == 35) {
		displayPackageIcon(null, ImageViewerApp.instance.packageManager, file.absolutePath, iconView, options, startPage, null)
	}
}
