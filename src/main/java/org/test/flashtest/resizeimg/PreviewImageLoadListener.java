/*
 * Finishes a preview load: the first time a page's image loads, it reads the original pixel size
 * from the file path or the content URI into the item's imageSize, then refreshes the activity's
 * info line if that page is the current one. It reaches the adapter, position and item through the
 * PreviewLayoutListener that created it.
 */
package org.test.flashtest.resizeimg;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.BitmapUtils;

class PreviewImageLoadListener extends SimpleImageLoadingListener {
	final PreviewLayoutListener layoutListener;

	PreviewImageLoadListener(PreviewLayoutListener layoutListener) {
		this.layoutListener = layoutListener;
	}
	
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// sizeLoaded is set before measuring, so a failed measurement is not retried and imageSize
		// stays 0x0.
		if (layoutListener.adapter.items.get(layoutListener.position).sizeLoaded==false) {
			layoutListener.adapter.items.get(layoutListener.position).sizeLoaded = true;
			try {
				int[] imgSize;
				if (layoutListener.item.isLocal()) {
					imgSize = BitmapUtils.getImageSize(layoutListener.item.getPath());
				} else {
					imgSize = BitmapUtils.getImageSizeFromUri(layoutListener.adapter.activity, layoutListener.item.getDisplayUri());
				}
				layoutListener.adapter.items.get(layoutListener.position).imageSize[0] = imgSize[0];
				layoutListener.adapter.items.get(layoutListener.position).imageSize[1] = imgSize[1];
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}

		if (layoutListener.position==layoutListener.adapter.activity.viewPager.getCurrentItem()) {
			layoutListener.adapter.activity.updateFileInfo();
		}
	}
}
