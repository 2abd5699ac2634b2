/*
 * Holds the state shared by drawable items: a path with stroke and fill paints, an integer bounds
 * box, a committed offset and a pending drag delta. A drag runs as startDrag, then any number of
 * drag calls, then commitDrag. The base versions report no area and no hit, so drawBounds draws
 * nothing unless a subclass overrides hasArea.
 */
package app.graphics.items;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.paint2.SerializablePath;

import java.io.Serializable;

public class BaseShape implements Serializable {

	public SerializablePath path;
	public Paint strokePaint, fillPaint;

	public Rect bounds = new Rect();
	public float offsetX = 0, offsetY = 0;

	protected float downX = 0, downY = 0;
	protected float dragX = 0, dragY = 0;

	public boolean selected = false;

	public BaseShape(Paint strokePaint) {
		this.strokePaint = strokePaint;
	}

	public BaseShape(SerializablePath path, Paint strokePaint) {
		this.path = path;
		this.strokePaint = strokePaint;
	}

	public BaseShape(SerializablePath path, Paint strokePaint, Paint fillPaint) {
		this.path = path;
		this.strokePaint = strokePaint;
		this.fillPaint = fillPaint;
	}

	public boolean contains(int x, int y) {
		return false;
	}

	public boolean hasArea() {
		return false;
	}

	public void draw(Canvas canvas) {
		// The fill is painted first so the stroke lands on top of it.
		if (fillPaint != null) {
			canvas.drawPath(path, fillPaint);
		}
		if (path != null && strokePaint != null) {
			canvas.drawPath(path, strokePaint);
		}
	}

	public void drawBounds(Canvas canvas, Paint boundsPaint) {
		if (hasArea()) {
			// Both offset and drag are added, so the outline follows the finger during a drag. For
			// example, left 10 with offset 5 and drag 3 gives 18.
			canvas.drawRect(bounds.left + offsetX + dragX, bounds.top + offsetY + dragY, bounds.right + offsetX + dragX, bounds.bottom + offsetY + dragY,
					boundsPaint);
		}
	}

	public void drag(float toX, float toY) {
		// The delta is measured from the anchor saved by startDrag, not from the previous drag
		// call. For example, anchor 100 and finger 130 give 30.
		dragX = toX - downX;
		dragY = toY - downY;
	}

	public void startDrag(float fromX, float fromY) {
		downX = fromX;
		downY = fromY;
	}

	/**
	 * Folds the pending delta into the offset and zeroes it, so a second call adds nothing.
	 */
	public void commitDrag() {
		offsetX += dragX;
		offsetY += dragY;
		dragX = 0;
		dragY = 0;
	}

	public void onRelease() {
	}

}
