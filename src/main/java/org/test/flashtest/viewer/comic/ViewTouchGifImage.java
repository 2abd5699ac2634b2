/*
 * Plays an animated GIF as a Movie on top of the zoomable image view. setMovie decodes the file,
 * resets the start time and requests layout. onMeasure then installs a blank bitmap of the movie's
 * size, so the parent view has a drawable to size and transform. Each onDraw advances the movie
 * time, draws the frame through the image matrix and asks for the next frame while shouldAnimate
 * is set. The visibility and screen callbacks switch shouldAnimate and so start or stop that loop.
 */
package org.test.flashtest.viewer.comic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

/** Custom view to show animation and touch mode of GIFs */
public class ViewTouchGifImage extends ViewTouchImage {

  private Movie movie;
  private int currentTime;
  private final int defaultDuration = 1000; // in milliseconds
  private long startTime;
  private volatile boolean paused = false;
  private boolean shouldAnimate = true;

  public ViewTouchGifImage(Context context) {
    this(context, null);
  }

  public ViewTouchGifImage(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * The view renders in a software layer, and setWillNotDraw(false) makes sure onDraw is called.
   */
  public ViewTouchGifImage(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    currentTime = 0;
    setWillNotDraw(false);
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  /**
   * Together with onDraw this forms the animation loop: each frame requests the next, and the loop
   * stops once shouldAnimate is false.
   */
  private void scheduleRedraw() {
    // request the next frame while visible
    if (shouldAnimate) {
      postInvalidateOnAnimation();
    }
  }

  /**
   * canvas.save and restore bracket setMatrix, so the movie is drawn with the image's zoom and pan
   * without changing the canvas for later drawing.
   */
  private void drawFrame(Canvas canvas) {
    if (movie != null) {
      movie.setTime(currentTime);// Update current animation time
      if (getImageMatrix() != null) {
        canvas.save();
        // apply the same transformation as the parent ImageView
        canvas.setMatrix(getImageMatrix());
        try {
          movie.draw(canvas, 0, 0);
        } catch (NullPointerException e) {
          AppLog.logThrowable(e);
        }
        canvas.restore();
      }
    }
  }

  /**
   * Loops the animation by taking elapsed time modulo the duration. For example, a duration of
   * 2000 with 4500 ms elapsed gives frame time 500. A duration of 0 loops over 1000 ms. startTime
   * 0 means the first frame has not been drawn yet.
   */
  private void updateTime() {
    if (movie != null) {
      long now = SystemClock.uptimeMillis();
      // remember the start time on the first frame
      if (startTime == 0) {
        startTime = now;
      }
      int dur = movie.duration();
      if (dur == 0) {
        dur = defaultDuration;
      }

      currentTime = (int)((now - startTime) % dur);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (movie != null) {
      if (!paused) {
        updateTime();
        drawFrame(canvas);

        scheduleRedraw();
      } else { // pause 상태면 draw만함
        drawFrame(canvas);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    if (movie != null) {
      int movieWidth = movie.width();
      int movieHeight = movie.height();

      // The placeholder is created only while there is no drawable, so later measures reuse it.
      // Running out of memory is logged and measuring continues.
      if (movieWidth > 0 && movieHeight > 0 && getDrawable() == null) {
        // placeholder bitmap with the size of the movie
        try {
          setImageBitmap(Bitmap.createBitmap(movieWidth, movieHeight, Bitmap.Config.ARGB_8888));
        } catch (OutOfMemoryError e) {
          AppLog.logThrowable(e);
        }
      }
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void onScreenStateChanged(int screenState) {
    super.onScreenStateChanged(screenState);
    // The loop runs only while the screen is on; scheduleRedraw restarts it when this turns true.
    shouldAnimate = screenState == SCREEN_STATE_ON;
    scheduleRedraw();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    shouldAnimate = visibility == VISIBLE;
    scheduleRedraw();
  }

  @ Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    shouldAnimate = visibility == VISIBLE;
    scheduleRedraw();
  }

  /**
   * Set the movie
   * 
   * @param movieFile
   */
  public void setMovie(File movieFile) {
    // A missing file is logged and leaves any previous movie in place. requestLayout runs either
    // way, so onMeasure can install the placeholder.
    InputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(movieFile), 16384);
      is.mark(16384);
      movie = Movie.decodeStream(is);
      startTime = 0;
    } catch (FileNotFoundException e) {
      AppLog.logThrowable(e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          AppLog.logThrowable(e);
        }
      }
    }
    requestLayout();
  }
}
