/*
 * Holds a serializable path and its paint, which are handed to BaseShape, plus an onPath flag and
 * a start point, adding no drawing or hit-test code of its own.
 */
package app.graphics.items;

import android.graphics.Paint;
import android.graphics.PointF;

import app.paint2.SerializablePath;

public class PathItem extends BaseShape {
    public boolean onPath;
    public PointF position;

    public PathItem(SerializablePath path, Paint paint, boolean onPath, float x, float y) {
        super(path, paint);
        this.onPath = onPath;
        this.position = new PointF(x, y);
    }
}
