package org.test.flashtest.tutorial;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import tutorial.TutorialDismissListener;

/**
 * A help overlay shown in a popup window next to the view it explains. With auto-dismiss on, a
 * tap on the overlay or outside it closes it.
 */
public class TutorialBase {

    protected Context context;
    private final PopupWindow window;
    private boolean autoDismiss;
    private TutorialDismissListener dismissListener;

    public TutorialBase(Context context) {
        this.context = context;
        window = new PopupWindow(context);
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    public void setContentView(View view) {
        window.setContentView(view);
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public void setDismissListener(TutorialDismissListener listener) {
        this.dismissListener = listener;
    }

    /** Shows the overlay below anchor, moved by x and y; gravity 0 aligns it to the anchor's start. */
    public void show(View anchor, int gravity, int x, int y) {
        View content = window.getContentView();
        if (autoDismiss && content != null) {
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        window.setOutsideTouchable(autoDismiss);
        window.showAsDropDown(anchor, x, y, gravity);
    }

    public void dismiss() {
        if (window.isShowing()) {
            window.dismiss();
        }
    }
}
