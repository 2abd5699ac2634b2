/*
 * Draws an oval inside ovalBounds. The public fields startPoint, endPoint and ovalBounds must be
 * assigned by the caller before draw or setEnd. setEnd updates the normalized bounds box but moves
 * only the right and bottom of ovalBounds.
 */
package app.graphics.items;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class OvalShape2 extends BaseShape {

	public PointF startPoint;
	public PointF endPoint;
	public RectF ovalBounds;

	public OvalShape2(Paint paint) {
		super(paint);
	}

	@Override
	public boolean hasArea() {
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		if (offsetX + dragX == 0 && offsetY + dragY == 0) {
			canvas.drawOval(ovalBounds, strokePaint);
		} else {
			canvas.save();
			canvas.translate(offsetX + dragX, offsetY + dragY);
			canvas.drawOval(ovalBounds, strokePaint);
			canvas.restore();
		}
	}

	public boolean contains(int x, int y) {
		return (x >= bounds.left + offsetX && x <= bounds.right + offsetX && y >= bounds.top + offsetY && y <= bounds.bottom + offsetY);
	}

	public void setEnd(float x, float y) {
		endPoint.x = x;
		endPoint.y = y;
		bounds.set((int) startPoint.x, (int) startPoint.y, (int) startPoint.x, (int) startPoint.y);
		bounds.union((int) endPoint.x, (int) endPoint.y);
		// ovalBounds is not normalized, so an end above or left of its left and top edges leaves
		// right less than left or bottom less than top, unlike bounds.
		ovalBounds.right = x;
		ovalBounds.bottom = y;
	}

}
