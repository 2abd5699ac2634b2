package guide;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.dalvero.zipperplus.R;

import app.settings.AppPrefs;

/**
 * A one-time guide over a screen: it shows the hint of its type once and remembers that it was
 * shown. A tap on it calls the tutorial-dismiss listener; closing it calls the dismiss listener.
 */
public class FileActionHelper extends PopupWindow {
    private final int type;
    private Runnable tutorialDismissListener;

    public static boolean isAvailable(Context context, int type) {
        return !AppPrefs.getBooleanPref(context, prefKey(type));
    }

    private static String prefKey(int type) {
        return "file_action_guide_" + type;
    }

    public FileActionHelper(Activity activity, int type) {
        super(activity);
        this.type = type;
        TextView text = new TextView(activity);
        text.setText(R.string.file_action_guide);
        text.setPadding(48, 48, 48, 48);
        text.setOnClickListener(v -> {
            if (tutorialDismissListener != null) {
                tutorialDismissListener.run();
            } else {
                dismiss();
            }
        });
        setContentView(text);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setTutorialDismissListener(Runnable listener) {
        this.tutorialDismissListener = listener;
    }

    public void setListener(OnDismissListener listener) {
        setOnDismissListener(listener);
    }

    public void show(View root) {
        AppPrefs.putBooleanPref(root.getContext(), prefKey(type), true);
        showAtLocation(root, Gravity.CENTER, 0, 0);
    }
}
