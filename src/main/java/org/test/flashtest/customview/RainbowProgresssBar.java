package org.test.flashtest.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin indeterminate loading bar: bands of colour run across it while it is animating.
 */
public class RainbowProgresssBar extends View {

    private static final int[] COLORS = {0xFFF44336, 0xFFFF9800, 0xFFFFEB3B, 0xFF4CAF50, 0xFF2196F3, 0xFF9C27B0};
    private static final long FRAME_MS = 30;

    private final Paint paint = new Paint();
    private boolean animating = false;
    private float offset = 0;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!animating) {
                return;
            }
            offset += getWidth() / 60f;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public RainbowProgresssBar(Context context) {
        super(context);
    }

    public RainbowProgresssBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimation() {
        if (!animating) {
            animating = true;
            post(frame);
        }
    }

    public void stopAnimation() {
        animating = false;
        removeCallbacks(frame);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        if (!animating || width == 0) {
            return;
        }
        float band = width / (float) COLORS.length;
        float start = offset % width;
        for (int i = -1; i < COLORS.length; i++) {
            float left = start + i * band;
            paint.setColor(COLORS[(i + COLORS.length) % COLORS.length]);
            canvas.drawRect(left, 0, left + band, getHeight(), paint);
        }
    }
}
