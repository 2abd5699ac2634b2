package app.touch;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Fires the click once on press, then repeats while the touch is held. Delays count in
 * milliseconds on the main looper.
 */
public class RepeatClickListener implements View.OnTouchListener {
  /** handler on the main looper that runs the repeats */
  private Handler handler = new Handler(Looper.getMainLooper());

  /** the OnClickListener to call repeatedly */
  private View.OnClickListener listener;

  /** the delay between repeated calls to the OnClickListener */
  private long initialDelay = 1000;

  /** the delay between pressing down and the first repeated call */
  private long repeatDelay = 500;

  /** is the repeating active? */
  private boolean running = false;

  /** is repeating enabled? */
  private boolean enabled = true;

  /** the repeating Runnable object */
  private Runnable repeater = new Runnable() {
    @Override
    public void run() {
      // Stops the chain once running is cleared or release() has dropped the listener. Repeated
      // clicks pass a null view, so the listener must accept null.
      if (running && listener != null) {
        listener.onClick(null);
        // run again after the specified delay
        handler.postDelayed(this, initialDelay);
      }
    }
  };

  public RepeatClickListener(View.OnClickListener l) {
    // The defaults repost every 1000 ms after a first wait of 500 ms.
    this(l, 1000, 500);
  }

  /**
   * initialDelay is the gap between repeats and repeatDelay is the wait before the first repeat.
   */
  public RepeatClickListener(View.OnClickListener l, long initialDelay, long repeatDelay) {
    this.listener = l;
    this.initialDelay = initialDelay;
    this.repeatDelay = repeatDelay;
  }

  public void disable() {
    // task cancel.
    this.enabled = false;
    this.running = false;
    handler.removeCallbacks(repeater);
  }

  public void enable() {
    this.enabled = true;
  }

  @Override
  public boolean onTouch(View v, MotionEvent evt) {
    switch (evt.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (listener != null) {
          // The first click fires even while repeating is disabled.
          listener.onClick(v);
        }
        if (enabled == true) {
          // task start
          running = true;
          // With the defaults the first repeat comes 500 ms after the press.
          handler.postDelayed(repeater, repeatDelay);
        }
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // task cancel.
        running = false;
        handler.removeCallbacks(repeater);
        return true;
    }
    // Other actions, such as moves, are not consumed.
    return false;
  }

  public void release() {
    running = false;
    handler.removeCallbacks(repeater);
    // After this, presses still post the repeater, but it stops at once.
    listener = null;
  }
}
