package org.dalvero.zipperplus.photocalendar.fastloader;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A Bitmap and its rotation angle.
 */
public class RotatedBitmap {
    /**
     * Construct a RotatedBitmap.
     *
     * @param image the bitmap (or null)
     * @param angle the angle (0, 90, 180, or 270)
     */
    public RotatedBitmap(Bitmap image, int angle) {
        // Reduced modulo 360 here only; a negative angle stays negative, e.g. -90 stays -90.
        mAngle = angle % 360;
        setBitmap(image);
    }

    /**
     * Computes the bounds of the bitmap rotated about its centre. Only the size of the mapped
     * rectangle is kept, so translation does not change it. Example: 200x100 at 90 degrees gives
     * 100x200.
     */
    private void updateMatrix() {
        Matrix m = new Matrix();
        // Center the image
        int x = mWidth / 2;
        int y = mHeight / 2;
        m.preTranslate(-x, -y);
        m.postRotate(mAngle);
        m.postTranslate(x, x);

        // Get the size
        RectF r = new RectF(0, 0, mWidth, mHeight);
        m.mapRect(r);
        mRotWidth = (int) r.width();
        mRotHeight = (int) r.height();
    }

    /**
     * Gets the bitmap. This may be null.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Gets the bitmap width after rotation.
     */
    public int getWidth() {
        // Requires a non-null bitmap; a released RotatedBitmap cannot report its size.
        return (isQuarterTurned())
                ? mBitmap.getHeight()
                : mBitmap.getWidth();
    }

    /**
     * Gets the bitmap height after rotation.
     */
    public int getHeight() {
        return (isQuarterTurned())
                ? mBitmap.getWidth()
                : mBitmap.getHeight();
    }

    /**
     * Gets a matrix that will apply the rotation.
     * The unrotated image is fit inside the rotated bounds.
     * If the angle is 0, this is the identity.
     *
     * @return the rotation matrix, or the indentity matrix
     */
    public Matrix getMatrix() {
        // Moves the centre to the origin, rotates, then moves it to the centre of the rotated
        // bounds. Example: 200x100 at 90 degrees puts centre (100,50) at (50,100) inside 100x200.
        Matrix m = new Matrix();
        if (mAngle != 0) {
            // Center the image
            int x = mWidth / 2;
            int y = mHeight / 2;
            m.preTranslate(-x, -y);
            m.postRotate(mAngle);
            m.postTranslate(mRotWidth / 2, mRotHeight / 2);
        }
        return m;
    }

    /**
     * Is the original bitmap rotated by a quarter turn?
     */
    public boolean isQuarterTurned() {
        // True for 90 and 270, and also for -90, since (-1) % 2 is -1.
        return (mAngle / 90) % 2 != 0;
    }

    /**
     * Release the bitmap.
     */
    public void release() {
        // Drops only this reference; the bitmap is not recycled.
        if (mBitmap != null) {
            mBitmap = null;
        }
    }

    /**
     * Sets the bitmap. The angle is not changed.
     */
    public void setBitmap(Bitmap image) {
        mBitmap = image;
        // A null bitmap leaves the previous size and rotated bounds in place.
        if (mBitmap != null) {
            mWidth = mBitmap.getWidth();
            mHeight = mBitmap.getHeight();
            updateMatrix();
        }
    }

    /**
     * Sets the rotation angle.
     *
     * @param angle the angle (0, 90, 180, or 270)
     */
    public void setAngle(int angle) {
        // Stored as given, without the modulo applied by the constructor.
        mAngle = angle;
        updateMatrix();
    }

    private int mAngle;
    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;
    private int mRotWidth;
    private int mRotHeight;
}
