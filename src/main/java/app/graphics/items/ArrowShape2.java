/*
 * Builds and draws a five-pointed star outline that a drag stretches out from a fixed anchor
 * point. The constructor puts anchor and corner on the same touch point, so the first path
 * collapses to that point. Each updateCorner call then rebuilds the path and the int bounds from
 * the new corner. draw strokes the path shifted by offset plus drag, while contains tests the
 * bounds shifted by offset only.
 */
package app.graphics.items;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import app.paint2.SerializablePath;

public class ArrowShape2 extends BaseShape {
    private PointF anchor;
    private PointF corner;

    public ArrowShape2(float x, float y, Paint paint) {
        super(paint);
        anchor = new PointF(x, y);
        corner = new PointF(x, y);
        bounds.set((int)anchor.x, (int)anchor.y, (int)anchor.x, (int)anchor.y);

        // With corner equal to anchor, side is 0 here, so every vertex below lands on the anchor.
        float side = Math.min(Math.abs(corner.x - anchor.x), Math.abs(corner.y - anchor.y));
        path = new SerializablePath();
        path.setFillType(Path.FillType.WINDING);
        // Vertices are fractions of side from a unit star, shifted by half a side so that its left
        // edge and top tip sit on the anchor. The order left, right, lower left, top tip, lower
        // right and back to left traces a pentagram.
        path.moveTo(anchor.x + side*0.50F - side*0.50F, anchor.y + side*0.84F - side*0.50F);
        path.lineTo(anchor.x + side*1.50F - side*0.50F, anchor.y + side*0.84F - side*0.50F);
        path.lineTo(anchor.x + side*0.68F - side*0.50F, anchor.y + side*1.45F - side*0.50F);
        path.lineTo(anchor.x + side*1.00F - side*0.50F, anchor.y + side*0.50F - side*0.50F);
        path.lineTo(anchor.x + side*1.32F - side*0.50F, anchor.y + side*1.45F - side*0.50F);
        path.lineTo(anchor.x + side*0.50F - side*0.50F, anchor.y + side*0.84F - side*0.50F);
        path.close();
    }

