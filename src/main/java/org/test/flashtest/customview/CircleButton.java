package org.test.flashtest.customview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import org.dalvero.zipperplus.R;

/**
 * Round button: a filled disc plus a translucent ring that grows while pressed and shrinks on
 * release.
 */
public class CircleButton extends AppCompatImageView {

    private int color = Color.BLACK, pressedColor, strokeWidth, centerX, centerY, innerRadius, outerRadius;
    private float animationProgress;

    private Paint fillPaint, strokePaint;
    private ObjectAnimator animator;

    /**
     * Instantiates a new Circle button.
     *
     * @param context the context
     */
    public CircleButton(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Instantiates a new Circle button.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Instantiates a new Circle button.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public CircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Adds brightness to each colour channel, capped at 255, and keeps alpha. For example,
     * 0xFF808080 with 10 gives 0xFF8A8A8A, and black with 10 gives (10,10,10).
     */
    private int lighten(int color, int brightness) {
        int alpha = Math.min(255, Color.alpha(color));
        int r = Math.min(255, Color.red(color) + brightness);
        int g = Math.min(255, Color.green(color) + brightness);
        int b = Math.min(255, Color.blue(color) + brightness);
        return Color.argb(alpha, r, g, b);
    }

    private void animateOut() {
        animator.setFloatValues(strokeWidth, 0);
        animator.start();
    }

    /**
     * Sets up paints, the stroke width and the ring animator. It runs from every constructor, so
     * the fields are ready before any draw.
     */
    private void init(Context context, AttributeSet attrs) {
        setFocusable(true);

        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setClickable(true);

        // Initialize the Paint objects and set stroke properties.
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);

        // The default stroke is 4 dp converted to pixels; an XML dimension at index 1 replaces it.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        // Default color, used when no attributes are given in XML.
        int color = Color.BLACK;

        // Load the styled attributes and set their properties on this view.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleButton);
            color = a.getColor(0, Color.BLACK);
            strokeWidth = (int) a.getDimension(1, strokeWidth);
            a.recycle();
        }

        setColor(color);

        strokePaint.setStrokeWidth(strokeWidth);

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The animator finds its target by the property name, which must keep matching
        // setAnimationProgress and getAnimationProgress.
        animator = ObjectAnimator.ofFloat(this, "animationProgress", 0, 0);
        animator.setDuration(shortAnimTime);
    }

    /**
     * Starts from the current value, so pressing again while the ring is still shrinking continues
     * from where it is.
     */
    private void animateIn() {
        animator.setFloatValues(animationProgress, strokeWidth);
        animator.start();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 100x100 view with an 8 px stroke gives outerRadius 50 and innerRadius 50 - 8
        // - 4 = 38. The ring grows from radius 38 to 46, and the disc has radius 42.
        canvas.drawCircle(centerX, centerY, innerRadius + animationProgress, strokePaint);
        canvas.drawCircle(centerX, centerY, outerRadius - strokeWidth, fillPaint);

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = w / 2;
        centerY = h / 2;
        outerRadius = Math.min(w, h) / 2;
        innerRadius = outerRadius - strokeWidth - strokeWidth / 2;
    }

    /**
     * Sets animation progress.
     *
     * @param progress the progress
     */
    public void setAnimationProgress(float progress) {
        animationProgress = progress;
        invalidate();
    }

    /**
     * Gets animation progress.
     *
     * @return the animation progress
     */
    public float getAnimationProgress() {
        return animationProgress;
    }

    /**
     * Sets color.
     *
     * @param color the color
     */
    public void setColor(int color) {
        this.color = color;
        pressedColor = lighten(this.color, 10);

        fillPaint.setColor(this.color);
        strokePaint.setColor(this.color);
        // Paint.setColor also sets alpha from the colour, so the ring's alpha of 75/255 has to be
        // applied after it.
        strokePaint.setAlpha(75);

        invalidate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#setPressed(boolean)
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // The fill shows the colour lightened by 10 while pressed and the plain colour otherwise.
        if (fillPaint != null) {
            fillPaint.setColor(pressed ? pressedColor : color);
        }

        if (pressed)
            animateIn();
        else
            animateOut();
    }
}
