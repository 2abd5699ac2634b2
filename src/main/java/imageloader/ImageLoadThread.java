/*
 * A low-priority worker that turns submitted CachedImage requests into thumbnails. submit adds a
 * request to pending under the thread's monitor and wakes run, which takes the newest request and
 * drops older ones for the same path. The thumbnail is decoded from a content Uri or from a path,
 * stored in ImageCache and then posted to the main handler. The main thread sets it on the view
 * only if the loader is still running and the view is shown. stopLoader clears the queue and wakes
 * the thread so that it exits.
 */
package imageloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import app.filebrowser.copymove.CachedImage;
import app.bitmapcache.ImageCache;
import app.otg.SafFile;

import java.io.File;
import java.util.LinkedList;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.control.UnExceptionImageView;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.SystemUtils;

public class ImageLoadThread extends Thread {

	private LinkedList<CachedImage> pending = new LinkedList<CachedImage>();
	/**
	 * Once stopLoader sets this to false, submit ignores new requests, run leaves its loop, and
	 * posted results are no longer shown.
	 */
	private boolean running = true;

	public ImageLoadThread(Activity activity) {
		setPriority(Thread.NORM_PRIORITY - 1);
	}

	public void stopLoader(boolean join) {
		synchronized (this) {
			running = false;
			pending.clear();
			// Wakes run if it is waiting on an empty queue, so that it sees the stop.
			this.notify();
		}
		// join(3000) comes back after the timeout even if a decode is still in progress.
		if (join) {
			try {
				this.join(3000); //3초간 기다림
			}
			catch (InterruptedException e) {
				AppLog.logThrowable(e);
			}
		}
	}

	public void submit(CachedImage iconSet) {
		synchronized (this) {
			if (running) {
				pending.add(iconSet);
				this.notify();
			}
		}
	}
	
	/**
	 * Returns at once when the request has no live view, without decoding.
	 */
	public void loadAndShow(final CachedImage iconSet) {
		if(iconSet.weakBitmapRef == null || iconSet.weakBitmapRef.get() == null)
			return;
		try {
			final ImageViewerApp app = ImageViewerApp.instance;
			if (app == null)
				return;
			
	        // {{ otg
			Bitmap bm = null;
			File file = iconSet.file;
			// Files of type SafFile are decoded through their Uri; all other files are decoded
			// through absolutePath.
			if(file instanceof SafFile){
				SafFile safFile = (SafFile)file;
				bm = BitmapUtils.decodeThumbnailFromUri(app, safFile.getUri());
			}else{
				bm = BitmapUtils.decodeSmallThumbnail(app, iconSet.absolutePath);
			}
	        // }}

			if (bm == null)
				return;
			// The bitmap is cached before any check on the view, so it is stored even if it is
			// never shown.
			ImageCache.getInstance().put(iconSet.absolutePath, bm);
			final Bitmap y = bm;
			// show decoded thumbnail
			ImageViewerApp.instance.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The runnable runs later on the main thread, so it checks again whether the
					// loader has been stopped.
					if (!running)
						return;
					try {
						if (iconSet.weakBitmapRef != null && iconSet.weakBitmapRef.get() != null) {
							UnExceptionImageView uimv = (UnExceptionImageView) iconSet.weakBitmapRef.get();
							// A view that is not an UnExceptionImageView causes a
							// ClassCastException here, which is caught and logged.
							if (uimv.imageReleased.get())
								return;
							ImageView iv = (ImageView) iconSet.weakBitmapRef.get();
							if (iv.isShown()) {
								// A bitmap that has been recycled is never set on the view.
								if (y != null && !y.isRecycled())
									((ImageView) iconSet.weakBitmapRef.get()).setImageBitmap(y);
							}
						}
					}
					catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			});
		}
		catch (Exception e) {
			AppLog.logThrowable(e);
		}
		catch (OutOfMemoryError e) {
			AppLog.logThrowable(e);
			// After an OutOfMemoryError this request is dropped and garbage collection is
			// requested.
			SystemUtils.requestGarbageCollection();
		}
	}

	public void run() {
		try {
			while (true) {
				CachedImage iconSet = null;
				// The lock is held only while the queue is used; decoding happens after this
				// block, so submit is not held up by it.
				synchronized (this) {
					if (running == false)
						break;
					try {
						// If the wait ends by interrupt while the queue is still empty, the
						// emptiness check below ends the thread.
						if (pending.isEmpty())
							this.wait();
					}
					catch (InterruptedException e) {
					}
					if (running == false)
						break;
					if (pending.isEmpty())
						break;
					// The newest request is served first (last in, first out).
					iconSet = pending.removeLast();
					/* 
					 * 갱신을 위해 새로 로딩할 경우 이미 갱신할 필요가 없는 이전 목록을 제거함
					 * 갱신 할때 이전 가장 마지막 상태로 그전 상태의 이미지로 덮어 씌워지는 현상 방지
					 */
					int i = 0;
					// For example, with pending as [A, B, A], removeLast takes A. The entry at
					// index 0 is A, so it is removed, i goes to -1 and then back to 0, which
					// leaves [B] to be checked.
					while (i < pending.size()) {
						if (iconSet.absolutePath.equals(pending.get(i).absolutePath)) {
							pending.remove(i);
							i--;
						}
						i++;
					}
				}
				// decode and show
				loadAndShow(iconSet);
			}
		}
		catch (Exception e) {
			// Any Exception escaping the loop ends the thread after it is logged.
			AppLog.logThrowable(e);
		}
	}
}