    @Override
    public boolean hasArea() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Skips the save, translate and restore when the total shift is zero.
        if( offsetX + dragX == 0 && offsetY + dragY == 0 ) {
            canvas.drawPath(path, strokePaint);
        } else {
            canvas.save();
            canvas.translate(offsetX + dragX, offsetY + dragY);
            canvas.drawPath(path, strokePaint);
            canvas.restore();
        }
    }

    @Override
    public boolean contains(int x, int y) {
        // The hit test uses the stored bounds moved by the committed offset; an ongoing drag shift
        // is not counted.
        return x >= bounds.left+offsetX && x <= bounds.right+offsetX
                && y >= bounds.top+offsetY && y <= bounds.bottom+offsetY;
    }

    public void updateCorner(float x, float y) {
        corner.x = x;
        corner.y = y;
        path.reset();

        // Side is the shorter drag leg, which keeps the star's proportions fixed: anchor (100,100)
        // and corner (160,140) give side 40.
        float side = Math.min(Math.abs(corner.x - anchor.x), Math.abs(corner.y - anchor.y));
        // Corner right of and below the anchor, with ties landing here. With the example above,
        // the vertices run from x 100 to 140 and y 100 to 138, and these become the bounds.
        if (corner.x >= anchor.x && corner.y >= anchor.y) {
            path.moveTo(anchor.x + side*0.50F - side*0.50F, anchor.y + side*0.84F - side*0.50F);
            path.lineTo(anchor.x + side*1.50F - side*0.50F, anchor.y + side*0.84F - side*0.50F);
            path.lineTo(anchor.x + side*0.68F - side*0.50F, anchor.y + side*1.45F - side*0.50F);
            path.lineTo(anchor.x + side*1.00F - side*0.50F, anchor.y + side*0.50F - side*0.50F);
            path.lineTo(anchor.x + side*1.32F - side*0.50F, anchor.y + side*1.45F - side*0.50F);
            path.lineTo(anchor.x + side*0.50F - side*0.50F, anchor.y + side*0.84F - side*0.50F);
            bounds.set((int)(anchor.x + side*0.50F - side*0.50F), (int)(anchor.y + side*0.50F - side*0.50F),
                    (int)(anchor.x + side*1.50F - side*0.50F), (int)(anchor.y + side*1.45F - side*0.50F));
            path.close();
            return;

        } else if (anchor.x >= corner.x && anchor.y >= corner.y) {
            path.moveTo(anchor.x + side*1.50F - side*1.50F, anchor.y + side*0.84F - side*1.45F);
            path.lineTo(anchor.x + side*0.50F - side*1.50F, anchor.y + side*0.84F - side*1.45F);
            path.lineTo(anchor.x + side*1.32F - side*1.50F, anchor.y + side*1.45F - side*1.45F);
            path.lineTo(anchor.x + side*1.00F - side*1.50F, anchor.y + side*0.50F - side*1.45F);
            path.lineTo(anchor.x + side*0.68F - side*1.50F, anchor.y + side*1.45F - side*1.45F);
            path.lineTo(anchor.x + side*1.50F - side*1.50F, anchor.y + side*0.84F - side*1.45F);
            bounds.set((int)(anchor.x + side*0.50F - side*1.50F), (int)(anchor.y + side*0.50F - side*1.45F),
                    (int)(anchor.x + side*1.50F - side*1.50F), (int)(anchor.y + side*1.45F - side*1.45F));

        } else if (anchor.x >= corner.x && corner.y >= anchor.y) {
            path.moveTo(anchor.x + side*1.50F - side*1.50F, anchor.y + side*0.84F - side*0.50F);
            path.lineTo(anchor.x + side*0.50F - side*1.50F, anchor.y + side*0.84F - side*0.50F);
            path.lineTo(anchor.x + side*1.32F - side*1.50F, anchor.y + side*1.45F - side*0.50F);
            path.lineTo(anchor.x + side*1.00F - side*1.50F, anchor.y + side*0.50F - side*0.50F);
            path.lineTo(anchor.x + side*0.68F - side*1.50F, anchor.y + side*1.45F - side*0.50F);
            path.lineTo(anchor.x + side*1.50F - side*1.50F, anchor.y + side*0.84F - side*0.50F);
            bounds.set((int)(anchor.x + side*0.50F - side*1.50F), (int)(anchor.y + side*0.50F - side*0.50F),
                    (int)(anchor.x + side*1.50F - side*1.50F), (int)(anchor.y + side*1.45F - side*0.50F));
            path.close();
            return;


        } else if (corner.x >= anchor.x && anchor.y >= corner.y) {
            path.moveTo(anchor.x + side*0.50F - side*0.50F, anchor.y + side*0.84F - side*1.45F);
            path.lineTo(anchor.x + side*1.50F - side*0.50F, anchor.y + side*0.84F - side*1.45F);
            path.lineTo(anchor.x + side*0.68F - side*0.50F, anchor.y + side*1.45F - side*1.45F);
            path.lineTo(anchor.x + side*1.00F - side*0.50F, anchor.y + side*0.50F - side*1.45F);
            path.lineTo(anchor.x + side*1.32F - side*0.50F, anchor.y + side*1.45F - side*1.45F);
            path.lineTo(anchor.x + side*0.50F - side*0.50F, anchor.y + side*0.84F - side*1.45F);
            bounds.set((int)(anchor.x + side*0.50F - side*0.50F), (int)(anchor.y + side*0.50F - side*1.45F),
                    (int)(anchor.x + side*1.50F - side*0.50F), (int)(anchor.y + side*1.45F - side*1.45F));
        }
        // Closes the path for the two branches that fall through without returning.
        path.close();

    }
}
