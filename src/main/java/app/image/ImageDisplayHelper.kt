/*
 * Starts showing the image at a URI in a wrapped view, serving a cached bitmap from memory when
 * possible and otherwise building a load task through the given factory. An empty URI only sets
 * the empty-URI image or clears the view, then reports completion. The memory cache key is
 * registered for the view before any listener hears of the start. Post-processing and load tasks
 * run on this thread or go to the engine, depending on the sync-loading option.
 */
package app.image

import android.net.Uri
import android.widget.ImageView
import app.comic.zip.PageSource
import imageaware.ImageAware
import imageaware.ImageViewAware
import imagelistener.DisplayListener
import imagelistener.ImageLoadingProgressListener
import imageutil.CacheKeyGenerator
import imageutil.ImageLogger
import imageutil.ImageSizeCalculator
import org.test.flashtest.util.AppLog
import imagemodel.ImageSize
import imagemodel.LoadedFrom
import java.io.File

fun ImageLoader.displayImage2(
	uri: String?, imageAware: ImageAware?, options: DisplayOptions?, targetSize: ImageSize?,
	createLoadAndDisplayImageTaskComic: LoadTaskFactory, listener: DisplayListener?, progressListener: ImageLoadingProgressListener?
) {
	checkInit()
	if (imageAware == null) {
		throw IllegalArgumentException("Wrong arguments were passed to displayImage() method (ImageView reference must not be null)")
	}

	val dlistener = listener ?: defaultDisplayListener
	// Without a listener or options, whether passed in or default, nothing is displayed and no
	// callback fires.
	if (dlistener == null) return
	val opts = options ?: config.defaultDisplayOptions
	if (opts == null) return

	if (uri.isNullOrEmpty()) {
		// Cancelling first keeps an earlier load for this view from later overwriting the
		// empty-URI image.
		engine.cancelDisplayTask(imageAware)
		dlistener.onLoadingStarted(uri, imageAware.getWrappedView())
		if (opts.shouldShowImageForEmptyUri()) {
			imageAware.setImageDrawable(opts.getImageForEmptyUri(config.resources))
		} else {
			imageAware.setImageDrawable(null)
		}
		dlistener.onLoadingComplete(uri, imageAware.getWrappedView(), null)
		return
	}

	// A failure while computing the size is logged and ends the call silently, before any listener
	// is told of a start.
	val targetSize = targetSize ?: try {
		ImageSizeCalculator.calculate(imageAware, config.maxImageSize)
	} catch (e: Exception) {
		AppLog.logThrowable(e)
		return
	}
	if (targetSize == null) return
	val memoryCacheKey = CacheKeyGenerator.generateKey(uri, targetSize, opts)
	engine.prepareDisplayTaskFor(imageAware, memoryCacheKey)

	dlistener.onLoadingStarted(uri, imageAware.getWrappedView())

	var bmp = config.memoryCache.get(memoryCacheKey)
	// A recycled bitmap cannot be drawn, so it is handled like a cache miss.
	if (bmp != null && !bmp.isRecycled) {
		ImageLogger.log("Load image from memory cache [%s]", memoryCacheKey)

		if (opts.shouldPostProcess()) {
			val imageLoadingInfo = LoadTask(
				uri, imageAware, targetSize, memoryCacheKey, opts, dlistener, progressListener,
				engine.getLockForUri(uri)
			)
			val displayTask = PostProcessRunnable(engine, bmp, imageLoadingInfo, ImageLoader.getHandler(opts))
			if (opts.isSyncLoading()) {
				displayTask.run()
			} else {
				engine.submit(displayTask)
			}
		} else {
			opts.displayer.display(bmp, imageAware, LoadedFrom.MEMORY_CACHE)
			dlistener.onLoadingComplete(uri, imageAware.getWrappedView(), bmp)
		}
	} else {
		// The loading image wins over resetting; with neither set, the view keeps its old drawable
		// until the task finishes.
		if (opts.hasImageOnLoading()) {
			imageAware.setImageDrawable(opts.getImageOnLoading(config.resources))
		} else if (opts.shouldResetImage()) {
			imageAware.setImageDrawable(null)
		}

		val ltask = createLoadAndDisplayImageTaskComic.create(
			LoadTask(uri, imageAware, targetSize, memoryCacheKey, opts, dlistener, progressListener,
				engine.getLockForUri(uri)))
		if (opts.isSyncLoading()) {
			ltask?.run()
		} else {
			engine.submitTask(ltask)
		}
	}
}
