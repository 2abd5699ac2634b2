/*
 * Builds a filled arrow outline that runs from a fixed start point to a movable tip, stored as an
 * even-odd SerializablePath. The constructor places start and tip at the touch point, so the first
 * path collapses to a single spot and bounds stay empty. Each setEnd call then rebuilds the path
 * and resets bounds. draw shifts by the committed offset plus any drag in progress, while contains
 * uses the committed offset only.
 */
package app.graphics.items;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import app.paint2.SerializablePath;

public class ArrowShape extends BaseShape {

	private int thickness;
	private PointF startPoint;
	private PointF endPoint;

	public ArrowShape(float x, float y, int thickness, Paint paint) {
		super(paint);
		startPoint = new PointF(x, y);
		endPoint = new PointF(x, y);
		this.thickness = thickness;

		// Compute the arrow tips.
		float dx = endPoint.x - startPoint.x;
		float dy = endPoint.y - startPoint.y;
		// The head size grows with stroke thickness, with a floor of 4. For example, thickness 10
		// gives th 9, u 0.045 and v 0.955. Each barb then sits 95.5% of the way along the shaft
		// and is pushed sideways by 4.5% of the shaft length. Because both terms scale with dx and
		// dy, the head widens as the arrow gets longer.
		int th = ((int) (thickness + 8f)) / 2;
		if (th < 4)
			th = 4;
		float u = th * .005f;
		float v = 1f - u;
		float p1x = v * dx + u * dy + startPoint.x;
		float p1y = v * dy - u * dx + startPoint.y;
		float p2x = startPoint.x + (v * dx - u * dy);
		float p2y = startPoint.y + (v * dy + u * dx);
		// c1 and c2 sit one third and two thirds of the way between the barbs. Joining them to the
		// start gives the narrow shaft base that meets the head.
		float c1x = p1x + (p2x - p1x) / 3f;
		float c2x = p1x + 2f * (p2x - p1x) / 3f;
		float c1y = p1y + (p2y - p1y) / 3f;
		float c2y = p1y + 2f * (p2y - p1y) / 3f;
		
		// Build the arrow outline.
		path = new SerializablePath();
		// Here dx and dy are 0, so every vertex equals the start point until setEnd supplies a
		// real tip.
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(startPoint.x, startPoint.y);
		path.lineTo(c1x, c1y);
		path.lineTo(p1x, p1y);
		path.lineTo(endPoint.x, endPoint.y);
		path.lineTo(p2x, p2y);
		path.lineTo(c2x, c2y);
		path.lineTo(startPoint.x, startPoint.y);
		path.close();
	}

	@Override
	public boolean hasArea() {
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		// The translate, save and restore are skipped when the total shift is zero.
		if (offsetX + dragX == 0 && offsetY + dragY == 0) {
			canvas.drawPath(path, strokePaint);
		} else {
			canvas.save();
			canvas.translate(offsetX + dragX, offsetY + dragY);
			canvas.drawPath(path, strokePaint);
			canvas.restore();
		}
	}

	/**
	 * dragX and dragY are left out, so during a drag the hit box stays at the last committed
	 * position.
	 */
	public boolean contains(int x, int y) {
		return (x >= bounds.left + offsetX && x <= bounds.right + offsetX && y >= bounds.top + offsetY && y <= bounds.bottom + offsetY);
	}

	public void setEnd(float x, float y) {
		endPoint.x = x;
		endPoint.y = y;

		path.reset();

		// Compute the arrow tips.
		float dx = endPoint.x - startPoint.x;
		float dy = endPoint.y - startPoint.y;
		int th = ((int) (thickness + 8f)) / 2;
		if (th < 4)
			th = 4;
		float u = th * .005f;
		float v = 1f - u;
		float p1x = v * dx + u * dy + startPoint.x;
		float p1y = v * dy - u * dx + startPoint.y;
		float p2x = startPoint.x + (v * dx - u * dy);
		float p2y = startPoint.y + (v * dy + u * dx);
		float c1x = p1x + (p2x - p1x) / 3f;
		float c2x = p1x + 2f * (p2x - p1x) / 3f;
		float c1y = p1y + (p2y - p1y) / 3f;
		float c2y = p1y + 2f * (p2y - p1y) / 3f;
		
		// Build the arrow outline.
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(startPoint.x, startPoint.y);
		path.lineTo(c1x, c1y);
		path.lineTo(p1x, p1y);
		path.lineTo(endPoint.x, endPoint.y);
		path.lineTo(p2x, p2y);
		path.lineTo(c2x, c2y);
		path.lineTo(startPoint.x, startPoint.y);
		path.close();

		// The box spans only the start and the tip, so barbs that stick out sideways can fall
		// outside it.
		bounds.set((int) startPoint.x, (int) startPoint.y, (int) startPoint.x, (int) startPoint.y);
		bounds.union((int) endPoint.x, (int) endPoint.y);
	}

}
