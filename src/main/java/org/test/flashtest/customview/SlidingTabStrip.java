package org.test.flashtest.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import org.test.flashtest.util.ColorUtil;

/**
 * The row of tabs inside a sliding tab layout, with the underline under the selected tab. While a
 * page is being swiped the underline slides toward the next tab by the swipe's offset.
 */
public class SlidingTabStrip extends LinearLayout {

    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private int[] indicatorColors;
    private int position;
    private float offset;

    public SlidingTabStrip(Context context) {
        super(context);
        setWillNotDraw(false);
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        indicatorColors = new int[]{ColorUtil.getAccentColor(context)};
    }

    /** One colour per tab, repeating; a single colour serves every tab. */
    public void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        invalidate();
    }

    public void setIndicatorPosition(int position, float offset) {
        this.position = position;
        this.offset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = getChildAt(position);
        if (tab == null || indicatorColors == null || indicatorColors.length == 0) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = getChildAt(position + 1);
        if (offset > 0 && next != null) {
            left += offset * (next.getLeft() - left);
            right += offset * (next.getRight() - right);
        }
        indicatorPaint.setColor(indicatorColors[position % indicatorColors.length]);
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}
