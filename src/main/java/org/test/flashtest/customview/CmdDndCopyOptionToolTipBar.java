/*
 * Draws an accent-colored connector on top of a linear layout: a filled circle touching the bottom
 * edge, a vertical line rising from its center, and a horizontal line running from the top of that
 * line to the right edge. The color is read from the viewer settings on every draw, so a changed
 * accent shows on the next redraw.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.bitmapcache.ViewerSettings;

import org.test.flashtest.util.DensityUtil;

public class CmdDndCopyOptionToolTipBar extends LinearLayout {

    public CmdDndCopyOptionToolTipBar(Context context) {
        super(context);
        init(context);
    }

    public CmdDndCopyOptionToolTipBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context) {
        // Layouts skip onDraw by default when they have no background; clearing that flag makes
        // the connector drawing run.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() > 0 && getHeight() > 0) {
            // The circle center sits 22dp from the left, and its radius equals its 6dp distance
            // from the bottom, so the circle touches the bottom edge. Both lines start at the
            // point 25dp down at that same x.
            int circleCenterX = (int) (DensityUtil.dpToPx(10) + DensityUtil.dpToPx(12));
            int circleCenterY = (int) DensityUtil.dpToPx(6);
            int startX = circleCenterX;
            int startY = (int) DensityUtil.dpToPx(25);
            Paint p1 = new Paint();
            p1.setStyle(Paint.Style.FILL);
            p1.setColor(ViewerSettings.getInstance().accentColor);
            p1.setAntiAlias(true);
            p1.setDither(true);
            canvas.drawCircle(circleCenterX, getHeight() - circleCenterY, circleCenterY, p1);
            Paint p2 = new Paint();
            p2.setStrokeWidth(DensityUtil.dpToPx(2));
            p2.setStyle(Paint.Style.STROKE);
            p2.setColor(ViewerSettings.getInstance().accentColor);
            p2.setAntiAlias(true);
            p2.setDither(true);
            canvas.drawLine(startX, startY, startX, getHeight() - circleCenterY, p2);
            canvas.drawLine(startX, startY, getWidth(), startY, p2);
        }
    }
}
