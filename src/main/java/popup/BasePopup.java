/*
 * Wraps a PopupWindow for subclasses. The constructor installs a touch interceptor that dismisses
 * the window on outside touches, and setContentView supplies the view. show then sets background,
 * size and touch flags but displays nothing. Subclasses must call setContentView before show and
 * then place the window themselves, as ListPopup does with showAtLocation.
 */
package popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import org.test.flashtest.util.AppLog;

public abstract class BasePopup {
    protected View contentView;
    protected PopupWindow popupWindow;
    protected WindowManager windowManager;
    protected Drawable background = null;
    protected Context context;
    protected LayoutInflater inflater;


    public BasePopup(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // An outside touch is consumed after dismissing; every other event returns
                    // false so the window handles it normally.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popupWindow.dismiss();
                        return true;
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                return false;
            }
        });
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * Hook called at the start of show, before the background and size are set; empty by default.
     */
    protected void onPreShow() {
    }

    protected void show(boolean fillScreen) {
        if (contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        onPreShow();
        // Without an assigned background, an empty BitmapDrawable is set so the window always has
        // one.
        if (background == null) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }
        // fillScreen selects MATCH_PARENT for both dimensions, otherwise WRAP_CONTENT; callers may
        // overwrite these sizes after show returns.
        if (fillScreen) {
            popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        }
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
    }

    public void setContentView(View root) {
        this.contentView = root;
        popupWindow.setContentView(root);
    }

}
