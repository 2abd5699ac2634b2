/*
 * Holds a bitmap together with a rotation angle and derives the bounding size of the rotated
 * image, plus a matrix that draws it rotated into those bounds. Bounds are recomputed whenever the
 * angle is set. In setBitmap they are recomputed only when the bitmap is non-null.
 */
package org.test.flashtest.viewer.comic;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

public class RotatedBitmap {
	private int rotation; // Rotation in degrees
	private Bitmap bitmap; // The bitmap before rotation
	private int rotatedWidth, rotatedHeight;
	private int originalWidth, originalHeight;

	public RotatedBitmap(Bitmap bitmap, int rotation) {
		// Keep the rotation within one full turn
		this.rotation = (rotation % 360);
		setBitmap(bitmap);
	}

	private void updateBounds() {
		// Calculate the parameters after rotation
		RectF rectF = new RectF(0, 0, originalWidth, originalHeight);
		Matrix m = new Matrix();
		m.preTranslate(-originalWidth / 2, -originalHeight / 2);
		m.postRotate(rotation);
		m.postTranslate(originalWidth / 2, originalWidth / 2);
		// mapRect replaces the rectangle with the axis-aligned bounds of its rotated corners, so a
		// 200x100 bitmap at 90 degrees gives 100x200.
		m.mapRect(rectF);
		rotatedWidth = (int) rectF.width();
		rotatedHeight = (int) rectF.height();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getRotatedHeight() {
		return rotatedHeight;
	}

	public Matrix createMatrix() {
		Matrix matrix = new Matrix();
		if (rotation != 0) {
			// Rotate by given angle and then move on the correct direction
			matrix.preTranslate(-originalWidth / 2, -originalHeight / 2);
			matrix.postRotate(rotation);
			matrix.postTranslate(rotatedWidth / 2, rotatedHeight / 2);
		}

		return matrix;
	}

	public int getRotatedWidth() {
		return rotatedWidth;
	}

	public void recycle() {
		if (bitmap != null) {
			bitmap = null;
		}
	}

	public void setBitmap(Bitmap toRotate) {
		bitmap = toRotate;
		if (bitmap != null) {
			originalWidth = bitmap.getWidth();
			originalHeight = bitmap.getHeight();
			updateBounds();
		}
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
		updateBounds();
	}
}
