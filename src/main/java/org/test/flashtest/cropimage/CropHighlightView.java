package org.test.flashtest.cropimage;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

/**
 * The crop rectangle over the picture of a CropImageView. It is kept in picture coordinates, can
 * be moved or grown by its edges within the picture, keeps its aspect when asked, and shades the
 * picture outside it.
 */
public class CropHighlightView {
    static final int GROW_NONE = 1;
    static final int GROW_LEFT_EDGE = 2;
    static final int GROW_RIGHT_EDGE = 4;
    static final int GROW_TOP_EDGE = 8;
    static final int GROW_BOTTOM_EDGE = 16;
    static final int MOVE = 32;

    private static final float MIN_SIZE = 25f;

    private final View context;
    Matrix matrix = new Matrix();
    private Rect imageRect;
    private RectF cropRect;
    Rect drawRect = new Rect();
    private boolean focused;
    private boolean circle;
    private boolean maintainAspect;
    private float initialAspect;
    private final Paint focusPaint = new Paint();
    private final Paint outlinePaint = new Paint();

    public CropHighlightView(View context) {
        this.context = context;
        focusPaint.setARGB(125, 50, 50, 50);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3f);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setARGB(255, 255, 136, 0);
    }

    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspect) {
        this.matrix = new Matrix(m);
        this.imageRect = imageRect;
        this.cropRect = cropRect;
        this.circle = circle;
        this.maintainAspect = circle || maintainAspect;
        this.initialAspect = cropRect.width() / cropRect.height();
        computeLayout();
    }

    public void setFocus(boolean focus) {
        focused = focus;
    }

    public boolean hasFocus() {
        return focused;
    }

    /** The crop in picture pixels. */
    public Rect getCropRect() {
        return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
    }

    void setMatrix(Matrix m) {
        matrix.set(m);
        computeLayout();
    }

    void computeLayout() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        drawRect.set(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    void draw(Canvas canvas) {
        Path path = new Path();
        if (circle) {
            path.addCircle(drawRect.exactCenterX(), drawRect.exactCenterY(), drawRect.width() / 2f, Path.Direction.CW);
        } else {
            path.addRect(new RectF(drawRect), Path.Direction.CW);
        }
        if (focused) {
            Rect viewRect = new Rect();
            context.getDrawingRect(viewRect);
            canvas.save();
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawRect(viewRect, focusPaint);
            canvas.restore();
        }
        canvas.drawPath(path, outlinePaint);
    }

    /** Which edges (or the inside) lie under the view point x, y. */
    int getHit(float x, float y) {
        final float hysteresis = 20f * context.getResources().getDisplayMetrics().density;
        int retval = GROW_NONE;
        boolean verticalCheck = (y >= drawRect.top - hysteresis) && (y < drawRect.bottom + hysteresis);
        boolean horizCheck = (x >= drawRect.left - hysteresis) && (x < drawRect.right + hysteresis);
        if (Math.abs(drawRect.left - x) < hysteresis && verticalCheck) {
            retval |= GROW_LEFT_EDGE;
        }
        if (Math.abs(drawRect.right - x) < hysteresis && verticalCheck) {
            retval |= GROW_RIGHT_EDGE;
        }
        if (Math.abs(drawRect.top - y) < hysteresis && horizCheck) {
            retval |= GROW_TOP_EDGE;
        }
        if (Math.abs(drawRect.bottom - y) < hysteresis && horizCheck) {
            retval |= GROW_BOTTOM_EDGE;
        }
        if (retval == GROW_NONE && drawRect.contains((int) x, (int) y)) {
            retval = MOVE;
        }
        return retval;
    }

    /** Moves or grows by a drag of dx, dy view pixels. */
    void handleMotion(int edge, float dx, float dy) {
        if (edge == GROW_NONE) {
            return;
        }
        float scale = cropRect.width() > 0 ? drawRect.width() / cropRect.width() : 1f;
        dx /= scale;
        dy /= scale;
        if (edge == MOVE) {
            float moveX = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
            float moveY = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
            cropRect.offset(moveX, moveY);
        } else {
            RectF r = new RectF(cropRect);
            if ((edge & GROW_LEFT_EDGE) != 0) r.left += dx;
            if ((edge & GROW_RIGHT_EDGE) != 0) r.right += dx;
            if ((edge & GROW_TOP_EDGE) != 0) r.top += dy;
            if ((edge & GROW_BOTTOM_EDGE) != 0) r.bottom += dy;
            if (maintainAspect) {
                float height = r.width() / initialAspect;
                if ((edge & GROW_TOP_EDGE) != 0 && (edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) == 0) {
                    r.left = r.right - r.height() * initialAspect;
                } else if ((edge & GROW_BOTTOM_EDGE) != 0 && (edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) == 0) {
                    r.right = r.left + r.height() * initialAspect;
                } else if ((edge & GROW_TOP_EDGE) != 0) {
                    r.top = r.bottom - height;
                } else {
                    r.bottom = r.top + height;
                }
            }
            if (r.width() >= MIN_SIZE && r.height() >= MIN_SIZE && r.left >= imageRect.left && r.top >= imageRect.top
                    && r.right <= imageRect.right && r.bottom <= imageRect.bottom) {
                cropRect.set(r);
            }
        }
        computeLayout();
        context.invalidate();
    }
}
