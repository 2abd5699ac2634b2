/*
 * A low-priority worker that fills grid image views with thumbnails, using the same
 * last-in-first-out queue and path deduplication as ImageLoadThread. decodeAndShow first drops the
 * request if the view's Integer tag differs from the request's position, or if a bitmap is already
 * held. It then takes the thumbnail from ImageCache, or decodes and caches it, but only for
 * matching file types. After that it checks the tag again, keeps the bitmap in a SoftReference and
 * posts to the main thread. The main thread repeats every check before making the view visible and
 * setting the bitmap.
 */
package imageloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.filebrowser.copymove.CachedImage;
import app.bitmapcache.ImageCache;
import app.otg.SafFile;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.LinkedList;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.viewer.grid.RectImageView;

public class ThumbnailLoader extends Thread {

	LinkedList<CachedImage> pending = new LinkedList<CachedImage>();
	/**
	 * Read and written under the thread's monitor by submit, stopLoader and run.
	 */
	boolean running = true;

	public ThumbnailLoader(Activity activity) {
		setPriority(Thread.NORM_PRIORITY - 1);
	}

	public void stopLoader(boolean join) {
		synchronized (this) {
			running = false;
			// Requests not yet taken are discarded; notify wakes run so that it exits.
			pending.clear();
			this.notify();
		}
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

	public void decodeAndShow(final CachedImage iconSet) {
		if (iconSet.weakBitmapRef == null || iconSet.weakBitmapRef.get() == null)
			return;
		try {
			try {
				// A tag that is missing, not an Integer, or different from position marks the
				// request as stale, so it is dropped.
				Object tag = ((ImageView) iconSet.weakBitmapRef.get()).getTag();
				if (tag == null || !(tag instanceof Integer)) {
					return;
				}
				if ((Integer) tag != iconSet.position) {
					return;
				}
				// An entry that already holds a live bitmap needs no decoding.
				if (iconSet.softBitmapRef != null && iconSet.softBitmapRef.get() != null) {
					return;
				}
			}
			catch (Exception e) {
				AppLog.logThrowable(e);
				return;
			}
			// For example, fileType 0x13 masks to 0x10 and is loaded, while 0x23 masks to 0x20, so
			// bm stays null and the method returns below.
			Bitmap bm = null;
			// only entries flagged 0x10 in the upper nibble get a thumbnail
			if ((iconSet.fileType & 0xf0) == 16) {
				// The cache is tried first; decoding happens only on a miss, and a successful
				// decode is cached under absolutePath.
				bm = ImageCache.getInstance().getBitmap(iconSet.absolutePath);

				if (bm == null) {
					final ImageViewerApp app = ImageViewerApp.instance;
					if (app != null) {
				        // {{ otg
						File file = iconSet.file;
						if(file instanceof SafFile){
							SafFile safFile = (SafFile)file;
							bm = BitmapUtils.decodeThumbnailFromUri(app, safFile.getUri());
						}else{
							bm = BitmapUtils.decodeSmallThumbnail(app, iconSet.absolutePath);
						}
				        // }}

						if (bm != null)
							ImageCache.getInstance().put(iconSet.absolutePath, bm);
					}
				}
			}
			try {
				// Decoding can take time, so the tag is checked again in case the view now shows
				// another position.
				Object tag = ((ImageView) iconSet.weakBitmapRef.get()).getTag();
				if (tag == null || !(tag instanceof Integer)) {
					return;
				}
				if ((Integer) tag != iconSet.position) {
					return;
				}
			}
			catch (Exception e) {
				AppLog.logThrowable(e);
				return;
			}
			if (bm == null) {
				return;
			}
			// A SoftReference lets the collector reclaim the bitmap under memory pressure, and the
			// posted runnable checks it before use.
			iconSet.softBitmapRef = new SoftReference<Bitmap>(bm);
			final ImageViewerApp app = ImageViewerApp.instance;
			// If the app instance is gone, the bitmap is kept in softBitmapRef but is not shown.
			if (app != null) {
				app.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// 여전히 이미지뷰가 살아 있는지 체크
						if (iconSet.weakBitmapRef == null || iconSet.weakBitmapRef.get() == null)
							return;
						// The view must be a RectImageView; a detached view is left alone.
						if (((RectImageView) (iconSet.weakBitmapRef.get())).detached.get()) {
							return;
						}
						try {
							Object tag = ((ImageView) iconSet.weakBitmapRef.get()).getTag();
							if (tag == null || !(tag instanceof Integer)) {
								return;
							}
							if ((Integer) tag != iconSet.position) {
								return;
							}
						}
						catch (Exception e) {
							AppLog.logThrowable(e);
							return;
						}
						// The soft reference may have been cleared between the post and the moment
						// this runs.
						if(iconSet.softBitmapRef == null || iconSet.softBitmapRef.get() == null)
							return;
						// 이미지가 나타날 공간 있음
						((ImageView) (iconSet.weakBitmapRef.get())).setVisibility(View.VISIBLE);
						// 드디어 이미지 설정
						((ImageView) (iconSet.weakBitmapRef.get())).setImageBitmap((Bitmap) iconSet.softBitmapRef.get());
					}
				});
			}
		}
		catch (Exception e) {
			AppLog.logThrowable(e);
		}
		catch (OutOfMemoryError e) {
			// After an OutOfMemoryError this request is abandoned and garbage collection is
			// requested.
			AppLog.logThrowable(e);
			SystemUtils.requestGarbageCollection();
		}
	}

	public void run() {
		try {
			while (true) {
				CachedImage iconSet = null;
				synchronized (this) {
					if (running == false)
						break;
					try {
						if (pending.isEmpty())
							this.wait();
					}
					catch (InterruptedException e) {
					}
					if (running == false)
						break;
					if (pending.isEmpty())
						break;
					// The most recently submitted request is decoded first.
					iconSet = pending.removeLast();
					/* 
					 * 갱신을 위해 새로 로딩할 경우 이미 갱신할 필요가 없는 이전 목록을 제거함
					 * 갱신 할때 이전 가장 마지막 상태로 그전 상태의 이미지로 덮어 씌워지는 현상 방지
					 */
					int i = 0;
					// For example, with pending as [A, C, A, B], removeLast takes B, no other
					// entry has B's path, and the list stays [A, C, A].
					while (i < pending.size()) {
						if (iconSet.absolutePath.equals(pending.get(i).absolutePath)) {
							pending.remove(i);
							i--;
						}
						i++;
					}
				}
				// decode and show
				decodeAndShow(iconSet);
			}
		}
		catch (Exception e) {
			// An Exception escaping the loop is logged and ends the thread.
			AppLog.logThrowable(e);
		}
	}
}
