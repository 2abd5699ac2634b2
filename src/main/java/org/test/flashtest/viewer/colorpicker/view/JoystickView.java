/*
 * Provides a square on-screen joystick. onMeasure sizes the view to its smaller side and derives
 * the ring and knob radii. onDraw recomputes the centre from the current size and draws the ring,
 * axes and knob at the stored touch point. onTouchEvent keeps that point inside the ring. On press
 * it starts a background thread that posts an onMove report to the UI thread every intervalMillis.
 * On release or cancel it recentres the knob, stops the thread and sends one last report. Angle,
 * power and direction are recomputed from the touch offset for each report.
 */
package org.test.flashtest.viewer.colorpicker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class JoystickView extends View implements Runnable {

  private Paint circlePaint, innerRingPaint, needlePaint, axisPaint, knobPaint;
  /**
   * Degrees per radian (180/π), used to turn Math.atan results into degrees.
   */
  private final double radToDeg = 57.2957795;
  private int radius, knobRadius;
  private Thread thread = new Thread(this);
  private OnMoveListener moveListener;
  private long intervalMillis = 100L;

  /**
   * -1 marks that there is no touch position yet; onDraw replaces it with the centre, so the knob
   * starts in the middle.
   */
  private int touchX = -1;
  private int touchY = -1;
  /**
   * Set in onDraw from the view size, so the touch math uses the centre of the most recent draw.
   */
  private double centerX = 0;
  private double centerY = 0;
  /**
   * Last result of getAngle. getDirection reads it, and a straight-down touch keeps its sign to
   * choose between -180 and 180.
   */
  private int angle = 0;
  private int lastPower = 0;

  public JoystickView(Context context) {
    super(context);
    initPaints();
  }

  public JoystickView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public JoystickView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPaints();
  }

  /**
   * UNSPECIFIED gets a default of 200 pixels; AT_MOST and EXACTLY both use the size given.
   */
  private int measureSize(int size) {
    int mode = MeasureSpec.getMode(size);
    int tmpSize = MeasureSpec.getSize(size);

    if (mode == MeasureSpec.UNSPECIFIED) {
      tmpSize = 200;
    }
    return tmpSize;
  }

  /**
   * 0 is straight up; angles grow clockwise to 180 on the right side and fall to -180 on the left.
   * For example, offset (10, -10) gives atan(-1) = -45, then +90 = 45, and offset (-10, 10) gives
   * -45 - 90 = -135.
   */
  private int getAngle() {
    if (touchX > centerX) {
      if (touchY < centerY) {
        angle = (int)(Math.atan((touchY - centerY) / (touchX - centerX)) * radToDeg + 90);
        return angle;
      } else if (touchY > centerY) {
        angle = (int)(Math.atan((touchY - centerY) / (touchX - centerX)) * radToDeg) + 90;
        return angle;
      }
      angle = 90;
      return 90;
    } else if (touchX < centerX) {
      if (touchY < centerY) {
        angle = (int)(Math.atan((touchY - centerY) / (touchX - centerX)) * radToDeg - 90);
        return angle;
      } else if (touchY > centerY) {
        angle = (int)(Math.atan((touchY - centerY) / (touchX - centerX)) * radToDeg) - 90;
        return angle;
      }
      angle = -90;
      return -90;
    } else if (touchY <= centerY) {
      angle = 0;
      return 0;
    } else if (angle < 0) {
      angle = -180;
      return -180;
    }
    angle = 180;
    return 180;
  }

  /**
   * Maps the angle to eight 45-degree sectors numbered counter-clockwise from the right. For
   * example, 90 → 0+22 = 22, /45 = 0 → 1; 0 → 90+22 = 112, /45 = 2 → 3; -90 → 202 → 5; 180 → 292 →
   * 7. It reads the angle and lastPower fields, so getAngle and getPower must run first, as they
   * do in the left-to-right argument order of each onMove call.
   */
  private int getDirection() {
    if (lastPower == 0 && angle == 0) {
      return 0;
    } else {
      int a = angle;

      if (a <= 0) {
        a = a * -1 + 90;
      } else {
        if (a > 0 && a <= 90) {
          a = 90 - a;
        } else {
          a = 360 - (a - 90);
        }
      }
      a += 22;
      a = a / 45;
      a = a + 1;

      // Lower-right angles near the horizontal wrap back to sector 1, e.g. 112 → 338+22 = 360, /45
      // = 8 → 9 → 1.
      if (a <= 8) {
        return a;
      } else {
        return 1;
      }
    }
  }

  /**
   * Distance from the centre as a truncated percentage of the radius, e.g. 75 px with radius 150
   * gives 50. Touches are clamped to the ring, so the result stays at or below 100.
   */
  private int getPower() {
    lastPower = (int)(100 * Math.sqrt((touchX - centerX) * (touchX - centerX)
        + (touchY - centerY) * (touchY - centerY)) / radius);
    return lastPower;
  }

  protected void initPaints() {
    circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    circlePaint.setColor(Color.WHITE);
    circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

    innerRingPaint = new Paint();
    innerRingPaint.setColor(Color.GREEN);
    innerRingPaint.setStyle(Paint.Style.STROKE);

    needlePaint = new Paint();
    needlePaint.setStrokeWidth(5);
    needlePaint.setColor(Color.RED);

    axisPaint = new Paint();
    axisPaint.setStrokeWidth(2);
    axisPaint.setColor(Color.BLACK);

    knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    knobPaint.setColor(Color.RED);
    knobPaint.setStyle(Paint.Style.FILL);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    centerX = getWidth() / 2;
    centerY = getHeight() / 2;

    if (touchX == -1 || touchY == -1) {
      touchX = (int)centerX;
      touchY = (int)centerY;
    }

    canvas.drawCircle((int)centerX, (int)centerY, radius, circlePaint);
    canvas.drawCircle((int)centerX, (int)centerY, radius / 2, innerRingPaint);
    canvas.drawLine((float) centerX, (float) centerY, (float) centerX, (float) (centerY
        - radius), needlePaint);
    canvas.drawLine((float) (centerX - radius), (float) centerY, (float) (centerX
        + radius), (float) centerY, axisPaint);
    canvas.drawLine((float) centerX, (float) (centerY + radius), (float) centerX,
        (float) (centerY), axisPaint);
    canvas.drawCircle(touchX, touchY, knobRadius, knobPaint);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
  }

  /**
   * The view is square at the smaller side. For example, d = 400 gives knobRadius 50 and ring
   * radius 150.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int d = Math.min(measureSize(widthMeasureSpec), measureSize(heightMeasureSpec));
    setMeasuredDimension(d, d);
    knobRadius = (int)((d / 2) * 0.25);
    radius = (int)((d / 2) * 0.75);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    touchX = (int)event.getX();
    touchY = (int)event.getY();

    double abs = Math.sqrt((touchX - centerX) * (touchX - centerX)
        + (touchY - centerY) * (touchY - centerY));
    // A touch outside the ring is pulled onto it along the same direction. With centre (200,200),
    // radius 150 and touch (400,200), abs is 200, so x = 200*150/200+200 = 350.
    if (abs > radius) {
      touchX = (int)((touchX - centerX) * radius / abs + centerX);
      touchY = (int)((touchY - centerY) * radius / abs + centerY);
    }
    // invalidate only schedules a redraw, so on release the draw already sees the knob reset to
    // the centre below.
    invalidate();

    // On release the knob returns to the centre and the repeat thread is interrupted. The final
    // report then works out to angle 0, power 0 and direction 0.
    if (event.getAction() == MotionEvent.ACTION_UP
        || event.getAction() == MotionEvent.ACTION_CANCEL) {
      touchX = (int)centerX;
      touchY = (int)centerY;
      thread.interrupt();
      if (moveListener != null) {
        moveListener.onMove(getAngle(), getPower(), getDirection());
      }
    }

    // A new press stops any running repeat thread, starts a fresh one and reports at once. The
    // thread keeps reporting until release.
    if (moveListener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
      if (thread != null && thread.isAlive()) {
        thread.interrupt();
      }
      thread = new Thread(this);
      thread.start();
      moveListener.onMove(getAngle(), getPower(), getDirection());
    }
    return true;
  }

  public void setOnJoystickMoveListener(OnMoveListener listener, long repeatInterval) {
    this.moveListener = listener;
    this.intervalMillis = repeatInterval;
  }

  public interface OnMoveListener {
    void onMove(int angle, int power, int direction);
  }

  @Override
  public void run() {
    // Runs off the UI thread and posts each onMove call back to the UI thread. An interrupt ends
    // the loop at the check or breaks out of the sleep.
    while (!Thread.interrupted()) {
      post(new Runnable() {
        public void run() {
          moveListener.onMove(getAngle(), getPower(), getDirection());
        }
      });
      try {
        Thread.sleep(intervalMillis);
      } catch (InterruptedException e) {
        break;
      }
    }
  }
}
