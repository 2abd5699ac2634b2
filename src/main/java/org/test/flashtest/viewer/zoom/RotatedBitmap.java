/*
 * Holds a bitmap with a rotation angle and works out the size and drawing matrix of the turned
 * image. The constructor and setBitmap record the raw size and call updateBounds, which caches the
 * axis-aligned bounds after rotation. getMatrix uses those cached bounds, while getRotatedWidth
 * and getRotatedHeight read the bitmap directly and swap its sides when isSideways says the turn
 * is an odd multiple of 90 degrees.
 */
package org.test.flashtest.viewer.zoom;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

public class RotatedBitmap {
    private Bitmap bitmap;
    private int width;
    private int height;
    private int rotation;
    private int rotatedWidth;
    private int rotatedHeight;

    public RotatedBitmap(Bitmap bitmap, int rotation) {
        // Only the constructor reduces the angle modulo 360; setRotation stores whatever it is
        // given.
        this.rotation = rotation % 360;
        setBitmap(bitmap);
    }

    /**
     * Only drops the reference held here, after which getRotatedWidth and getRotatedHeight return
     * 0.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap = null;
        }
    }

    /**
     * Moves the image centre to the origin, rotates, and maps the full rectangle to get its
     * bounding box; the final translation cannot change the box's width or height. For example,
     * 100x50 at 90 degrees gives rotatedWidth 50 and rotatedHeight 100.
     */
    private void updateBounds() {
        Matrix transMatrix = new Matrix();

        // rotate bounds
        transMatrix.preTranslate(-width / 2, -height / 2);
        transMatrix.postRotate(rotation);
        transMatrix.postTranslate(width / 2, width / 2);
        RectF rotBounds = new RectF(0, 0, width, height);
        transMatrix.mapRect(rotBounds);
        rotatedWidth = (int) rotBounds.width();
        rotatedHeight = (int) rotBounds.height();
    }

    /**
     * A null bitmap leaves width, height and the rotated bounds at their previous values.
     */
    public void setBitmap(Bitmap b) {
        this.bitmap = b;
        if (b != null) {
            width = b.getWidth();
            height = b.getHeight();
            updateBounds();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Centres the image on the origin, rotates it, then shifts it so the turned image fills
     * 0..rotatedWidth by 0..rotatedHeight. For 100x50 at 90: translating by (-50,-25) and rotating
     * gives x in -25..25 and y in -50..50, and the shift by (25,50) lands it on 0..50 by 0..100.
     */
    public Matrix getMatrix() {
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            matrix.preTranslate(-width / 2, -height / 2);
            matrix.postRotate(rotation);
            matrix.postTranslate(rotatedWidth / 2, rotatedHeight / 2);
        }
        return matrix;
    }

    public int getRotatedWidth() {
        if (bitmap != null) {
            if (isSideways()) {
                return bitmap.getHeight();
            } else {
                return bitmap.getWidth();
            }
        } else {
            return 0;
        }
    }

    public int getRotatedHeight() {
        if (bitmap != null) {
            if (isSideways()) {
                return bitmap.getWidth();
            } else {
                return bitmap.getHeight();
            }
        } else {
            return 0;
        }
    }

    public boolean isSideways() {
        // Integer division keeps only whole quarter turns, so 90 and 270 (quotients 1 and 3) are
        // sideways and 180 is not. A value above 360, such as 450 with quotient 5, is still judged
        // correctly.
        return ((rotation / 90) % 2) != 0;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
        updateBounds();
    }
}
