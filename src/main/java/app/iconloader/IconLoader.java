package app.iconloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.LinkedList;

import app.imageload.SmbFileItem;
import jcifs.smb.SmbFileInputStream;

import org.test.flashtest.util.AppLog;

/**
 * Background worker that makes small thumbnails of queued remote images, read over SMB, and shows
 * each in the row view the item points at.
 */
public class IconLoader extends Thread {
	private static final int THUMB_SIZE = 90;

	private final Activity activity;
	private final LinkedList<SmbFileItem> queue = new LinkedList<SmbFileItem>();
	private boolean running = true;

	public IconLoader(Activity activity) {
		this.activity = activity;
		setPriority(Thread.NORM_PRIORITY - 1);
	}

	public synchronized void enqueue(SmbFileItem item) {
		if (running && item != null) {
			queue.add(item);
			notify();
		}
	}

	public synchronized void clearQueue() {
		queue.clear();
	}

	public void stopLoader(boolean join) {
		synchronized (this) {
			running = false;
			queue.clear();
			notify();
		}
		if (join) {
			try {
				join(3000);
			} catch (InterruptedException e) {
				AppLog.logThrowable(e);
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			SmbFileItem item;
			synchronized (this) {
				while (running && queue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!running) {
					return;
				}
				item = queue.removeFirst();
			}
			load(item);
		}
	}

	private void load(final SmbFileItem item) {
		if (item.thumbnail != null || (item.type & 0xf0) != 16 || item.smbFile == null) {
			return;
		}
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = new SmbFileInputStream(item.smbFile);
			try {
				BitmapFactory.decodeStream(in, null, bounds);
			} finally {
				in.close();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (bounds.outWidth / (options.inSampleSize * 2) >= THUMB_SIZE
					&& bounds.outHeight / (options.inSampleSize * 2) >= THUMB_SIZE) {
				options.inSampleSize *= 2;
			}
			in = new SmbFileInputStream(item.smbFile);
			final Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
			if (bitmap == null) {
				return;
			}
			item.thumbnail = bitmap;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Object view = item.iconViewRef != null ? item.iconViewRef.get() : null;
					if (view instanceof ImageView) {
						((ImageView) view).setImageBitmap(bitmap);
					}
				}
			});
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}
}
