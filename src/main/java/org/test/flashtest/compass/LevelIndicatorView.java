/*
 * Draws a bubble level: a translucent disc with a smaller bubble and a cross that are moved off
 * the centre by pitch and roll, each scaled so that 30° reaches the limit. setLevel stores the
 * angles and invalidates so that onDraw repaints, and onMeasure keeps the view square.
 */
package org.test.flashtest.compass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LevelIndicatorView extends View {
    private Paint fillPaint;
    private Paint linePaint;
    private Paint backgroundPaint;

    private float pitch = 0;
    private float roll = 0;

    public LevelIndicatorView(Context context) {
        super(context);
        initPaints();
    }

    public LevelIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public LevelIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setColor(0x80808080);  // 半透明灰色
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint();
        linePaint.setColor(0xFFFFFFFF);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(2.0f);
        linePaint.setStyle(Paint.Style.STROKE);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0x40404040);  // 半透明深灰色背景
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    public void setLevel(float pitch, float roll) {
        this.pitch = pitch;
        this.roll = roll;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        float cx = width / 2f;
        float cy = height / 2f;
        // The radius comes from the shorter side so the circles fit, and the background disc uses
        // 90% of it.
        float radius = Math.min(width, height) / 2f;

        canvas.drawCircle(cx, cy, radius * 0.9f, backgroundPaint);

        float maxAngle = 30f;
        float maxMove = radius * 0.6f;

        // Angles are clamped to ±30° and mapped to ±1, then scaled to at most 60% of the radius;
        // e.g. radius 100 and roll 15 give -0.5 × 60 = -30 px, while pitch 45 clamps to 1 for +60
        // px.
        float normalizedPitch = Math.max(-1f, Math.min(1f, pitch / maxAngle));
        float normalizedRoll = Math.max(-1f, Math.min(1f, roll / maxAngle));

        // Roll is negated so the bubble moves against the roll angle's sign, while pitch moves it
        // with its sign.
        float offsetX = -normalizedRoll * maxMove;
        float offsetY = normalizedPitch * maxMove;

        float bubbleRadius = radius * 0.35f;
        canvas.drawCircle(cx + offsetX, cy + offsetY, bubbleRadius, fillPaint);

        // Each cross arm reaches 40% of the bubble radius from the bubble centre.
        float crossSize = bubbleRadius * 0.4f;
        canvas.drawLine(cx + offsetX - crossSize, cy + offsetY,
                        cx + offsetX + crossSize, cy + offsetY, linePaint);
        canvas.drawLine(cx + offsetX, cy + offsetY - crossSize,
                        cx + offsetX, cy + offsetY + crossSize, linePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller of the two offered sizes for both sides, whatever the spec mode, so
        // the view is always square.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
    }
}
