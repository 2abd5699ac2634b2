/*
 * Shows a four-frame animation that advances every 500 ms while the view is attached and draws the
 * current frame at its top-left corner. A Timer thread, started on attach and cancelled on detach,
 * decodes and scales each frame into frameBitmap and then calls postInvalidate, so onDraw picks up
 * the latest bitmap on the UI thread.
 */
package org.test.flashtest.util.lollipop.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.Timer;
import java.util.TimerTask;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;

public class FileDeleteAniImageView extends AppCompatImageView {
	public FileDeleteAniImageView(Context context) {
		super(context);
	}

	private final int[] frameResIds = new int[] {
			R.drawable.android11_delete_file_ani_1,
			R.drawable.android11_delete_file_ani_2,
			R.drawable.android11_delete_file_ani_3,
			R.drawable.android11_delete_file_ani_4,
	};
	private int frameIndex = 0;

	public FileDeleteAniImageView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public FileDeleteAniImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private Bitmap frameBitmap;

	private void startAnimation() {
		// Any running timer is cancelled first so only one schedule drives the frames. The first
		// tick fires immediately.
		if (animTimer != null) {
			animTimer.cancel();
		}
		animTimer = new Timer();
		animTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					loadFrame();
					postInvalidate();

					int nextFrameIndex = frameIndex + 1;
					// The index wraps around, so frames run 0, 1, 2, 3, 0.
					if (nextFrameIndex < 0 || nextFrameIndex >= frameResIds.length) {
						nextFrameIndex = 0;
					}
					frameIndex = nextFrameIndex;
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}, 0, 500);
	}

	private void loadFrame() {
		// Until the view has a size, no bitmap is built, but the frame index still advances.
		if (getWidth() > 0 && getHeight() > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), frameResIds[frameIndex], options);
			int imageWidth = options.outWidth;
			int imageHeight = options.outHeight;

			float imageOriginRatio = 1.0f;
			// Scaling fits the longer side of the frame. A 200x100 frame in a 300-pixel-wide view
			// gets a ratio of 1.5 and becomes 300x150. Tall or square frames are scaled by height
			// instead.
			if (imageWidth > imageHeight) {
				imageOriginRatio = getWidth() / (float) imageWidth;
			} else {
				imageOriginRatio = getHeight() / (float) imageHeight;
			}

			int width = (int) (imageWidth * imageOriginRatio);
			int height = (int) (imageHeight * imageOriginRatio);

			// The full-size decode is replaced by its scaled copy, which is what onDraw paints.
			frameBitmap = BitmapFactory.decodeResource(getResources(), frameResIds[frameIndex]);
			frameBitmap = Bitmap.createScaledBitmap(frameBitmap, width, height, true);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAnimation();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (animTimer != null) {
			animTimer.cancel();
			animTimer = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getWidth() > 0 && getHeight() > 0) {
			super.onDraw(canvas);

			Bitmap bitmap = frameBitmap;
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, 0, 0, null);
			}
		}
	}

	private Timer animTimer;
}
