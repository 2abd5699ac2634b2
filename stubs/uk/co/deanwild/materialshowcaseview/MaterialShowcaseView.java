// Stand-in for deanwild's MaterialShowcaseView and its Builder (the Builder under its shrunk name
// f_2; the library is published on JitPack only): one tutorial step, its text with a dismiss and a
// skip button over a translucent mask on top of the screen.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    /** The Builder: sets up one step and shows it. */
    public static class f_2 {
        private final Activity activity;
        private final MaterialShowcaseView view;

        public f_2(Activity activity) {
            this.activity = activity;
            this.view = new MaterialShowcaseView(activity);
        }

        public f_2 k(View target) {
            view.target = target;
            return this;
        }

        public f_2 f(String dismissText) {
            view.dismissText = dismissText;
            return this;
        }

        public f_2 j(String skipText) {
            view.skipText = skipText;
            return this;
        }

        public f_2 b(String content) {
            view.content = content;
            return this;
        }

        public f_2 d(int delay) {
            view.delay = delay;
            return this;
        }

        public f_2 g(int fadeDuration) {
            view.fadeDuration = fadeDuration;
            return this;
        }

        /** The id under which the step is shown once. */
        public f_2 n(String singleUseId) {
            view.singleUseId = singleUseId;
            return this;
        }

        public f_2 c(int maskColor) {
            view.maskColor = maskColor;
            return this;
        }

        public f_2 e(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        /** The shape drawn around the target; the stand-in draws none. */
        public f_2 h(Object shape) {
            return this;
        }

        MaterialShowcaseView build() {
            return view;
        }

        /** Shows the step and returns it. */
        public MaterialShowcaseView m() {
            view.show(activity, null);
            return view;
        }
    }

    View target;
    String title;
    String content;
    String dismissText;
    String skipText;
    String singleUseId;
    int delay;
    int fadeDuration;
    int maskColor = 0xDD335075;
    boolean dismissOnTouch;
    uk.co.deanwild.materialshowcaseview.f_2 sequence;
    private boolean showing;
    private boolean skipped;

    MaterialShowcaseView(Context context) {
        super(context);
    }

    void show(Activity activity, Dialog dialog) {
        if (singleUseId != null && uk.co.deanwild.materialshowcaseview.f_2.i(activity, singleUseId)) {
            return;
        }
        final ViewGroup parent = (ViewGroup) (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
        // the mask keeps the screen behind it visible
        setBackgroundColor((maskColor & 0x00FFFFFF) | 0xDD000000);
        setClickable(true);
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        text.setTextSize(18);
        text.setText(TextUtils.isEmpty(title) ? content : title + "\n" + content);
        box.addView(text);
        LinearLayout buttons = new LinearLayout(getContext());
        if (!TextUtils.isEmpty(skipText)) {
            Button skip = new Button(getContext());
            skip.setText(skipText);
            skip.setOnClickListener(v -> dismiss(true));
            buttons.addView(skip);
        }
        Button dismiss = new Button(getContext());
        dismiss.setText(TextUtils.isEmpty(dismissText) ? "OK" : dismissText);
        dismiss.setOnClickListener(v -> dismiss(false));
        buttons.addView(dismiss);
        box.addView(buttons);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        if (dismissOnTouch) {
            setOnClickListener(v -> dismiss(false));
        }
        showing = true;
        parent.postDelayed(() -> {
            if (showing && getParent() == null) {
                parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }, delay);
    }

    private void dismiss(boolean skip) {
        skipped = skip;
        hide();
        if (singleUseId != null) {
            uk.co.deanwild.materialshowcaseview.f_2.fire(getContext(), singleUseId);
        }
        if (sequence != null) {
            sequence.onDismissed(this, skip);
        }
    }

    void hide() {
        showing = false;
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** Whether the step was closed with its skip button. */
    public boolean M() {
        return skipped;
    }

    /** Whether the step is on screen or about to be. */
    public boolean N() {
        return showing;
    }

    /** Takes the step off the screen. */
    public void K() {
        hide();
    }
}
