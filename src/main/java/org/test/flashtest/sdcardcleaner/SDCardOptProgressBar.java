/*
 * Draws a horizontal bar as a RelativeLayout holding a full-size background view and a
 * left-aligned fill image, whose pixel width is set to progress/max of the container's width.
 * setMax only stores the bound and setProgress applies it, so set the bound first. setProgress
 * applies the width at once when the view already has a width, and otherwise once through a
 * pre-draw listener.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;

public class SDCardOptProgressBar extends RelativeLayout {

    private ImageView fillView;
    private int progress = 0;
    private int max = 100;

    public SDCardOptProgressBar(Context context) {
        super(context);
        buildViews(context);
    }

    public SDCardOptProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildViews(context);
    }

    private void buildViews(Context context) {
        View bgView = new View(context);
        bgView.setBackgroundResource(R.drawable.sdopt_pb_background);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        addView(bgView, rlp);

        fillView = new ImageView(context);
        fillView.setBackgroundResource(R.drawable.sdopt_pb_fill_blue);
        // The fill starts as WRAP_CONTENT, so its width depends on the drawable until setProgress
        // replaces it with a pixel width.
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        addView(fillView, rlp);
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (getWidth() > 0) {
            ViewGroup.LayoutParams lp = fillView.getLayoutParams();
            // Example: progress 40, max 100 and width 300 px give a fill width of 120 px. The
            // fraction is not clamped, so progress above max gives a fill wider than the bar.
            lp.width = (int) ((double) this.progress / (double) max * (double) getWidth());
            fillView.requestLayout();
        } else {
            // Before the first layout the width is 0, so the work is deferred. The listener
            // removes itself and then reads the progress and max fields as they are at draw time,
            // so the latest call's values apply. Returning true lets the frame draw, and a failing
            // step is logged without blocking drawing.
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewGroup.LayoutParams lp;
                    try {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                        lp = fillView.getLayoutParams();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                        return true;
                    }
                    int lpWidth;
                    try {
                        lpWidth = (int) ((double) progress / (double) max * (double) getWidth());
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                        return true;
                    }
                    try {
                        lp.width = lpWidth;
                        fillView.requestLayout();
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                        return true;
                    }
                    return true;
                }
            });
        }
    }

}
