/*
 * Fades a view to fully transparent with an accelerating curve over the given duration, then hides
 * it.
 */
package org.test.flashtest.util;

import android.animation.Animator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public abstract class ChunkWriter {
    public static void fadeOut(final View view, long duration) {
        view.clearAnimation();
        view.animate().setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            // Runs after the fade and also after a cancel; setting alpha back to 1 once the view
            // is GONE means that a later VISIBLE shows it opaque.
            @Override
            public void onAnimationEnd(Animator arg0) {
                view.setVisibility(View.GONE);
                view.setAlpha(1.0f);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        }).setDuration(duration).alpha(0.0f).setInterpolator(new AccelerateInterpolator()).start();
    }
}
