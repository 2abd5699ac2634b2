package org.test.flashtest.viewer.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of the image and comic viewers: the picture is fitted to the view (zoom option) and
 * turned by the set angle, then the user pinches or double-taps to zoom and drags to pan. While
 * the picture can still move in the drag direction the pager above gets no touch, so pages turn
 * only at the picture's edge.
 */
public class ViewTouchImage extends AppCompatImageView {

    /** Page turns asked by a fling at the picture's edge. */
    public interface PageListener {
        void onNextSwipe();

        void onEdgeReached();
    }

    /** A drag over a picture that fits the view. */
    public interface GestureListener {
        void onImageSwipe(float distanceX, float distanceY);
    }

    /** Zoom changes, with the scale shown to the user and the picture's width. */
    public interface ZoomListener {
        void onZoomChanged(float scale, int imageWidth);
    }

    /**
     * setImageZoomOpt values, in the comic viewer's order: actual size, fit the whole picture, fit
     * its width or its height.
     */
    public static final int ZOOM_ORIGINAL = 0;
    public static final int ZOOM_FIT_SCREEN = 1;
    public static final int ZOOM_FIT_WIDTH = 2;
    public static final int ZOOM_FIT_HEIGHT = 3;

    private static final float MAX_ZOOM = 5f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];

    private int angle;
    private int zoomOption = ZOOM_FIT_SCREEN;
    private boolean active = true;
    private boolean aniGifMode;
    private boolean keepMatrix;

    private ScaleGestureDetector scaleDetector;
    private TouchGestureHandler gestureHandler;
    private PageListener pageListener;
    private GestureListener gestureListener;
    private ZoomListener zoomListener;

    public ViewTouchImage(Context context) {
        this(context, null);
    }

    public ViewTouchImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewTouchImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureHandler = new TouchGestureHandler(context, new TouchGestureHandler.TouchListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScale() > 1.01f) {
                    zoomTo(1f, e.getX(), e.getY());
                } else {
                    zoomTo(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return true;
                }
                if (getScale() <= 1.01f && gestureListener != null) {
                    gestureListener.onImageSwipe(distanceX, distanceY);
                }
                panBy(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (pageListener != null && getScale() > 1.01f && Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (velocityX < 0 && !canScrollRight()) {
                        pageListener.onNextSwipe();
                    } else if (velocityX > 0 && !canScrollLeft()) {
                        pageListener.onEdgeReached();
                    }
                }
                return false;
            }

            @Override
            public void onTouchUp(MotionEvent e) {
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (!keepMatrix) {
            userMatrix.reset();
            fitBase();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitBase();
    }

    /**
     * Fits the turned picture into the view by the zoom option and centres it.
     */
    private void fitBase() {
        Drawable d = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        baseMatrix.reset();
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            baseMatrix.postTranslate(-dw / 2f, -dh / 2f);
            baseMatrix.postRotate(angle);
            boolean sideways = (angle / 90) % 2 != 0;
            float rw = sideways ? dh : dw;
            float rh = sideways ? dw : dh;
            float scale;
            if (zoomOption == ZOOM_FIT_WIDTH) {
                scale = vw / rw;
            } else if (zoomOption == ZOOM_FIT_HEIGHT) {
                scale = vh / rh;
            } else if (zoomOption == ZOOM_ORIGINAL) {
                scale = 1f;
            } else {
                scale = Math.min(vw / rw, vh / rh);
            }
            baseMatrix.postScale(scale, scale);
            float top = zoomOption == ZOOM_FIT_WIDTH && rh * scale > vh ? rh * scale / 2f : vh / 2f;
            baseMatrix.postTranslate(vw / 2f, top);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(userMatrix);
        setImageMatrix(displayMatrix);
    }

    /** The user's zoom on top of the fitted size; 1 is fitted. */
    public float getScale() {
        userMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private RectF getImageRect() {
        Drawable d = getDrawable();
        RectF rect = new RectF();
        if (d != null) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            displayMatrix.mapRect(rect);
        }
        return rect;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float target = Math.max(1f, Math.min(MAX_ZOOM, getScale() * factor));
        zoomTo(target, focusX, focusY);
    }

    public void zoomTo(float scale, float focusX, float focusY) {
        float factor = scale / getScale();
        userMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
        keepInside();
        if (zoomListener != null) {
            zoomListener.onZoomChanged(getScale(), (int) getImageRect().width());
        }
    }

    private void panBy(float dx, float dy) {
        RectF rect = getImageRect();
        int vw = getWidth();
        int vh = getHeight();
        float moveX = 0;
        float moveY = 0;
        if (rect.width() > vw) {
            moveX = Math.max(vw - rect.right, Math.min(-rect.left, dx));
        }
        if (rect.height() > vh) {
            moveY = Math.max(vh - rect.bottom, Math.min(-rect.top, dy));
        }
        ViewParent parent = getParent();
        if (parent != null) {
            // The pager may take the drag only when the picture cannot follow it.
            parent.requestDisallowInterceptTouchEvent(moveX != 0 || (dx == 0 && moveY != 0));
        }
        userMatrix.postTranslate(moveX, moveY);
        applyMatrix();
    }

    /**
     * Moves the picture back so it covers the view where it is larger, and centres it where it is
     * smaller.
     */
    private void keepInside() {
        RectF rect = getImageRect();
        int vw = getWidth();
        int vh = getHeight();
        float dx = 0;
        float dy = 0;
        if (rect.width() <= vw) {
            dx = (vw - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < vw) {
            dx = vw - rect.right;
        }
        if (rect.height() <= vh) {
            dy = zoomOption == ZOOM_FIT_WIDTH ? 0 : (vh - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < vh) {
            dy = vh - rect.bottom;
        }
        userMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!active || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureHandler.onTouchEvent(event);
        return true;
    }

    public int getAngle() {
        return angle;
    }

    /** Turns the picture to the given multiple of 90 degrees and fits it again. */
    public void setAngle(int angle) {
        this.angle = ((angle % 360) + 360) % 360;
        userMatrix.reset();
        fitBase();
    }

    public void setImageZoomOpt(int zoomOption) {
        this.zoomOption = zoomOption;
        userMatrix.reset();
        fitBase();
    }

    public void setPageMovieListener(PageListener listener) {
        this.pageListener = listener;
    }

    public void setGestureListener(GestureListener listener) {
        this.gestureListener = listener;
    }

    public void setZoomListener(ZoomListener listener) {
        this.zoomListener = listener;
    }

    /** The page became the one shown: it takes touches again. */
    public void activate() {
        active = true;
    }

    /** The page left the screen: its zoom goes back to fitted. */
    public void release() {
        userMatrix.reset();
        fitBase();
    }

    public boolean isAniGifMode() {
        return aniGifMode;
    }

    public void setAniGifMode(boolean aniGifMode) {
        this.aniGifMode = aniGifMode;
    }

    /** First frame of an animated GIF, shown fitted at the given angle. */
    public void setGifInitBitmap(Bitmap bitmap, int angle) {
        this.angle = ((angle % 360) + 360) % 360;
        setImageBitmap(bitmap);
    }

    /**
     * Next frame of an animated GIF, from the playing thread: shown on the UI thread with the
     * zoom kept.
     */
    public void setFrameBitmap(final Bitmap bitmap) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!aniGifMode || bitmap == null || bitmap.isRecycled()) {
                    return;
                }
                keepMatrix = true;
                try {
                    setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                } finally {
                    keepMatrix = false;
                }
            }
        });
    }

    /** Lets a ViewPager above turn the page only once the picture is at its edge. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return direction < 0 ? canScrollLeft() : canScrollRight();
    }

    public boolean canScrollLeft() {
        return getImageRect().left < -1f;
    }

    public boolean canScrollRight() {
        return getImageRect().right > getWidth() + 1f;
    }

    /** Shows the part left of the view, nine tenths of a view width at most. */
    public void scrollLeft() {
        panBy(Math.min(-getImageRect().left, getWidth() * 0.9f), 0);
    }

    public void scrollRight() {
        panBy(-Math.min(getImageRect().right - getWidth(), getWidth() * 0.9f), 0);
    }
}
