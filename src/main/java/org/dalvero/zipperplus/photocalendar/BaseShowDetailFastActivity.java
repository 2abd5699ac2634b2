/*
 * Shows an info overlay and fades it out two seconds after scheduleAutoHide unless it is
 * rescheduled or cancelled. Subclasses assign infoLayout, call showInfoLayout, then
 * scheduleAutoHide. The pending hide is posted on the app's main handler, and cancelAutoHide
 * removes it together with any running animation.
 */
package org.dalvero.zipperplus.photocalendar;

import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.ChunkWriter;

public class BaseShowDetailFastActivity extends MyAppCompatActivity {
  protected ViewGroup infoLayout;
  protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a hh:mm");

  private Runnable hideRunnable;

  /**
   * Makes the info layout fully visible.
   */
  protected void showInfoLayout() {
    if (infoLayout.getVisibility() != View.VISIBLE) {
      infoLayout.setVisibility(View.VISIBLE);
    }
    if (infoLayout.getAlpha() != 1.0f) {
      infoLayout.setAlpha(1.0f);
    }
  }

  protected void scheduleAutoHide() {
    // Cancelling first keeps at most one hide pending, so repeated calls restart the two-second
    // delay instead of stacking fades.
    cancelAutoHide();
    hideRunnable = new Runnable() {
      @Override
      public void run() {
        // Stops a late callback from touching views of an activity that is already gone.
        if (ActivityUtils.isActivityGone(BaseShowDetailFastActivity.this)) {
          return;
        }
        ChunkWriter.fadeOut(infoLayout, 100L);
      }
    };
    ImageViewerApp.getInstance().mainHandler.postDelayed(hideRunnable, 2000L);
  }

  protected void cancelAutoHide() {
    // infoLayout may still be null if a subclass cancels before assigning it.
    if (infoLayout != null) {
      infoLayout.clearAnimation();
    }
    if (hideRunnable != null) {
      ImageViewerApp.getInstance().mainHandler.removeCallbacks(hideRunnable);
    }
  }
}
