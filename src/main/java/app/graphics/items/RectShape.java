/*
 * Draws a rectangle with corners at the public startPoint and endPoint, which are null until the
 * caller assigns them. setEnd changes endPoint in place and rebuilds the normalized bounds box.
 * draw passes the raw corners and shifts them by offset plus drag.
 */
package app.graphics.items;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class RectShape extends BaseShape {

	public PointF startPoint;
	public PointF endPoint;

	public RectShape(Paint paint) {
		super(paint);
	}

	@Override
	public boolean hasArea() {
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		if (offsetX + dragX == 0 && offsetY + dragY == 0) {
			// The corners go in as given, so the end can lie above or left of the start.
			canvas.drawRect(startPoint.x, startPoint.y, endPoint.x, endPoint.y, strokePaint);
		} else {
			canvas.save();
			canvas.translate(offsetX + dragX, offsetY + dragY);
			canvas.drawRect(startPoint.x, startPoint.y, endPoint.x, endPoint.y, strokePaint);
			canvas.restore();
		}
	}

	public boolean contains(int x, int y) {
		return (x >= bounds.left + offsetX && x <= bounds.right + offsetX && y >= bounds.top + offsetY && y <= bounds.bottom + offsetY);
	}

	public void setEnd(float x, float y) {
		endPoint.x = x;
		endPoint.y = y;
		// For example, start (40,40) and end (10,70) give bounds left 10, top 40, right 40, bottom
		// 70.
		bounds.set((int) startPoint.x, (int) startPoint.y, (int) startPoint.x, (int) startPoint.y);
		bounds.union((int) endPoint.x, (int) endPoint.y);
	}

}
