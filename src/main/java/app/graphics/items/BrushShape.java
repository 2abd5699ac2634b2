/*
 * Paints a brush stroke by stamping a tinted bitmap along the touch points. Each constructor loads
 * a brush image at strokeWidth square, one from a file through Universal Image Loader and the
 * other from a resource, then tints it with buildStamp. extendTo keeps only points that have moved
 * far enough and grows bounds as it goes. draw walks consecutive points and stamps between them,
 * clipped to bounds and shifted by offset plus drag.
 */
package app.graphics.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class BrushShape extends BaseShape {

	private float lastX, lastY;
	/**
	 * A new point is kept only when it moves at least 4 pixels on some axis from the last kept
	 * point.
	 */
	final float spacing = 4;
	private ArrayList points = new ArrayList();
	private Bitmap stamp;

	private PointF startPoint;
	private PointF currentPoint;

	private void drawStamps(Canvas canvas) {

		// The control point is the midpoint of b and a, so the quadratic curve (1-t)²b + 2(1-t)t·c
		// + t²a reduces to the straight segment from b to a. Stamps are therefore spaced evenly
		// along that segment.
		int n = points.size();
		if (n > 1) {
			for (int i = 1; i < n; i++) {
				PointF b = (PointF) points.get(i - 1);
				PointF a = (PointF) points.get(i);
				PointF shortenedC = scale(add(a, b), 0.5f);

				int strokeWidth = stamp.getWidth();

				// Stamps land about one stamp width apart. For example, distance 50 with width 20
				// gives 2 stamps, at t 0 and t 0.5. When a pair is closer than one width, steps is
				// 0: the later point is removed from the list and this draw stops, leaving the
				// rest of the segments unpainted.
				int steps = (int) (distance(b, a) / strokeWidth);
				if (steps == 0) {
					points.remove(a);
					return;
				}

				float t = 0;
				for (int j = 0; j < steps; j++) {
					PointF bs = scale(b, (float) Math.pow(1 - t, 2));
					PointF shortenedCs = scale(shortenedC, 2 * (1 - t) * t);
					PointF point = add(bs, shortenedCs);
					point = add(point, scale(a, t * t));
					// drawBitmap places the stamp's top-left corner at the point, so the stamp
					// reaches right and down from it. Only that corner is tested against bounds.
					if (this.bounds.contains((int) point.x, (int) point.y))
						canvas.drawBitmap(stamp, point.x, point.y, this.strokePaint);
					t += 1f / steps;
				}
			}
		}
	}

	/**
	 * Fills a new bitmap with the colour, then draws the brush with DST_IN. This keeps the colour
	 * only where the brush has alpha, giving a tinted copy of the brush shape. The source is
	 * recycled afterwards. A null source leaves stamp null, and draw then paints nothing.
	 */
	private void buildStamp(int color, Bitmap bitmap) {
		if (bitmap != null) {
			stamp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Paint p = new Paint();
			Canvas c = new Canvas(stamp);
			p.setFilterBitmap(false);
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			c.drawColor(color);
			c.drawBitmap(bitmap, 0, 0, p);
			if (!bitmap.isRecycled())
				bitmap.recycle();
		}
	}

	public BrushShape(Context context, int color, int strokeWidth, File file, float x, float y, Paint paint) {
		super(paint);
		startPoint = new PointF(x, y);
		currentPoint = new PointF(x, y);

		bounds.set((int) x, (int) y, (int) x, (int) y);

		points.add(new PointF(x, y));
		lastX = x;
		lastY = y;

		Uri imageUri = Uri.fromFile(file);
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		ImageSize targetSize = new ImageSize(strokeWidth, strokeWidth);
		// The image is decoded at roughly the stroke width, with memory and disk caching turned
		// on.
		final Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imageUri.toString(), targetSize, options);

		buildStamp(color, bitmap);
	}

	public BrushShape(Context context, int color, int strokeWidth, int brushResourceId, float x, float y, Paint paint) {
		super(paint);
		startPoint = new PointF(x, y);
		currentPoint = new PointF(x, y);

		bounds.set((int) x, (int) y, (int) x, (int) y);

		points.add(new PointF(x, y));
		lastX = x;
		lastY = y;

        Bitmap b = BitmapFactory.decodeResource(context.getResources(), brushResourceId);
        Bitmap scaled = Bitmap.createScaledBitmap(b, strokeWidth, strokeWidth, true);
        // Free the unscaled source when scaling produced a new bitmap.
        if (scaled != b && b != null && !b.isRecycled())
            b.recycle();

		buildStamp(color, scaled);
	}

    /**
     * The vector helpers always return a new PointF and never change their arguments.
     */
    public PointF add(PointF a, PointF b) {
        return new PointF(a.x + b.x, a.y + b.y);
    }

    public float distance(PointF a, PointF b) {
        return length(subtract(a, b));
    }

    public float dot(PointF a, PointF b) {
        return a.x * b.x + a.y * b.y;
    }

    public float length(PointF p) {
        return (float) Math.sqrt(lengthSquared(p));
    }

    public float lengthSquared(PointF p) {
        return dot(p, p);
    }

    public PointF scale(PointF a, float s) {
        return new PointF(a.x * s, a.y * s);
    }

    public PointF subtract(PointF a, PointF b) {
        return new PointF(a.x - b.x, a.y - b.y);
    }

    private void addPoint(float x, float y) {
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
        Rect requireBounds = new Rect();
		// For example, a move of (3,3) is dropped, while (4,0) or (0,5) is kept.
		if (dx >= spacing || dy >= spacing) {
			PointF point = new PointF(x, y);
			points.add(point);
			lastX = x;
			lastY = y;

			// An edge is pushed out to the point plus a 10-pixel margin once the point comes
			// within 10 pixels of it. For example, right 100 with x 95 gives right 105. Because of
			// the else-if, at most one edge per axis moves per call.
			if (x > bounds.right - 10)
				bounds.right = (int) x + 10;
			else if (x < bounds.left + 10)
				bounds.left = (int) x - 10;
			if (y > bounds.bottom - 10)
				bounds.bottom = (int) y + 10;
			else if (y < bounds.top + 10)
				bounds.top = (int) y - 10;

			// Left and top are kept at 0 or above. Right and bottom are not clamped.
			if (bounds.left < 0)
				bounds.left = 0;
			if (bounds.top < 0)
				bounds.top = 0;
		}
	}

	@Override
	public boolean hasArea() {
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		if (stamp != null) {
			if (offsetX + dragX == 0 && offsetY + dragY == 0) {
				drawStamps(canvas);
			} else {
				canvas.save();
				canvas.translate(offsetX + dragX, offsetY + dragY);
				drawStamps(canvas);
				canvas.restore();
			}
		}
	}

	public boolean contains(int x, int y) {
		return (x >= bounds.left + offsetX && x <= bounds.right + offsetX && y >= bounds.top + offsetY && y <= bounds.bottom + offsetY);
	}

	public Bitmap getStamp() {
		return stamp;
	}

	/**
	 * currentPoint follows every move, even when addPoint drops the point for being too close.
	 */
	public void extendTo(float x, float y) {
		currentPoint.x = x;
		currentPoint.y = y;
		addPoint(x, y);
	}

}
