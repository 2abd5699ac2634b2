/*
 * Waits until a preview page's ImageView has been laid out before loading it: on the first global
 * layout it unregisters itself, shows a placeholder and asks the activity's image loader to
 * display the item's URI, with a PreviewImageLoadListener attached to record the image size.
 */
package org.test.flashtest.resizeimg;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;

class PreviewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final ImagePreViewActivity.PreviewPagerAdapter adapter;
	final ImageView imageView;
	final int position;
	final ImagePreViewActivity.ImageItem item;
	
	PreviewLayoutListener(ImagePreViewActivity.PreviewPagerAdapter adapter, ImageView imageView, int position, ImagePreViewActivity.ImageItem item) {
		this.adapter = adapter;
		this.imageView = imageView;
		this.position = position;
		this.item = item;
	}

	@Override
	public void onGlobalLayout() {
		try {
			ViewTreeObserver observer = imageView.getViewTreeObserver();
	        // Removed first so that later layout passes do not start the load again.
	        observer.removeOnGlobalLayoutListener(this);

	        PreviewImageLoadListener imageLoadingListener = new PreviewImageLoadListener(this);
	        imageView.setImageResource(R.drawable.circle_menu_transparent);
			if (item.isLocal()) {
				adapter.activity.imageLoader.displayImage(item.uri.toString(),
						imageView, adapter.activity.displayOptions, imageLoadingListener);
			} else {
				adapter.activity.imageLoader.displayImage(item.uri.toString(), new ImageViewAware(imageView), adapter.activity.displayOptions, null, imageLoadingListener, null);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}
}
