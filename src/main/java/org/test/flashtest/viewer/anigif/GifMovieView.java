/*
 * Plays an animated GIF file through android.graphics.Movie, picking the frame from elapsed uptime
 * and scaling it to the view's width with an image matrix. setMovie decodes the file and requests
 * layout, and onMeasure then sizes the view to the width spec and the proportionally scaled
 * height. The first onDraw after loading only switches to MATRIX scale type and builds the matrix;
 * later draws compute movieTime, draw that frame and schedule the next draw. The visible flag,
 * updated by the visibility callbacks, stops or restarts this redraw loop, and setPaused shifts
 * startTime so playback resumes where it stopped.
 */
package org.test.flashtest.viewer.anigif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.test.flashtest.util.AppLog;

public class GifMovieView extends AppCompatImageView {

	private final Handler handler = new Handler(Looper.getMainLooper());

	private Movie movie;
	private Matrix matrix;
	/**
	 * Uptime at which movie time zero began; 0 means not started, so the next updateMovieTime
	 * takes the current uptime.
	 */
	private long startTime;
	private int movieTime = 0;
	private volatile boolean paused = false;
	private boolean visible = true;
	private int scaledWidth;
	private int scaledHeight;
	private float scale;

	public GifMovieView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// Movie frames are drawn onto a software-rendered layer.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public GifMovieView(Context context) {
		super(context);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Applies the fit matrix inside save/restore, so the canvas matrix is replaced only for this
	 * frame's draw.
	 */
	private void drawMovieFrame(Canvas canvas) {
		movie.setTime(movieTime);
		if (getImageMatrix() != null) {
			canvas.save();
			if (matrix != null)
				canvas.setMatrix(matrix);
			movie.draw(canvas, 0f, 0f);
			canvas.restore();
		}
	}

	/**
	 * Each frame schedules the next one, so while visible is false the animation loop stops until
	 * a visibility callback calls this again.
	 */
	private void postInvalidateIfVisible() {
		if (visible)
			postInvalidateOnAnimation();
	}

	/**
	 * Example: startTime 1000, now 3500 and duration 2000 give movieTime 500; a zero duration
	 * becomes 1000 so the modulo never divides by zero.
	 */
	private void updateMovieTime() {
		long now = SystemClock.uptimeMillis();
		if (startTime == 0)
			startTime = now;
		int duration = movie.duration();
		if (duration == 0) duration = 1000;
		movieTime = (int) ((now - startTime) % duration);
	}

	public void postNoOpTask() {
		handler.post(noOpTask);
	}

	/**
	 * Scales by the width ratio on both axes. For a 1080x1920 view and a 540x300 movie, the scale
	 * is 2 and the height ratio 6.4, so the else branch translates by (0, 660) to center
	 * vertically.
	 */
	public void fitMovieToView() {
		setScaleType(ScaleType.MATRIX);
		matrix = new Matrix();
		float scaleWidth = (float) getWidth() / (float) movie.width();
		float scaleHeight = (float) getHeight() / (float) movie.height();
		matrix.postScale(scaleWidth, scaleWidth);

		// center image
		if (scaleWidth > scaleHeight) {
			matrix.postTranslate((getWidth() - movie.width() * scaleWidth) / 2f, 0f);
		} else {
			matrix.postTranslate((getWidth() - movie.width() * scaleWidth) / 2f, (getHeight() - movie.height() * scaleWidth) / 2f);
		}
		setImageMatrix(matrix);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		postNoOpTask();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie != null) {
			// The draw that builds the matrix draws no frame; setImageMatrix triggers the next
			// draw.
			if (!ScaleType.MATRIX.equals(getScaleType())) {
				fitMovieToView();
			} else {
				if (!paused) {
					updateMovieTime();
					drawMovieFrame(canvas);
					postInvalidateIfVisible();
				} else {
					drawMovieFrame(canvas);
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		visible = (getVisibility() == View.VISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With a 720-pixel width spec and a 360x200 movie, the scale is 2 and the measured size is
		// 720x400; an UNSPECIFIED width keeps scale 1 and measures width 0.
		if (movie != null) {
			int imageWidth = movie.width();
			int imageHeight = movie.height();
			int maximumWidth;
			float scaleH;
			if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
				if (imageWidth > maximumWidth) {
					scaleH = (float) maximumWidth / (float) imageWidth;
				} else {
					scaleH = (float) maximumWidth / (float) imageWidth;
				}
			} else {
				maximumWidth = 0;
				scaleH = 1f;
			}
			// the height spec does not affect the scale
			if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				MeasureSpec.getSize(heightMeasureSpec);
			}

			scale = scaleH;
			scaledWidth = (int) (imageWidth * scale);
			scaledHeight = (int) (imageHeight * scale);
			setMeasuredDimension(maximumWidth, scaledHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void onScreenStateChanged(int screenState) {
		super.onScreenStateChanged(screenState);
		visible = (screenState == View.SCREEN_STATE_ON);
		postInvalidateIfVisible();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		visible = (visibility == View.VISIBLE);
		postInvalidateIfVisible();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		visible = (visibility == View.VISIBLE);
		postInvalidateIfVisible();
	}

	/**
	 * On a missing or unreadable file the previous movie is kept, but layout is still requested.
	 */
	public void setMovie(File file) {
		try (InputStream is = new BufferedInputStream(new FileInputStream(file), 16 * 1024)) {
			// Lets the decoder rewind within the first 16 KB of the buffered stream.
			is.mark(16 * 1024);
			movie = Movie.decodeStream(is);
		} catch (FileNotFoundException e) {
			AppLog.logThrowable(e);
		} catch (IOException e) {
			AppLog.logThrowable(e);
		}
		requestLayout();
	}

	/**
	 * Only shows a fixed frame while paused; when running, the next updateMovieTime recomputes
	 * movieTime from startTime.
	 */
	public void setMovieTime(int time) {
		movieTime = time;
		invalidate();
	}

	public void setPaused(boolean p) {
		paused = p;
		// With movieTime 700 and uptime 5000, startTime becomes 4300, so the next updateMovieTime
		// gives 700 and playback continues from there.
		if (!paused)
			startTime = SystemClock.uptimeMillis() - movieTime;
		invalidate();
	}

	private final Runnable noOpTask = new Runnable() {
		@Override
		public void run() {
			// NO OP!
		}
	};
}
