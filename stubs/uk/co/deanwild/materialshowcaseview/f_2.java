// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence and PrefsManager under their shrunk
// names (deanwild's library is published on JitPack only): a tutorial of several steps, each
// shown over the screen until dismissed; skipping or finishing it marks its id as fired, so it
// shows once.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class f_2 {

    /** Told of each step as it is dismissed, with its position in the sequence. */
    public interface b_2 {
        void a(MaterialShowcaseView showcaseView, int position);
    }

    private final Activity activity;
    private final Dialog dialog;
    private final String id;
    private final List<MaterialShowcaseView> steps = new ArrayList<>();
    private j_2 config = new j_2();
    private b_2 listener;
    private int position;
    private boolean finished;

    public f_2(Activity activity, String id) {
        this(activity, null, id);
    }

    public f_2(Activity activity, Dialog dialog, String id) {
        this.activity = activity;
        this.dialog = dialog;
        this.id = id;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
    }

    /** Whether the tutorial with this id was already shown to its end or skipped. */
    public static boolean i(Context context, String id) {
        return prefs(context).getBoolean("fired_" + id, false);
    }

    static void fire(Context context, String id) {
        prefs(context).edit().putBoolean("fired_" + id, true).apply();
    }

    /**
     * A marker file that outlives the app's preferences: true when dir/fileName already exists,
     * otherwise the file is made and false is returned, so the tutorial shows this one time.
     */
    public static boolean g(Context context, String dir, String fileName, String id) {
        File marker = new File(dir, fileName);
        if (marker.exists()) {
            return true;
        }
        try {
            marker.getParentFile().mkdirs();
            marker.createNewFile();
        } catch (IOException e) {
            // without the marker the preferences alone keep the tutorial to one showing
        }
        return false;
    }

    public void j(j_2 config) {
        this.config = config;
    }

    /** Adds a step pointing at target; the stand-in draws no outline around it. */
    public void f(View target, String title, String content, String dismissText, String skipText, boolean rectangle) {
        MaterialShowcaseView step = new MaterialShowcaseView.f_2(activity).k(target).b(content).f(dismissText).j(skipText)
                .d((int) config.delay).c(config.maskColor).build();
        step.title = title;
        steps.add(step);
    }

    public void l(b_2 listener) {
        this.listener = listener;
    }

    /** Starts the tutorial, unless it already ran. */
    public void o() {
        if (i(activity, id) || steps.isEmpty()) {
            finished = true;
            return;
        }
        position = 0;
        showStep();
    }

    private void showStep() {
        MaterialShowcaseView step = steps.get(position);
        step.sequence = this;
        step.show(activity, dialog);
    }

    /** Whether the tutorial is over (or never started). */
    public boolean h() {
        return finished;
    }

    /** Ends the tutorial at once, as skipping it does. */
    public void p() {
        if (!finished && position < steps.size()) {
            steps.get(position).hide();
        }
        end();
    }

    private void end() {
        finished = true;
        fire(activity, id);
    }

    void onDismissed(MaterialShowcaseView step, boolean skipped) {
        if (listener != null) {
            listener.a(step, position);
        }
        position++;
        if (skipped || position >= steps.size()) {
            end();
        } else {
            showStep();
        }
    }
}
