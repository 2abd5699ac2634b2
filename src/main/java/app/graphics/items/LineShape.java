/*
 * Draws a straight line between startPoint and endPoint, which are public and set by the caller.
 * The constructor leaves both null, so they must be assigned before draw or setEnd is called.
 * setEnd changes endPoint in place and resets bounds to the box covering both ends. draw shifts by
 * offset plus drag.
 */
package app.graphics.items;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class LineShape extends BaseShape {

	public PointF startPoint;
	public PointF endPoint;

	public LineShape(Paint paint) {
		super(paint);
	}

	@Override
	public boolean hasArea() {
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		if (offsetX + dragX == 0 && offsetY + dragY == 0) {
			canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, strokePaint);
		} else {
			canvas.save();
			canvas.translate(offsetX + dragX, offsetY + dragY);
			canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, strokePaint);
			canvas.restore();
		}
	}

	public boolean contains(int x, int y) {
		return (x >= bounds.left + offsetX && x <= bounds.right + offsetX && y >= bounds.top + offsetY && y <= bounds.bottom + offsetY);
	}

	public void setEnd(float x, float y) {
		endPoint.x = x;
		endPoint.y = y;
		// Starting from the start point and taking the union with the end normalizes the box
		// whatever the direction. For example, start (50,80) and end (20,30) give left 20, top 30,
		// right 50, bottom 80.
		bounds.set((int) startPoint.x, (int) startPoint.y, (int) startPoint.x, (int) startPoint.y);
		bounds.union((int) endPoint.x, (int) endPoint.y);
	}

}
