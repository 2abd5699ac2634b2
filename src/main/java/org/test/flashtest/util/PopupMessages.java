/*
 * Shows a short message as a centered popup: a full-width container holds a bold blue-on-white
 * label with an optional icon on its left. The popup is placed over the anchor view, the activity
 * window, or its own container. When autoHide is set, a task posted to the app's main handler
 * dismisses the popup after 4 seconds if it is still showing.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.test.flashtest.ImageViewerApp;

public abstract class PopupMessages {
    /**
     * With no anchor, the popup is placed against the activity's window when the context is an
     * activity, otherwise against its own container view.
     */
    public static void showMessage(Context context, String message, int icon, boolean autoHide) {
        showMessageAt(context, message, icon, autoHide, null);
    }

    public static void showMessageAt(Context context, String message, int icon, boolean autoHide, View anchorView) {
        LinearLayout container = new LinearLayout(context);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The 20 dp side padding keeps the label away
        // from the screen edges.
        container.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        int padding = (int)DensityUtil.dpToPx(context, 20f);
        container.setPadding(padding, 0, padding, 0);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);

        TextView textView = new TextView(context);
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextColor(Color.BLUE);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setText(message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        textView.setTypeface(null, Typeface.BOLD);

        // A zero or negative icon value means no icon, and a positive one is read as a drawable
        // resource id.
        if (icon > 0) {
            Drawable drawable = context.getResources().getDrawable(icon);
            int imageSize = drawable.getIntrinsicHeight();
            // setCompoundDrawables needs explicit bounds, so the drawable is sized to its
            // intrinsic width and height before it is placed to the left of the text.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), imageSize);
            textView.setCompoundDrawables(drawable, null, null, null);
        }

        int textPadding = (int)DensityUtil.dpToPx(context, 5f);
        textView.setPadding(textPadding, textPadding, textPadding, textPadding);
        textView.setCompoundDrawablePadding(textPadding);
        container.addView(textView);

        // The window spans the full width, and the transparent background leaves only the white
        // label visible.
        PopupWindow popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (anchorView != null) {
            popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        } else if (context instanceof Activity) {
            popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } else {
            popupWindow.showAtLocation(container, Gravity.CENTER, 0, 0);
        }
        // Focusability is set after the popup is shown, so update() is called to apply it to the
        // window that is already visible.
        popupWindow.setFocusable(true);
        popupWindow.update();
        if (autoHide) {
            final PopupWindow finalPopupWindow = popupWindow;
            // The dismiss task runs 4000 ms later. The isShowing check and the catch cover a popup
            // that is already closed or whose window has gone away.
            ImageViewerApp.getInstance().mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (finalPopupWindow.isShowing()) {
                            finalPopupWindow.dismiss();
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
            }, 4000);
        }
    }
}
