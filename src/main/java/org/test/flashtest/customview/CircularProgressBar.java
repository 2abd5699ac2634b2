package org.test.flashtest.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Ring progress view. progress holds the arc sweep in degrees, and public values are mapped to it
 * through maxValue.
 */
public class CircularProgressBar extends View {
    private final float startAngle = -90F;
    private float progress = 0f;
    private float sweepAngle = 360F;
    private int width, height;
    private int strokeWidth = 20;
    private int animationDuration = 400;
    private int maxValue = 100;
    private boolean showText = true;
    private boolean roundCap = true;
    private int progressColor = Color.BLACK;
    private int textColor = Color.BLACK;

    private final Paint paint;
    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private int progressToValue(float progress) {
        // Converts degrees back to a value and truncates: 180° gives 50, and 179.9° gives 49.
        return (int) (progress * maxValue / sweepAngle);
    }

    private float valueToProgress(int value) {
        // Converts a value to degrees: 50 of 100 gives 180°. Values above maxValue give a sweep
        // beyond a full circle.
        return sweepAngle / maxValue * value;
    }

    private void drawProgressArc(Canvas c) {
        // This is the side of the arc's square, not a radius. A 200x200 view with stroke 20 gives
        // 160 and the rect (20,20)-(180,180).
        int radius = Math.min(width, height) - (strokeWidth * 2);
        RectF rectF = new RectF((width - radius) / 2, (height - radius) / 2, (width + radius) / 2, (height + radius) / 2);

        paint.setColor(progressColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        // Going through the ordinal and back yields the same Cap constant, ROUND or BUTT.
        int lineCap = roundCap ? Paint.Cap.ROUND.ordinal() : Paint.Cap.BUTT.ordinal();
        paint.setStrokeCap(Paint.Cap.values()[lineCap]);
        paint.setStyle(Paint.Style.STROKE);

        // A start angle of -90° begins the arc at 12 o'clock and sweeps clockwise.
        c.drawArc(rectF, startAngle, progress, false, paint);
    }

    private void drawProgressText(Canvas c) {
        paint.setTextSize(Math.min(width, height) / 5F);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(0);
        paint.setColor(textColor);

        // Centers the text in the view.
        int xPos = (width / 2);
        // ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // down and centres the text's height on the view's middle.
        int yPos = (int) ((height / 2) - ((paint.descent() + paint.ascent()) / 2));
        c.drawText(progressToValue(progress) + "%", xPos, yPos, paint);
    }

    /**
     * Sets whether or not to draw progress text in the center of the view.
     * Defaults to true.
     * @param showText whether or not to show progress text
     */
    public void setShowText(boolean showText) {
        this.showText = showText;
        invalidate(); // light redraw
    }

    /**
     * Sets whether or not to use a rounded progress line.
     * Defaults to true.
     * @param roundCap whether or not to use a rounded progress line
     */
    public void setRoundCap(boolean roundCap) {
        this.roundCap = roundCap;
        invalidate(); // light redraw
    }

    private void updateSize() {
        width = getWidth();
        height = getHeight();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateSize();
        if (width == 0 || height == 0) {
            return;
        }

        // Draw the surrounding arc.
        drawProgressArc(canvas);

        // Draw the progress text.
        if (showText) {
            drawProgressText(canvas);
        }
    }
    /**
     * Animates the progress bar to the specified position.
     * @param value the new position
     */
    public void setProgress(int value) {
        // Animates from the current sweep, even mid-animation. A running animator is not stopped,
        // so overlapping calls all write progress until each ends.
        ValueAnimator animator = ValueAnimator.ofFloat(progress, valueToProgress(value));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(animationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
                progress = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Set the color of the progress line.
     * @param color the color to use
     */
    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    /**
     * Set the width of the progress line.
     * @param width the width in pixels.
     */
    public void setProgressWidth(int width) {
        strokeWidth = width;
        invalidate();
    }

    /**
     * Set the color of the text in the center of the view.
     * @param color the color to use
     */
    public void setTextColor(int color) {
        textColor = color;
        invalidate(); // light redraw
    }
}
