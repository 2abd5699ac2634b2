package actionitem;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.tutorial.TutorialBase;
import org.test.flashtest.util.DensityUtil;

import tutorial.TutorialDismissListener;

/**
 * One numbered step of the start page's first-run tutorial: a hint bubble under the view it
 * explains. Each step is shown once; shouldShow is false after it has been shown.
 */
public class TutorialHelper extends TutorialBase {

    private final int step;
    private boolean showing;

    public static boolean shouldShow(Context context, int step) {
        return !AppPrefs.getBooleanPrefOr(context, prefKey(step), false);
    }

    private static String prefKey(int step) {
        return "pref_startpage_tutorial_step_" + step;
    }

    public TutorialHelper(Activity activity, int step) {
        super(activity);
        this.step = step;
        TextView hint = new TextView(activity);
        hint.setText(step == 3 ? R.string.fc_tutorial_hint : step == 4 ? R.string.paint_tutorial_hint : R.string.startpage_tutorial_sdcard);
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        hint.setBackgroundColor(0xE0303F9F);
        int pad = (int) DensityUtil.dpToPx(activity, 12);
        hint.setPadding(pad, pad, pad, pad);
        setContentView(hint);
        setAutoDismiss(true);
    }

    public void setOnDismissListener(final TutorialDismissListener listener) {
        setDismissListener(new TutorialDismissListener() {
            @Override
            public void onDismiss() {
                showing = false;
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    public boolean isShowing() {
        return showing;
    }

    public void show(View anchor) {
        AppPrefs.putBooleanPref(context, prefKey(step), true);
        showing = true;
        show(anchor, 0, 0, 0);
    }

    public void release() {
        setDismissListener(null);
        dismiss();
    }
}
