/*
 * Shows a drawable fitted to the view through its own matrix (MATRIX scale type) and lets the user
 * drag it with one finger and pinch-zoom it with two. Each gesture starts from savedMatrix,
 * captured at touch-down, and applies the current drag offset or spacing ratio. fitMatrix then
 * clamps the result: it keeps the image edges from pulling inside the view, rejects zoom beyond
 * 10× by restoring baseMatrix (the last accepted matrix), enlarges an image smaller than the view
 * and centers any axis that is still short. A new image, or the first layout after one, triggers
 * refitImage, which runs fitMatrix and then setImagePit to reset the position.
 */
package org.test.flashtest.viewer.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that fits its image into the view and supports dragging and
 * pinch zooming.
 */
public class ZoomFitWidthImageView extends AppCompatImageView implements View.OnTouchListener {

	private Matrix imageMatrix = new Matrix();
	// we can be in one of these 3 states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * NONE, DRAG or ZOOM, set by the touch-down, pointer and up events in onTouch.
	 */
	private int touchMode = NONE;

	// remember some things for zooming
	private PointF lastTouch = new PointF();
	private PointF midPoint = new PointF();
	/**
	 * Finger spacing when ZOOM began; the zoom factor is the current spacing divided by this.
	 */
	private float startDistance = 1f;
	private Matrix savedMatrix = new Matrix();
	/**
	 * Last matrix accepted by fitMatrix; restored when a zoom passes 10×.
	 */
	private Matrix baseMatrix = new Matrix();

	public float scaleX = 1;
	public float scaleY = 1;

	/**
	 * False after a new image is set, so the next onLayout refits once the view has a real size.
	 */
	private boolean needsFit = false;

	public ZoomFitWidthImageView(Context context) {
		this(context, null);
	}

	public ZoomFitWidthImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZoomFitWidthImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.setOnTouchListener(this);

