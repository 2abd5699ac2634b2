/*
 * Shows toasts and snackbars while guarding against dead contexts and empty text. Most methods
 * return quietly when ActivityUtils reports the context or activity gone, or when the text is null
 * or empty. The remaining methods use the application instance, so they need no context and can be
 * called from any thread; showToastOnMainThread posts to the application's main handler when
 * called off the main looper. showSnackbar falls back to a toast before API 21, and showIconToast
 * builds a rounded custom view with an icon and bold text near the top of the screen.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import me.drakeet.support.toast.ToastCompat;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;

abstract public class Toasts {

  /**
   * Uses the application instance, so it still works after the caller's activity is gone; it must
   * run on the main thread, which ToastRunnable ensures.
   */
  private static void showToastNow(CharSequence cs, int duration) {
    ToastCompat.makeText(ImageViewerApp.getInstance(), cs, duration).show();
  }

  public static void showResToast(Context c, int resId) {
    if (ActivityUtils.isContextGone(c)) {
      return;
    }
    // The plain variants default to the long duration.
    showResToastDuration(c, resId, Toast.LENGTH_LONG);
  }

  public static void showResToastDuration(Context c, int resId, int duration) {
    if (ActivityUtils.isContextGone(c)) {
      return;
    }
    ToastCompat.makeText(c, resId, duration).show();
  }

  public static void showToast(Context c, CharSequence cs) {
    if (ActivityUtils.isContextGone(c)) {
      return;
    }
    if (TextUtils.isEmpty(cs)) {
      return;
    }
    showToastDuration(c, cs, Toast.LENGTH_LONG);
  }

  public static void showToastDuration(Context c, CharSequence cs, int duration) {
    if (ActivityUtils.isContextGone(c)) {
      return;
    }
    if (TextUtils.isEmpty(cs)) {
      return;
    }
    // Errors from building or showing the toast are printed instead of thrown.
    try {
      ToastCompat.makeText(c, cs, duration).show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void showErrorToast(Context c, Exception e) {
    if (e == null) {
      return;
    }
    // An exception without a message shows nothing.
    if (TextUtils.isEmpty(e.getMessage())) {
      return;
    }
    if (ActivityUtils.isContextGone(c)) {
      return;
    }
    showToastDuration(c, e.getMessage(), Toast.LENGTH_LONG);
  }

  /**
   * Carries the text and duration to the main thread so that showToastNow runs there.
   */
  private static class ToastRunnable implements Runnable {
    private final CharSequence cs;
    private final int duration;

    public ToastRunnable(CharSequence cs, int duration) {
      this.cs = cs;
      this.duration = duration;
    }

    @Override
    public void run() {
      showToastNow(cs, duration);
    }

  }

  public static void showToastOnMainThread(CharSequence cs, int duration) {
    // Comparing loopers detects the main thread: on it the toast is shown at once, and elsewhere
    // it is posted and shown later.
    if (Looper.getMainLooper() == Looper.myLooper()) {
      ToastCompat.makeText(ImageViewerApp.getInstance(), cs, duration).show();
    } else {
      ImageViewerApp.getInstance().mainHandler.post(new ToastRunnable(cs, duration));
    }
  }

  public static void showTruncatedToast(CharSequence cs, int duration, int maxChar) {
    if (TextUtils.isEmpty(cs)) {
      return;
    }
    CharSequence msg = cs;
    // Example: "abcdef" with maxChar 3 becomes "abc..."; the result is a String, so any spans in
    // cs are lost.
    if (msg.length() > maxChar) {
      msg = cs.subSequence(0, maxChar) + "...";
    }
    showToastOnMainThread(msg, duration);
  }

  public static void showSnackbar(Activity activity, boolean success, String msg, boolean longMsg) {
    try {
      if (ActivityUtils.isActivityGone(activity)) {
        return;
      }
      if (StringUtils.isNotEmpty(msg)) {
        // Before API 21 a toast is used instead, with longMsg mapped to the toast's long or short
        // duration.
        if (Build.VERSION.SDK_INT >= 21) {
          int duration = !longMsg ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG;
          // The snackbar is attached to the activity's content root view.
          final Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), msg, duration);
          if (snackbar.getView() != null) {
            // Failures get a fixed opaque background color, while successes keep the default
            // snackbar color.
            if (!success) {
              snackbar.getView().setBackgroundColor(0xFF37474F);
            }
            // snackbar_text is the message view inside the snackbar, and the null check covers
            // layouts that lack it.
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            if (textView != null) {
              textView.setLineSpacing(0, 1.2f);
            }
          }
          snackbar.show();
        } else {
          showToastDuration(activity, msg, longMsg ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        }
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }

  /**
   * show icon toast
   */
  public static void showIconToast(Context context, int iconId, CharSequence message, int duration) {
    if (ActivityUtils.isContextGone(context)) {
      return;
    }
    if (context == null) {
       return;
    }
    // The toast is created with empty text only as a carrier, because its view is replaced by the
    // custom layout below.
    ToastCompat toast = ToastCompat.makeText(context, "", duration);

    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setGravity(Gravity.CENTER);
    layout.setBackgroundColor(0xAA000000);

    // This rounded drawable replaces the plain color background set just above.
    GradientDrawable gd = new GradientDrawable();
    gd.setShape(GradientDrawable.RECTANGLE);
    gd.setColor(0xAA000000);
    gd.setCornerRadius(DensityUtil.dpToPx(8));
    layout.setBackground(gd);

    // Sizes are given in dp and converted to pixels, so the toast looks the same across screen
    // densities.
    int padding = (int) DensityUtil.dpToPx(10);
    layout.setPadding(padding, padding, padding, padding);
    layout.setMinimumWidth((int) DensityUtil.dpToPx(80));

    ImageView icon = new ImageView(context);
    icon.setImageResource(iconId);
    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    int size = (int) DensityUtil.dpToPx(30);
    layout.addView(icon, size, size);

    TextView text = new TextView(context);
    text.setText(message);
    text.setTextColor(Color.WHITE);
    text.setTypeface(null, Typeface.BOLD);
    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    textParams.setMargins((int) DensityUtil.dpToPx(10), 0, 0, 0);
    layout.addView(text, textParams);

    toast.setView(layout);
    toast.setDuration(duration);
    // Places the toast at the top center, 30 dp down from the edge.
    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int)DensityUtil.dpToPx(30));
    toast.show();
  }

}
