/*
 * Draws a heart outline sized by a drag rectangle. The constructor leaves the path empty. resize
 * takes the smaller side of the rectangle between start and end and builds the curve twice. The
 * first build goes into a throwaway Path at the origin to measure it. The second goes into the
 * stored path, at an origin shifted so the heart grows away from the start point in the drag
 * direction. bounds is then copied from the computed path bounds.
 */
package app.graphics.items;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import app.paint2.SerializablePath;

public class HeartShape extends BaseShape {

	private PointF startPoint;
	private PointF endPoint;

	public HeartShape(float x, float y, Paint paint) {
		super(paint);
		startPoint = new PointF(x, y);
		endPoint = new PointF(x, y);

		bounds.set((int) x, (int) y, (int) x, (int) y);

		// Start and end are equal here, so shapeWidth is 0 and the path gets no points until
		// resize.
		float actualWidth = Math.abs(endPoint.x - startPoint.x);
		float actualHeight = Math.abs(endPoint.y - startPoint.y);
		final float shapeWidth = Math.min(actualWidth, actualHeight);

		path = new SerializablePath();
		path.setFillType(Path.FillType.WINDING);
	}

	@Override
	public boolean hasArea() {
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		if (offsetX + dragX == 0 && offsetY + dragY == 0) {
			canvas.drawPath(path, strokePaint);
		} else {
			canvas.save();
			canvas.translate(offsetX + dragX, offsetY + dragY);
			canvas.drawPath(path, strokePaint);
			canvas.restore();
		}
	}

	public boolean contains(int x, int y) {
		return (x >= bounds.left + offsetX && x <= bounds.right + offsetX && y >= bounds.top + offsetY && y <= bounds.bottom + offsetY);
	}

	private RectF buildHeartPath(Path shape, float x, float y, float shapeWidth) {
		float size = shapeWidth;
		float centerX = x + size / 2;
		float centerY = y + size / 2;
		// The integer scale factor applied to the curve. Sizes below 32 give 0, which collapses
		// every sample to one point. For example, size 100 gives 3, and since the curve's x runs
		// from -16 to 16 the heart is about 96 wide.
		int multiplier = (int) (size / 32);
		int width2 = multiplier / 2;

		double deg = 52;
		float rad_heart = (float) (deg * Math.PI / 180);
		float dis = (float) (13 * Math.cos(rad_heart) - 5 * Math.cos(2 * rad_heart) - 2 * Math.cos(3 * rad_heart) - Math.cos(4 * rad_heart));
		// With this shift, each sample's vertical position works out to y + (dis - heartY) ×
		// multiplier. Samples whose curve value equals dis land on row y.
		float shiftY = centerY - dis * multiplier - y;

		float rad_heart_y = (float) (180 * Math.PI / 180);
		float dis_y = (float) (13 * Math.cos(rad_heart_y) - 5 * Math.cos(2 * rad_heart_y) - 2 * Math.cos(3 * rad_heart_y) - Math.cos(4 * rad_heart_y));

		float rad_down = (float) (90 * Math.PI / 180);
		float widthUp = (float) (16 * Math.pow(Math.sin(rad_down), 3));
		float rad_up = (float) (270 * Math.PI / 180);
		float widthDown = (float) (16 * Math.pow(Math.sin(rad_up), 3));

		// Heart curve: x = 16 sin^3 t, y = 13 cos t - 5 cos 2t - 2 cos 3t - cos 4t, sampled every 0.1 degree.
		float deg_x = 0;
		float rad_x = (float) (deg_x * Math.PI / 180);
		float heartX = (float) (16 * Math.pow(Math.sin(rad_x), 3));
		float heartY = (float) (13 * Math.cos(rad_x) - 5 * Math.cos(2 * rad_x) - 2 * Math.cos(3 * rad_x) - Math.cos(4 * rad_x));
		int i = 0;
		// Samples from 0 to 360 degrees in float steps of 0.1, about 3600 segments. The first
		// sample starts the contour and the rest extend it.
		while (deg_x <= 360) {
			// Horizontal position is x + size/2 - multiplier/2 + heartX × multiplier.
			float x_speed0 = heartX * multiplier + centerX - width2;
			float y_speed = centerY - heartY * multiplier - shiftY;

			if (i == 0)
				shape.moveTo(x_speed0, y_speed);
			else
				shape.lineTo(x_speed0, y_speed);
			deg_x += 0.1f;
			rad_x = (float) (deg_x * Math.PI / 180);
			heartX = (float) (16 * Math.pow(Math.sin(rad_x), 3));
			heartY = (float) (13 * Math.cos(rad_x) - 5 * Math.cos(2 * rad_x) - 2 * Math.cos(3 * rad_x) - Math.cos(4 * rad_x));
			i++;
		}
		shape.close();
		RectF shapeBounds = new RectF();
		// Passing true asks for bounds that follow the actual curve rather than a looser box.
		shape.computeBounds(shapeBounds, true);

		return shapeBounds;
	}
	
	public void resize(float x, float y) {
		endPoint.x = x;
		endPoint.y = y;

		path.reset();

		float actualWidth = Math.abs(endPoint.x - startPoint.x);
		float actualHeight = Math.abs(endPoint.y - startPoint.y);
		final float shapeWidth = Math.min(actualWidth, actualHeight);

		// Measure the heart first to know how far to shift it when dragging up or left.
		RectF shapeBounds = buildHeartPath(new Path(), 0, 0, shapeWidth);
		// When the drag goes left or up, the origin is pulled back by the measured width or height
		// so the heart ends near the start point.
		if (startPoint.x <= endPoint.x)
			x = startPoint.x;
		else 
			x = startPoint.x - shapeBounds.width();
		if (startPoint.y <= endPoint.y)
			y = startPoint.y;
		else
			y = startPoint.y - shapeBounds.height();
	
		shapeBounds = buildHeartPath(path, x, y, shapeWidth);
	
		// The float bounds are truncated to int for the shared Rect.
		bounds.set((int) shapeBounds.left, (int) shapeBounds.top, (int) shapeBounds.right, (int) shapeBounds.bottom);
	}

}
