package render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.SurfaceHolder;

import app.listener.SensorData;
import bubble.DisplayType;
import bubble.Viscosity;

/**
 * Draws the bubble level onto the surface on the handler's thread: a round vial with the bubble
 * at pitch and roll when the device lies flat, a tube with the bubble at the balance angle when it
 * stands, and the angles in the chosen display type. The bubble eases toward the reading at the
 * viscosity's speed; with lock on a touch freezes the reading; economy draws less often.
 */
public class LevelRenderer implements Runnable {

    private static final float RANGE = 10f;

    private final SurfaceHolder holder;
    private final Handler handler;
    private final boolean showAngle;
    private final DisplayType displayType;
    private final Viscosity viscosity;
    private final boolean lockEnabled;
    private final boolean economy;

    private int width;
    private int height;
    private boolean paused;
    private boolean running = true;
    private boolean locked;

    private SensorData orientation = SensorData.LANDING;
    private float pitch;
    private float roll;
    private float balance;
    private float bubbleX;
    private float bubbleY;

    private final Paint vialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LevelRenderer(SurfaceHolder holder, Context context, Handler handler, int width, int height, boolean showAngle,
                         DisplayType displayType, Viscosity viscosity, boolean lockEnabled, boolean economy) {
        this.holder = holder;
        this.handler = handler;
        this.width = width;
        this.height = height;
        this.showAngle = showAngle;
        this.displayType = displayType;
        this.viscosity = viscosity;
        this.lockEnabled = lockEnabled;
        this.economy = economy;

        vialPaint.setColor(Color.rgb(0xC0, 0xCA, 0x33));
        bubblePaint.setColor(Color.WHITE);
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(2f);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(48f * context.getResources().getDisplayMetrics().scaledDensity / 2f);
        handler.post(this);
    }

    public void updateSensorData(SensorData data, float pitch, float roll, float balance) {
        if (locked) {
            return;
        }
        this.orientation = data;
        this.pitch = pitch;
        this.roll = roll;
        this.balance = balance;
    }

    public void handleTouch(int x, int y) {
        if (lockEnabled) {
            locked = !locked;
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setSurfaceSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        if (!paused && width > 0 && height > 0) {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    draw(canvas);
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
        handler.postDelayed(this, economy ? 100 : 20);
    }

    private static float clamp(float v) {
        return Math.max(-1f, Math.min(1f, v));
    }

    private void draw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0x21, 0x21, 0x21));
        float step = (float) (0.1 * viscosity.getFactor());
        float cx = width / 2f;
        float cy = height / 2f;
        if (orientation.isFlat()) {
            bubbleX += (clamp(roll / RANGE) - bubbleX) * step;
            bubbleY += (clamp(pitch / RANGE) - bubbleY) * step;
            float radius = Math.min(width, height) * 0.4f;
            float bubble = radius / 5f;
            canvas.drawCircle(cx, cy, radius, vialPaint);
            canvas.drawCircle(cx, cy, bubble * 1.2f, linePaint);
            canvas.drawCircle(cx + bubbleX * (radius - bubble), cy + bubbleY * (radius - bubble), bubble, bubblePaint);
            if (showAngle) {
                canvas.drawText(displayType.format(pitch) + "   " + displayType.format(roll), cx, cy + radius + textPaint.getTextSize() * 1.5f, textPaint);
            }
        } else {
            bubbleX += (clamp(balance / RANGE) - bubbleX) * step;
            float half = width * 0.4f;
            float tube = Math.min(height, width) / 12f;
            canvas.drawRect(cx - half, cy - tube, cx + half, cy + tube, vialPaint);
            canvas.drawLine(cx - tube * 1.2f, cy - tube, cx - tube * 1.2f, cy + tube, linePaint);
            canvas.drawLine(cx + tube * 1.2f, cy - tube, cx + tube * 1.2f, cy + tube, linePaint);
            canvas.drawCircle(cx + bubbleX * (half - tube), cy, tube * 0.9f, bubblePaint);
            if (showAngle) {
                canvas.drawText(displayType.format(balance), cx, cy + tube + textPaint.getTextSize() * 1.5f, textPaint);
            }
        }
    }
}
