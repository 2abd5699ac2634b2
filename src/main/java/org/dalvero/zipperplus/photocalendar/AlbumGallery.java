/*
 * Turns each fling into one directional key press, so a swipe moves exactly one item instead of
 * scrolling with momentum.
 */
package org.dalvero.zipperplus.photocalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery that moves a single item per fling instead of scrolling freely.
 */
class AlbumGallery extends Gallery {

  public AlbumGallery(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    int keyCode;
    // A finger moving right (end x greater than start x) means the previous item, so it maps to
    // DPAD_LEFT; equal x counts as RIGHT.
    if (e2.getX() > e1.getX()) {
      keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
    } else {
      keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
    }
    this.onKeyDown(keyCode, null);

    return true;
  }
}
