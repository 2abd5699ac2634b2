package org.dalvero.zipperplus.photocalendar.fastloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Matrix image view zoomed by pinch and moved by drag on top of whatever matrix it shows. A bitmap
 * set with its page position is fitted into the view, turned by the view's angle; a double tap
 * fits it again.
 */
public class TouchImageView extends AppCompatImageView implements View.OnTouchListener {
    private static final float MAX_ZOOM = 8f;
    private static final float MIN_ZOOM = 0.5f;

    private final ScaleGestureDetector scaleDetector;
    private final TouchGestureDispatcher gestureDispatcher;
    private int position = -1;
    private int angle;
    private boolean allowParentTouchIntercept = true;
    private float lastX;
    private float lastY;
    private float zoom = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = target / zoom;
                zoom = target;
                Matrix m = new Matrix(getImageMatrix());
                m.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(m);
                reportZoom();
                return true;
            }
        });
        gestureDispatcher = new TouchGestureDispatcher(context, new TouchGestureDispatcher.TouchUpListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                fitImage();
                return true;
            }

            @Override
            public void onTouchUp(MotionEvent event) {
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
            }
        });
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setAllowParentTouchIntercept(boolean allow) {
        this.allowParentTouchIntercept = allow;
    }

    public int getAngle() {
        return angle;
    }

    /** Turns the picture to the angle and fits it again. */
    public void setAngle(int angle) {
        this.angle = ((angle % 360) + 360) % 360;
        fitImage();
    }

    /** A decoded picture: shown fitted, turned by the given angle (its EXIF or chosen rotation). */
    public void setImageBitmap(Bitmap bitmap, int rotation) {
        this.angle = ((rotation % 360) + 360) % 360;
        super.setImageBitmap(bitmap);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getDrawable() != null) {
            fitImage();
        }
    }

    /** The whole turned picture fitted and centred. */
    public void fitImage() {
        Drawable d = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        boolean sideways = (angle / 90) % 2 != 0;
        float scale = Math.min(vw / (sideways ? dh : dw), vh / (sideways ? dw : dh));
        Matrix m = new Matrix();
        m.postTranslate(-dw / 2f, -dh / 2f);
        m.postRotate(angle);
        m.postScale(scale, scale);
        m.postTranslate(vw / 2f, vh / 2f);
        boolean reset = zoom != 1f;
        zoom = 1f;
        setImageMatrix(m);
        if (reset)
            reportZoom();
    }

    /** The screen showing this page, told of each zoom change for its zoom label. */
    public interface ZoomListener {
        void onZoomChanged(float scale, int position);
    }

    private void reportZoom() {
        if (getContext() instanceof ZoomListener) {
            ((ZoomListener) getContext()).onZoomChanged(zoom, position);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        gestureDispatcher.handleTouch(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                if (!allowParentTouchIntercept && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    if (zoom > 1.01f) {
                        Matrix m = new Matrix(getImageMatrix());
                        m.postTranslate(dx, dy);
                        setImageMatrix(m);
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return onTouch(this, event);
    }
}
