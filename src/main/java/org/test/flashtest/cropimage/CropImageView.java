package org.test.flashtest.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the picture being cropped fitted into the view, with its crop highlights over it; a drag
 * on a highlight moves it or grows it by the edge touched.
 */
public class CropImageView extends ImageView {
    public ArrayList highlights = new ArrayList();
    private CropImageAct activity;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];
    private BitmapHolder holder = new BitmapHolder(null);
    private CropHighlightView motionHighlight;
    private int motionEdge;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setActivity(CropImageAct activity) {
        this.activity = activity;
    }

    public void setBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        setRotatedBitmap(new BitmapHolder(bitmap), resetSupp);
    }

    public void setRotatedBitmap(BitmapHolder holder, boolean resetSupp) {
        this.holder = holder;
        super.setImageBitmap(holder.getBitmap());
        if (resetSupp) {
            suppMatrix.reset();
        }
        fitBase();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            fitBase();
        }
    }

    /** The whole picture fitted and centred in the view. */
    private void fitBase() {
        baseMatrix.reset();
        int w = getWidth();
        int h = getHeight();
        if (holder.getBitmap() != null && w > 0 && h > 0) {
            float scale = Math.min((float) w / holder.getWidth(), (float) h / holder.getHeight());
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((w - holder.getWidth() * scale) / 2f, (h - holder.getHeight() * scale) / 2f);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
        for (Object hv : highlights) {
            ((CropHighlightView) hv).setMatrix(displayMatrix);
        }
        invalidate();
    }

    /** The zoom over the fitted size; 1 when not zoomed. */
    public float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Moves the picture back to the middle of the view on the axes asked. */
    public void center(boolean horizontal, boolean vertical) {
        if (holder.getBitmap() == null) {
            return;
        }
        RectF rect = new RectF(0, 0, holder.getWidth(), holder.getHeight());
        displayMatrix.mapRect(rect);
        float dx = horizontal ? (getWidth() - rect.width()) / 2f - rect.left : 0;
        float dy = vertical ? (getHeight() - rect.height()) / 2f - rect.top : 0;
        suppMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    public void addHighlight(CropHighlightView hv) {
        highlights.add(hv);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Object hv : highlights) {
            ((CropHighlightView) hv).draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (activity != null && activity.saving) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (Object o : highlights) {
                    CropHighlightView hv = (CropHighlightView) o;
                    int edge = hv.getHit(event.getX(), event.getY());
                    if (edge != CropHighlightView.GROW_NONE) {
                        motionHighlight = hv;
                        motionEdge = edge;
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (motionHighlight != null) {
                    motionHighlight.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                motionHighlight = null;
                break;
        }
        return true;
    }
}