		setScaleType(ScaleType.MATRIX);
	}

	private void fitMatrix(Matrix matrix, ImageView img) {
		float[] values = new float[9];
		matrix.getValues(values);

		float[] baseValues = new float[9];
		baseMatrix.getValues(baseValues);

		int dw = img.getWidth();
		int dh = img.getHeight();
		Drawable d = img.getDrawable();
		if (d == null)
			return;
		int width = d.getIntrinsicWidth();
		int height = d.getIntrinsicHeight();
		// Displayed size at the current scale; the later checks compare it with the view size dw ×
		// dh.
		int fittedWidth = (int) (width * values[Matrix.MSCALE_X]);
		int fittedHeight = (int) (height * values[Matrix.MSCALE_Y]);

		// Keeps the right and bottom edges from moving inside the view. With dw = 1000 and
		// fittedWidth = 1500, translation is held in [-500, 0] by this step and the next.
		if (values[Matrix.MTRANS_X] < dw - fittedWidth)
			values[Matrix.MTRANS_X] = dw - fittedWidth;
		if (values[Matrix.MTRANS_Y] < dh - fittedHeight)
			values[Matrix.MTRANS_Y] = dh - fittedHeight;

		if (values[Matrix.MTRANS_X] > 0)
			values[Matrix.MTRANS_X] = 0;
		if (values[Matrix.MTRANS_Y] > 0)
			values[Matrix.MTRANS_Y] = 0;

		// too much zoom: fall back to the last accepted matrix
		if (values[Matrix.MSCALE_X] > 10 || values[Matrix.MSCALE_Y] > 10) {
			values[Matrix.MSCALE_X] = baseValues[Matrix.MSCALE_X];
			values[Matrix.MSCALE_Y] = baseValues[Matrix.MSCALE_Y];
			values[Matrix.MTRANS_X] = baseValues[Matrix.MTRANS_X];
			values[Matrix.MTRANS_Y] = baseValues[Matrix.MTRANS_Y];
		}

		// An image smaller than the view on both axes is scaled to fill the width, or the height
		// if it is taller than wide, then shrunk if the other axis overflows. For a 200×100 image
		// in a 1000×800 view the scale is 5, giving 1000×500.
		if (fittedWidth < dw && fittedHeight < dh) {
			boolean wide = false;
			if (width < height) {
				wide = true;
			}
			if (!wide)
				values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = dw / (float) width;
			if (wide)
				values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = dh / (float) height;
			fittedWidth = (int) (width * values[Matrix.MSCALE_X]);
			fittedHeight = (int) (height * values[Matrix.MSCALE_Y]);
			if (fittedWidth > dw)
				values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = dw / (float) width;
			if (fittedHeight > dh)
				values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = dh / (float) height;
		}

		fittedWidth = (int) (width * values[Matrix.MSCALE_X]);
		fittedHeight = (int) (height * values[Matrix.MSCALE_Y]);
		// Centering overrides the clamp on a short axis; in the example above, translateY = 400 −
		// 250 = 150.
		if (fittedWidth < dw) {
			values[Matrix.MTRANS_X] = dw / 2.0f - fittedWidth / 2.0f;
		}
		if (fittedHeight < dh)
			values[Matrix.MTRANS_Y] = dh / 2.0f - fittedHeight / 2.0f;

		matrix.setValues(values);

		scaleX = values[Matrix.MSCALE_X];
		scaleY = values[Matrix.MSCALE_Y];

		baseMatrix.set(matrix);
	}

	private void computeMidPoint(PointF point, MotionEvent event) {
		// Midpoint of the first two pointers, used as the pivot for pinch scaling.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private float computeSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	protected void refitImage() {
		// Can be null only while the superclass constructor runs, before this class's field
		// initializers.
		if (imageMatrix == null)
			return;
		fitMatrix(imageMatrix, this);
		this.setImageMatrix(imageMatrix);
		setImagePit();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Width and height are only known after layout, so the first layout after a new image does
		// the fit.
		if (!needsFit) {
			needsFit = true;
			refitImage();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		// ACTION_MASK strips the pointer index carried by multi-touch actions.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(imageMatrix);
			lastTouch.set(event.getX(), event.getY());
			touchMode = DRAG;
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture; the remaining finger does not drag until a new
		// touch-down.
		case MotionEvent.ACTION_POINTER_UP:
			touchMode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDistance = computeSpacing(event);
			// A spacing of 10 px or less is ignored, which keeps the later division by
			// startDistance away from tiny values.
			if (startDistance > 10f) {
				savedMatrix.set(imageMatrix);

				computeMidPoint(midPoint, event);

				touchMode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == DRAG) {
				imageMatrix.set(savedMatrix);
				// The offset is measured from the touch-down point and applied to savedMatrix, not
				// accumulated event by event.
				imageMatrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
			} else if (touchMode == ZOOM) {
				float d = computeSpacing(event);
				if (d > 10f) {
					imageMatrix.set(savedMatrix);
					// Example: fingers that start 150 px apart and move to 300 px apart give scale
					// 2 around midPoint.
					float scale = d / startDistance;
					imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			}
			break;
		}
		// Every event, including down and up, passes through the clamp, so the matrix shown is
		// always one fitMatrix accepted.
		fitMatrix(imageMatrix, view);
		view.setImageMatrix(imageMatrix);
		return true;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		needsFit = false;
		refitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		needsFit = false;
		refitImage();
	}

	/**
	 * Resets the image to the top-left and shrinks it to fit if it is larger than the view on
	 * either axis. An image that already fits keeps its current scale, and any short axis is then
	 * centered.
	 */
	public void setImagePit() {
		float[] values = new float[9];
		imageMatrix.getValues(values);

		int dw = this.getWidth();
		int dh = this.getHeight();
		Drawable d = this.getDrawable();
		if (d == null)
			return;
		int width = d.getIntrinsicWidth();
		int height = d.getIntrinsicHeight();
		int fittedWidth;
		int fittedHeight;

		values[Matrix.MTRANS_X] = 0;
		values[Matrix.MTRANS_Y] = 0;

		// Example: a 2000×1000 image in a 1000×800 view gets scale 0.5, giving 1000×500, and is
		// centered vertically at 150.
		if (width > dw || height > dh) {
			boolean wide = false;
			if (width < height) {
				wide = true;
			}
			if (!wide)
				values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = dw / (float) width;
			if (wide)
				values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = dh / (float) height;
			fittedWidth = (int) (width * values[Matrix.MSCALE_X]);
			fittedHeight = (int) (height * values[Matrix.MSCALE_Y]);
			if (fittedWidth > dw)
				values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = dw / (float) width;
			if (fittedHeight > dh)
				values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = dh / (float) height;
		}

		fittedWidth = (int) (width * values[Matrix.MSCALE_X]);
		fittedHeight = (int) (height * values[Matrix.MSCALE_Y]);
		if (fittedWidth < dw) {
			values[Matrix.MTRANS_X] = dw / 2.0f - fittedWidth / 2.0f;
		}
		if (fittedHeight < dh)
			values[Matrix.MTRANS_Y] = dh / 2.0f - fittedHeight / 2.0f;

		imageMatrix.setValues(values);

		scaleX = values[Matrix.MSCALE_X];
		scaleY = values[Matrix.MSCALE_Y];

		this.setImageMatrix(imageMatrix);
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		needsFit = false;
		refitImage();
	}
}
